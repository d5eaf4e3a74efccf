/*
 * Holds the process-wide booking data parsed from a server response keyed by date, and serves
 * filtered views of it to the booking screen. updateBookingList rebuilds a map from date string to
 * bookings and a list of calendar days that have bookings, then asks the registered
 * FragmentBooking to refresh. getAllBookingList and getBookingList select dates from that state
 * and pass them through filterList, which combines status, edit and online-origin filters with a
 * search text. The instance is created lazily, and destroyInstance drops it so the next
 * getInstance starts with empty data.
 */
package com.fenletor.usher.booking;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.fenletor.usher.adapter.BookingsAdapter;
import com.fenletor.usher.adapter.BookingsAdapter.Filter;
import com.fenletor.usher.common.CommonUtils;
import com.fenletor.usher.ui.FragmentBooking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookingListInstance {
    private static BookingListInstance instance = null;
    /**
     * Only dates whose booking array is non-empty, in the order the JSON object lists its names.
     */
    private ArrayList<CalendarDay> bookingDays = new ArrayList<>();//date array to mark on calendar
    /**
     * Keys are the date strings exactly as the server sends them; lookups build keys with
     * CommonUtils.getFormattedDate, so both formats must match or no bookings are found.
     */
    private HashMap<String, List<Booking>> bookingMap = new HashMap<>();//key: date string
    private FragmentBooking fragmentBooking;
    private static final String KEY_id = "id", KEY_name = "name", KEY_title = "title", KEY_tel = "tel",
    KEY_pax = "pax", KEY_adult = "adult",KEY_child = "child", KEY_bookingDate = "bookingDate",
    KEY_specialRequest = "specialRequest", KEY_onlineId = "onlineBookingId";

    public static BookingListInstance getInstance() {
        if(instance == null) instance = new BookingListInstance();
        return instance;
    }
    public static void destroyInstance() {
        if(instance != null) {
            instance = null;
        }
    }
    /**
     * This fragment is refreshed after each successful update; null means no refresh.
     */
    public void setFragmentBooking(FragmentBooking fragmentBooking) {
        this.fragmentBooking = fragmentBooking;
    }

    /**
     * Parse the bookings JSONObject, keyed by date
     * (1) store the new list
     * (2) notify the refreshing booking list
     */
    public void updateBookingList(JSONObject jsonReturn) {
        // Results go into new collections and replace the old ones only after every entry parsed.
        // Any exception (a missing required key, a bad date or time) therefore drops the whole
        // response and keeps the previous data without a refresh. An object with no keys means no
        // bookings.
        try {
            ArrayList<CalendarDay> newBookingDays = new ArrayList<>();
            HashMap<String, List<Booking>> newBookingMap = new HashMap<>();

            JSONArray dates = jsonReturn.names() != null ? jsonReturn.names() : new JSONArray();
            for (int i = 0; i < dates.length(); i++) {
                String date = dates.getString(i);
                // The key must be year, month and day separated by hyphens, because the parts are
                // parsed as integers when the calendar mark is added.
                String[]dateSplit = date.split("-");
                JSONArray jsonArray = jsonReturn.getJSONArray(date);
                List<Booking> bookingListAtDate = new ArrayList<Booking>();

                for(int j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(j);

                    Booking currentBooking = new Booking();
                    // 1-based position within that date's list, in the order of the JSON array.
                    int index = j+1;

                    currentBooking.setIndex(index);
                    // getString calls throw on a missing key, failing the whole update; opt calls
                    // fall back to the given default.
                    currentBooking.setRefNo(jsonObject.getString("ref"));
                    currentBooking.setId(jsonObject.getString(KEY_id));
                    currentBooking.setName(jsonObject.optString(KEY_name, ""));
                    currentBooking.setTitle(jsonObject.optString(KEY_title, ""));
                    currentBooking.setTel(jsonObject.optString(KEY_tel, ""));
                    currentBooking.setPpl(jsonObject.optInt(KEY_pax, 0));
                    // Takes the text after the first space in bookingDate, then cuts at the last
                    // colon, so "18:30:00" becomes "18:30". With no space the split index fails,
                    // and with no colon substring(0, -1) throws; either drops the whole response.
                    String bookingTime = jsonObject.getString(KEY_bookingDate).split(" ")[1];
                    int colonPosition = bookingTime.lastIndexOf(":");//drop the part after the last colon
                    bookingTime = bookingTime.substring(0, colonPosition);
                    currentBooking.setDate(date);
                    currentBooking.setTime(bookingTime);
                    currentBooking.setCategory(jsonObject.getString("category"));
                    currentBooking.setMemberLevel(jsonObject.getString("memberLevel"));
                    currentBooking.setSpecialRequest(jsonObject.getString("specialRequest"));
                    // The first true flag wins, in the order arrived, cancelled, noShow; with none
                    // set the booking is waiting.
                    if(jsonObject.optBoolean("arrived",false)) {
                        currentBooking.setStatus("arrived");
                    }else if (jsonObject.optBoolean("cancelled",false)) {
                        currentBooking.setStatus("cancelled");
                    }else if (jsonObject.optBoolean("noShow",false)) {
                        currentBooking.setStatus("noShow");
                    }else {
                        currentBooking.setStatus("waiting");
                    }
                    currentBooking.setEditted(jsonObject.optBoolean("editted",false));
                    // Required; filterList treats -1 as a locally made booking.
                    currentBooking.setOnlineId(jsonObject.getInt(KEY_onlineId));
                    currentBooking.setCancelledOnline(jsonObject.optBoolean("cancelledOnline"));
                    // callSuccess takes precedence over callFail; when neither is true setCalled
                    // is not called and the Booking keeps its own default.
                    if(jsonObject.optBoolean("callSuccess")){
                        currentBooking.setCalled(1);
                    }else{
                        if(jsonObject.optBoolean("callFail")) {
                            currentBooking.setCalled(-1);
                        }
                    }

                    bookingListAtDate.add(currentBooking);
                }
                    if(jsonArray.length()>0) {
                        // The month is passed as the parsed value minus 1, so a month part of "03"
                        // becomes 2. A date with an empty array still gets a map entry but no
                        // calendar mark.
                        newBookingDays.add(CalendarDay.from(Integer.parseInt(dateSplit[0]),Integer.parseInt(dateSplit[1])-1,Integer.parseInt(dateSplit[2])));
                    }
                    newBookingMap.put(date, bookingListAtDate);
            }

            // Both fields are replaced only after the whole loop succeeds, so readers never see a
            // half-built state.
            bookingDays = newBookingDays;
            bookingMap = newBookingMap;
            if (fragmentBooking != null) {
                fragmentBooking.refreshBooking(false, false);
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<CalendarDay> getBookingDays() {
        return bookingDays;
    }

    public ArrayList<BookingContainer> getAllBookingList(ArrayList<BookingsAdapter.Filter> filtersWanted, String searchText){
        ArrayList<BookingContainer> bookingContainerWanted = new ArrayList<>();
        // Walks bookingDays, so results follow the calendar-mark order and dates with empty arrays
        // are left out.
        for(int i=0; i<bookingDays.size(); i++){
            String date = CommonUtils.getFormattedDate(bookingDays.get(i));
            if(bookingMap.containsKey(date))
                bookingContainerWanted.add(new BookingContainer(date, bookingMap.get(date)));
        }

        return filterList(bookingContainerWanted, filtersWanted, searchText);
    }

    /**
     * Returns at most one container, for the given day, before filtering.
     */
    public ArrayList<BookingContainer> getBookingList(CalendarDay calendarDay, ArrayList<BookingsAdapter.Filter> filtersWanted, String searchText) {
        ArrayList<BookingContainer> bookingContainerWanted = new ArrayList<>();
        String date = CommonUtils.getFormattedDate(calendarDay);
        if(bookingMap.containsKey(date))
            bookingContainerWanted.add(new BookingContainer(date, bookingMap.get(date)));

        return filterList(bookingContainerWanted, filtersWanted, searchText);
    }

    private ArrayList<BookingContainer> filterList(ArrayList<BookingContainer> bookingContainerOriginal, ArrayList<BookingsAdapter.Filter> filtersWanted, String searchText){
        //check if filter selection empty
        if(filtersWanted.size() == 0){
            bookingContainerOriginal = new ArrayList<>();
            return bookingContainerOriginal;
        }

        //check if enableAllFilter is selected
        if(filtersWanted.contains( Filter.ENABLE_ALL)){
            //searchText is not empty, filter the list
            if(!searchText.isEmpty()){
                ArrayList<BookingContainer> newList = new ArrayList<>();

                for(BookingContainer bookingContainer : bookingContainerOriginal){
                    String date = bookingContainer.getDate();
                    List<Booking> bookings = bookingContainer.getBookings();

                    List<Booking> filteredBookings = new ArrayList<>();
                    for(int i =0; i < bookings.size(); i++) {
                        Booking bookingAtIndex = bookings.get(i);
                        if(bookingMatchSearchText(bookingAtIndex,searchText)) {
                            filteredBookings.add(bookingAtIndex);
                        }

                    }
                    if(filteredBookings.size() > 0)
                        newList.add(new BookingContainer(date, filteredBookings));
                }
                return newList;
            }
            else
                return bookingContainerOriginal;
        }
        else{
            //sort filter to corresponding category
            ArrayList<BookingsAdapter.Filter> statusFilters = new ArrayList<>();
            ArrayList<BookingsAdapter.Filter> editFilters = new ArrayList<>();
            ArrayList<BookingsAdapter.Filter> onlineBookingFilter = new ArrayList<>();
            for(BookingsAdapter.Filter filter : filtersWanted) {
                // Enum values with no case here are ignored.
                switch(filter) {
                    case WAITING:
                    case ARRIVED:
                    case CANCELLED:
                    case NO_SHOW:
                        statusFilters.add(filter); break;
                    case MODIFIED:
                    case NO_MODIFICATION:
                        editFilters.add(filter); break;
                    case LOCAL_RESERVATION:
                    case REMOTE_RESERVATION:
                    case REMOTE_CANCELLATION:
                        onlineBookingFilter.add(filter); break;
                }
            }

            ArrayList<BookingContainer> filteredContainer = new ArrayList<>();
            for(BookingContainer bookingContainer : bookingContainerOriginal){
                String date = bookingContainer.getDate();
                List<Booking> bookings = bookingContainer.getBookings();

                List<Booking> filteredBookings = new ArrayList<>();


                for(int i = 0; i < bookings.size(); i++) {
                    Booking bookingAtIndex = bookings.get(i);

                    //check if match the status filter
                    String status = bookingAtIndex.getStatus();
                    Boolean editted = bookingAtIndex.getEditted();
                    Integer onlineBookingId = bookingAtIndex.getOnlineId();
                    Boolean isCancelledOnline = bookingAtIndex.getCancelledOnline();

                    Boolean matchStatusFilter = false;
                    if(statusFilters.size() == 0)
                        matchStatusFilter = true;
                    for (BookingsAdapter.Filter filter : statusFilters) {
                        if ((filter == Filter.WAITING && status.equals("waiting"))
                                || (filter == Filter.ARRIVED && status.equals("arrived"))
                                || (filter == Filter.CANCELLED && status.equals("cancelled"))
                                || (filter == Filter.NO_SHOW && status.equals("noShow"))) {
                            matchStatusFilter = true;
                            break;
                        }
                    }

                    //check if the bookings is edited
                    Boolean matchEditFilter = false;
                    if(editFilters.size() == 0)
                        matchEditFilter = true;
                    for (BookingsAdapter.Filter filter : editFilters) {
                        if( (filter == Filter.MODIFIED && editted) || (filter == Filter.NO_MODIFICATION && !editted) ) {
                            matchEditFilter = true;
                            break;
                        }
                    }

                    Boolean matchOnlineBookingFilter = false;
                    if(onlineBookingFilter.size() == 0)
                        matchOnlineBookingFilter = true;
                    for(Filter filter: onlineBookingFilter){
                        // onlineId -1 marks a local booking; remote bookings are split by whether
                        // they were cancelled online.
                        if((filter == Filter.LOCAL_RESERVATION && onlineBookingId == -1) ||
                                (filter == Filter.REMOTE_RESERVATION && onlineBookingId != -1 && !isCancelledOnline) ||
                                (filter == Filter.REMOTE_CANCELLATION && onlineBookingId != -1 && isCancelledOnline) ){
                            matchOnlineBookingFilter = true;
                            break;
                        }
                    }

                    //If the bookings passed filter, check if match search text
                    if(matchStatusFilter && matchEditFilter && matchOnlineBookingFilter){
                        if(bookingMatchSearchText(bookingAtIndex,searchText)) {
                            filteredBookings.add(bookingAtIndex);
                        }
                    }
                }

                // Dates left with no matching booking are dropped from the result.
                if(filteredBookings.size() > 0)
                    filteredContainer.add(new BookingContainer(date, filteredBookings));
            }

            return filteredContainer;
        }
    }

    /**
     * Empty search matches everything. The phone number is matched case-sensitively, while name
     * and reference number are compared in upper case, so "ab" matches reference "XAB1".
     */
    private Boolean bookingMatchSearchText(Booking booking, String searchText){
        return (searchText.isEmpty()
                || booking.getTel().contains(searchText)
                || booking.getName().toUpperCase().contains(searchText.toUpperCase())
                || booking.getRefNo().toUpperCase().contains(searchText.toUpperCase()));
    }
}
