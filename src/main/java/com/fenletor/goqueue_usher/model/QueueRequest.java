/*
 * A mutable bean with eleven string fields and one optional listener. Each field has a plain
 * getter and setter, with no validation and no links between fields.
 */
package com.fenletor.goqueue_usher.model;

public class QueueRequest {

	/**
	 * Every string field starts as an empty string, so a getter returns "" rather than null until
	 * its setter runs; a setter can still store null.
	 */
	String id = "";
	String ticketColumn = "";
	String ppl = "";
	String tel = "";
	String specialRequestString = "";
	String category = "";
	String ticketNo = "";
	String status = "";
	String updatePpl = "";
	String fastpass = "";
	String ivrs = "";
	/**
	 * Unlike the string fields, this starts as null and stays null unless
	 * setPostWebServiceListener is called.
	 */
	PostWebServiceListener listener = null;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTicketColumn() {
		return ticketColumn;
	}
	public void setTicketColumn(String ticketColumn) {
		this.ticketColumn = ticketColumn;
	}
	public String getPpl() {
		return ppl;
	}
	public void setPpl(String ppl) {
		this.ppl = ppl;
	}
	public String getTel() {
		return tel;
	}
	public void setTel(String tel) {
		this.tel = tel;
	}
	public String getSpecialRequestString() {
		return specialRequestString;
	}
	public void setSpecialRequestString(String specialRequestString) {
		this.specialRequestString = specialRequestString;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getTicketNo() {
		return ticketNo;
	}
	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getUpdatePpl() {
		return updatePpl;
	}
	public void setUpdatePpl(String updatePpl) {
		this.updatePpl = updatePpl;
	}
	public String getFastpass() {
		return fastpass;
	}
	public void setFastpass(String fastpass) {
		this.fastpass = fastpass;
	}
	public String getIvrs() {
		return ivrs;
	}
	public void setIvrs(String ivrs) {
		this.ivrs = ivrs;
	}
	/**
	 * The accessors are named after the listener type, not the field name listener.
	 */
	public PostWebServiceListener getPostWebServiceListener() {
		return listener;
	}
	public void setPostWebServiceListener(PostWebServiceListener listener) {
		this.listener = listener;
	}
}
