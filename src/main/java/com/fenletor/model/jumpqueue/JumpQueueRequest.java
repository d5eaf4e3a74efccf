/*
 * Mutable holder for a jump-queue request: a ticket number and a group as Number values, plus a
 * JumpQueueWebServiceListener. All three start null, and the setters store whatever they receive,
 * including null.
 */
package com.fenletor.model.jumpqueue;

import com.fenletor.ui.aiaQueue.listener.JumpQueueWebServiceListener;

public class JumpQueueRequest {
	
	Number ticketNo;
	Number group;

	JumpQueueWebServiceListener jumpQueueListener = null;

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
	
	public JumpQueueWebServiceListener getJumpQueueListener() {
		return jumpQueueListener;
	}

	public void setJumpQueueListener(JumpQueueWebServiceListener jumpQueueListener) {
		this.jumpQueueListener = jumpQueueListener;
	}
	
}
