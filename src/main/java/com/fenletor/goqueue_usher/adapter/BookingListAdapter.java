/*
 * Feeds a list view with bookings from the shared BookingListInstance in one of three modes: one
 * day, history, or all bookings. Each setter changes the mode or day and calls refreshBookingList,
 * which turns the nine-slot filter array into the selection passed to the query (null when no slot
 * is set) and then redraws. getView binds each booking to a recycled row whose child views are
 * cached in a ViewItem tag. Rows flagged as date displays act as headers that show only a date.
 * Colours and status icons come from QueueCustomization and apply only once its config has loaded,
 * and calendar mode 1 hides the special-request icons.
 */
package com.fenletor.goqueue_usher.adapter;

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
import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.booking.Booking;
import com.fenletor.goqueue_usher.booking.BookingListInstance;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.common.QueueCustomization;

import java.util.List;

public class BookingListAdapter extends BaseAdapter {
    private static final String TAG = BookingListAdapter.class.getSimpleName();
    /**
     * Values of currentList. The default switch branch handles BOOKING_LIST_DAY and any other
     * value.
     */
    private final int BOOKING_LIST_DAY = 0;
    private final int BOOKING_LIST_HISTORY = 1;
    private final int BOOKING_LIST_ALL = 2;
    Context context;
    List<Booking> bookingList;
    /**
     * One flag per filter slot, and an all-false array means no filtering. setFilterList replaces
     * the whole array without reloading the list.
     */
    boolean[] filterList = new boolean[9];
    private int currentList = BOOKING_LIST_DAY;
    /**
     * The day shown in day mode. It is set to null when switching to history or all-bookings mode.
     */
    private CalendarDay currentDay;
    private int calendarMode;
    /**
     * True only in calendar mode 1, where it hides each row's special-request icons.
     */
    private boolean compactVersion;

    public BookingListAdapter(Context context, int calendarMode) {
        super();
        this.context = context;
        currentList = BOOKING_LIST_DAY;
        currentDay = CalendarDay.today();
        // This runs before calendarMode is assigned, so the first load sees calendarMode 0 and
        // goes through getBookingList for today even when the mode passed in is 1.
        refreshBookingList();
        this.calendarMode = calendarMode;
        compactVersion = (this.calendarMode == 1);
    }

    private void refreshBookingList() {
        // Works on a copy, so later toggles do not change the array handed to the query.
        boolean[] selectedFilter = filterList.clone();
        boolean noFilters = true;
        for (int i = 0; i < selectedFilter.length; i++) {
            if (selectedFilter[i]) {
                noFilters = false;
                break;
            }
        }
        // An all-false array is sent as null. An array with any slot set, such as slot 1 only, is
        // passed as it is.
        if (noFilters) selectedFilter = null;
        switch (currentList) {
            case BOOKING_LIST_HISTORY:
                bookingList = BookingListInstance.getInstance().getHistoryBookings(selectedFilter);
                break;
            case BOOKING_LIST_ALL:
                bookingList = BookingListInstance.getInstance().getAllBookingList(selectedFilter);
                break;
            default:
                // in today mode, today's list comes from the dedicated today query
                if (calendarMode == 1
                        && currentDay.equals(CalendarDay.today())) {
                    bookingList = BookingListInstance.getInstance().getTodayBookings(selectedFilter);
                } else {
                    bookingList = BookingListInstance.getInstance().getBookingList(currentDay, selectedFilter);
                }
        }
        // Redraws after every reload so the list view picks up the new bookingList.
        notifyDataSetChanged();
    }

    public void setHistoryList() {
        currentList = BOOKING_LIST_HISTORY;
        // Cleared because history has no single day. refreshBookingList reads currentDay only in
        // day mode.
        currentDay = null;
        refreshBookingList();
    }

    public void setAllBookingList() {
        currentList = BOOKING_LIST_ALL;
        currentDay = null;
        refreshBookingList();
    }

