/*
 * Plain holder of three string fields named ivrs, response and sms; each stays null until its
 * setter runs, and no parsing happens here.
 */
package com.fenletor.model.TelInput;

public class TelInputResult {

	String ivrs;
	String response;
	String sms;
	
	public String getIvrs() {
		return ivrs;
	}
	public void setIvrs(String ivrs) {
		this.ivrs = ivrs;
	}
	public String getResponse() {
		return response;
	}
	public void setResponse(String response) {
		this.response = response;
	}
	public String getSms() {
		return sms;
	}
	public void setSms(String sms) {
		this.sms = sms;
	}
	
	
}
