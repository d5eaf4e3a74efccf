/*
 * Feeds a list widget with the tickets of one TicketGroup, either its live list or its history
 * list as chosen at construction. When QueueConfig reports a page layout, getCount and getItem
 * expose only a window of listNumPerPage tickets starting at page times listNumPerPage, and
 * setPage moves that window and redraws. getView recycles rows through a ViewItem holder,
 * stretches each row to a share of totalHeight when one is set, and fills text, colours, icons and
 * special-request badges from the Ticket and the QueueConfig and QueueCustomization singletons.
 * setCurGroup and setTotalHeight do not notify the list, so their values show on the next redraw.
 */
package com.fenletor.goqueue_usher.adapter;

import android.annotation.SuppressLint;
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

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.common.QueueCustomization;
import com.fenletor.goqueue_usher.queue.Ticket;
import com.fenletor.goqueue_usher.queue.TicketGroup;

public class TicketListAdapter extends BaseAdapter {

    private static final String TAG = TicketListAdapter.class.getSimpleName();

    private Context context;
    private TicketGroup curGroup;
    /**
     * Pixel height the rows must share; while it stays 0 or below, rows keep the height the layout
     * gives them.
     */
    private int totalHeight;
    /**
     * Zero-based page index; it also offsets the position number shown in each row, even when
     * paging is off.
     */
    private int page = 0;
    /**
     * Picks which of the group's two ticket lists is read and which per-page count applies.
     */
    boolean history= false;
    int listNumPerPage;

    public TicketListAdapter(Context context, TicketGroup curGroup, boolean history) {
        this.context = context;
        this.curGroup = curGroup;
        this.history = history;
        // History uses the review page size, the live list the normal page size; the choice is
        // fixed for this adapter's lifetime.
        if(history)listNumPerPage = QueueConfig.getInstance().getReviewNumPerPage();
        else listNumPerPage = QueueConfig.getInstance().getListNumPerPage();
    }

    public void setCurGroup(TicketGroup curGroup) {
        this.curGroup = curGroup;
    }

    public void setTotalHeight(int totalHeight) {
        this.totalHeight = totalHeight;
    }

    /**
     * Unlike the other setters this one calls notifyDataSetChanged, so the list re-queries
     * getCount and getView for the new page at once.
     */
    public void setPage(int page) {
        this.page = page;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (QueueConfig.getInstance().isPageLayout()) {
            // Tickets left from the start of this page. For example, 12 tickets, 5 per page and
            // page 2 give 12 - 10 = 2, so min(5, 2) = 2 rows.
            int remainingNum = curGroup.getThisGroupTicketList(history).size() - (listNumPerPage * page);
            return Math.min(listNumPerPage, remainingNum);
        } else {
            return curGroup.getThisGroupTicketList(history).size();
        }
    }