    /**
     * Switches to day mode. With calendar mode 1 and a day equal to today, the today query is used
     * instead of the per-day one.
     */
    public void setBookingList(CalendarDay day) {
        currentList = BOOKING_LIST_DAY;
        currentDay = day;
        refreshBookingList();
    }

    /**
     * This only redraws and does not reload. A switch into or out of mode 1 keeps the list from
     * the previous query until the next refresh.
     */
    public void setCalendarMode(int calendarMode) {
        this.calendarMode = calendarMode;
        compactVersion = (this.calendarMode == 1);
        notifyDataSetChanged();
    }


    /**
     * Returns the live array. Writes by the caller change the adapter's filters but do not reload
     * the list until a refresh is triggered.
     */
    public boolean[] getFilterList() {
        return filterList;
    }

    /**
     * Stores the reference without reloading. The next setter or toggleFilter call applies it.
     */
    public void setFilterList(boolean[] filterList) {
        this.filterList = filterList;
    }

    /**
     * pos must lie inside the filter array (0 to 8 for the default one) or this throws
     * ArrayIndexOutOfBoundsException. The list reloads after each flip.
     */
    public void toggleFilter(int pos) {
        filterList[pos] = !filterList[pos];
        refreshBookingList();
    }

    @Override
    public int getCount() {
        return bookingList.size();
    }

