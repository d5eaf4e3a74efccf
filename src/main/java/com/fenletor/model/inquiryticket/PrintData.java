/*
 * Flat bean of values for printing a ticket. It holds strings for response, date, time, shop
 * address, both ticket numbers, tel and token, and ints for ppl, group and queuegroup. The int
 * fields default to 0 and the strings to null until set, so an unset group reads the same as a
 * group of 0.
 */
package com.fenletor.model.inquiryticket;

public class PrintData {

	String response;
	int ppl;
	String date;
	String time;
	String shopAddress;
	int group;
	int queuegroup;
	/**
	 * ticketNo and fullTicketNo are separate strings, and nothing here derives one from the other.
	 */
	String ticketNo;
	String fullTicketNo;
	String tel;
	String token;
	
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getResponse() {
		return response;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	public int getPpl() {
		return ppl;
	}
	public void setPpl(int ppl) {
		this.ppl = ppl;
	}
	public String getShopAddress() {
		return shopAddress;
	}
	public void setShopAddress(String shopAddress) {
		this.shopAddress = shopAddress;
	}
	public int getGroup() {
		return group;
	}
	public void setGroup(int group) {
		this.group = group;
	}
	public int getQueuegroup() {
		return queuegroup;
	}
	public void setQueuegroup(int queuegroup) {
		this.queuegroup = queuegroup;
	}
	public String getTicketNo() {
		return ticketNo;
	}
	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}
	public String getFullTicketNo() {
		return fullTicketNo;
	}
	public void setFullTicketNo(String fullTicketNo) {
		this.fullTicketNo = fullTicketNo;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}

}
