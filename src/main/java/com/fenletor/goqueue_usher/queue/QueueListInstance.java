/*
 * Keeps the parsed ticket queue as one app-wide instance. updateTicketList turns a JSON snapshot
 * into one waiting list and one finished list per configured ticket group, in QueueConfig's queue
 * type order. It then may play a new-visitor sound, rebuilds the offline page and asks the
 * attached FragmentQueue to redraw. updateIvrsStatus changes call statuses on tickets already in
 * the waiting lists, so it relies on an earlier snapshot.
 */
package com.fenletor.goqueue_usher.queue;

import android.text.TextUtils;

import com.fenletor.goqueue_usher.common.OfflineWebview;
import com.fenletor.goqueue_usher.common.QueueConfig;
import com.fenletor.goqueue_usher.sound.SoundPlayer;
import com.fenletor.goqueue_usher.ui.FragmentQueue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueueListInstance {

    /**
     * destroyInstance drops it, so the next getInstance starts with empty tables and no fragment.
     */
    private static QueueListInstance instance;

    private List<TicketList> currentQueueTable = new ArrayList<TicketList>();
    /**
     * JSON text of the last snapshot parsed to the end; it starts empty, so the first snapshot
     * always counts as changed when compared with latestQueueString.
     */
    private String currentQueueString = "";
    private String latestQueueString = "";
    private List<TicketList> currentHistoryTable = new ArrayList<TicketList>();

    private FragmentQueue fragmentQueue;

    public static QueueListInstance getInstance() {
        if (instance == null) {
            instance = new QueueListInstance();
        }
        return instance;
    }

    public static void destroyInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    public FragmentQueue getFragmentQueue() {
        return fragmentQueue;
    }

    public void setFragmentQueue(FragmentQueue fragmentQueue) {
        this.fragmentQueue = fragmentQueue;
    }

    /**
     * Any missing required key throws, is caught below and stops the update midway: the tables
     * then keep only the groups parsed so far, and no sound, offline file or refresh follows.
     */
    public void updateTicketList(JSONObject jsonObject) {

        try {

            latestQueueString = jsonObject.toString();

            List<TicketGroup> queueTypeList = QueueConfig.getInstance().getQueueTypeList();

            // True only when every list of the previous table was empty, including the first call
            // when there are no lists; passed on to the sound player.
            boolean preventPlaying = true;
            for (TicketList queueList : currentQueueTable) {
                if (queueList.getTicketList().size() > 0) {
                    preventPlaying = false;
                }
            }

            // New lists rather than clearing, so lists handed out earlier by the getters keep the
            // previous snapshot.
            currentQueueTable = new ArrayList<TicketList>();
            currentHistoryTable = new ArrayList<TicketList>();

            for (int i = 0; i < queueTypeList.size(); i++) {

                // Keyed by prefix ID, e.g. prefix ID "2" reads "table2"; a missing array throws.
                JSONArray tableList = jsonObject.getJSONArray(KEY_table + queueTypeList.get(i).getPrefixID());

                TicketList queueTicketList = new TicketList();
                TicketList historyTicketList = new TicketList();

                for (int j = 0; j < tableList.length(); j++) {

                    JSONObject obj = tableList.getJSONObject(j);

                    Ticket ticket = new Ticket();
                    // Prefix comes from the group field and is later parsed as an index by
                    // Ticket.getFullTicket; setGroup stores the loop position i.
                    ticket.setPrefix(obj.getString(KEY_group));
                    ticket.setGroup(i);
                    ticket.setTicketNumber(obj.getString(KEY_ticket));
                    ticket.setNumOfPeople(obj.getString(KEY_pax));
                    ticket.setCreateTime(obj.getString(KEY_timestamp));
                    ticket.setTicketSeated(obj.getBoolean(KEY_seated));

                    // A non-empty seat time, or else a skip time, marks the ticket finished and
                    // becomes its seated time; optString returns an empty string for absent keys.
                    boolean hasEndTime = false;
                    if (!TextUtils.isEmpty(obj.optString(KEY_seattime))) {
                        ticket.setSeatedTime(obj.getString(KEY_seattime));
                        hasEndTime = true;
                    } else if (!TextUtils.isEmpty(obj.optString(KEY_skiptime))) {
                        ticket.setSeatedTime(obj.getString(KEY_skiptime));
                        hasEndTime = true;
                    }

                    if (!TextUtils.isEmpty(obj.optString(KEY_memberId))) {
                        ticket.setMemberId(obj.getString(KEY_memberId));
                    }

                    ticket.setSpecialRequests(obj.getString(KEY_specialRequest));
                    ticket.setOnlineId(obj.optInt(KEY_onlineId, -1));
                    ticket.setTicketCalled(obj.getBoolean(KEY_called));
                    ticket.setTel(obj.optString(KEY_tel));
                    ticket.setCounter(obj.optString(KEY_counter));

                    if (hasEndTime) {
                        historyTicketList.addTicket(ticket);
                    } else {
                        queueTicketList.addTicket(ticket);
                    }

                    ticket.setCancel(obj.optBoolean(KEY_cancel, false));

                    // Unknown or absent status text leaves the ticket's default of -1.
                    switch (obj.optString(KEY_ivrs_status)) {
                        case "pending":
                            ticket.setIvrsStatus(Ticket.IVRS_PENDING);
                            break;
                        case "hold":
                            ticket.setIvrsStatus(Ticket.IVRS_HOLD);
                            break;
                        case "answer":
                            ticket.setIvrsStatus(Ticket.IVRS_ANSWER);
                            break;
                        case "fail":
                            ticket.setIvrsStatus(Ticket.IVRS_FAILED);
                            break;
                    }
                }

                // Added even when empty, keeping index i of both tables aligned with the queue
                // type list.
                currentQueueTable.add(queueTicketList);
                currentHistoryTable.add(historyTicketList);
            }

            boolean playSound = false;
            // Raw text comparison, so any change to the snapshot, not only a new ticket, plays the
            // sound.
            if (!currentQueueString.equals(latestQueueString)) {
                playSound = true;
            }

            currentQueueString = latestQueueString;

            if (playSound) {
                SoundPlayer.getInstance().playNewVisitor(preventPlaying);
            }

            OfflineWebview.getInstance().createOfflineFile();

            if (fragmentQueue != null) {
                fragmentQueue.refreshQueue();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry names a group index, a ticket number and a status. Only waiting tickets are
     * searched; an out-of-range group or missing key throws and skips the remaining entries.
     */
    public void updateIvrsStatus(JSONArray jsonArray) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                TicketList ticketList = currentQueueTable.get(jsonObject.getInt("group"));
                for (int j = 0; j < ticketList.getTicketList().size(); j++) {
                    Ticket ticket = ticketList.getTicketList().get(j);
                    // matches treats the incoming ticket value as a regular expression that must
                    // cover the whole number, so "023" matches only "023".
                    if (ticket.getTicketNumber().matches(jsonObject.getString("ticket"))) {
                        switch (jsonObject.getString("status")) {
                            case "pending":
                                ticket.setIvrsStatus(Ticket.IVRS_PENDING);
                                break;
                            case "hold":
                                ticket.setIvrsStatus(Ticket.IVRS_HOLD);
                                break;
                            case "answer":
                                ticket.setIvrsStatus(Ticket.IVRS_ANSWER);
                                break;
                            case "fail":
                                ticket.setIvrsStatus(Ticket.IVRS_FAILED);
                                break;
                        }
                        // Only the first matching ticket is updated, and an unknown status leaves
                        // it unchanged.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Outside the try, so the screen also redraws after a failed entry, showing statuses
        // applied before it.
        if (fragmentQueue != null) {
            fragmentQueue.refreshQueue();
        }
    }

    /**
     * Live list, replaced wholesale on the next updateTicketList.
     */
    public List<TicketList> getQueueTable() {
        return currentQueueTable;
    }

    public List<TicketList> getHistoryTable() {
        return currentHistoryTable;
    }


    private static final String KEY_table = "table";
    private static final String KEY_seated = "seated";
    private static final String KEY_group = "group";
    private static final String KEY_ticket = "ticket";
    private static final String KEY_pax = "pax";
    private static final String KEY_timestamp = "timestamp";
    private static final String KEY_seattime = "seattime";
    private static final String KEY_skiptime = "skiptime";
    private static final String KEY_specialRequest = "specialrequest";
    private static final String KEY_onlineId = "remotequeueid";
    private static final String KEY_called = "called";
    private static final String KEY_memberId = "memberId";
    private static final String KEY_tel = "tel";
    private static final String KEY_counter = "counter";
    private static final String KEY_cancel = "skippedonline";
    private static final String KEY_ivrs_status = "ivrscallstatus";
    private static final String KEY_status = "status";
}
