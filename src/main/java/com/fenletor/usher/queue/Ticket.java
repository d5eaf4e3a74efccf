/*
 * Holds one queue ticket as parsed by QueueListInstance, with a plain getter and setter for each
 * field. The group number serves as the prefix and as a position in QueueConfig's queue type list,
 * which getFullTicket uses to build a label. getCreateDate falls back to today's date when no date
 * was set. ivrsStatus holds one of the IVRS_ constants, or -1 for none.
 */
package com.fenletor.usher.queue;

import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.model.PostWebServiceListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Ticket {

    /**
     * The JSON parser does not fill this; it stays null until setPostWebServiceListener runs.
     */
    PostWebServiceListener listener;

    /**
     * Stays -1 until a parser assigns a 1-based position.
     */
    int index = -1;
    int group;
    String ticketNumber;
    String fullTicketNo;
    String numOfPeople;
    String createDate;
    String createTime;
    boolean ticketCalled = false;
    boolean ticketSeated = false;
    String seatedTime;
    String memberId;
    String tel;
    String counter;
    String specialRequests;
    /**
     * Defaults to 0 here, but parseTicketModel sets -1 when remotequeueid is absent.
     */
    int onlineId;
    boolean cancel = false;

    /**
     * -1 means no call status; otherwise it holds one of the IVRS_ constants below.
     */
    int ivrsStatus = -1;
    String speechTicketNo;

    /**
     * Values stored in ivrsStatus, mapped from the server's "pending", "hold", "answer" and "fail"
     * texts.
     */
    public static final int IVRS_PENDING = 0, IVRS_HOLD = 1, IVRS_ANSWER = 2, IVRS_FAILED = 3;


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    /**
     * The prefix is the group number as text, e.g. group 2 gives "2".
     */
    public String getPrefix() {
        return String.valueOf(group);
    }

    /**
     * Takes the group number as text; anything that is not an int throws NumberFormatException.
     */
    public void setPrefix(String prefix) {
        this.group = Integer.parseInt(prefix);
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public String getFullTicketNo() {
        return fullTicketNo;
    }

    public void setFullTicketNo(String fullTicketNo) {
        this.fullTicketNo = fullTicketNo;
    }

    public String getNumOfPeople() {
        return numOfPeople;
    }

    public void setNumOfPeople(String numOfPeople) {
        this.numOfPeople = numOfPeople;
    }

    /**
     * When no date is set, the value is computed on each call and never stored: today's date as a
     * two-digit day, a short month name in the default locale, and a four-digit year.
     */
    public String getCreateDate() {
        if (createDate == null){
            return new SimpleDateFormat("dd MMM yyyy").format(Calendar.getInstance().getTime());
        } else {
            return createDate;
        }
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

    public String getSpeechTicketNo() {
        return speechTicketNo;
    }

    public void setSpeechTicketNo(String speechTicketNo) {
        this.speechTicketNo = speechTicketNo;
    }

    /**
     * Looks up the label by using group as a list position, so group must lie within
     * getQueueTypeList; a prefix label "A" and ticket number "12" give "A12". This label is built
     * locally and may differ from fullTicketNo, which comes from the server.
     */
    public String getFullTicket() {
        String prefix = QueueConfig.getInstance().getQueueTypeList().get(group).getPrefixLabel();
        return prefix + getTicketNumber();
    }

    public PostWebServiceListener getPostWebServiceListener() {
        return listener;
    }

    public void setPostWebServiceListener(PostWebServiceListener listener) {
        this.listener = listener;
    }
}
