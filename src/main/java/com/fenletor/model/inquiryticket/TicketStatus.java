/*
 * Wraps a single Status object, which stays null until setStatus is called.
 */
package com.fenletor.model.inquiryticket;

public class TicketStatus {

	Status status;

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}
	
}
