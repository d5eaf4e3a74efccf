/*
 * Plain data holder for one queue ticket as filled in by QueueListInstance, plus helpers that
 * build its display number from the configured ticket groups. The prefix string is read as an
 * integer index into QueueConfig's queue type list, so getFullTicket and getCallTicket need that
 * list loaded and the prefix numeric.
 */
package com.fenletor.goqueue_usher.queue;

import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.model.PostWebServiceListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Ticket {

    /**
     * Numeric text used as an index into the queue type list, filled from the snapshot's group
     * field.
     */
    String prefix;
    /**
     * Position of the owning group in the queue type list, used by TicketGroup to look up
     * fastpass.
     */
    int group;
    String ticketNumber;
    String numOfPeople;
    String createDate;
    String createTime;
    boolean ticketCalled = false;
    boolean ticketSeated = false;
    /**
     * Holds the seat time, or the skip time when no seat time was given.
     */
    String seatedTime;
    String memberId;
    String tel;
    String counter;
    String specialRequests;
    /**
     * Set to -1 when the snapshot had no remote queue ID.
     */
    int onlineId;
    boolean cancel = false;
    /**
     * Stays -1 until a call status arrives; otherwise one of the IVRS constants below.
     */
    int ivrsStatus = -1;

    public static final int IVRS_PENDING = 0;
    public static final int IVRS_HOLD = 1;
    public static final int IVRS_ANSWER = 2;
    public static final int IVRS_FAILED = 3;

    /**
     * Stored for callers only; no method here uses it.
     */
    PostWebServiceListener listener;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefixLabel) {
        prefix = prefixLabel;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getNumOfPeople() {
        return numOfPeople;
    }

    public void setNumOfPeople(String numOfPeople) {
        this.numOfPeople = numOfPeople;
    }

    /**
     * Without a stored date, today's date is formatted as day, short month name and four-digit
     * year in the default locale; this fallback is computed on each call and not stored.
     */
    public String getCreateDate() {
        if (createDate == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            return sdf.format(Calendar.getInstance().getTime());
        }
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public boolean isTicketCalled() {
        return ticketCalled;
    }

    public void setTicketCalled(boolean ticketCalled) {
        this.ticketCalled = ticketCalled;
    }

    public boolean isTicketSeated() {
        return ticketSeated;
    }

    public void setTicketSeated(boolean ticketSeated) {
        this.ticketSeated = ticketSeated;
    }

    public String getSeatedTime() {
        return seatedTime;
    }

    public void setSeatedTime(String seatedTime) {
        this.seatedTime = seatedTime;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getTel() {
        return tel;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public String getCounter() {
        return counter;
    }

    public void setCounter(String counter) {
        this.counter = counter;
    }

    public String getSpecialRequests() {
        return specialRequests;
    }

    public void setSpecialRequests(String specialRequests) {
        this.specialRequests = specialRequests;
    }

    public int getOnlineId() {
        return onlineId;
    }

    public void setOnlineId(int onlineId) {
        this.onlineId = onlineId;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public int getIvrsStatus() {
        return ivrsStatus;
    }

    public void setIvrsStatus(int ivrsStatus) {
        this.ivrsStatus = ivrsStatus;
    }

    /**
     * Example: prefix "1" picks the second group; with label "B" and number "023" the result is
     * "B023". A non-numeric prefix throws NumberFormatException and an out-of-range one
     * IndexOutOfBoundsException.
     */
    public String getFullTicket() {
        TicketGroup ticketGroup = QueueConfig.getInstance().getQueueTypeList().get(Integer.parseInt(getPrefix()));
        return ticketGroup.getPrefixLabel() + getTicketNumber();
    }

    /**
     * With a space the same example gives "B 023".
     */
    public String getCallTicket(boolean hasSpace) {
        if (hasSpace) {
            TicketGroup ticketGroup = QueueConfig.getInstance().getQueueTypeList().get(Integer.parseInt(getPrefix()));
            return ticketGroup.getPrefixLabel() + " " + getTicketNumber();
        } else {
            return getFullTicket();
        }
    }

    public PostWebServiceListener getPostWebServiceListener() {
        return listener;
    }

    public void setPostWebServiceListener(PostWebServiceListener listener) {
        this.listener = listener;
    }
}
