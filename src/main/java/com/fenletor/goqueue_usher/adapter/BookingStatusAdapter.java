/*
 * Supplies the status choices for one booking as buttons in a popup. A booking for today gets four
 * choices (waiting, arrived, cancelled, no show); any other booking gets only waiting and
 * cancelled. The caller marks the present status with setCurrentStatus, and that button is
 * highlighted and has no click action. Tapping any other button opens a confirmation dialog. On
 * OK, a MarkBookingStatusWebServiceTask is started with the booking id and the chosen status code,
 * and the popup is dismissed.
 */
package com.fenletor.goqueue_usher.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.PopupWindow;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.booking.Booking;
import com.fenletor.goqueue_usher.common.AlertBuilder;
import com.fenletor.goqueue_usher.common.CommonUtils;
import com.fenletor.goqueue_usher.common.QueueCustomization;
import com.fenletor.goqueue_usher.common.WebService;
import com.fenletor.goqueue_usher.model.BookingActionRequest;

import java.util.ArrayList;
import java.util.Arrays;

public class BookingStatusAdapter extends BaseAdapter {
    private Context context;
    private Booking booking;
    private PopupWindow popupWindow;

    /**
     * Index, into both lists, of the button for the booking's present status.
     */
    private int currentStatus = 0;
    /**
     * Parallel to statusCode: the label at an index names the code at the same index, so both
     * lists must keep the same length and order.
     */
    private ArrayList<String> statusLabel;
    private ArrayList<String> statusCode;

    public BookingStatusAdapter(Context context, Booking booking, PopupWindow popupWindow) {
        super();

        this.context = context;
        this.booking = booking;
        this.popupWindow = popupWindow;

        CalendarDay today = CalendarDay.today();
        CalendarDay bookingDate = booking.getDateAsCalendarDay();
        // Only a booking dated today can be marked arrived or no show.
        if (CommonUtils.isSameDay(today, bookingDate)) {
            statusLabel = new ArrayList<String>(Arrays.asList(context.getString(R.string.booking_action_waiting),
                    context.getString(R.string.booking_action_arrive),
                    context.getString(R.string.booking_action_cancel),
                    context.getString(R.string.booking_action_no_show)));
            statusCode = new ArrayList<String>(Arrays.asList("waiting", "arrived", "cancelled", "noShow"));
        } else {
            statusLabel = new ArrayList<String>(Arrays.asList(context.getString(R.string.booking_action_waiting),
                    context.getString(R.string.booking_action_cancel)));
            statusCode = new ArrayList<String>(Arrays.asList("waiting", "cancelled"));
        }
    }

    public String getCodeAtPosition(int position) {
        return statusCode.get(position);
    }

    public String getLabelAtPosition(int position) {
        return statusLabel.get(position);
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    /**
     * The mapped indices follow the four-item same-day order: waiting 0, arrived 1, noShow 3;
     * cancelled takes its index in the current list. Any unknown status counts as waiting.
     */
    public void setCurrentStatus(String status) {
        switch (status) {
            case "arrived":
                currentStatus = 1;
                break;
            case "cancelled":
                // Looked up rather than fixed, because cancelled sits at 2 in the four-item list
                // and at 1 in the two-item list.
                currentStatus = statusCode.indexOf("cancelled");
                break;
            case "noShow":
                currentStatus = 3;
                break;
            default:
                currentStatus = 0;
        }
        // Redraws so that the highlight and the missing click handler move to the new index.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return statusCode.size();
    }

    @Override
    public Object getItem(int position) {
        // Items are status codes, not labels.
        return statusCode.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Button viewItem;
        // The root of the inflated layout is itself the button, so the view and its tag are the
        // same object.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_category, null);
            viewItem = (Button) convertView;
            convertView.setTag(viewItem);
        } else {
            viewItem = (Button) convertView.getTag();
        }

        QueueCustomization qc = QueueCustomization.getInstance();

        viewItem.setText(statusLabel.get(position));

        // Every bind either sets or clears the listener, so a recycled button never keeps the
        // handler of another position.
        if (position != currentStatus) {
            viewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Built on tap, so it carries the code for this button's position. It is final
                    // so the dialog callback can capture it.
                    final BookingActionRequest request = new BookingActionRequest(booking.getId());
                    request.setStatus(statusCode.get(position));
                    final String action = statusLabel.get(position);

                    AlertBuilder builder = new AlertBuilder(context);
                    // Fills the confirmation text with the customer's name, phone and the chosen
                    // action's label.
                    builder.setMessage(String.format(context.getString(R.string.edit_status_confirmation), booking.getFullName(false), booking.getTel(), action))
                            .setNegativeButton(context.getString(R.string.dialog_cancel), null)
                            .setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Starts the web service task and dismisses the popup right
                                    // after, without handling any result here.
                                    WebService.getInstance(context).new MarkBookingStatusWebServiceTask()
                                            .execute(request);
                                    popupWindow.dismiss();
                                }
                            });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        } else {
            viewItem.setOnClickListener(null);
        }

        // Colours apply only once the customization config has loaded. Otherwise the layout's own
        // colours remain.
        if (qc.isConfigLoadSuccess()) {
            if (position == currentStatus) {
                viewItem.setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
                viewItem.setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
            } else {
                viewItem.setBackgroundColor(Color.parseColor(qc.getBackground()));
                viewItem.setTextColor(Color.parseColor(qc.getFont()));
            }
        }

        return convertView;
    }
}
