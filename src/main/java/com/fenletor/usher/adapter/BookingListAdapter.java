/*
 * ListView adapter that shows bookings taken from the BookingListInstance singleton, for one
 * calendar day, for the history set or for all bookings, narrowed by a nine-slot boolean filter.
 * Each setter that changes the list kind, the day or a filter flag calls refreshBookingList, which
 * rebuilds bookingList and calls notifyDataSetChanged so the list redraws. getView recycles rows
 * through a ViewItem holder and draws either a date header row or a booking row. Colours and icons
 * come from QueueCustomization, and each row has one image per QueueConfig special request.
 * calendarMode 1 selects the compact layout, which hides the special-request column.
 */
package com.fenletor.usher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.fenletor.usher.R;
import com.fenletor.usher.booking.Booking;
import com.fenletor.usher.booking.BookingListInstance;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;

import java.util.List;

public class BookingListAdapter extends BaseAdapter {

    private static final String TAG = "BookingListAdapter";

    /**
     * Codes for currentList; refreshBookingList switches on them to choose which
     * BookingListInstance query to run.
     */
    private final int BOOKING_LIST_DAY = 0;
    private final int BOOKING_LIST_HISTORY = 1;
    private final int BOOKING_LIST_ALL = 2;

    Context context;
    List<Booking> bookingList;
    /**
     * Nine flags, all false at the start. When none is set, refreshBookingList passes a null
     * filter instead of the array. toggleFilter indexes the array directly, so an index outside
     * its length throws ArrayIndexOutOfBoundsException.
     */
    boolean[] filterList = new boolean[9];

    private int currentList = 0;
    private CalendarDay currentDay;
    /**
     * compactVersion is true only when calendarMode is 1, and getView uses it to hide the
     * special-request column.
     */
    private boolean compactVersion;
    private int calendarMode;

    /**
     * Starts in day mode for today and loads the list at once, so bookingList is filled before any
     * setter is called.
     */
    public BookingListAdapter(Context c, int calendarMode) {
        context = c;
        currentList = BOOKING_LIST_DAY;
        currentDay = CalendarDay.today();
        refreshBookingList();
        this.calendarMode = calendarMode;
        this.compactVersion = (this.calendarMode == 1) ? true : false;
    }

    private void refreshBookingList() {
        // The copy is what gets passed to BookingListInstance, so later toggles of filterList do
        // not change an array that the query may still hold.
        boolean[] currentFilter = filterList.clone();
        boolean noFiltered = true;
        // Stops at the first true flag. For example, if only index 3 is set the array is kept as
        // the filter, while nine false values leave noFiltered true.
        for (boolean aCurrentFilter : currentFilter) {
            if (aCurrentFilter) {
                noFiltered = false;
                break;
            }
        }
        // a null filter means no filtering is applied
        if (noFiltered) {
            currentFilter = null;
        }
        switch (currentList) {
            case BOOKING_LIST_DAY:
                // With calendarMode 1, today uses the dedicated getTodayBookings query. Any other
                // day, or today in any other mode, goes through getBookingList with the chosen
                // day.
                if (this.calendarMode == 1 && currentDay.equals(CalendarDay.today())) {
                    bookingList = BookingListInstance.getInstance().getTodayBookings(currentFilter);
                } else {
                    bookingList = BookingListInstance.getInstance().getBookingList(currentDay, currentFilter);
                }
                break;
            case BOOKING_LIST_HISTORY:
                bookingList = BookingListInstance.getInstance().getHistoryBookings(currentFilter);
                break;
            case BOOKING_LIST_ALL:
                bookingList = BookingListInstance.getInstance().getAllBookingList(currentFilter);
                break;
        }
        // Runs after every rebuild so the ListView reads getCount and getView again.
        notifyDataSetChanged();
    }

