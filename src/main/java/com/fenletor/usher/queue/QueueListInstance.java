/*
 * A lazily created singleton that holds the latest live queue and history snapshot parsed from
 * server JSON. updateTicketList copies the systemStatus flags into QueueConfig and posts a change
 * event. It then parses the combined "all" array and one "table<prefixID>" array per configured
 * group, plays a sound when the raw JSON text has changed, rewrites the offline file and refreshes
 * the attached FragmentQueue. updateReviewTicketList fills the separate history lists, and
 * updateIvrsStatus patches call status in the live table in place. Table positions follow the
 * order of QueueConfig.getQueueTypeList, and TicketGroup reads them back by parsing its prefixID
 * as that position.
 */
package com.fenletor.usher.queue;

import android.text.TextUtils;

import com.fenletor.common.mqtt.MQTTManager;
import com.fenletor.usher.common.OfflineWebview;
import com.fenletor.usher.common.QueueConfig;
import com.fenletor.usher.sound.SoundPlayer;
import com.fenletor.usher.ui.FragmentQueue;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

public class QueueListInstance {

    /**
     * Field names read from each ticket object in the "all" array and in the per-group arrays.
     */
    private static final String KEY_group = "group", KEY_ticket = "ticket", KEY_memberId = "memberId",KEY_pax = "pax",
            KEY_timestamp = "timestamp", KEY_skiptime = "skiptime", KEY_seated = "seated", KEY_status = "status",
            KEY_seattime = "seattime", KEY_called = "called", KEY_specialRequest = "specialrequest",
            KEY_onlineId = "remotequeueid", KEY_cancel = "skippedonline", KEY_tel = "tel", KEY_table = "table",
            KEY_counter = "counter", KEY_ivrs_status = "ivrscallstatus", KEY_speechTicketNo = "speechTicketNo";

    /**
     * Built on the first getInstance call; destroyInstance drops it, so the next call starts with
     * empty tables and no fragment.
     */
    private static QueueListInstance instance;
    /**
     * Optional screen to refresh after updates; while it is null, updates still happen but nothing
     * is redrawn.
     */
    private FragmentQueue fragmentQueue;

    /**
     * One TicketList per configured group, in getQueueTypeList order.
     */
    private List<TicketList> currentQueueTable = new ArrayList<>();
    /**
     * Raw JSON of the last applied update; comparing it with the incoming text decides whether a
     * sound plays.
     */
    private String currentQueueString = "";
    private String latestQueueString = "";

    private List<TicketList> currentHistoryTable = new ArrayList<>();

    /**
     * Tickets from the "all" array; these are separate Ticket objects from the ones in
     * currentQueueTable, so changing one set does not change the other.
     */
    private List<Ticket> groupedTickets = new ArrayList<>();