    @Override
    public Object getItem(int position) {
        if (QueueConfig.getInstance().isPageLayout()) {
            // Maps a row position on the current page to the list index. With 5 per page on page
            // 2, position 1 reads index 11.
            return curGroup.getThisGroupTicketList(history).get(listNumPerPage * page + position);
        } else {
            return curGroup.getThisGroupTicketList(history).get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        ViewItem viewItem;
        // A null view means nothing can be recycled, so the row is inflated and its child views
        // are looked up once and kept in a ViewItem stored as the tag; recycled rows just read
        // that tag back.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.adapter_ticket, null);
            viewItem = new ViewItem();

            viewItem.layout = (RelativeLayout) v.findViewById(R.id.ticket_layout);
            viewItem.pos = (TextView) v.findViewById(R.id.ticket_pos);
            viewItem.title = (TextView) v.findViewById(R.id.ticket_title);
            viewItem.tel = (TextView) v.findViewById(R.id.ticket_tel);
            viewItem.subtitle = (TextView) v.findViewById(R.id.ticket_subtitle);
            viewItem.time = (TextView) v.findViewById(R.id.ticket_time);
            viewItem.statusLayout = (LinearLayout) v.findViewById(R.id.ticket_history);
            viewItem.statusLabel = (TextView) v.findViewById(R.id.ticket_history_label);
            viewItem.statusTime = (TextView) v.findViewById(R.id.ticket_history_time);
            viewItem.member = (TextView) v.findViewById(R.id.ticket_member);
            viewItem.bookingSpecialRequestLayout = (LinearLayout) v.findViewById(R.id.column_special_request);
            // One ImageView is built per configured special request, in config order, so index i
            // of the array matches request number i parsed from a ticket later.
            int specialRequestListLength = QueueConfig.getInstance().getSpecialRequest().length;
            ImageView[] specialRequestImages = new ImageView[specialRequestListLength];
            for (int i = 0; i < specialRequestListLength; i++) {
                ImageView srImageView = new ImageView(context);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        context.getResources().getDimensionPixelSize(R.dimen.special_request_height));
                params.setMargins(2, 2, 2, 2);
                srImageView.setLayoutParams(params);
                srImageView.setAdjustViewBounds(true);
                srImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Every badge starts hidden; the per-ticket pass below shows only those the ticket
                // asks for.
                srImageView.setVisibility(View.GONE);
                // The drawable is looked up by the name sr followed by the index, so request 0
                // uses sr0, request 1 uses sr1 and so on.
                srImageView.setImageDrawable(context.getResources().getDrawable(context.getResources().getIdentifier(
                        String.format("sr%1$d", i), "drawable", context.getPackageName())));
                viewItem.bookingSpecialRequestLayout.addView(srImageView);
                specialRequestImages[i] = srImageView;
            }
            viewItem.specialRequest = specialRequestImages;
            viewItem.mobile = (ImageView) v.findViewById(R.id.ticket_mobile);
            viewItem.ivrsStatus = (ImageView) v.findViewById(R.id.ticket_ivrs_status);
            viewItem.counter = (TextView) v.findViewById(R.id.ticket_counter);

            v.setTag(viewItem);

        } else {
            viewItem = (ViewItem)v.getTag();
        }

