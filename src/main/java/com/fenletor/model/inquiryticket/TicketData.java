/*
 * Flat bean describing one queue ticket: identifiers, the group, slot, pos and pax numbers, a
 * string time for each stage, status text and code, and five Boolean flags. The accessors only
 * read and write fields, so no rule ties a flag such as seated to its matching time string.
 */
package com.fenletor.model.inquiryticket;

public class TicketData {

	String memberId;
	/**
	 * group, slot, pos and pax are primitive ints, so each reads 0 when it was never set.
	 */
	int group;
	int slot;
	int pos;
	int pax;
	String tel;
	String counter;
	/**
	 * remotequeueid is an int, so an absent value also reads as 0 rather than null.
	 */
	int remotequeueid;
	/**
	 * ticket and fullTicketNo are independent strings, and setting one does not update the other.
	 */
	String ticket;
	String fullTicketNo;
	/**
	 * timestamp and every stage time are kept as raw strings; no format is parsed or checked here.
	 */
	String timestamp;
	String calltime;
	String seattime;
	String skiptime;
	String skiponlinetime;
	String endservingtime;
	String specialrequest;
	String ivrscallstatus;
	/**
	 * status and statusCode are separate strings, and nothing keeps them consistent with each
	 * other.
	 */
	String status;
	String statusCode;
	/**
	 * The flags are boxed Booleans that start as false, so they read false until set. A setter
	 * called with null stores null, and unboxing that value in a condition throws
	 * NullPointerException.
	 */
	Boolean called = false;
	Boolean seated = false;
	Boolean skipped = false;
	Boolean skippedonline = false;
	Boolean endServing = false;
	
	public int getGroup() {
		return group;
	}
	public void setGroup(int group) {
		this.group = group;
	}
	public int getPax() {
		return pax;
	}
	public void setPax(int pax) {
		this.pax = pax;
	}
	public String getTicket() {
		return ticket;
	}
	public void setTicket(String ticket) {
		this.ticket = ticket;
	}
	public String getFullTicketNo() {
		return fullTicketNo;
	}
	public void setFullTicketNo(String fullTicketNo) {
		this.fullTicketNo = fullTicketNo;
	}
	public String getSpecialrequest() {
		return specialrequest;
	}
	public void setSpecialrequest(String specialrequest) {
		this.specialrequest = specialrequest;
	}
	public Boolean getCalled() {
		return called;
	}
	public void setCalled(Boolean called) {
		this.called = called;
	}
	public Boolean getSeated() {
		return seated;
	}
	public void setSeated(Boolean seated) {
		this.seated = seated;
	}
	public Boolean getSkipped() {
		return skipped;
	}
	public void setSkipped(Boolean skipped) {
		this.skipped = skipped;
	}
	public Boolean getSkippedonline() {
		return skippedonline;
	}
	public void setSkippedonline(Boolean skippedonline) {
		this.skippedonline = skippedonline;
	}
	public Boolean getEndServing() {
		return endServing;
	}
	public void setEndServing(Boolean endServing) {
		this.endServing = endServing;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public String getCalltime() {
		return calltime;
	}
	public void setCalltime(String calltime) {
		this.calltime = calltime;
	}
	public String getSeattime() {
		return seattime;
	}
	public void setSeattime(String seattime) {
		this.seattime = seattime;
	}
	public String getSkiptime() {
		return skiptime;
	}
	public void setSkiptime(String skiptime) {
		this.skiptime = skiptime;
	}
	public String getSkiponlinetime() {
		return skiponlinetime;
	}
	public void setSkiponlinetime(String skiponlinetime) {
		this.skiponlinetime = skiponlinetime;
	}
	public String getEndservingtime() {
		return endservingtime;
	}
	public void setEndservingtime(String endservingtime) {
		this.endservingtime = endservingtime;
	}
	public String getMemberId() {
		return memberId;
	}
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
	public int getSlot() {
		return slot;
	}
	public void setSlot(int slot) {
		this.slot = slot;
	}
	public int getPos() {
		return pos;
	}
	public void setPos(int pos) {
		this.pos = pos;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getCounter() {
		return counter;
	}
	public void setCounter(String counter) {
		this.counter = counter;
	}
	public int getRemotequeueid() {
		return remotequeueid;
	}
	public void setRemotequeueid(int remotequeueid) {
		this.remotequeueid = remotequeueid;
	}
	public String getIvrscallstatus() {
		return ivrscallstatus;
	}
	public void setIvrscallstatus(String ivrscallstatus) {
		this.ivrscallstatus = ivrscallstatus;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

}
