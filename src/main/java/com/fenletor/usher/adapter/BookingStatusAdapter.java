/*
 * Backs a list of status buttons in a popup for one booking, letting staff choose a new status.
 * The constructor fixes two parallel lists, display labels and the status codes sent to the
 * server, and their order sets the row order. setCurrentStatus records the booking's present
 * status. getView highlights that row and gives it no action, while each other row opens a
 * confirmation dialog whose OK button starts MarkBookingStatusWebServiceTask and dismisses the
 * popup passed in.
 */
package com.fenletor.usher.adapter;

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
import com.fenletor.usher.R;
import com.fenletor.usher.booking.Booking;
import com.fenletor.usher.common.AlertBuilder;
import com.fenletor.usher.common.CommonUtils;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.common.WebService;
import com.fenletor.usher.model.BookingActionRequest;

import java.util.ArrayList;
import java.util.Arrays;

public class BookingStatusAdapter extends BaseAdapter {
    private Context context;
    private Booking booking;
    private PopupWindow popupWindow;
    private ArrayList<String> statusLabel;
    private ArrayList<String> statusCode;
    /**
     * getView maps this value to its row in the shown list to pick the highlighted button.
     */
    private int currentStatus = 0; // 0: waiting, 1: arrived, 2: cancelled, 3: no show

    public BookingStatusAdapter(Context context, Booking booking, PopupWindow popupWindow) {
        this.context = context;
        this.booking = booking;
        this.popupWindow = popupWindow;

        // A booking dated today offers all four statuses and any other date offers only waiting
        // and cancelled, so the same code can sit at different rows: cancelled is row 2 today but
        // row 1 otherwise.
        if (CommonUtils.isSameDay(CalendarDay.today(), booking.getDateAsCalendarDay())) {
            // Labels must stay in step with statusCode by index, since getView and the click
            // handler read both with the same position.
            statusLabel = new ArrayList<>(Arrays.asList(
                    context.getString(R.string.booking_action_waiting),
                    context.getString(R.string.booking_action_arrive),
                    context.getString(R.string.booking_action_cancel),
                    context.getString(R.string.booking_action_no_show)
            ));
            statusCode = new ArrayList<>(Arrays.asList(
                    "waiting",
                    "arrived",
                    "cancelled",
                    "noShow"
            ));
        }
        else {
            statusLabel = new ArrayList<>(Arrays.asList(
                    context.getString(R.string.booking_action_waiting),
                    context.getString(R.string.booking_action_cancel)
            ));
            statusCode = new ArrayList<>(Arrays.asList(
                    "waiting",
                    "cancelled"
            ));
        }
    }

    /**
     * Position indexes the list built for this booking's date, so position 2 or 3 throws
     * IndexOutOfBoundsException for a booking not dated today.
     */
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
     * Any string other than the three named codes, "waiting" included, maps to 0, and a null
     * string throws NullPointerException from the switch; notifyDataSetChanged redraws the buttons
     * so the highlight moves.
     */
    public void setCurrentStatus(String s) {
        switch (s) {
            case "arrived":
                currentStatus = 1;
                break;
            case "cancelled":
                currentStatus = 2;
                break;
            case "noShow":
                currentStatus = 3;
                break;
            default:
                currentStatus = 0;
                break;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return statusCode.size();
    }

    @Override
    public Object getItem(int i) {
        return statusCode.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View v, ViewGroup vg) {
        // The inflated layout's root is itself the Button, so the tag stores the view itself and a
        // recycled view yields the same Button.
        Button btn;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.adapter_category, null);
            btn = (Button) v;

            v.setTag(btn);
        }
        else {
            btn = (Button) v.getTag();
        }

        final QueueCustomization config = QueueCustomization.getInstance();

        btn.setText(statusLabel.get(position));

        // Row of the current status in this list, or -1 when this list does not offer it.
        final int currentRow = statusCode.indexOf(new String[]{"waiting", "arrived", "cancelled", "noShow"}[currentStatus]);

        // The row matching the current status gets no click listener, so picking the status the
        // booking already has sends nothing. With currentStatus 1 on a booking not dated today,
        // currentRow is -1, so both rows stay clickable and none is highlighted.
        if (position != currentRow) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request is built at tap time from the row's position and is sent only if
                    // the user confirms.
                    final BookingActionRequest request = new BookingActionRequest(booking.getId());
                    request.setStatus(statusCode.get(position));

                    final String statusLabelString = statusLabel.get(position);

                    AlertBuilder builder = new AlertBuilder(context);
                    // The format string is filled with the booking's name, phone and chosen label,
                    // in that order.
                    builder.setMessage(String.format(context.getString(R.string.edit_status_confirmation), booking.getFullName(false), booking.getTel(), statusLabelString))
                            .setNegativeButton(context.getString(R.string.dialog_cancel), null)
                            .setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The task is started and the popup dismissed at once, without
                                    // waiting for the server's reply.
                                    WebService.getInstance(context).new MarkBookingStatusWebServiceTask().execute(request);
                                    popupWindow.dismiss();
                                }
                            });

                    builder.create().show();
                }
            });
        } else {
            // Clearing the listener matters because a recycled button may still hold one from a
            // row that was not current.
            btn.setOnClickListener(null);
        }

        // Colours are set only once the customization config has loaded; otherwise the button
        // keeps the layout's styling. Color.parseColor throws IllegalArgumentException on a colour
        // string it cannot parse.
        if (config.isConfigLoadSuccess()) {
            if (position == currentRow) {
                btn.setBackgroundColor(Color.parseColor(config.getButtonSelectedBG()));
                btn.setTextColor(Color.parseColor(config.getButtonSelectedFont()));
            } else {
                btn.setBackgroundColor(Color.parseColor(config.getBackground()));
                btn.setTextColor(Color.parseColor(config.getFont()));
            }
        }

        return v;
    }
}
