/*
 * Container that groups a raw response string with a PrintData, a TicketData and a
 * PrintPostWebServiceListener. Every field starts null, and the setters store the given references
 * as they are, so the objects stay shared with whoever passed them in.
 */
package com.fenletor.model.inquiryticket;

import com.fenletor.ui.aiaQueue.listener.PrintPostWebServiceListener;

public class InquiryTicket {

	PrintPostWebServiceListener listener;
	String response;
	PrintData printData;
	TicketData ticketData;
	
	
	public PrintPostWebServiceListener getListener() {
		return listener;
	}
	public void setListener(PrintPostWebServiceListener listener) {
		this.listener = listener;
	}
	public String getResponse() {
		return response;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	public PrintData getPrintData() {
		return printData;
	}
	public void setPrintData(PrintData printData) {
		this.printData = printData;
	}
	public TicketData getTicketData() {
		return ticketData;
	}
	public void setTicketData(TicketData ticketData) {
		this.ticketData = ticketData;
	}
	
}
