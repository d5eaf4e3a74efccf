/*
 * Describes a named time-of-day window, stored as "HH:mm" from/to strings, with a list of category
 * strings for each weekday. isActivePeriod rebuilds the window on the caller's date and handles
 * windows that cross midnight. getCategoryForToday and getCategoryBy pick the list for a weekday
 * number.
 */
package com.fenletor.usher.model;

import java.util.ArrayList;
import java.util.Calendar;

public class Period {

    private String code, label;
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday), so the array
     * needs at least eight slots; getCategoryForToday never reads slot 0.
     */
    private ArrayList<String> category[];
    private String from, to;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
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
        return category[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)];
    }
    public ArrayList<String> getCategoryBy(int day) {
        return category[day];
    }

    public void setCategory(ArrayList<String>[] category) {
        this.category = category;
    }

    /**
     * from and to must be "H:mm"-style strings; a missing colon or a non-numeric part throws from
     * the array indexing or from parseInt. Both comparisons at the end are strict, so an instant
     * equal to the start or the end is not active.
     */
    public boolean isActivePeriod(Calendar currentCalendar) {

        // start of period
        Calendar start, end;
        start = (Calendar) currentCalendar.clone();
        String fromTime[] = from.split(":");
        Integer fromHours = Integer.parseInt(fromTime[0]);
        Integer fromMins = Integer.parseInt(fromTime[1]);
        start.set(Calendar.HOUR_OF_DAY, fromHours);
        start.set(Calendar.MINUTE, fromMins);
        start.set(Calendar.SECOND, 0);

        // end of period
        end = (Calendar) currentCalendar.clone();
        String toTime[] = to.split(":");
        Integer toHours = Integer.parseInt(toTime[0]);
        Integer toMins = Integer.parseInt(toTime[1]);
        end.set(Calendar.HOUR_OF_DAY, toHours);
        end.set(Calendar.MINUTE, toMins);
        end.set(Calendar.SECOND, 0);

        // Example window 22:00-02:00: at 23:00 the end moves to 02:00 tomorrow; at 01:00 the start
        // moves to 22:00 yesterday; at 12:00 neither branch runs and the result is false.
        if (start.getTimeInMillis() > end.getTimeInMillis()){ // start time > end time -> not same day

            // current time after start time && current time before 12am
            if (start.getTimeInMillis() <= currentCalendar.getTimeInMillis() && currentCalendar.getTimeInMillis() > end.getTimeInMillis()){
                end.add(Calendar.DAY_OF_YEAR, 1); // end time in tmr

            // current time before end time && current time after 12 am (same day)
            } else if (currentCalendar.getTimeInMillis() < start.getTimeInMillis() && currentCalendar.getTimeInMillis() <= end.getTimeInMillis()) {
                start.add(Calendar.DAY_OF_YEAR, -1); // start time is yesterday
            }
        }

        // get active period
        if (currentCalendar.before(end) && currentCalendar.after(start)) {
            return true;
        } else {
            return false;
        }
    }

    public String getTimeRange(){
        return from + "-" + to;
    }

}
