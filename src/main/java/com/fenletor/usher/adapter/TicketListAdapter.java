/*
 * Supplies rows for a list of queue tickets from one TicketGroup, reading either its current
 * tickets or its history depending on the flag given at construction. When QueueConfig reports a
 * page layout, getCount and getItem expose only the current page's slice, and setPage moves that
 * window and redraws; otherwise the whole list is shown. getView inflates a row once and caches
 * its child views, plus one image per configured special request, in a ViewItem tag. It then fills
 * in text, colours from QueueCustomization and status icons from the ticket. After setTotalHeight,
 * rows share a fixed height so that one page fills that height.
 */
package com.fenletor.usher.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenletor.usher.R;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.common.QueueCustomization;
import com.fenletor.usher.queue.Ticket;
import com.fenletor.usher.queue.TicketGroup;

public class TicketListAdapter extends BaseAdapter {
    private static final String TAG = "TicketListAdapter";
    private int totalHeight;
    private Context context;
    private TicketGroup curGroup;
    /**
     * Selects which of the group's lists is read and which per-page count applies.
     */
    boolean history;
    /**
     * Read once in the constructor, so later changes in QueueConfig don't reach an existing
     * adapter.
     */
    int listNumPerPage;
    private int page = 0;

    public TicketListAdapter(Context context, TicketGroup curGroup, boolean history) {
        this.context = context;
        this.curGroup = curGroup;
        this.history = history;

        if(history)
            listNumPerPage = QueueConfig.getInstance().getReviewNumPerPage();
        else
            listNumPerPage = QueueConfig.getInstance().getListNumPerPage();
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the list after swapping
     * groups.
     */
    public void setCurGroup(TicketGroup curGroup) {
        this.curGroup = curGroup;
    }

    /**
     * A value of 0 or less leaves row heights to the layout (see getView).
     */
    public void setTotalHeight(int totalHeight) {
        this.totalHeight = totalHeight;
    }

    public void setPage(int page) {
        this.page = page;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Returns what is left after the earlier pages, capped at one page. With 23 tickets, 10
        // per page and page 2, 23 - 20 = 3 rows; on page 3 the remainder is -7 and the result is
        // 0.
        if (QueueConfig.getInstance().isPageLayout()) {
            int remainingItems = curGroup.getThisGroupTicketList(history).size() - listNumPerPage * page;

            return Math.max(0, Math.min(remainingItems, listNumPerPage));
        }
        else {
            return curGroup.getThisGroupTicketList(history).size();
        }
    }

    @Override
    public Object getItem(int i) {
        // Offsets the row index by the start of the current page, so row 0 on page 2 with 10 per
        // page is ticket 20.
        if (QueueConfig.getInstance().isPageLayout()) {
            return curGroup.getThisGroupTicketList(history)
                    .get(i + page * listNumPerPage);
        }
        else {
            return curGroup.getThisGroupTicketList(history).get(i);
        }
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewItem viewItem;
        // Building the row runs only when no recycled view is given, and the ViewItem tag carries
        // the lookups for later reuse.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.adapter_ticket, null);
            viewItem = new ViewItem();
            viewItem.layout = (RelativeLayout)view.findViewById(R.id.ticket_layout);
            viewItem.pos = (TextView)view.findViewById(R.id.ticket_pos);
            viewItem.title = (TextView)view.findViewById(R.id.ticket_title);
            viewItem.tel = (TextView)view.findViewById(R.id.ticket_tel);
            viewItem.subtitle = (TextView)view.findViewById(R.id.ticket_subtitle);
            viewItem.time = (TextView)view.findViewById(R.id.ticket_time);
            viewItem.statusLayout = (LinearLayout)view.findViewById(R.id.ticket_history);
            viewItem.statusLabel = (TextView)view.findViewById(R.id.ticket_history_label);
            viewItem.statusTime = (TextView)view.findViewById(R.id.ticket_history_time);
            viewItem.member = (TextView)view.findViewById(R.id.ticket_member);

            viewItem.bookingSpecialRequestLayout = (LinearLayout)view.findViewById(R.id.column_special_request);
            // The shared row layout carries TicketsDataAdapter's fixed icons; this adapter builds
            // its own below.
            viewItem.bookingSpecialRequestLayout.removeAllViews();
            // Adds one hidden image per configured special request at index j, loaded from the
            // drawable named sr followed by j (sr0, sr1, ...). getIdentifier returns 0 when no
            // such drawable exists, and getDrawable then throws Resources.NotFoundException.
            int totalSpecialRequests = QueueConfig.getInstance().getSpecialRequest().length;
            ImageView[] specialRequest = new ImageView[totalSpecialRequests];

            for (int j = 0; j < totalSpecialRequests; j++) {
                ImageView imageView = new ImageView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        context.getResources().getDimensionPixelSize(R.dimen.special_request_height));
                layoutParams.setMargins(2, 2, 2, 2);
                imageView.setLayoutParams(layoutParams);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setVisibility(View.GONE);
                imageView.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier(String.format("sr%1$d", j), "drawable", context.getPackageName())));
                viewItem.bookingSpecialRequestLayout.addView(imageView);