    private List<Ticket> groupedHistoryTickets = new ArrayList<>();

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
     * Any missing key or type mismatch is caught and printed, and steps already done stay applied.
     * For example, a bad group table leaves the new flags and groupedTickets in place, while
     * currentQueueTable, the sound and the refresh are skipped.
     */
    public void updateTicketList(JSONObject jsonObject) {

        try {

            JSONObject currentSystemStatus = jsonObject.getJSONObject("systemStatus");

            // system status flags: break, sufficient, service, remote (1 == enabled) and printer status
            QueueConfig.getInstance().setBreakTimeModeEnabled(
                    currentSystemStatus.getInt("break") == 1);

            QueueConfig.getInstance().setSufficientTableModeEnabled(
                    currentSystemStatus.getInt("sufficient") == 1);

            QueueConfig.getInstance().setServiceEnabled(
                    currentSystemStatus.getInt("service") == 1);

            QueueConfig.getInstance().setRemoteQueuingEnabled(
                    currentSystemStatus.getInt("remote") == 1);

            QueueConfig.getInstance().setPrinterStatus(currentSystemStatus.getInt("printer"));

            // Posted only after all five settings are written, so subscribers read a complete
            // configuration.
            EventBus.getDefault().post(MQTTManager.Event.QueueConfigurationHasChanged.INSTANCE);

            // add new set of grouped 'ALL' latest ticket list
            JSONArray allTableList = jsonObject.getJSONArray("all");
            groupedTickets = parseGroupedTickets(allTableList);

            latestQueueString = jsonObject.toString();

            // check before refresh
            boolean isEmptyBefore = true;
            // Must run before currentQueueTable is replaced. The result is true when every group
            // list is empty, including when there are no groups.
            for (TicketList ticketList : currentQueueTable) {
                if (ticketList.getTicketList().size() > 0) {
                    isEmptyBefore = false;
                }
            }

            // add new latest ticket list to array
            currentQueueTable = parseTicketsModel(jsonObject, false);

            // check after refresh
            boolean isListChanged = false;
            // Compares the whole JSON text, so a change in any field, such as a flag or a called
            // status, counts. The first call after creation always counts because
            // currentQueueString starts empty.
            if (!currentQueueString.equals(latestQueueString)) {
                isListChanged = true;
            }

            // update queue string
            currentQueueString = latestQueueString;

            if (isListChanged) {
                SoundPlayer.getInstance().playNewVisitor(isEmptyBefore);
            }

            // refresh offline file
        	OfflineWebview.getInstance().createOfflineFile();
            if (fragmentQueue != null) {
                fragmentQueue.refreshQueue();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike updateTicketList, this lets errors reach the caller, leaves the latest and next-call
     * numbers alone, and plays no sound and refreshes no screen.
     */
    public void updateReviewTicketList(JSONObject jsonObject) throws Exception {
        groupedHistoryTickets = parseGroupedTickets(jsonObject.getJSONArray("all"));
        currentHistoryTable = parseTicketsModel(jsonObject, true);
    }

    /**
     * Builds one TicketList per group in getQueueTypeList order. For prefixID "2" it reads
     * "latest2", "nextCall2" and "table2"; getString and getJSONArray throw when a key is missing,
     * which fails the whole parse.
     */
    private List<TicketList> parseTicketsModel(JSONObject jsonObject, Boolean isHistoryMode) throws Exception {

        List<TicketGroup> activeGroups = QueueConfig.getInstance().getQueueTypeList();
        List<TicketList> allTicketList = new ArrayList<>();
        for (int i = 0; i < activeGroups.size(); i++) {
            TicketGroup ticketGroup = activeGroups.get(i);

            // Writes straight into the shared TicketGroup objects from QueueConfig; history mode
            // skips this step so a review load cannot overwrite the live counters.
            if (!isHistoryMode){
                String latestLabel = ticketGroup.getPrefixID();
                String latestNoKey = "latest" + latestLabel;
                ticketGroup.setLatestNumber(jsonObject.getString(latestNoKey));

                String nextCallNoKey = "nextCall" + latestLabel;
                ticketGroup.setNextCallNumber(jsonObject.getString(nextCallNoKey));
            }


            String tableKey = KEY_table + ticketGroup.getPrefixID();

            JSONArray ticketArray = jsonObject.getJSONArray(tableKey);

            TicketList ticketList = new TicketList();
            for (int j = 0; j < ticketArray.length(); j++) {
                JSONObject ticketObject = ticketArray.getJSONObject(j);
                Ticket ticketModel = parseTicketModel(ticketObject);
                // The index is 1-based within its group.
                ticketModel.setIndex(j + 1);
                ticketList.addTicket(ticketModel);
            }

            allTicketList.add(ticketList);
        }
        return allTicketList;
    }

    /**
     * Keys read with get* are required and throw when absent; keys read with opt* fall back to
     * empty text, false or -1.
     */
    private Ticket parseTicketModel(JSONObject jsonObject) throws Exception {
        Ticket ticketModel = new Ticket();
        ticketModel.setGroup(jsonObject.getInt(KEY_group));
        ticketModel.setTicketNumber(jsonObject.getString(KEY_ticket));
        ticketModel.setNumOfPeople(jsonObject.getString(KEY_pax));
        ticketModel.setCreateTime(jsonObject.getString(KEY_timestamp));
        ticketModel.setTicketSeated(jsonObject.getBoolean(KEY_seated));
        // seatedTime takes seattime when it is present, otherwise skiptime, otherwise it stays
        // null.
        if (!TextUtils.isEmpty(jsonObject.optString(KEY_seattime))) {
            ticketModel.setSeatedTime(jsonObject.getString(KEY_seattime));
        } else {
            if (!TextUtils.isEmpty(jsonObject.optString(KEY_skiptime))) {
                ticketModel.setSeatedTime(jsonObject.getString(KEY_skiptime));
            }
        }
        if (!TextUtils.isEmpty(jsonObject.optString(KEY_memberId))) {
            ticketModel.setMemberId(jsonObject.getString(KEY_memberId));
        }
        ticketModel.setSpecialRequests(jsonObject.getString(KEY_specialRequest));
        ticketModel.setOnlineId(jsonObject.optInt(KEY_onlineId, -1));
        ticketModel.setTicketCalled(jsonObject.getBoolean(KEY_called));
        ticketModel.setTel(jsonObject.optString(KEY_tel));
        ticketModel.setCounter(jsonObject.optString(KEY_counter));
        ticketModel.setCancel(jsonObject.optBoolean(KEY_cancel, false));

        // Unknown or missing text leaves -1; the second switch then sets nothing, so the ticket
        // keeps its own default.
        int ivrsStatus = -1;
        switch (jsonObject.optString(KEY_ivrs_status)){
            case "pending" :
                ivrsStatus = Ticket.IVRS_PENDING;
                break;
            case "hold" :
                ivrsStatus = Ticket.IVRS_HOLD;
                break;
            case "answer" :
                ivrsStatus = Ticket.IVRS_ANSWER;
                break;
            case "fail" :
                ivrsStatus = Ticket.IVRS_FAILED;
                break;
        }
        switch (ivrsStatus){
            case Ticket.IVRS_PENDING :
                ticketModel.setIvrsStatus(Ticket.IVRS_PENDING);
                break;
            case Ticket.IVRS_HOLD :
                ticketModel.setIvrsStatus(Ticket.IVRS_HOLD);
                break;
            case Ticket.IVRS_ANSWER :
                ticketModel.setIvrsStatus(Ticket.IVRS_ANSWER);
                break;
            case Ticket.IVRS_FAILED :
                ticketModel.setIvrsStatus(Ticket.IVRS_FAILED);
                break;
        }

        ticketModel.setFullTicketNo(jsonObject.getString("fullTicketNo"));
        ticketModel.setSpeechTicketNo(jsonObject.getString(KEY_speechTicketNo));
        return ticketModel;
    }

    /**
     * The index runs 1-based across the whole combined list, not per group; for example, the third
     * ticket in "all" gets 3.
     */
    private ArrayList<Ticket> parseGroupedTickets(JSONArray allTicketsArray) throws Exception {
        ArrayList<Ticket> allTicketList = new ArrayList<>();

        for (int i = 0; i < allTicketsArray.length(); i++) {

            JSONObject ticketObject = allTicketsArray.getJSONObject(i);
            Ticket ticketModel = parseTicketModel(ticketObject);
            ticketModel.setIndex(i + 1);
            allTicketList.add(ticketModel);
        }

        return allTicketList;
    }

    // update the ivrs status of the matching tickets in the current queue table
    public void updateIvrsStatus(JSONArray ivrsStatus) {

        try {
            // group is used directly as a position in currentQueueTable, so it must match
            // getQueueTypeList order. An out-of-range value throws, is caught below, and stops
            // processing of the remaining entries.
            for (int nndx = 0; nndx < ivrsStatus.length(); nndx++) {
                JSONObject jsonObject = ivrsStatus.getJSONObject(nndx);

                int groupID = jsonObject.getInt("group");
                String ticketNumber = jsonObject.getString("ticket");

                // check each ticket in each group's ticketList
                TicketList currentTicketList = currentQueueTable.get(groupID);

                for (int ndx = 0; ndx < currentTicketList.getTicketList().size(); ndx++) {
                    Ticket currentTicket = currentTicketList.getTicketList().get(ndx);

                    // matches treats ticketNumber as a regular expression over the whole string:
                    // "12" matches "12" but not "012".
                    if (currentTicket.getTicketNumber().matches(ticketNumber)) {

                        int status = -1;
                        // An unrecognised status leaves status at -1, so the ticket is left
                        // unchanged.
                        switch (jsonObject.getString("status")){
                            case "pending" :
                                status = Ticket.IVRS_PENDING;
                                break;
                            case "hold" :
                                status = Ticket.IVRS_HOLD;
                                break;
                            case "answer" :
                                status = Ticket.IVRS_ANSWER;
                                break;
                            case "fail" :
                                status = Ticket.IVRS_FAILED;
                                break;
                        }
                        switch (status){
                            case Ticket.IVRS_PENDING :
                                currentTicket.setIvrsStatus(Ticket.IVRS_PENDING);
                                break;
                            case Ticket.IVRS_HOLD :
                                currentTicket.setIvrsStatus(Ticket.IVRS_HOLD);
                                break;
                            case Ticket.IVRS_ANSWER :
                                currentTicket.setIvrsStatus(Ticket.IVRS_ANSWER);
                                break;
                            case Ticket.IVRS_FAILED :
                                currentTicket.setIvrsStatus(Ticket.IVRS_FAILED);
                                break;
                        }

                        // Stops at the first matching ticket in the group.
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even after an exception, so entries patched before the failure are still shown.
        if (fragmentQueue != null){
            fragmentQueue.refreshQueue();
        }
    }

    /**
     * These four getters return the stored lists themselves. Updates assign new lists rather than
     * editing old ones, though updateIvrsStatus changes tickets inside the live table.
     */
    public List<TicketList> getQueueTable() {
        return currentQueueTable;
    }

    public List<TicketList> getHistoryTable() {
        return currentHistoryTable;
    }

    public List<Ticket> getGroupedTickets() {
        return groupedTickets;
    }

    public List<Ticket> getGroupedHistoryTickets() {
        return groupedHistoryTickets;
    }
}
