package com.fenletor.model.inquiryticket;

/**
 * Extra details sent with a print request; roomInfo stays null until set.
 */
public class Info {

	String roomInfo;

	public String getRoomInfo() {
		return roomInfo;
	}
	public void setRoomInfo(String roomInfo) {
		this.roomInfo = roomInfo;
	}

}
