/*
 * Mutable holder for an inquiry request: a ticket number and a group as Number values, plus an
 * InquiryPostWebServiceListener. All three start null, and the setters store them without
 * validation.
 */
package com.fenletor.model.inquiryticket;

import com.fenletor.ui.aiaQueue.listener.InquiryPostWebServiceListener;

public class InquiryTicketRequest {
	
	Number ticket;
	Number group;

	InquiryPostWebServiceListener inquiryListener = null;

	public Number getTicket() {
		return ticket;
	}

	public void setTicket(Number ticket) {
		this.ticket = ticket;
	}
	
	public Number getGroup() {
		return group;
	}

	public void setGroup(Number group) {
		this.group = group;
	}
	
	public InquiryPostWebServiceListener getInquiryListener() {
		return inquiryListener;
	}

	public void setInquiryListener(InquiryPostWebServiceListener inquiryListener) {
		this.inquiryListener = inquiryListener;
	}
	
}