    @Override
    public Object getItem(int position) {
        return bookingList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout thisRow;
        TextView bookingTime;
        TextView bookingName;
        TextView bookingTel;
        TextView bookingPpl;
        LinearLayout bookingSpecialRequestLayout;
        ImageView bookingSpecialRequest[];
        TextView bookingRemarks;
        ImageView bookingMobile;
        ImageView bookingCalled;

        ViewItem viewItem;
        // Rows are built once and then recycled. The ViewItem tag caches the child views so
        // rebinding skips findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_booking, null);
            viewItem = new ViewItem();

            viewItem.bookingRow = (LinearLayout) convertView.findViewById(R.id.booking_row);
            viewItem.bookingTime = (TextView) convertView.findViewById(R.id.column_time);
            viewItem.bookingName = (TextView) convertView.findViewById(R.id.column_name);
            viewItem.bookingTel = (TextView) convertView.findViewById(R.id.column_tel);
            viewItem.bookingPpl = (TextView) convertView.findViewById(R.id.column_ppl);
            viewItem.bookingSpecialRequestLayout = (LinearLayout) convertView.findViewById(R.id.column_special_request);
            // Builds one icon per configured special request when the row is inflated. A recycled
            // row keeps the count it was built with.
            int specialRequestListLength = QueueConfig.getInstance().getSpecialRequest().length;
            ImageView srImageView[] = new ImageView[specialRequestListLength];
            for (int i = 0; i < specialRequestListLength; i++) {
                ImageView srImageViewTemp = new ImageView(context);
                LinearLayout.LayoutParams srParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        context.getResources().getDimensionPixelSize(R.dimen.special_request_height));
                // These margins are raw pixels.
                srParams.setMargins(2, 2, 2, 2);
                srImageViewTemp.setLayoutParams(srParams);
                srImageViewTemp.setAdjustViewBounds(true);
                srImageViewTemp.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Hidden until binding shows the requests this booking has.
                srImageViewTemp.setVisibility(View.GONE);
                // Drawables are found by the names sr0, sr1 and so on, matching the request index.
                // Each configured index therefore needs a drawable of that name in the package.
                srImageViewTemp.setImageDrawable(context.getResources()
                        .getDrawable(context.getResources()
                                .getIdentifier(String.format("sr%1$d", i), "drawable", context.getPackageName())));
                viewItem.bookingSpecialRequestLayout.addView(srImageViewTemp);
                srImageView[i] = srImageViewTemp;
            }
            viewItem.bookingSpecialRequest = srImageView;
            viewItem.bookingRemarks = (TextView) convertView.findViewById(R.id.column_remarks);
            viewItem.bookingMobile = (ImageView) convertView.findViewById(R.id.booking_mobile);
            viewItem.bookingCalled = (ImageView) convertView.findViewById(R.id.booking_called);
            convertView.setTag(viewItem);
        } else {
            viewItem = (ViewItem) convertView.getTag();
        }
        thisRow = viewItem.bookingRow;
        bookingTime = viewItem.bookingTime;
        bookingName = viewItem.bookingName;
        bookingTel = viewItem.bookingTel;
        bookingPpl = viewItem.bookingPpl;
        bookingSpecialRequestLayout = viewItem.bookingSpecialRequestLayout;
        bookingSpecialRequest = viewItem.bookingSpecialRequest;
        bookingRemarks = viewItem.bookingRemarks;
        bookingMobile = viewItem.bookingMobile;
        bookingCalled = viewItem.bookingCalled;

        Booking booking = (Booking) getItem(position);

        QueueCustomization qc = QueueCustomization.getInstance();

        // Both views are hidden on every bind, whatever row the view was recycled from.
        convertView.findViewById(R.id.column_special_request_label).setVisibility(View.GONE);
        convertView.findViewById(R.id.booking_scroll_top).setVisibility(View.GONE);

        // A header row shows only the date in the name column. INVISIBLE keeps the space of the
        // tel, ppl, remarks and icon views, while GONE removes the time and special-request views.
        if (booking.getDateDisplay()) {
            if (qc.isConfigLoadSuccess()) {
                thisRow.setBackgroundColor(Color.TRANSPARENT);
            }
            bookingName.setTextColor(Color.parseColor(qc.getListColumnFont()));
            bookingTime.setVisibility(View.GONE);
            bookingName.setText(booking.getDate());
            bookingTel.setVisibility(View.INVISIBLE);
            bookingPpl.setVisibility(View.INVISIBLE);
            bookingRemarks.setVisibility(View.INVISIBLE);
            bookingSpecialRequestLayout.setVisibility(View.GONE);
            bookingMobile.setVisibility(View.INVISIBLE);
            bookingCalled.setVisibility(View.INVISIBLE);
        } else {
            if (qc.isConfigLoadSuccess()) {
                // matches tests the whole string as a regex, so the status must equal the word
                // exactly. Any other status, waiting included, gets the default background.
                if (booking.getStatus().matches("arrived")) {
                    thisRow.setBackgroundColor(Color.parseColor(qc.getListArrivedBackground()));
                } else if (booking.getStatus().matches("cancelled")) {
                    thisRow.setBackgroundColor(Color.parseColor(qc.getListCancelledBackground()));
                } else if (booking.getStatus().matches("noShow")) {
                    thisRow.setBackgroundColor(Color.parseColor(qc.getListNoShowBackground()));
                } else {
                    thisRow.setBackgroundColor(Color.parseColor(qc.getListDefaultBackground()));
                }
                bookingTime.setTextColor(Color.parseColor(qc.getListAdapterFont()));
                bookingName.setTextColor(Color.parseColor(qc.getListAdapterFont()));
                bookingTel.setTextColor(Color.parseColor(qc.getListAdapterFont()));
                bookingPpl.setTextColor(Color.parseColor(qc.getListAdapterFont()));
                bookingRemarks.setTextColor(Color.parseColor(qc.getListAdapterFont()));
                // Called is a signed flag: 0 hides the icon, a positive value shows the answered
                // icon and a negative value shows the failed one. Each has a dark variant for the
                // dark theme. Both icon states are updated only while the customization config has
                // loaded.
                bookingCalled.setVisibility(booking.getCalled() == 0 ? View.GONE : View.VISIBLE);
                if (booking.getCalled() != 0) {
                    if (booking.getCalled() > 0) //called
                    {
                        bookingCalled.setImageResource(qc.getListAdapterThemeDark() ? R.drawable.icon_ivrs_answer_dark : R.drawable.icon_ivrs_answer);
                    } else  //missed
                    {
                        bookingCalled.setImageResource(qc.getListAdapterThemeDark() ? R.drawable.icon_ivrs_failed_dark : R.drawable.icon_ivrs_failed);
                    }
                }
                // An online id of -1 means the booking has no online record, which hides the
                // mobile icon. Otherwise the icon shows either the cancelled-online or the active
                // state.
                bookingMobile.setVisibility(booking.getOnlineId() == -1 ? View.GONE : View.VISIBLE);
                if (booking.getOnlineId() != -1) {
                    bookingMobile.setVisibility(View.VISIBLE);
                    if (booking.getCancelledOnline()) {
                        bookingMobile.setImageResource(qc.getListAdapterThemeDark() ? R.drawable.icon_mobile_cancel_dark : R.drawable.icon_mobile_cancel);
                    } else {
                        bookingMobile.setImageResource(qc.getListAdapterThemeDark() ? R.drawable.icon_mobile_app_dark : R.drawable.icon_mobile_app);
                    }
                } else {
                    bookingMobile.setVisibility(View.GONE);
                }
            }
            // Restores the columns that a recycled header row may have hidden.
            bookingTime.setVisibility(View.VISIBLE);
            bookingTel.setVisibility(View.VISIBLE);
            bookingPpl.setVisibility(View.VISIBLE);
            bookingRemarks.setVisibility(View.VISIBLE);
            bookingTime.setText(booking.getTime());
            bookingName.setText(booking.getFullName(true));
            bookingTel.setText(booking.getTel());
            // Shows the party size with a counter suffix; for example, 4 shows as 4位.
            bookingPpl.setText(booking.getPpl() + "位");
            // Requests are stored as comma-separated indices. For example, "0,2" sets slots 0 and
            // 2, so only icons 0 and 2 show. An empty string splits into one empty element, which
            // the isEmpty check treats as no requests.
            String specialRequest[] = booking.getSpecialRequest().split(",");
            int specialRequestListLength = QueueConfig.getInstance().getSpecialRequest().length;
            boolean[] specialRequestStatus = new boolean[specialRequestListLength];
            if (!specialRequest[0].isEmpty()) {
                for (int i = 0; i < specialRequest.length; i++) {
                    try {
                        // Entries that are not numbers, or that fall outside the configured range,
                        // throw here and are skipped.
                        specialRequestStatus[Integer.parseInt(specialRequest[i])] = true;
                    } catch (Exception e) {
                    }
                }
            }
            // Each icon is set explicitly, so a recycled row drops the icons of its previous
            // booking.
            for (int i = 0; i < specialRequestStatus.length; i++) {
                bookingSpecialRequest[i].setVisibility(specialRequestStatus[i] ? View.VISIBLE : View.GONE);
            }
            // Edited bookings show a single R in the remarks column. Other bookings clear it so a
            // recycled row does not keep it.
            if (booking.getEditted()) {
                bookingRemarks.setText("R");
            } else {
                bookingRemarks.setText("");
            }

            // Compact mode (calendar mode 1) hides all special-request icons, whatever the booking
            // holds.
            bookingSpecialRequestLayout.setVisibility(compactVersion? View.GONE : View.VISIBLE);
        }


        return convertView;
    }

    /**
     * View holder stored as the row's tag. bookingSpecialRequest holds the icons in request-index
     * order.
     */
    private class ViewItem {
        LinearLayout bookingRow;
        TextView bookingTime;
        TextView bookingName;
        TextView bookingTel;
        TextView bookingPpl;
        LinearLayout bookingSpecialRequestLayout;
        ImageView[] bookingSpecialRequest;
        TextView bookingRemarks;
        ImageView bookingMobile;
        ImageView bookingCalled;
    }

}
