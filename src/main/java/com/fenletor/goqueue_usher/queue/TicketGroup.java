/*
 * Describes one configured ticket group and derives its ticket lists from the tables in
 * QueueListInstance. A group whose prefix ID is "100" acts as a combined view over every group,
 * while any other prefix ID is read as an integer index into the tables. The counting and paging
 * helpers both go through getThisGroupTicketList.
 */
package com.fenletor.goqueue_usher.queue;

import android.content.Context;

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.common.QueueConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TicketGroup {

    /**
     * Value of max meaning the group has no upper bound on party size.
     */
    public static final int GROUP_END_SYMBOL = -1;
    private static final String TAG = TicketGroup.class.getSimpleName();
    private String prefixID;
    private String prefixLabel;
    private String queueLabel;
    private int min;
    private int max;
    private boolean fastpass;
    private String category;
    private boolean isInReviewMode = false;
    private List<Ticket> ticketList;

    public String getPrefixID() {
        return prefixID;
    }

    public void setPrefixID(String prefixID) {
        this.prefixID = prefixID;
    }

    public String getPrefixLabel() {
        return prefixLabel;
    }

    public void setPrefixLabel(String prefixLabel) {
        this.prefixLabel = prefixLabel;
    }

    public String getQueueLabel() {
        return queueLabel;
    }

    public void setQueueLabel(String queueLabel) {
        this.queueLabel = queueLabel;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public boolean isFastpass() {
        return fastpass;
    }

    public void setFastpass(boolean fastpass) {
        this.fastpass = fastpass;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Example: min 4 and max -1 give "( 4+ people )", min 1 and max 2 give "( 1 - 2 people )",
     * with the word from the people string resource.
     */
    public String getDescription(Context context) {
        if (max == GROUP_END_SYMBOL) {
            return "( " + min + "+ " +
                    context.getResources().getString(R.string.people) + " )";
        }
        return "( " + min + " - " + max + " " +
                context.getResources().getString(R.string.people) + " )";
    }

    /**
     * Returns a new list on each call, so callers may reorder it without touching the stored
     * tables.
     */
    public List<Ticket> getThisGroupTicketList(boolean isHistory) {

        List<TicketList> queueTable;

        if (isHistory) {
            queueTable = QueueListInstance.getInstance().getHistoryTable();
        } else {
            queueTable = QueueListInstance.getInstance().getQueueTable();
        }

        List<Ticket> ticketList = new ArrayList<>();

        // A pattern without special characters makes matches an exact comparison, so only the
        // prefix ID "100" takes this branch.
        if (prefixID.matches("100")) {
            for (TicketList curTicketList : queueTable) {
                ticketList.addAll(curTicketList.getTicketList());
            }
            Collections.sort(ticketList, new Comparator<Ticket>() {
                @Override
                public int compare(Ticket lhs, Ticket rhs) {

                    int lhsFastPass = 0;
                    if (QueueConfig.getInstance().getQueueTypeList().get(lhs.getGroup()).isFastpass()) {
                        lhsFastPass = 1;
                    }

                    int rhsFastPass = 0;
                    if (QueueConfig.getInstance().getQueueTypeList().get(rhs.getGroup()).isFastpass()) {
                        rhsFastPass = 1;
                    }


                    int compare;
                    // Waiting tickets put fastpass groups first, then order by create time
                    // compared as text; history ignores fastpass and sorts newest first by
                    // negating the comparison. Example: a fastpass lhs against a plain rhs gives 0
                    // - 1 = -1, so lhs comes first.
                    if (lhsFastPass == rhsFastPass || isHistory) {
                        compare = lhs.getCreateTime().compareTo(rhs.getCreateTime());
                    } else {
                        compare = rhsFastPass - lhsFastPass;
                    }

                    if (isHistory) {
                        compare *= -1;
                    }

                    return compare;
                }
            });
        } else {
            // History lists are reversed so the last stored ticket shows first.
            ticketList = new ArrayList<>(queueTable.get(Integer.parseInt(prefixID)).getTicketList());

            if (isHistory) {
                Collections.reverse(ticketList);
            }

        }
        return ticketList;
    }

    /**
     * Counts waiting-table tickets not yet called; for the "100" group this spans every group.
     */
    public int getNumOfWaitingPeople() {
        List<Ticket> ticketList = getThisGroupTicketList(false);
        int count = 0;
        for (Ticket ticket : ticketList) {
            if (!ticket.isTicketCalled()) {
                count++;
            }
        }
        return count;
    }

    public int getNumOfPages(boolean isHistory) {
        List<Ticket> ticketList = getThisGroupTicketList(isHistory);
        // Ceiling of count over page size, e.g. 23 tickets at 10 per page gives 3 pages, and an
        // empty list gives 0.
        return (int) Math.ceil((double) ticketList.size() / QueueConfig.getInstance().getListNumPerPage());
    }
}
