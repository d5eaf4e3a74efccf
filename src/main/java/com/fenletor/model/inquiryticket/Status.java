/*
 * Groups four StatusLabel objects, one each for the waiting, no-show, handling and completed
 * states. Each starts null, so callers must check it before reading its labelEN or labelTC.
 */
package com.fenletor.model.inquiryticket;

public class Status {

	StatusLabel waiting;
	StatusLabel noShow;
	StatusLabel handling;
	StatusLabel completed;
	
	public StatusLabel getWaiting() {
		return waiting;
	}
	public void setWaiting(StatusLabel waiting) {
		this.waiting = waiting;
	}
	public StatusLabel getNoShow() {
		return noShow;
	}
	public void setNoShow(StatusLabel noShow) {
		this.noShow = noShow;
	}
	public StatusLabel getHandling() {
		return handling;
	}
	public void setHandling(StatusLabel handling) {
		this.handling = handling;
	}
	public StatusLabel getCompleted() {
		return completed;
	}
	public void setCompleted(StatusLabel completed) {
		this.completed = completed;
	}
	
}
