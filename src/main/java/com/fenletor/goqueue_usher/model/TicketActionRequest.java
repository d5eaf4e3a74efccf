/*
 * Holds a ticket number, column, head count, delay and counter. Chained constructors fill in any
 * missing values. After construction, only counter and listener can change.
 */
package com.fenletor.goqueue_usher.model;

public class TicketActionRequest {

	String ticketNo;
	String column;
	String numOfPeople;
	int delay;
	String counter;
	
	/**
	 * No constructor sets this, so it stays null until setListener is called.
	 */
	PostWebServiceListener listener;
	
	/**
	 * Delegates with delay 0, and through the next constructor also a null counter.
	 */
	public TicketActionRequest(String ticketNo, String column, String numOfPeople){
		this(ticketNo, column, numOfPeople, 0);
	}
	
	public TicketActionRequest(String ticketNo, String column, String numOfPeople, int delay) {
		this(ticketNo, column, numOfPeople, delay, null);
	}
	
	public TicketActionRequest(String ticketNo, String column, String numOfPeople, int delay, String counter) {
		this.ticketNo = ticketNo;
		this.column = column;
		this.numOfPeople = numOfPeople;
		this.delay = delay;
		this.counter = counter;
	}
	
	public String getTicketNo() {
		return ticketNo;
	}
	public String getColumn() {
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