                specialRequest[j] = imageView;
            }

            viewItem.specialRequest = specialRequest;

            viewItem.mobile = (ImageView)view.findViewById(R.id.ticket_mobile);
            viewItem.ivrsStatus = (ImageView)view.findViewById(R.id.ticket_ivrs_status);
            viewItem.counter = (TextView)view.findViewById(R.id.ticket_counter);
            view.setTag(viewItem);
        }
        else {
            viewItem = (ViewItem)view.getTag();
        }

        if (totalHeight > 0) {
            // Every row gets the same fixed height so that one page fills totalHeight. The list's
            // own params are kept: new ones would lose its mark on a row it made while measuring,
            // and that row would never be attached to the window (nor its swipe animated).
            ViewGroup.LayoutParams params = view.getLayoutParams() != null ? view.getLayoutParams()
                    : new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            params.height = getTicketHeight();
            view.setLayoutParams(params);
        }

        final Ticket ticket = (Ticket)getItem(i);
        final QueueCustomization config = QueueCustomization.getInstance();
        // The prefix must parse as an integer, else NumberFormatException. It indexes the
        // per-prefix font colour and dark-theme lists, while the background colour is looked up by
        // the ticket's group.
        int prefix = Integer.parseInt(ticket.getPrefix());

        if (config.isConfigLoadSuccess()) {
            // Called tickets use one shared colour set in place of their group's colours.
            if (ticket.isTicketCalled()) {
                viewItem.layout.setBackgroundColor(Color.parseColor(config.getMenuItemCalledBG()));
                viewItem.pos.setTextColor(Color.parseColor(config.getMenuItemCalledFont()));
                viewItem.title.setTextColor(Color.parseColor(config.getMenuItemCalledFont()));
                viewItem.tel.setTextColor(Color.parseColor(config.getMenuItemCalledFont()));
                viewItem.subtitle.setTextColor(Color.parseColor(config.getMenuItemCalledFont()));
                ((TextView)view.findViewById(R.id.ticket_time_label)).setTextColor(Color.parseColor(config.getMenuItemCalledFont()));
                viewItem.time.setTextColor(Color.parseColor(config.getMenuItemCalledFont()));
                viewItem.statusLabel.setTextColor(Color.parseColor(config.getMenuItemCalledFont()));
                viewItem.statusTime.setTextColor(Color.parseColor(config.getMenuItemCalledFont()));
                viewItem.member.setTextColor(Color.parseColor(config.getMenuItemCalledFont()));
                viewItem.counter.setTextColor(Color.parseColor(config.getMenuItemCalledFont()));
            } else {
                viewItem.layout.setBackgroundColor(Color.parseColor(config.getQueueGroupBG().get(ticket.getGroup())));
                viewItem.pos.setTextColor(Color.parseColor(config.getQueueGroupFont().get(prefix)));
                viewItem.title.setTextColor(Color.parseColor(config.getQueueGroupFont().get(prefix)));
                viewItem.tel.setTextColor(Color.parseColor(config.getQueueGroupFont().get(prefix)));
                viewItem.subtitle.setTextColor(Color.parseColor(config.getQueueGroupFont().get(prefix)));
                ((TextView)view.findViewById(R.id.ticket_time_label)).setTextColor(Color.parseColor(config.getQueueGroupFont().get(prefix)));
                viewItem.time.setTextColor(Color.parseColor(config.getQueueGroupFont().get(prefix)));
                viewItem.statusLabel.setTextColor(Color.parseColor(config.getQueueGroupFont().get(prefix)));
                viewItem.statusTime.setTextColor(Color.parseColor(config.getQueueGroupFont().get(prefix)));
                viewItem.member.setTextColor(Color.parseColor(config.getQueueGroupFont().get(prefix)));
                viewItem.counter.setTextColor(Color.parseColor(config.getQueueGroupFont().get(prefix)));
            }

            // The quick action strip uses the selected-button colours whether or not the ticket
            // was called.
            view.findViewById(R.id.quick_action_background).setBackgroundColor(Color.parseColor(config.getButtonSelectedBG()));
            ((TextView)view.findViewById(R.id.quick_action_textview)).setTextColor(Color.parseColor(config.getButtonSelectedFont()));
        }

        // The number shown counts across pages: with 10 per page, row 0 on page 2 shows 21.
        viewItem.pos.setText(i + listNumPerPage * page + 1 + "");

        viewItem.title.setText(ticket.getFullTicket());
        viewItem.tel.setText(ticket.getTel());
        // INVISIBLE rather than GONE keeps the row's layout in place when there is no phone
        // number.
        viewItem.tel.setVisibility((ticket.getTel().isEmpty() ? View.INVISIBLE : View.VISIBLE));
        viewItem.subtitle.setText(ticket.getNumOfPeople() + context.getString(R.string.people));
        // Build-customization check: label plus tel in one line for the "ngauKee" variant
        if ("stableCounterMobileV1s".matches("ngauKee")) {
            viewItem.tel.setText(QueueConfig.getInstance().getTicketLabel(Integer.parseInt(ticket.getNumOfPeople()))
                    + '\t' + '\t' + ticket.getTel());
            viewItem.subtitle.setVisibility(View.GONE);
        }
        viewItem.time.setText(ticket.getCreateTime());

        if (TextUtils.isEmpty(ticket.getMemberId())) {
            viewItem.member.setVisibility(View.GONE);
        }
        else {
            viewItem.member.setVisibility(View.VISIBLE);
            viewItem.member.setText(ticket.getMemberId());
        }

        // When a seated time is present, the label reads seated or skipped according to
        // isTicketSeated.
        if (TextUtils.isEmpty(ticket.getSeatedTime())) {
            viewItem.statusLayout.setVisibility(View.GONE);
        }
        else {
            viewItem.statusLayout.setVisibility(View.VISIBLE);
            viewItem.statusTime.setText(ticket.getSeatedTime());
            viewItem.statusLabel.setText(ticket.isTicketSeated() ? context.getString(R.string.status_seated) : context.getString(R.string.status_skipped));
        }

        // The ticket's special requests are a comma-separated list of indexes into the configured
        // requests, so "0,2" shows images 0 and 2. An empty string splits to a single empty
        // element, which the check below skips.
        String[] specialRequestArrayString = ticket.getSpecialRequests().split(",");
        boolean[] specialRequest = new boolean[QueueConfig.getInstance().getSpecialRequest().length];

        if (!specialRequestArrayString[0].isEmpty()) {
            for (int j = 0; j < specialRequestArrayString.length; j++) {
                // The catch drops entries that are not integers or fall outside the configured
                // range.
                try {
                    int bookingSpecialRequest = Integer.parseInt(specialRequestArrayString[j]);
                    specialRequest[bookingSpecialRequest] = true;
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        // Every image is set on each call, since a recycled row may still show icons from the
        // ticket it held before.
        for (int j = 0; j < specialRequest.length; j++) {
            viewItem.specialRequest[j].setVisibility(specialRequest[j] ? View.VISIBLE : View.GONE);
        }

        // isDark picks the dark variant of the mobile and IVRS icons to suit the row's background.
        final boolean isDark = ticket.isTicketCalled() ? config.getMenuItemCalledThemeDark() : config.getQueueGroupThemeDark().get(prefix);

        // An online id of -1 hides the mobile icon; INVISIBLE keeps its space in the row.
        if (ticket.getOnlineId() == -1) {
            viewItem.mobile.setVisibility(View.INVISIBLE);
        }
        else {
            viewItem.mobile.setVisibility(View.VISIBLE);

            if (ticket.isCancel()){
                viewItem.mobile.setImageResource(isDark ? R.drawable.icon_mobile_cancel_dark : R.drawable.icon_mobile_cancel);
            }
            else{
                viewItem.mobile.setImageResource(isDark ? R.drawable.icon_mobile_app_dark : R.drawable.icon_mobile_app);
            }
        }

        // -1 hides the icon, as does any value outside the four IVRS states in the switch.
        if (ticket.getIvrsStatus() == -1) {
            viewItem.ivrsStatus.setVisibility(View.INVISIBLE);
        }
        else {
            viewItem.ivrsStatus.setVisibility(View.VISIBLE);

            switch (ticket.getIvrsStatus()) {
                case Ticket.IVRS_PENDING:
                    viewItem.ivrsStatus.setImageResource(isDark ? R.drawable.icon_ivrs_pending_dark : R.drawable.icon_ivrs_pending);
                    break;
                case Ticket.IVRS_HOLD:
                    viewItem.ivrsStatus.setImageResource(isDark ? R.drawable.icon_ivrs_hold_dark : R.drawable.icon_ivrs_hold);
                    break;
                case Ticket.IVRS_ANSWER:
                    viewItem.ivrsStatus.setImageResource(isDark ? R.drawable.icon_ivrs_answer_dark : R.drawable.icon_ivrs_answer);
                    break;
                case Ticket.IVRS_FAILED:
                    viewItem.ivrsStatus.setImageResource(isDark ? R.drawable.icon_ivrs_failed_dark : R.drawable.icon_ivrs_failed);
                    break;
                default:
                    viewItem.ivrsStatus.setVisibility(View.INVISIBLE);
            }
        }

        if (ticket.getCounter().isEmpty()) {
            viewItem.counter.setVisibility(View.GONE);
        }
        else {
            viewItem.counter.setVisibility(View.VISIBLE);
            viewItem.counter.setText(ticket.getCounter());
        }

        return view;
    }

    /**
     * Splits totalHeight among listNumPerPage rows after taking one separator per row: 1000 px, 5
     * rows and 2 px separators give floor((1000 - 10) / 5) = 198.
     */
    private int getTicketHeight() {
        return (int)Math.floor((totalHeight - listNumPerPage * context.getResources().getDimension(R.dimen.ticket_seperator_size)) / listNumPerPage);
    }

    /**
     * Holder stored as the row's tag, so that reuse skips findViewById and the rebuilding of the
     * special request images.
     */
    private class ViewItem {
        RelativeLayout layout;
        TextView pos;
        TextView title;
        TextView tel;
        TextView subtitle;
        TextView time;
        LinearLayout statusLayout;
        TextView statusLabel;
        TextView statusTime;
        ImageView mobile;
        ImageView ivrsStatus;
        TextView member;
        TextView counter;
        LinearLayout bookingSpecialRequestLayout;
        ImageView[] specialRequest;
    }
}
