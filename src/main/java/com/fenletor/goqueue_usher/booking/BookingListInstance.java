/*
 * Keeps one shared store of bookings parsed from a JSON object keyed by date, and serves filtered
 * lists of them to the booking screen. updateBookingList builds fresh collections, swaps all four
 * in together, then asks the registered fragment to refresh; the getters read whatever the last
 * successful update left. Today's bookings are all kept in a today list, while finished ones
 * (arrived, cancelled, no-show) also go to a history list and only the rest reach the per-date
 * map. Every getter passes its result through filterList, which reads a boolean array indexed by
 * the FILTER_ constants.
 */
package com.fenletor.goqueue_usher.booking;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.fenletor.goqueue_usher.common.CommonUtils;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.ui.FragmentBooking;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingListInstance {

    //region Static Fields

    // Filter Parameters
    private static final int FILTER_WAITING = 0;
    /**
     * Indexes into the filters array, so any non-null array needs at least nine entries. Flags 0-3
     * filter by status, 4-5 by edit state and 6-8 by booking source; set flags within a group are
     * ORed, and an all-false group imposes no restriction.
     */
    private static final int FILTER_ARRIVE = 1;
    private static final int FILTER_CANCEL = 2;
    private static final int FILTER_NO_SHOW = 3;
    private static final int FILTER_NO_EDIT = 4;
    private static final int FILTER_EDIT = 5;
    private static final int FILTER_USHER_BOOKING = 6;
    private static final int FILTER_MOBILE_BOOKING = 7;
    private static final int FILTER_MOBILE_CANCEL = 8;

    // JSON Strings
    private static final String KEY_id = "id";
    /**
     * Field names in each booking object; the arrived, cancelled and noShow keys also serve as the
     * status values stored on a Booking and matched in filterList.
     */
    private static final String KEY_ref = "ref";
    private static final String KEY_name = "name";
    private static final String KEY_title = "title";
    private static final String KEY_tel = "tel";
    private static final String KEY_pax = "pax";
    private static final String KEY_arrived = "arrived";
    private static final String KEY_cancelled = "cancelled";
    private static final String KEY_noShow = "noShow";
    private static final String KEY_editted = "editted";
    private static final String KEY_cancalledOnline = "cancelledOnline";
    private static final String KEY_bookingDate = "bookingDate";
    private static final String KEY_category = "category";
    private static final String KEY_adult = "adult";
    private static final String KEY_child = "child";
    private static final String KEY_memberLevel = "memberLevel";
    private static final String KEY_specialRequest = "specialRequest";
    private static final String KEY_calledSuccess = "callSuccess";
    private static final String KEY_calledFailed = "callFail";
    private static final String KEY_onlineId = "onlineBookingId";

    //endregion

    //region Static Methods

    public static BookingListInstance getInstance() {
        // Created lazily; after destroyInstance the next call starts over with empty lists and no
        // fragment.
        if (instance == null) instance = new BookingListInstance();
        return instance;
    }

    public static void destroyInstance() {
        if (instance != null) instance = null;
    }

    //endregion

    //region Private Fields

    private static BookingListInstance instance;

    /**
     * Refreshed after each successful update; while null, no one is notified.
     */
    private FragmentBooking fragmentBooking;

    //endregion

    //region Private Fields

    private HashSet<CalendarDay> bookingDays = new HashSet<>();
    /**
     * Keyed by the JSON date strings as received. Today's entry holds only bookings with no final
     * status, other days hold all of theirs, and a date with an empty array still gets an empty
     * entry.
     */
    private HashMap<String, List<Booking>> bookingMap = new HashMap<>();
    /**
     * Today's finished bookings in reverse parse order, because each is inserted at index 0.
     */
    private List<Booking> historyBookings = new ArrayList<>();
    private List<Booking> todayBookings = new ArrayList<>();

    //endregion

    //region Public Methods

    public void setFragmentBooking(FragmentBooking fragmentBooking) {

        this.fragmentBooking = fragmentBooking;
    }

    /**
     * Rebuilds every collection from json, whose keys are dates split on "-" as year, month, day,
     * and replaces the old ones only after every entry parsed. An empty object means no bookings.
     * Any parse error keeps the previous lists without a refresh.
     */
    public void updateBookingList(JSONObject json) {

        try {

            HashSet<CalendarDay> newBookingDays = new HashSet<>();
            HashMap<String, List<Booking>> newBookingMap = new HashMap<>();
            List<Booking> newHistoryBookings = new ArrayList<>();
            List<Booking> newTodayBookings = new ArrayList<>();

            // names() returns null for an empty object, so an empty array is used, the loop runs
            // zero times and all four collections end up empty.
            JSONArray dates = json.names() != null ? json.names() : new JSONArray();
            for (int i = 0; i < dates.length(); i++) {

                String date = dates.getString(i);
                String[] dateArray = date.split("-");
                JSONArray curDayBookingsArr = json.getJSONArray(date);
                List<Booking> curDayBookingList = new ArrayList<>();

                for (int j = 0; j < curDayBookingsArr.length(); j++) {

                    JSONObject bookingObj = curDayBookingsArr.getJSONObject(j);
                    Booking newBooking = new Booking();
                    boolean history = false;

                    // ref, id, bookingDate, category, memberLevel, specialRequest and
                    // onlineBookingId are required (getString/getInt throw when absent); name,
                    // title, tel and pax fall back to defaults.
                    newBooking.setRefNo(bookingObj.getString(KEY_ref));
                    newBooking.setId(bookingObj.getString(KEY_id));
                    newBooking.setName(bookingObj.optString(KEY_name, ""));
                    newBooking.setTitle(bookingObj.optString(KEY_title, ""));
                    newBooking.setTel(bookingObj.optString(KEY_tel, ""));
                    newBooking.setPpl(bookingObj.optInt(KEY_pax, 0));

                    // Keeps the part after the first space and drops the seconds: a value like "D
                    // 14:30:00" becomes "14:30". A value with no space throws and abandons the
                    // update.
                    String time = bookingObj.getString(KEY_bookingDate).split(" ")[1];
                    time = time.substring(0, time.lastIndexOf(":"));
                    newBooking.setDate(date);
                    newBooking.setTime(time);
                    newBooking.setCategory(bookingObj.getString(KEY_category));
                    newBooking.setMemberLevel(bookingObj.getString(KEY_memberLevel));
                    newBooking.setSpecialRequest(bookingObj.getString(KEY_specialRequest));

                    // Status is the first true flag in the order arrived, cancelled, noShow; with
                    // none set, Booking's default status is kept and filterList treats it as
                    // waiting.
                    if (bookingObj.optBoolean(KEY_arrived, false)) {

                        newBooking.setStatus(KEY_arrived);
                        history = true;

                    } else if (bookingObj.optBoolean(KEY_cancelled, false)) {

                        newBooking.setStatus(KEY_cancelled);
                        history = true;

                    } else if (bookingObj.optBoolean(KEY_noShow, false)) {

                        newBooking.setStatus(KEY_noShow);
                        history = true;
                    }

                    newBooking.setEditted(bookingObj.optBoolean(KEY_editted, false));

                    CalendarDay today = CalendarDay.today();
                    // Finished bookings for today go to the front of history instead of the day
                    // list, so the map's entry for today lists only pending ones.
                    if (CommonUtils.isSameDay(today, dateArray)) {

                        newTodayBookings.add(newBooking);

                        if (history) {

                            newHistoryBookings.add(0, newBooking);

                        } else {

                            curDayBookingList.add(newBooking);
                        }

                    } else {

                        curDayBookingList.add(newBooking);
                    }

                    // Setting these after the booking is added still works because every list
                    // holds the same object.
                    newBooking.setOnlineId(bookingObj.getInt(KEY_onlineId));
                    newBooking.setCancelledOnline(bookingObj.optBoolean(KEY_cancalledOnline));
                    // Called becomes 1 on success, -1 on failure, and otherwise keeps Booking's
                    // default; success wins if both flags are true.
                    if (bookingObj.optBoolean(KEY_calledSuccess)) newBooking.setCalled(1);
                    else if (bookingObj.optBoolean(KEY_calledFailed)) newBooking.setCalled(-1);
                }

                // The key's month is 1-based but CalendarDay.from takes the 0-based Calendar
                // month, as getAllBookingList also passes; a middle part of 3 gives index 2. Dates
                // with no bookings get no calendar marker.
                if (curDayBookingsArr.length() > 0) newBookingDays.add(CalendarDay.from(Integer.parseInt(dateArray[0]), Integer.parseInt(dateArray[1]) - 1, Integer.parseInt(dateArray[2])));

                newBookingMap.put(date, curDayBookingList);
            }

            // Assigning only after the loop means a failure partway leaves every field as it was.
            // Callers holding old collections keep seeing the old data.
            bookingDays = newBookingDays;
            bookingMap = newBookingMap;
            historyBookings = newHistoryBookings;
            todayBookings = newTodayBookings;

            if (fragmentBooking != null) {

                fragmentBooking.refreshBooking();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Returns the live set; updates replace it rather than change it, so a held reference goes
     * stale after the next update.
     */
    public HashSet<CalendarDay> getBookingDays() {

        return bookingDays;
    }

    /**
     * Walks getBookingMaxDays() days from today, adding a header Booking per date followed by that
     * date's bookings. Day 0 reads todayBookings, so today's section includes finished bookings;
     * later days come from the map and are skipped when their date has no key. With null filters,
     * headers stay even when no bookings follow them.
     */
    public List<Booking> getAllBookingList(boolean[] filters) {

        List<Booking> allBookings = new ArrayList<>();
        Calendar day = Calendar.getInstance();
        CalendarDay calendarDay = CalendarDay.from(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));

        for (int i = 0; i < QueueConfig.getInstance().getBookingMaxDays(); i++) {

            String date = CommonUtils.getFormattedDate(calendarDay);
            List<Booking> todaysBooking;

            if (i == 0) todaysBooking = todayBookings;
            else todaysBooking = bookingMap.get(date);

            if (todaysBooking != null) {

                Booking today = new Booking();
                today.setDate(date);
                today.setDateDisplay();

                allBookings.add(today);
                allBookings.addAll(todaysBooking);
            }

            // Calendar is lenient by default, so day-of-month past the month's end rolls over: day
            // 31 plus one in a 31-day month becomes day 1 of the next month.
            day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) + 1);
            calendarDay = CalendarDay.from(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        }

        return filterList(allBookings, filters);
    }

    /**
     * Uses the map's list, which for today excludes finished bookings; a missing date or any error
     * yields a new empty list.
     */
    public List<Booking> getBookingList(CalendarDay day, boolean[] filters) {

        List<Booking> list;

        try {

            String date = CommonUtils.getFormattedDate(day);
            if (!bookingMap.containsKey(date)) throw new Exception();
            list = filterList(bookingMap.get(date), filters);

        } catch (Exception e) {

            list = new ArrayList<>();
        }

        return list;
    }

    public List<Booking> getHistoryBookings(boolean[] filters) {

        return filterList(historyBookings, filters);
    }

    public List<Booking> getTodayBookings(boolean[] filters) {

        return filterList(todayBookings, filters);
    }

    //endregion

    //region Private Methods

    private List<Booking> filterList(List<Booking> passList, boolean[] filters) {

        // With null filters the input list itself is returned, not a copy, so a caller changing it
        // changes the stored collection.
        if (filters != null) {

            List<Booking> returnList = new ArrayList<>();
            boolean filterMatch, filterMatch2, filterMatch3;
            // Holds the latest header until a booking after it passes, so each header appears
            // once, just before its first passing booking, and headers with no passing bookings
            // are dropped.
            Booking dateBooking = null;

            for (int i = 0; i < passList.size(); i++) {

                Booking booking = passList.get(i);

                if (booking.getDateDisplay()) {

                    dateBooking = booking;

                } else {

                    filterMatch = false;

                    // If any status flag is set, a booking passes only when its own status's flag
                    // is set; with only ARRIVE true, arrived bookings stay and waiting ones go.
                    if (filters[FILTER_WAITING] || filters[FILTER_ARRIVE] || filters[FILTER_CANCEL] || filters[FILTER_NO_SHOW]) {

                        switch (booking.getStatus()) {

                            case KEY_arrived:

                                if (filters[FILTER_ARRIVE]) filterMatch = true;

                                break;

                            case KEY_cancelled:

                                if (filters[FILTER_CANCEL]) filterMatch = true;

                                break;

                            case KEY_noShow:

                                if (filters[FILTER_NO_SHOW]) filterMatch = true;

                                break;

                            default:

                                if (filters[FILTER_WAITING]) filterMatch = true;

                                break;
                        }

                    } else {

                        filterMatch = true;
                    }

                    // Edited bookings pass only if FILTER_EDIT is set and unedited ones only if
                    // FILTER_NO_EDIT is set; setting both passes everything.
                    if (filters[FILTER_NO_EDIT] || filters[FILTER_EDIT]) {
                        if (booking.getEditted()) {
                            filterMatch2 = (booking.getEditted() == filters[FILTER_EDIT]);
                        } else {
                            filterMatch2 = (booking.getEditted() != filters[FILTER_NO_EDIT]);
                        }
                    } else {
                        filterMatch2 = true;
                    }

                    // Source is usher-made when onlineId is -1, else mobile-cancelled when
                    // cancelledOnline is true, else a live mobile booking; each passes only if its
                    // own flag is set. The -1 check comes first, so an usher booking is judged by
                    // FILTER_USHER_BOOKING alone.
                    if (filters[FILTER_USHER_BOOKING] || filters[FILTER_MOBILE_BOOKING] || filters[FILTER_MOBILE_CANCEL]) {
                        if (booking.getOnlineId() == -1) {
                            filterMatch3 = (booking.getOnlineId() == -1) == filters[FILTER_USHER_BOOKING];
                        } else if (booking.getCancelledOnline()) {
                            filterMatch3 = booking.getCancelledOnline() == filters[FILTER_MOBILE_CANCEL];
                        } else {
                            filterMatch3 = booking.getCancelledOnline() != filters[FILTER_MOBILE_BOOKING];
                        }
                    } else {
                        filterMatch3 = true;
                    }



                    if (filterMatch && filterMatch2 && filterMatch3) {

                        if (dateBooking != null) {

                            returnList.add(dateBooking);
                            dateBooking = null;
                        }

                        returnList.add(booking);
                    }
                }
            }

            passList = returnList;
        }

        return passList;
    }

    //endregion
}
