/*
 * Carries the ticket number, column, people count, delay and counter for one ticket action, plus
 * an optional listener that is set after construction.
 */
package com.fenletor.usher.model;

public class TicketActionRequest {

    /**
     * No constructor sets this; it stays null until setListener runs.
     */
    PostWebServiceListener listener;

    String ticketNo;
    int column;
    String counter;
    String numOfPeople;
    int delay = 0;

    /**
     * The shorter constructors chain to the five-argument one, filling delay with 0 and counter
     * with null.
     */
    public TicketActionRequest(String ticketNo, int column, String numOfPeople){
        this(ticketNo, column, numOfPeople, 0);
    }

    public TicketActionRequest(String ticketNo, int column, String numOfPeople, int delay){
        this(ticketNo, column, numOfPeople, delay, null);
    }

    public TicketActionRequest(String ticketNo, int column, String numOfPeople, int delay, String counter){
        this.ticketNo = ticketNo;
        this.column = column;
        this.numOfPeople = numOfPeople;
        this.delay = delay;
        this.counter = counter;
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public int getColumn() {
        return column;
    }

    public String getNumOfPeople() {
        return numOfPeople;
    }

    public int getDelay() {
        return delay;
    }

    public String getCounter() {
        return counter;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    public PostWebServiceListener getListener() {
        return listener;
    }

    public void setListener(PostWebServiceListener listener) {
        this.listener = listener;
    }
}
