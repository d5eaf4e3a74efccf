package com.fenletor.usher.queue;

import java.util.ArrayList;
import java.util.List;

/**
 * The tickets of one queue group, in the order the server listed them.
 */
public class TicketList {

    private List<Ticket> ticketList = new ArrayList<>();

    public void addTicket(Ticket ticket) {
        ticketList.add(ticket);
    }

    public List<Ticket> getTicketList() {
        return ticketList;
    }
}