    /**
     * History and all-bookings modes clear currentDay. The only way back to day mode is
     * setBookingList, which supplies a new day.
     */
    public void setHistoryList() {
        currentList = BOOKING_LIST_HISTORY;
        currentDay = null;
        refreshBookingList();
    }

    public void setAllBookingList() {
        currentList = BOOKING_LIST_ALL;
        currentDay = null;
        refreshBookingList();
    }

    public void setBookingList(CalendarDay day) {
        currentList = BOOKING_LIST_DAY;
        currentDay = day;
        refreshBookingList();
    }

    /**
     * Changes only the layout flags and redraws. bookingList is not queried again, so the
     * today-specific query choice waits for the next refresh.
     */
    public void setCalendarMode(int mode) {
        calendarMode = mode;
        compactVersion = (calendarMode == 1) ? true : false;
        notifyDataSetChanged();
    }

    public boolean[] getFilterList() {
        return filterList;
    }

    /**
     * Replaces the array reference without reloading, so the new filter takes effect only at the
     * next refresh, for example through toggleFilter or a list setter. The caller's array is
     * stored itself, so later changes the caller makes to it are seen here.
     */
    public void setFilterList(boolean[] filterList) {
        this.filterList = filterList;
    }

    /**
     * Flips one flag and reloads; calling it twice with the same index brings back the previous
     * list.
     */
    public void toggleFilter(int i) {
        filterList[i] = !filterList[i];
        refreshBookingList();
    }

    /**
     * getCount and getItem read bookingList directly, so it must be non-null before the ListView
     * asks for rows.
     */
    @Override
    public int getCount() {
        return bookingList.size();
    }

    @Override
    public Object getItem(int i) {
        return bookingList.get(i);
    }

