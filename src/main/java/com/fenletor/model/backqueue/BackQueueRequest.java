/*
 * Mutable holder for a back-queue request: a ticket number and a group, both typed as Number so
 * any boxed numeric value fits, plus a BackQueueWebServiceListener. All three start null, and the
 * setters store values unchecked.
 */
package com.fenletor.model.backqueue;

import com.fenletor.ui.aiaQueue.listener.BackQueueWebServiceListener;

public class BackQueueRequest {
	
	Number ticketNo;
	Number group;

	BackQueueWebServiceListener backQueueListener = null;

	public Number getTicketNo() {
		return ticketNo;
	}

	public void setTicketNo(Number ticketNo) {
		this.ticketNo = ticketNo;
	}
	
	public Number getGroup() {
		return group;
	}

	public void setGroup(Number group) {
		this.group = group;
	}
	
	public BackQueueWebServiceListener getBackQueueListener() {
		return backQueueListener;
	}

	public void setBackQueueListener(BackQueueWebServiceListener backQueueListener) {
		this.backQueueListener = backQueueListener;
	}
	
}
