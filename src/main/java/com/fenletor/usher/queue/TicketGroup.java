/*
 * Describes one queue type: its prefix ID and labels, a people range from min to max, and the
 * latest and next-call numbers that QueueListInstance writes in on each live update. Ticket lists
 * are not kept here. getThisGroupTicketList pulls them from the QueueListInstance singleton by
 * prefixID, and the waiting count and page count are derived from that list.
 */
package com.fenletor.usher.queue;

import android.content.Context;

import com.fenletor.usher.R;
import com.fenletor.usher.common.QueueConfig;

import java.util.ArrayList;
import java.util.List;

public class TicketGroup {

    /**
     * A max equal to this value means the range has no upper bound.
     */
    public static final int GROUP_END_SYMBOL = -1;
    private static final String TAG = "TicketGroup";

    /**
     * latestNumber and nextCallNumber come from the "latest<prefixID>" and "nextCall<prefixID>"
     * keys of a live update.
     */
    private String prefixID, prefixLabel, queueLabel, category, latestNumber, nextCallNumber;
    private int min, max;
    private boolean fastpass;

    private boolean isInReviewMode = false;

    private String labelTC, labelSC;
    private int id, displaySeq;
    /**
     * Starts true; the AIA screens set it false while a ticket is being requested or printed.
     */
    private boolean enable = true;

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

    public String getLatestNumber() {
        return latestNumber;
    }

    public void setLatestNumber(String latestNumber) {
        this.latestNumber = latestNumber;
    }

    public String getNextCallNumber() {
        return nextCallNumber;
    }

    public String getLabelTC() {
        return labelTC;
    }

    public void setLabelTC(String labelTC) {
        this.labelTC = labelTC;
    }

    public String getLabelSC() {
        return labelSC;
    }

    public void setLabelSC(String labelSC) {
        this.labelSC = labelSC;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getDisplaySeq() {
        return displaySeq;
    }

    public void setDisplaySeq(int displaySeq) {
        this.displaySeq = displaySeq;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setNextCallNumber(String nextCallNumber) {
        this.nextCallNumber = nextCallNumber;
    }

    /**
     * min 5 with max -1 gives "( 5+ people )", and min 1 with max 4 gives "( 1 - 4 people )",
     * where the word comes from the R.string.people resource.
     */
    public String getDescription(Context context) {
        String description = "";
        if (max == GROUP_END_SYMBOL) {
            description = "( " + min + "+ " + context.getResources().getString(R.string.people) + " )";
        } else {
            description = "( " + min + " - " + max + " " + context.getResources().getString(R.string.people) + " )";
        }
        return description;
    }

    /**
     * prefixID must parse as an int, and it is used as the table index; "100", the queue screen's
     * "All" group, gives the server's combined list. Out of range gives an empty list. The result
     * is a copy, so changes to it never touch the table.
     */
    public List<Ticket> getThisGroupTicketList(boolean isReviewMode) {
        if (prefixID.equals("100")) {
            return new ArrayList<>(isReviewMode ? QueueListInstance.getInstance().getGroupedHistoryTickets()
                    : QueueListInstance.getInstance().getGroupedTickets());
        }
        List<TicketList> list = null;
        // Review mode reads the history table filled by updateReviewTicketList; otherwise the live
        // table is read.
        if (isReviewMode) {
            list = QueueListInstance.getInstance().getHistoryTable();
        } else {
            list = QueueListInstance.getInstance().getQueueTable();
        }

        ArrayList<Ticket> returnArray = new ArrayList<>();

        int thisGroup = Integer.parseInt(prefixID);

        if (list.size() > 0 && list.size() > thisGroup) {
            TicketList thisGroupTicketList = list.get(thisGroup);
            returnArray = new ArrayList<>(thisGroupTicketList.getTicketList());
        }
        return returnArray;
    }

    /**
     * Counts tickets not yet called in the live list; for the "100" group it counts over the
     * combined list.
     */
    public int getNumOfWaitingPeople() {
        List<Ticket> list = getThisGroupTicketList(false);
        int waitingNum = 0;
        for (Ticket ticket : list) {
            if (!ticket.isTicketCalled()) {
                waitingNum++;
            }
        }
        return waitingNum;
    }

    /**
     * Rounds up: 23 tickets at 10 per page give 3 pages, and 0 tickets give 0. The division is
     * done in double, so a per-page value of 0 yields NaN or Infinity, which the int cast turns
     * into 0 or Integer.MAX_VALUE.
     */
    public int getNumOfPages(boolean isReviewMode) {
        double totalItemSize = this.getThisGroupTicketList(isReviewMode).size();
        double itemPerPage = QueueConfig.getInstance().getListNumPerPage();
        return (int) Math.ceil(totalItemSize / itemPerPage);
    }
}