    /**
     * The row position doubles as the id, so an id can point to a different booking after a
     * refresh.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * View holder cached in each row's tag, so recycled rows skip findViewById and keep the
     * special-request images built for them.
     */
    private class ViewItem {
        LinearLayout bookingRow;
        TextView bookingTime;
        TextView bookingName;
        TextView bookingTel;
        TextView bookingPpl;
        LinearLayout bookingSpecialRequestLayout;
        TextView bookingRemarks;
        ImageView bookingMobile;
        /**
         * One ImageView per QueueConfig special request, indexed by request number to match the
         * numbers in a booking's specialRequest string.
         */
        ImageView[] bookingSpecialRequest;
        ImageView bookingCalled;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewItem row;
        if (convertView == null) {
            // Inflated with a null parent, so the root layout params of adapter_booking are not
            // applied against the ListView.
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_booking, null);
            row = new ViewItem();
            row.bookingRow = (LinearLayout) convertView.findViewById(R.id.booking_row);
            row.bookingTime = (TextView) convertView.findViewById(R.id.column_time);
            row.bookingName = (TextView) convertView.findViewById(R.id.column_name);
            row.bookingTel = (TextView) convertView.findViewById(R.id.column_tel);
            row.bookingPpl = (TextView) convertView.findViewById(R.id.column_ppl);
            row.bookingSpecialRequestLayout = (LinearLayout) convertView.findViewById(R.id.column_special_request);
            // Sized from QueueConfig when the row is built. Images are added in order, so child sr
            // of the layout shows request sr.
            ImageView[] requestList = new ImageView[QueueConfig.getInstance().getSpecialRequest().length];
            for (int sr = 0; sr < requestList.length; sr++) {
                ImageView specialRequestImage = new ImageView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        context.getResources().getDimensionPixelSize(R.dimen.special_request_height)
                );
                params.setMargins(2, 2, 2, 2);
                specialRequestImage.setLayoutParams(params);
                specialRequestImage.setAdjustViewBounds(true);
                specialRequestImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Hidden by default; the binding code below shows only the requests listed in the
                // booking.
                specialRequestImage.setVisibility(View.GONE);
                // The drawable is looked up by a name built from the index, so request 0 uses sr0
                // and request 2 uses sr2. Each must exist as a drawable resource, because
                // getIdentifier returns 0 for a missing name and getDrawable then throws
                // Resources.NotFoundException.
                specialRequestImage.setImageDrawable(context.getResources().getDrawable(
                        context.getResources().getIdentifier(
                                String.format("sr%1$d", sr),
                                "drawable",
                                context.getPackageName()
                        )
                ));
                row.bookingSpecialRequestLayout.addView(specialRequestImage);
                requestList[sr] = specialRequestImage;
            }
            row.bookingSpecialRequest = requestList;
            row.bookingRemarks = (TextView) convertView.findViewById(R.id.column_remarks);
            row.bookingMobile = (ImageView) convertView.findViewById(R.id.booking_mobile);
            row.bookingCalled = (ImageView) convertView.findViewById(R.id.booking_called);
            // Storing the holder in the tag is what lets the else branch recover it when the row
            // is recycled.
            convertView.setTag(row);
        } else {
            row = (ViewItem) convertView.getTag();
        }

        Booking item = (Booking) getItem(i);
        QueueCustomization drawings = QueueCustomization.getInstance();

        // These two views are hidden on every bind, whether the row is new or recycled.
        convertView.findViewById(R.id.column_special_request_label).setVisibility(View.GONE);
        convertView.findViewById(R.id.booking_scroll_top).setVisibility(View.GONE);

        // A date-display item is a header row. The name column shows the date, and the other
        // columns are hidden or made invisible.
        if (item.getDateDisplay()) {
            if (drawings.isConfigLoadSuccess()) {
                // The transparent background is set only when the customization loaded; otherwise
                // the row keeps whatever background it already had.
                row.bookingRow.setBackgroundColor(0x00000000);
            }
            row.bookingName.setTextColor(Color.parseColor(drawings.getListColumnFont()));
            row.bookingTime.setVisibility(View.GONE);
            row.bookingName.setText(item.getDate());
            // INVISIBLE keeps the space these columns take up, while time and special requests use
            // GONE and give up their space.
            row.bookingTel.setVisibility(View.INVISIBLE);
            row.bookingPpl.setVisibility(View.INVISIBLE);
            row.bookingRemarks.setVisibility(View.INVISIBLE);
            row.bookingSpecialRequestLayout.setVisibility(View.GONE);
            row.bookingMobile.setVisibility(View.INVISIBLE);
            row.bookingCalled.setVisibility(View.INVISIBLE);
        } else {
            if (drawings.isConfigLoadSuccess()) {
                // String.matches needs the whole status to match, so only exactly arrived,
                // cancelled or noShow select those backgrounds. Any other value, including a
                // different letter case, gets the default background.
                if (item.getStatus().matches("arrived")) {
                    row.bookingRow.setBackgroundColor(Color.parseColor(drawings.getListArrivedBackground()));
                } else if (item.getStatus().matches("cancelled")) {
                    row.bookingRow.setBackgroundColor(Color.parseColor(drawings.getListCancelledBackground()));
                } else if (item.getStatus().matches("noShow")) {
                    row.bookingRow.setBackgroundColor(Color.parseColor(drawings.getListNoShowBackground()));
                } else {
                    row.bookingRow.setBackgroundColor(Color.parseColor(drawings.getListDefaultBackground()));
                }
                row.bookingTime.setTextColor(Color.parseColor(drawings.getListAdapterFont()));
                row.bookingName.setTextColor(Color.parseColor(drawings.getListAdapterFont()));
                row.bookingTel.setTextColor(Color.parseColor(drawings.getListAdapterFont()));
                row.bookingPpl.setTextColor(Color.parseColor(drawings.getListAdapterFont()));
                row.bookingRemarks.setTextColor(Color.parseColor(drawings.getListAdapterFont()));
                // called is a signed value: 0 hides the icon, a positive value shows the answered
                // icon and a negative one the failed icon. For example, -1 gives icon_ivrs_failed,
                // or its dark variant under the dark theme.
                row.bookingCalled.setVisibility((item.getCalled() == 0) ? View.GONE : View.VISIBLE);
                if (item.getCalled() != 0) {
                    if (item.getCalled() > 0) {
                        row.bookingCalled.setImageResource(drawings.getListAdapterThemeDark() ? R.drawable.icon_ivrs_answer_dark : R.drawable.icon_ivrs_answer);
                    } else {
                        row.bookingCalled.setImageResource(drawings.getListAdapterThemeDark() ? R.drawable.icon_ivrs_failed_dark : R.drawable.icon_ivrs_failed);
                    }
                }
                // An onlineId of -1 means no mobile icon. Any other id shows one, using the cancel
                // icon when the booking was cancelled online.
                row.bookingMobile.setVisibility((item.getOnlineId() == -1) ? View.GONE : View.VISIBLE);
                if (item.getOnlineId() != -1) {
                    row.bookingMobile.setVisibility(View.VISIBLE);
                    if (item.getCancelledOnline()) {
                        row.bookingMobile.setImageResource(drawings.getListAdapterThemeDark() ? R.drawable.icon_mobile_cancel_dark : R.drawable.icon_mobile_cancel);
                    } else {
                        row.bookingMobile.setImageResource(drawings.getListAdapterThemeDark() ? R.drawable.icon_mobile_app_dark : R.drawable.icon_mobile_app);
                    }
                } else {
                    row.bookingMobile.setVisibility(View.GONE);
                }
            }
            // The colours and icons above change only when the customization loaded. The
            // visibility and text below run for every booking row, restoring columns that a
            // recycled header row had hidden.
            row.bookingTime.setVisibility(View.VISIBLE);
            row.bookingTel.setVisibility(View.VISIBLE);
            row.bookingPpl.setVisibility(View.VISIBLE);
            row.bookingRemarks.setVisibility(View.VISIBLE);
            row.bookingTime.setText(item.getTime());
            row.bookingName.setText(item.getFullName(true));
            row.bookingTel.setText(item.getTel());
            // Shows the ppl count followed by the 位 suffix, so 4 is displayed as 4位.
            row.bookingPpl.setText(item.getPpl() + "位");

            // Special requests arrive as comma-separated indexes; for example, "0,2" sets srImg[0]
            // and srImg[2], and every other image stays hidden.
            String[] sr = item.getSpecialRequest().split(",");
            boolean[] srImg = new boolean[QueueConfig.getInstance().getSpecialRequest().length];
            // An empty string splits into one empty element, so this check skips parsing when a
            // booking has no requests.
            if (!sr[0].isEmpty()) {
                for (String aSr : sr) {
                    // Entries that are not integers or fall outside the image range are ignored,
                    // because both exceptions land in the catch. With five requests, "1,x,99"
                    // shows only image 1, and a space after a comma also makes that entry fail to
                    // parse.
                    try {
                        int v = Integer.parseInt(aSr);
                        srImg[v] = true;
                    } catch (Exception e) {
                    }
                }
            }
            // Every image is set on each bind, so a recycled row never keeps a request from its
            // previous booking.
            for (int s = 0; s < srImg.length; s++) {
                row.bookingSpecialRequest[s].setVisibility((srImg[s]) ? View.VISIBLE : View.GONE);
            }

            // The remarks column shows R only for an edited booking and is cleared otherwise, so
            // recycled rows do not keep a stale mark.
            if (item.getEditted()) {
                row.bookingRemarks.setText("R");
            } else {
                row.bookingRemarks.setText("");
            }

            // In compact mode the whole special-request column is hidden, even though its images
            // were updated above.
            row.bookingSpecialRequestLayout.setVisibility((compactVersion) ? View.GONE : View.VISIBLE);
        }
        return convertView;
    }
}
