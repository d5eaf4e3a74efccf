/*
 * Describes a daily time window given as colon-separated hour and minute strings, plus one
 * category list for each weekday. isActivePeriod checks a Calendar against that window on the
 * current date, and getCategoryForToday picks the list for the current weekday.
 */
package com.fenletor.goqueue_usher.model;

import java.util.ArrayList;
import java.util.Calendar;

public class Period {

	private String code;
	private String from;
	private String to;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so the array
	 * needs at least 8 slots; getCategoryForToday never reads slot 0.
	 */
	private ArrayList<String>[] category;
	private String label;
	
	public Period() {
		super();
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	
	public ArrayList<String> getCategoryForToday() {
		return category[java.util.Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
	}
	public void setCategory(ArrayList<String>[] category) {
		this.category = category;
	}
	

	/**
	 * Both bounds are built on today's date and are exclusive. A window whose from is later than
	 * its to, such as 22:00 to 02:00, matches no time, because now cannot be after 22:00 and
	 * before 02:00 on the same day.
	 */
	public boolean isActivePeriod(Calendar now){
		boolean active = false;
		
		Calendar fromCalendar = Calendar.getInstance();
		// from and to each need at least two colon-separated integer parts; otherwise parseInt or
		// the array index throws.
		String[] fromArray    = this.from.split(":");
		fromCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(fromArray[0]));
		fromCalendar.set(Calendar.MINUTE, Integer.parseInt(fromArray[1]));
		fromCalendar.set(Calendar.SECOND, 0);
		
		Calendar toCalendar = Calendar.getInstance();
		String[] toArray = this.to.split(":");
		toCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(toArray[0]));
		toCalendar.set(Calendar.MINUTE, Integer.parseInt(toArray[1]));
		toCalendar.set(Calendar.SECOND, 0);
		
		if(now.before(toCalendar) && now.after(fromCalendar)){
			active = true;
		}
		
		return active;
	}
	
	public String getTimeRange(){
		return this.from + "-" + this.to;
	}
	
}