        // The height is set on every bind, because a recycled view keeps whatever layout params it
        // had before.
        if(totalHeight > 0){
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, getTicketHeight());
            v.setLayoutParams(params);
        }

        Ticket ticket = (Ticket) getItem(position);

        QueueCustomization qc = QueueCustomization.getInstance();
        // The ticket prefix is parsed as a number and used as the index into the group font and
        // dark-theme lists below.
        int pos = Integer.parseInt(ticket.getPrefix());
        // Colours are applied only when the customization config loaded; otherwise the row keeps
        // the colours from its layout or from its last bind.
        if(qc.isConfigLoadSuccess()) {
            // A called ticket takes the single called-item colour pair; any other ticket takes its
            // background from its group and its font from the prefix index.
            if(ticket.isTicketCalled()) {
                viewItem.layout.setBackgroundColor(Color.parseColor(qc.getMenuItemCalledBG()));
                viewItem.pos.setTextColor(Color.parseColor(qc.getMenuItemCalledFont()));
                viewItem.title.setTextColor(Color.parseColor(qc.getMenuItemCalledFont()));
                viewItem.tel.setTextColor(Color.parseColor(qc.getMenuItemCalledFont()));
                viewItem.subtitle.setTextColor(Color.parseColor(qc.getMenuItemCalledFont()));
                ((TextView) v.findViewById(R.id.ticket_time_label)).setTextColor(Color.parseColor(qc.getMenuItemCalledFont()));
                viewItem.time.setTextColor(Color.parseColor(qc.getMenuItemCalledFont()));
                viewItem.statusLabel.setTextColor(Color.parseColor(qc.getMenuItemCalledFont()));
                viewItem.statusTime.setTextColor(Color.parseColor(qc.getMenuItemCalledFont()));
                viewItem.member.setTextColor(Color.parseColor(qc.getMenuItemCalledFont()));
                viewItem.counter.setTextColor(Color.parseColor(qc.getMenuItemCalledFont()));
            } else {
                viewItem.layout.setBackgroundColor(Color.parseColor(qc.getQueueGroupBG().get(ticket.getGroup())));
                viewItem.pos.setTextColor(Color.parseColor(qc.getQueueGroupFont().get(pos)));
                viewItem.title.setTextColor(Color.parseColor(qc.getQueueGroupFont().get(pos)));
                viewItem.tel.setTextColor(Color.parseColor(qc.getQueueGroupFont().get(pos)));
                viewItem.subtitle.setTextColor(Color.parseColor(qc.getQueueGroupFont().get(pos)));
                ((TextView) v.findViewById(R.id.ticket_time_label)).setTextColor(Color.parseColor(qc.getQueueGroupFont().get(pos)));
                viewItem.time.setTextColor(Color.parseColor(qc.getQueueGroupFont().get(pos)));
                viewItem.statusLabel.setTextColor(Color.parseColor(qc.getQueueGroupFont().get(pos)));
                viewItem.statusTime.setTextColor(Color.parseColor(qc.getQueueGroupFont().get(pos)));
                viewItem.member.setTextColor(Color.parseColor(qc.getQueueGroupFont().get(pos)));
                viewItem.counter.setTextColor(Color.parseColor(qc.getQueueGroupFont().get(pos)));
            }
            v.findViewById(R.id.quick_action_background).setBackgroundColor(Color.parseColor(qc.getButtonSelectedBG()));
            ((TextView)v.findViewById(R.id.quick_action_textview)).setTextColor(Color.parseColor(qc.getButtonSelectedFont()));
        }

        // The number counts across pages and starts at 1: with 5 per page, position 0 on page 2
        // shows 11.
        viewItem.pos.setText("" + (listNumPerPage * page + position + 1));
        viewItem.title.setText(ticket.getFullTicket());
        viewItem.tel.setText(ticket.getTel());
        // INVISIBLE rather than GONE keeps the phone field's space, so the row layout does not
        // shift when there is no number.
        viewItem.tel.setVisibility(ticket.getTel().isEmpty() ? View.INVISIBLE : View.VISIBLE);
        viewItem.subtitle.setText(ticket.getNumOfPeople() + context.getString(R.string.people));
        if ("stable".matches("demoClient")) {
            viewItem.tel.setText(QueueConfig.getInstance().getTicketLabel(Integer.parseInt(ticket.getNumOfPeople())) + "\t\t" + ticket.getTel());
            viewItem.subtitle.setVisibility(View.GONE);
        }
        viewItem.time.setText(ticket.getCreateTime());
        if (TextUtils.isEmpty(ticket.getMemberId())) {
            viewItem.member.setVisibility(View.GONE);
        } else {
            viewItem.member.setVisibility(View.VISIBLE);
            viewItem.member.setText(ticket.getMemberId());
        }

        // The status block shows only once a seated time exists, labelled seated or skipped by
        // isTicketSeated.
        if (TextUtils.isEmpty(ticket.getSeatedTime())) {
            viewItem.statusLayout.setVisibility(View.GONE);
        } else {
            viewItem.statusLayout.setVisibility(View.VISIBLE);
            viewItem.statusTime.setText(ticket.getSeatedTime());

            viewItem.statusLabel.setText(ticket.isTicketSeated()
                    ? context.getString(R.string.status_seated)
                    : context.getString(R.string.status_skipped));
        }

        /** Special request setter **/
        String[] specialRequest = ticket.getSpecialRequests().split(",");
        int specialRequestListLength = QueueConfig.getInstance().getSpecialRequest().length;
        boolean[] specialRequestStatus = new boolean[specialRequestListLength];

        if (!(specialRequest[0].isEmpty())) {
            for (int i = 0; i < specialRequest.length; i++) {
                // A part that is not a number, or an index outside the configured request list,
                // throws and is skipped, so one bad entry hides only itself.
                try {
                    int specialRequestPos = Integer.parseInt(specialRequest[i]);
                    specialRequestStatus[specialRequestPos] = true;
                } catch (Exception e) { /* Do nothing */ }
            }
        }
        // Each badge's visibility is set on every bind, which also clears badges left showing by
        // the ticket this recycled row held before.
        for (int i = 0; i < specialRequestStatus.length; i++) {
            viewItem.specialRequest[i].setVisibility((specialRequestStatus[i] ? View.VISIBLE : View.GONE));
        }

        // handling dark mode
        boolean theme;

        // The dark flag picks the light or dark version of the mobile and IVRS icons; it is read
        // even when the customization config did not load.
        if (ticket.isTicketCalled()) {
            theme = qc.getMenuItemCalledThemeDark();
        } else {
            theme = qc.getQueueGroupThemeDark().get(pos);

        }
        // An online id of -1 marks a ticket with no mobile link, so the icon is hidden but keeps
        // its space.
        viewItem.mobile.setVisibility(ticket.getOnlineId() == -1 ? View.INVISIBLE : View.VISIBLE);
        if (ticket.getOnlineId() != -1) {
            if (ticket.isCancel()) {
                viewItem.mobile.setImageResource(theme
                        ? R.drawable.icon_mobile_cancel_dark
                        : R.drawable.icon_mobile_cancel);
            } else {
                viewItem.mobile.setImageResource(theme ?
                        R.drawable.icon_mobile_app_dark :
                        R.drawable.icon_mobile_app);
            }
        }

        // Status -1 hides the IVRS icon; 0 to 3 pick the pending, hold, answer and failed icons,
        // and any other value hides it through the default branch.
        viewItem.ivrsStatus.setVisibility(ticket.getIvrsStatus() == -1? View.INVISIBLE : View.VISIBLE);
        if(ticket.getIvrsStatus() != -1) {
            switch (ticket.getIvrsStatus()) {
                case 0:
                    viewItem.ivrsStatus.setImageResource(theme
                            ? R.drawable.icon_ivrs_pending_dark
                            : R.drawable.icon_ivrs_pending);
                    break;
                case 1:
                    viewItem.ivrsStatus.setImageResource(theme
                            ? R.drawable.icon_ivrs_hold_dark
                            : R.drawable.icon_ivrs_hold);
                    break;
                case 2:
                    viewItem.ivrsStatus.setImageResource(theme
                            ? R.drawable.icon_ivrs_answer_dark
                            : R.drawable.icon_ivrs_answer);
                    break;
                case 3:
                    viewItem.ivrsStatus.setImageResource(theme
                            ? R.drawable.icon_ivrs_failed_dark
                            : R.drawable.icon_ivrs_failed);
                    break;
                default:
                    viewItem.ivrsStatus.setVisibility(View.INVISIBLE);
                    break;

            }
        }

        // An empty counter is removed with GONE, unlike the phone and icons, so the layout closes
        // the gap.
        if (ticket.getCounter().isEmpty()) {
            viewItem.counter.setVisibility(View.GONE);
        } else {
            viewItem.counter.setVisibility(View.VISIBLE);
            viewItem.counter.setText(ticket.getCounter());
        }

        return v;
    }

    /**
     * Splits totalHeight evenly after taking one separator per row. For example, 1000 px, 5 rows
     * and a 4 px separator give (1000 - 20) / 5 = 196 px per row.
     */
    private int getTicketHeight(){
        int height = (int) Math.floor((totalHeight -
                (listNumPerPage * context.getResources().getDimension(R.dimen.ticket_seperator_size)))/listNumPerPage);

        return height;
    }

    /**
     * Holds the looked-up child views of one row so getView can reuse them without searching the
     * view tree on every bind.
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
        TextView member;
        LinearLayout bookingSpecialRequestLayout;
        /**
         * One badge per configured special request, indexed by request number.
         */
        ImageView[] specialRequest;
        ImageView mobile;
        ImageView ivrsStatus;
        TextView counter;
    }
}
