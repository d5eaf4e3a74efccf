/*
 * Wraps HTTP calls to the queue server. Public methods join the server base stored in default
 * shared preferences to a fixed relative path, put the request fields into query parameters or a
 * JSON body, and pass them to the static GET or POST helpers, which return the reply text or a
 * JSONObject. Inner AsyncTask classes run those calls off the main thread and report to listeners
 * in onPostExecute; some also push parsed replies into the queue, booking or quota list
 * singletons. One shared instance holds the Context and preferences from the latest getInstance
 * call, and the non-static tasks are built through it, e.g. getInstance(ctx).new
 * CallTicketWebServiceTask().
 */
package com.fenletor.usher.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fenletor.common.GoQueueRole;
import com.fenletor.common.Network;
import com.fenletor.common.NetworkRequestListener;
import com.fenletor.model.TelInput.TelInputRequest;
import com.fenletor.model.TelInput.TelInputResult;
import com.fenletor.model.backqueue.BackQueueRequest;
import com.fenletor.model.inquiryticket.InquiryTicket;
import com.fenletor.model.inquiryticket.InquiryTicketRequest;
import com.fenletor.model.jumpqueue.JumpQueueRequest;
import com.fenletor.ui.aiaQueue.AIAQueueFragment;
import com.fenletor.ui.aiaQueue.listener.BackQueueWebServiceListener;
import com.fenletor.ui.aiaQueue.listener.InquiryPostWebServiceListener;
import com.fenletor.ui.aiaQueue.listener.JumpQueueWebServiceListener;
import com.fenletor.ui.aiaQueue.listener.PrintPostWebServiceListener;
import com.fenletor.ui.aiaQueueClient.AIAQueueClientFragment;
import com.fenletor.ui.telInput.listener.InputTelWebServiceListener;
import com.google.gson.Gson;
import com.fenletor.usher.R;
import com.fenletor.usher.booking.BookingListInstance;
import com.fenletor.usher.model.DownloadRequest;
import com.fenletor.usher.model.PostWebServiceListener;
import com.fenletor.usher.model.QueueRequest;
import com.fenletor.usher.model.TicketActionRequest;
import com.fenletor.usher.queue.QueueListInstance;
import com.fenletor.usher.queue.Ticket;
import com.fenletor.usher.quota.QuotaListInstance;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebService {

    public final static String TAG = WebService.class.getSimpleName();

    /**
     * Used as both the connect timeout and the read timeout in the two helper methods. A read
     * timeout limits each wait for data, not the whole transfer. The file download task sets its
     * own 10000 ms values instead.
     */
    static final int REQUEST_TIMEOUT_ms = 6000;

    /**
     * Created lazily by getInstance and then kept; every inner task reads context and configPref
     * through this one object.
     */
    private static WebService instance = null;
    /**
     * Synchronized, so two threads cannot both see null and create two instances. Each call
     * overwrites context and configPref on the shared instance. The Context from the most recent
     * caller is therefore used by every later request, including tasks built from an earlier call
     * but run afterwards.
     */
    public static synchronized WebService getInstance(Context context){
        if(instance == null) {
            instance = new WebService();
        }
        instance.context = context;
        instance.configPref = PreferenceManager.getDefaultSharedPreferences(instance.context);
        return instance;
    }

    /**
     * Parses the whole GET reply as one JSON object. The helper returns an empty string on a
     * non-200 status, and the JSONObject constructor throws on that, so JSON callers see a failed
     * status as an exception.
     */
    public static JSONObject getJSONFromUrlUsingGET(String path, String urlParameters) throws Exception {
        return new JSONObject(getStringFromUrlUsingGET(path, urlParameters));
    }

    /**
     * urlParameters must already be in key=value&key=value form, and nothing here encodes the
     * values. They are appended after a leading '&' because paths built from serviceURL already
     * end in '?action=name'. Example: path '.../service.ashx?action=skipTicket' with
     * 'ticket_no=A5&group=A' becomes '.../service.ashx?action=skipTicket&ticket_no=A5&group=A'.
     * Null or empty parameters add nothing, which is how the plain .json paths are fetched.
     */
    public static String getStringFromUrlUsingGET(String path, String urlParameters) throws Exception {
        String parameters = "";
        if (!TextUtils.isEmpty(urlParameters)) {
            parameters = "&" + urlParameters;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(path + parameters).openConnection();
        Log.d(TAG, path + parameters);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Charset", "UTF-8");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        connection.setConnectTimeout(REQUEST_TIMEOUT_ms);
        connection.setReadTimeout(REQUEST_TIMEOUT_ms);

        BufferedReader reader;
        StringBuilder buf = new StringBuilder();
        String line;
        // getResponseCode sends the request and waits for the status line. Any status other than
        // 200 skips reading and leaves buf empty, so the method returns an empty string instead of
        // throwing. Connection failures and timeouts still throw.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // readLine drops line terminators, so each line gets exactly one '\n' back. A
            // non-empty result therefore always ends with '\n', and CRLF replies come back with LF
            // only.
            while ((line = reader.readLine()) != null) {
                buf.append(line + "\n");
            }
            reader.close();
        }
        Log.d(TAG, "getStringFromUrlUsingGET: " + buf.toString());
        return buf.toString();
    }

    /**
     * Same contract as the GET variant: the reply text, after its backslashes are removed, must be
     * a single JSON object. The empty reply of a non-200 status throws here.
     */
    public static JSONObject getJSONFromUrlUsingPOST(String path, JSONObject data) throws Exception {
        return new JSONObject(getStringFromUrlUsingPOST(path, data));
    }

    /**
     * The body is written and flushed before getResponseCode, and getResponseCode is what
     * completes the exchange. With data null an empty body is sent, as the toggle, skip-all and
     * list calls do.
     */
    public static String getStringFromUrlUsingPOST(String path, JSONObject data) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
        Log.d(TAG, "url: " + path);
        // HttpURLConnection only hands out an output stream when doOutput is true; without it,
        // getOutputStream throws a ProtocolException.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(REQUEST_TIMEOUT_ms);
        connection.setReadTimeout(REQUEST_TIMEOUT_ms);

        // With no charset given, OutputStreamWriter uses the platform default charset, which on
        // Android is UTF-8.
        OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
        if (data != null) {
            // Every backslash in the serialized JSON is removed before sending. Android's org.json
            // writes '/' as '\/', so a value 'a/b' serializes as "a\/b" and goes out as "a/b".
            out.write(data.toString().replace("\\", ""));
        }
        out.flush();

        BufferedReader reader;
        StringBuilder buf = new StringBuilder();
        String line;
        // As with GET, a non-200 status leaves buf empty and the method returns an empty string
        // rather than throwing.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            while ((line = reader.readLine()) != null) {
                buf.append(line + "\n");
            }
            reader.close();
        }
        if (data != null)
            Log.d(TAG, data.toString().replace("\\", ""));
        Log.d(TAG, "getStringFromUrlUsingPOST: " + buf.toString().replace("\\", ""));
        // Backslashes are also stripped from the reply, and the JSON wrapper parses this stripped
        // text, not the raw body.
        return buf.toString().replace("\\", "");

    }

    private static String globalConfigURL = "/goqueue.json";
    private static String globalCustomizationURL = "/goqueue_customization.json";
    /**
     * Ends in 'action=', so each constant below completes the query with an action name, and GET
     * parameters are then joined after it with '&'.
     */
    private static String serviceURL = "/service.ashx?action=";
    private static String updateTicketPanelURL = serviceURL + "updateTicketPanel";
    private static String callTicketURL = serviceURL + "callTicket";
    private static String seatTicketURL = serviceURL + "seatedTicket";
    private static String skipTicketURL = serviceURL + "skipTicket";
    private static String requestTicketURL = serviceURL + "requestTicket";
    private static String editTicketStatusURL = serviceURL + "modifyTicketStatus";
    private static String editTicketPeopleURL = serviceURL + "modifyTicket";
    private static String editTicketTelURL = serviceURL + "modifyTicketTel";
    private static String editTicketCategoryURL = serviceURL + "modifyTicketCategory";
    private static String editTicketSpecialRequestURL = serviceURL + "modifyTicketSpecialRequest";
    private static String skipAllTicketsURL = serviceURL + "skipAllTicket";
    private static String sufficientModeURL = serviceURL + "toggleSufficientTableMode";
    private static String toggleServiceURL = serviceURL + "toggleService";
    private static String toggleRemoteQueuingURL = serviceURL + "toggleRemoteQueuing";
    private static String toggleBreakTimeURL = serviceURL + "toggleBreakTime";
    private static String updatePrinterStatusURL = serviceURL + "updatePrinterStatus";
    private static String printTicketURL = serviceURL + "reprint";
    private static String skipCalledTicketURL = serviceURL + "skipCalledTicket";
    private static String uploadLogURL = serviceURL + "uploadLog";

    /**
     * Query parameter names for the call, seat and skip GET requests.
     */
    public static String KEY_ticket_no = "ticket_no";
    public static String KEY_group = "group";
    public static String KEY_ticket_people = "ticket_people";
    public static String KEY_ticket_column = "ticket_column";
    public static String KEY_delay = "delay";
    public static String KEY_counter = "counter";
    public static String KEY_shop_id = "shop_id";

    /**
     * JSON field names for a new queue ticket, reused by the AIA print request. These key
     * constants are public static and not final, so any code that reassigns one changes what every
     * later request sends.
     */
    public static String KEY_QUEUE_id = "id";
    public static String KEY_QUEUE_tel = "tel";
    public static String KEY_QUEUE_ppl = "ppl";
    public static String KEY_QUEUE_ticket_column = "ticket_column";
    public static String KEY_QUEUE_specialrequest = "specialrequest";
    public static String KEY_QUEUE_category = "category";
    public static String KEY_QUEUE_fastpass = "fastpass";
    public static String KEY_QUEUE_ivrsLang = "ivrsLang";
    public static String KEY_source = "source";

    /**
     * The edit bodies spell the ticket number 'ticketNo' and the column 'group', while the GET
     * calls use 'ticket_no'. Each group of constants must be used with its own request.
     */
    public static String KEY_EDIT_ticketNo = "ticketNo";
    public static String KEY_EDIT_group = "group";
    public static String KEY_EDIT_ppl = "ticketPeople";
    public static String KEY_EDIT_status = "ticketStatus";
    public static String KEY_EDIT_updatePpl = "ticketPeopleChange";
    public static String KEY_EDIT_updateTel = "tel";
    public static String KEY_EDIT_category = "categoryChange";
    public static String KEY_EDIT_specialrequest = "specialrequest";
    public static String KEY_EDIT_shopCode = "shopcode";

    /**
     * Sent by getSkipCalledTicket with the value from QueueConfig.
     */
    public static String KEY_QUEUE_keep = "keep";

    /**
     * Print body keys; party size goes out as 'ppl' here, not 'ticket_people'.
     */
    public static String KEY_PRINT_ticket_no = "ticketNo";
    public static String KEY_PRINT_group = "group";
    public static String KEY_PRINT_people = "ppl";
    public static String KEY_PRINT_time = "time";

    /**
     * File name and Base64 content keys for the log upload.
     */
    public static String KEY_FILE_name = "file_name";
    public static String KEY_FILE_content = "file_content";

    /**
     * Booking body keys; party size is sent as 'pax' and the contact number as 'tel'.
     */
    public static String KEY_BOOKING_id = "id";
    public static String KEY_BOOKING_name = "name";
    public static String KEY_BOOKING_title = "title";
    public static String KEY_BOOKING_tel = "tel";
    public static String KEY_BOOKING_ppl = "pax";
    public static String KEY_BOOKING_bookingDate = "bookingDate";
    public static String KEY_BOOKING_specialRequest = "specialRequest";
    public static String KEY_BOOKING_category = "category";
    public static String KEY_BOOKING_memberLevel = "memberLevel";
    public static String KEY_BOOKING_status = "status";

    /**
     * Quota body keys; min and max are added only for entries whose unit is 'table'.
     */
    public static String KEY_QUOTA_id = "id";
    public static String KEY_QUOTA_date = "date";
    public static String KEY_QUOTA_label = "label";
    public static String KEY_QUOTA_period = "period";
    public static String KEY_QUOTA_unit = "unit";
    public static String KEY_QUOTA_quota = "quota";
    public static String KEY_QUOTA_min = "min";
    public static String KEY_QUOTA_max = "max";
    public static String KEY_QUOTA_settings = "settings";
    public static String KEY_QUOTA_full = "full";

    /**
     * Refreshed from the Context on every getInstance call. getServerUrl reads it on each request,
     * so a changed server address applies to the next call.
     */
    SharedPreferences configPref;

    /**
     * The last Context passed to getInstance. The tasks that update lists cast it to Activity, so
     * it must be an Activity when those tasks run.
     */
    Context context;

    /**
     * GETs goqueue.json with no parameters; throws when the reply is not a JSON object, including
     * the empty reply of a non-200 status.
     */
    public JSONObject getAppsGlobalConfig() throws Exception {
        return getJSONFromUrlUsingGET(getGlobalConfigURL(), null);
    }

    /**
     * Looked up on every call: the stored pref_server_ip value, or the def_server_ip resource when
     * nothing is saved under that key.
     */
    private String getServerUrl(){
        return configPref.getString(context.getString(R.string.pref_server_ip), context.getString(R.string.def_server_ip));
    }

    public String getGlobalConfigURL() {
        return getServerUrl() + globalConfigURL;
    }

    /**
     * GETs goqueue_customization.json; it fails in the same cases as getAppsGlobalConfig.
     */
    public JSONObject getAppsGlobalCustimization() throws Exception {
        return getJSONFromUrlUsingGET(getGlobalCustomizationURL(), null);
    }

    public String getGlobalCustomizationURL() {
        return getServerUrl() + globalCustomizationURL;
    }

    /**
     * Ticket panel state as JSON; UpdateTicketPanelWebServiceTask passes it to QueueListInstance.
     */
    public JSONObject getUpdateTicketPanel() throws Exception {
        return getJSONFromUrlUsingGET(getUpdateTicketPanelURL(), null);
    }

    public String getUpdateTicketPanelURL() {
        return getServerUrl() + updateTicketPanelURL;
    }

    /**
     * Ticket number, column (sent as 'group'), party size and delay are always added; counter only
     * when non-null. Example: ticket 'B3', column 'B', 4 people, delay 0 and no counter give
     * 'ticket_no=B3&group=B&ticket_people=4&delay=0'. String concatenation turns a null value into
     * the text 'null'.
     */
    public String getCallTicket(TicketActionRequest request) throws Exception {
        String urlParameters = KEY_ticket_no + "=" + request.getTicketNo();
        urlParameters += "&" + KEY_group + "=" + request.getColumn();
        urlParameters += "&" + KEY_ticket_people + "=" + request.getNumOfPeople();
        urlParameters += "&" + KEY_delay + "=" + request.getDelay();
        if (request.getCounter() != null){
            urlParameters += "&" + KEY_counter + "=" + request.getCounter();
        }
        return getStringFromUrlUsingGET(getCallTicketURL(), urlParameters);
    }

    public String getCallTicketURL() {
        return getServerUrl() + callTicketURL;
    }

    /**
     * Reads number, group and party size from the request's Ticket. The returned text is discarded
     * by SeatTicketWebServiceTask, which only checks that nothing was thrown.
     */
    public String getSeatTicket(Network.Request.Seated request) throws Exception {
        String urlParameters = KEY_ticket_no + "=" + request.getTicket().getTicketNumber();
        urlParameters += "&" + KEY_group + "=" + request.getTicket().getGroup();
        urlParameters += "&" + KEY_ticket_people + "=" + request.getTicket().getNumOfPeople();
        return getStringFromUrlUsingGET(getSeatTicketURL(), urlParameters);
    }

    public String getSeatTicketURL() {
        return getServerUrl() + seatTicketURL;
    }

    /**
     * Same query as getCallTicket, without delay or counter.
     */
    public String getSkipTicket(TicketActionRequest request) throws Exception {
        String urlParameters = KEY_ticket_no + "=" + request.getTicketNo();
        urlParameters += "&" + KEY_group + "=" + request.getColumn();
        urlParameters += "&" + KEY_ticket_people + "=" + request.getNumOfPeople();
        return getStringFromUrlUsingGET(getSkipTicketURL(), urlParameters);
    }

    public String getSkipTicketURL() {
        return getServerUrl() + skipTicketURL;
    }

    /**
     * POSTs a new ticket and returns the parsed reply. Category, fastpass and ivrs must be
     * non-null, because isEmpty is called on each of them. An empty string leaves that key out of
     * the body instead of sending ''.
     */
    public JSONObject getRequestTicket(QueueRequest request) throws Exception {
        JSONObject data = new JSONObject();

        data.put(KEY_QUEUE_id, request.getId());
        data.put(KEY_QUEUE_tel, request.getTel());
        data.put(KEY_QUEUE_ppl, request.getPpl());
        data.put(KEY_QUEUE_ticket_column, request.getTicketColumn());
        data.put(KEY_QUEUE_specialrequest, request.getSpecialRequestString());


        if(!request.getCategory().isEmpty()) {
            data.put(KEY_QUEUE_category, request.getCategory());
        }
        if(!request.getFastpass().isEmpty()) {
            data.put(KEY_QUEUE_fastpass, request.getFastpass());
        }
        if(!request.getIvrs().isEmpty()) {
            data.put(KEY_QUEUE_ivrsLang, request.getIvrs());
        }
        // This threshold matches the one in getRequestTicketURL. When QueueConfig's version is at
        // least 3020000, the body gains 'source' (the lowercased Usher role value) and the
        // endpoint switches to /api/v3, so the two checks change together.
        if (QueueConfig.getInstance().version >= 3020000){
            data.put(KEY_source, GoQueueRole.Usher.getValue().toLowerCase());
        }

        return getJSONFromUrlUsingPOST(getRequestTicketURL(), data);
    }

    /**
     * Reads QueueConfig's version at call time, so a config loaded later changes the endpoint for
     * later requests.
     */
    public String getRequestTicketURL() {
        if (QueueConfig.getInstance().version >= 3020000){
            return getServerUrl() + "/api/v3/requestTicket";
        } else {
            return getServerUrl() + requestTicketURL;
        }
    }

    /**
     * Body holds ticket number, column as 'group', party size and the new status; the reply text
     * is returned unparsed.
     */
    public String getEditTicketStatus(Network.Request.EditTicketStatus request) throws Exception {
        JSONObject data = new JSONObject();

        data.put(KEY_EDIT_ticketNo, request.getTicketNo());
        data.put(KEY_EDIT_group, request.getTicketColumn());
        data.put(KEY_EDIT_ppl, request.getNumberOfPeople());
        data.put(KEY_EDIT_status, request.getStatus());

        return getStringFromUrlUsingPOST(getEditTicketStatusURL(), data);
    }

    public String getEditTicketStatusURL() {
        return getServerUrl() + editTicketStatusURL;
    }

    /**
     * The new party size goes under 'ticketPeopleChange', not under 'ticketPeople', which
     * getEditTicketStatus uses.
     */
    public String getEditTicketPeople(Network.Request.UpdateNumberOfPeople request) throws Exception {
        JSONObject data = new JSONObject();

        data.put(KEY_EDIT_ticketNo, request.getTicketNo());
        data.put(KEY_EDIT_group, request.getTicketColumn());
        data.put(KEY_EDIT_updatePpl, request.getNumberOfPeople());

        return getStringFromUrlUsingPOST(getEditTicketPeopleURL(), data);
    }

    public String getEditTicketPeopleURL() {
        return getServerUrl() + editTicketPeopleURL;
    }

    /**
     * Sends the new number under 'tel', with the same ticket number and group keys as the other
     * edits.
     */
    public String getEditTicketTel(Network.Request.UpdateTelephoneNumber request) throws Exception {
        JSONObject data = new JSONObject();

        data.put(KEY_EDIT_ticketNo, request.getTicketNo());
        data.put(KEY_EDIT_group, request.getTicketColumn());
        data.put(KEY_EDIT_updateTel, request.getTelephoneNumber());

        return getStringFromUrlUsingPOST(getEditTicketTelURL(), data);
    }

    public String getEditTicketTelURL() {
        return getServerUrl() + editTicketTelURL;
    }

    /**
     * The new category goes under 'categoryChange'.
     */
    public String getEditTicketCategory(Network.Request.UpdateCategory request) throws Exception {
        JSONObject data = new JSONObject();

        data.put(KEY_EDIT_ticketNo, request.getTicketNo());
        data.put(KEY_EDIT_group, request.getTicketColumn());
        data.put(KEY_EDIT_category, request.getCategory());

        return getStringFromUrlUsingPOST(getEditTicketCategoryURL(), data);
    }

    public String getEditTicketCategoryURL() {
        return getServerUrl() + editTicketCategoryURL;
    }

    /**
     * Sends the text under 'specialrequest', the same key the new-ticket body uses.
     */
    public String getEditTicketSpecialRequest(Network.Request.UpdateSpecialRequest request) throws Exception {
        JSONObject data = new JSONObject();

        data.put(KEY_EDIT_ticketNo, request.getTicketNo());
        data.put(KEY_EDIT_group, request.getTicketColumn());
        data.put(KEY_EDIT_specialrequest, request.getSpecialRequest());

        return getStringFromUrlUsingPOST(getEditTicketSpecialRequestURL(), data);
    }

    public String getEditTicketSpecialRequestURL() {
        return getServerUrl() + editTicketSpecialRequestURL;
    }

    /**
     * POST with no body. Its JSON reply is what SkipAllTicketsWebServiceTask hands to
     * QueueListInstance. An empty reply throws.
     */
    public JSONObject getSkipAllTicketRequest() throws Exception {
        return getJSONFromUrlUsingPOST(getSkipAllTicketRequestURL(), null);
    }

    public String getSkipAllTicketRequestURL() {
        return getServerUrl() + skipAllTicketsURL;
    }

    /**
     * Sends an empty POST and returns the reply text. The toggle tasks discard that text.
     */
    public String getToggleSufficientRequest() throws Exception {
        return getStringFromUrlUsingPOST(getToggleSufficientRequestURL(), null);
    }

    public String getToggleSufficientRequestURL() {
        return getServerUrl() + sufficientModeURL;
    }

    public String getToggleServiceRequest() throws Exception {
        return getStringFromUrlUsingPOST(getToggleServiceURL(), null);
    }

    public String getToggleServiceURL() {
        return getServerUrl() + toggleServiceURL;
    }

    public String getToggleRemoteQueuingRequest() throws Exception {
        return getStringFromUrlUsingPOST(getToggleRemoteQueuingURL(), null);
    }

    public String getToggleRemoteQueuingURL() {
        return getServerUrl() + toggleRemoteQueuingURL;
    }

    public String getToggleBreakTimeRequest() throws Exception {
        return getStringFromUrlUsingPOST(getToggleBreakTimeURL(), null);
    }

    public String getToggleBreakTimeURL() {
        return getServerUrl() + toggleBreakTimeURL;
    }

    public String getUpdatePrinterStatusURL() {
        return getServerUrl() + updatePrinterStatusURL;
    }

    /**
     * Body is {"status": n}. With a null Integer, org.json's put removes the key, so the body is
     * {}.
     */
    public String getUpdatePrinterStatusRequest(Integer statusCode) throws Exception {
        JSONObject data = new JSONObject();
        data.put("status", statusCode);
        return getStringFromUrlUsingPOST(getUpdatePrinterStatusURL(), data);
    }

    /**
     * Sends group, number, creation time and party size of the ticket. As in getRequestTicket,
     * version 3020000 or later adds 'source', and getPrintTicketRequestURL switches to
     * /api/v3/reprint.
     */
    public String getPrintTicketRequest(Ticket ticket) throws Exception {
        JSONObject data = new JSONObject();

        data.put(KEY_PRINT_group, ticket.getGroup());
        data.put(KEY_PRINT_ticket_no, ticket.getTicketNumber());
        data.put(KEY_PRINT_time, ticket.getCreateTime());
        data.put(KEY_PRINT_people, ticket.getNumOfPeople());
        if (QueueConfig.getInstance().version >= 3020000){
            data.put(KEY_source, GoQueueRole.Usher.getValue().toLowerCase());
        }

        return getStringFromUrlUsingPOST(getPrintTicketRequestURL(), data);
    }

    public String getPrintTicketRequestURL() {
        if (QueueConfig.getInstance().version >= 3020000){
            return getServerUrl() + "/api/v3/reprint";
        } else {
            return getServerUrl() + printTicketURL;
        }
    }

    /**
     * keep is read from QueueConfig when the call is made; the reply must be a JSON object or the
     * call throws.
     */
    public JSONObject getSkipCalledTicket() throws Exception {
        JSONObject data = new JSONObject();

        data.put(KEY_QUEUE_keep, QueueConfig.getInstance().getSkipCalledTicketKeep());

        return getJSONFromUrlUsingPOST(getSkipCalledTicketURL(), data);
    }

    public String getSkipCalledTicketURL() {
        return getServerUrl() + skipCalledTicketURL;
    }

    /**
     * GETs the booking list; UpdateBookingPanelWebServiceTask passes it to BookingListInstance.
     */
    public JSONObject getUpdateBookingPanel() throws Exception{
        return getJSONFromUrlUsingGET(getUpdateBookingPanelURL(), null);
    }

    /**
     * Static fields initialize in textual order. This and the later path constants get a real
     * prefix only because serviceURL is declared above them; declared after them, serviceURL would
     * still be null here and the path would start with 'null'.
     */
    private static String updateBookingPanelURL = serviceURL + "getBookingList";
    public String getUpdateBookingPanelURL() {
        return getServerUrl() + updateBookingPanelURL;
    }

    /**
     * Packs the booking form into a JSON body. No id is sent, which is what sets it apart from
     * getEditBooking.
     */
    public String getAddBooking(Network.Request.BookingRequest data) throws Exception {
        JSONObject data1 = new JSONObject();

        data1.put(KEY_BOOKING_name, data.getName());
        data1.put(KEY_BOOKING_title, data.getTitle());
        data1.put(KEY_BOOKING_tel, data.getContactNumber());
        data1.put(KEY_BOOKING_ppl, data.getNumberOfPeople());
        data1.put(KEY_BOOKING_bookingDate, data.getDate());
        data1.put(KEY_BOOKING_specialRequest, data.getSpecialRequests());
        data1.put(KEY_BOOKING_category, data.getCategory());
        data1.put(KEY_BOOKING_memberLevel, data.getMemberLevel());

        return getStringFromUrlUsingPOST(getAddBookingURL(), data1);
    }

    private static String addBookingURL = serviceURL + "addBooking";
    public String getAddBookingURL() {
        return getServerUrl() + addBookingURL;
    }

    /**
     * Same body as getAddBooking plus the booking id that names the record to change.
     */
    public String getEditBooking(Network.Request.BookingRequest data) throws Exception {
        JSONObject data1 = new JSONObject();

        data1.put(KEY_BOOKING_id, data.getId());
        data1.put(KEY_BOOKING_name, data.getName());
        data1.put(KEY_BOOKING_title, data.getTitle());
        data1.put(KEY_BOOKING_tel, data.getContactNumber());
        data1.put(KEY_BOOKING_ppl, data.getNumberOfPeople());
        data1.put(KEY_BOOKING_bookingDate, data.getDate());
        data1.put(KEY_BOOKING_specialRequest, data.getSpecialRequests());
        data1.put(KEY_BOOKING_category, data.getCategory());
        data1.put(KEY_BOOKING_memberLevel, data.getMemberLevel());

        return getStringFromUrlUsingPOST(getEditBookingURL(), data1);
    }

    private static String markBookingStatusURL = serviceURL + "markBookingStatus";
    private static String editBookingURL = serviceURL + "editBooking";
    private static String getBookingQuotaListURL = serviceURL + "getBookingSettingsList";
    private static String addBookingQuotaURL = serviceURL + "addBookingQuota";
    private static String editBookingQuotaURL = serviceURL + "editBookingQuota";

    public String getEditBookingURL() {
        return getServerUrl() + editBookingURL;
    }

    /**
     * Sends only the booking id and its new status.
     */
    public String getMarkBookingStatus(Network.Request.MarkBookingStatus data) throws Exception {
        JSONObject data1 = new JSONObject();
        data1.put(KEY_BOOKING_id, data.getId());
        data1.put(KEY_BOOKING_status, data.getStatus());
        return getStringFromUrlUsingPOST(getMarkBookingStatusURL(), data1);
    }

    public String getMarkBookingStatusURL() {
        return getServerUrl() + markBookingStatusURL;
    }

    /**
     * The quota settings list is fetched with an empty POST, not a GET, and the reply must be a
     * JSON object.
     */
    public JSONObject getBookingQuotaList() throws Exception {
        return getJSONFromUrlUsingPOST(getBookingQuotaListURL(), null);
    }

    public String getBookingQuotaListURL() {
        return getServerUrl() + getBookingQuotaListURL;
    }

    /**
     * Builds one settings entry per element of the quota array. Label, unit, and for table units
     * min and max, are read at the same index, so those arrays must be at least as long as quota.
     * A shorter one throws ArrayIndexOutOfBoundsException and nothing is sent. The single period
     * value is copied into every entry.
     */
    public String addBookingQuota(Network.Request.AddBookingsQuota data) throws Exception {
        JSONObject data1 = new JSONObject();
        data1.put(KEY_QUOTA_date, data.getDate());

        JSONArray settings = new JSONArray();
        // Example: quota [10, 20] with units ['table', 'person'] gives two entries, and only the
        // first carries min and max.
        for (int i = 0; i < data.getQuota().length; i++){
            JSONObject o = new JSONObject();
            o.put(KEY_QUOTA_label, data.getLabel()[i]);
            o.put(KEY_QUOTA_period, data.getPeriod());
            o.put(KEY_QUOTA_unit, data.getUnit()[i]);
            o.put(KEY_QUOTA_quota, data.getQuota()[i]);
            // String.matches tests the whole string against a regex, so only a unit exactly equal
            // to 'table' gets min and max; 'tables' or 'Table' do not.
            if(data.getUnit()[i].matches("table")){
                o.put(KEY_QUOTA_min, data.getMin()[i]);
                o.put(KEY_QUOTA_max, data.getMax()[i]);
            }
            settings.put(o);
        }
        data1.put(KEY_QUOTA_settings, settings);

        return getStringFromUrlUsingPOST(addBookingQuotaURL(), data1);
    }

    public String addBookingQuotaURL() {
        return getServerUrl() + addBookingQuotaURL;
    }

    /**
     * Builds one id and quota pair per id. No date or period is sent.
     */
    public String editBookingQuota(Network.Request.UpdateBookingsQuota data) throws Exception {
        JSONObject data1 = new JSONObject();

        JSONArray settings = new JSONArray();
        // The id array drives the loop, so quota must have at least as many elements or the call
        // throws before anything is sent.
        for (int i = 0; i < data.getId().length; i++){
            JSONObject o = new JSONObject();
            o.put(KEY_QUOTA_id, data.getId()[i]);
            o.put(KEY_QUOTA_quota, data.getQuota()[i]);
            settings.put(o);
        }
        data1.put(KEY_QUOTA_settings, settings);

        return getStringFromUrlUsingPOST(editBookingQuotaURL(), data1);
    }

    public String editBookingQuotaURL() {
        return getServerUrl() + editBookingQuotaURL;
    }

    private static String markFullBookURL = serviceURL + "markFullBook";

    /**
     * Sends date, period and the full flag for that single period.
     */
    public String markFullBook(Network.Request.UpdateTableReservationStatus request) throws Exception {
        JSONObject data = new JSONObject();

        data.put(KEY_QUOTA_date, request.getDate());
        data.put(KEY_QUOTA_period, request.getPeriod());
        data.put(KEY_QUOTA_full, request.isFullyBooked());

        return getStringFromUrlUsingPOST(markFullBookURL(), data);
    }

    public String markFullBookURL() {
        return getServerUrl() + markFullBookURL;
    }

    /**
     * Downloads one remote file to a local path, retrying after any exception. The transfer is
     * skipped when the server's Last-Modified time equals curModifiedDate. The request's listener
     * gets the result after the loop ends.
     */
    public class AsyncDownloadUrlWebServiceTask extends AsyncTask<DownloadRequest, Void, PostWebServiceListener> {
        /**
         * Zero means no earlier copy is known, so the file is always downloaded.
         */
        long curModifiedDate = 0;
        /**
         * Counts failed attempts, not attempts in total. The loop condition and onPostExecute both
         * decide from this value.
         */
        int retryCount = 0;
        ConfigManager cm;
        public AsyncDownloadUrlWebServiceTask (long curModifiedDate){
            cm = ConfigManager.getInstance(context);
            this.curModifiedDate = curModifiedDate;
        }
        @Override
        protected PostWebServiceListener doInBackground(DownloadRequest... requests) {
            // Only the first request is processed; any others passed to execute are ignored.
            DownloadRequest request = requests[0];
            boolean isSuccess = true;
            // Each pass reopens the connection and, when downloading, recreates the local file
            // from empty, so a partial file from a failed pass is overwritten. The loop repeats
            // while the last pass failed and retryCount is at most 6. That allows up to 7
            // attempts: after the seventh failure retryCount is 7 and the loop stops.
            do {
                isSuccess = true;
                InputStream input = null;
                OutputStream output = null;
                try {
                    int count;
                    URL url = new URL(request.getRemotePathUrl());
                    URLConnection conection = url.openConnection();
                    conection.setConnectTimeout(10000);
                    conection.setReadTimeout(10000);
                    conection.connect();

                    // skip the download when the remote file is unchanged
                    boolean isDownload = true;
                    if (curModifiedDate != 0) {
                        // getLastModified returns 0 when the server sends no Last-Modified header.
                        // Against a non-zero curModifiedDate that never matches, so the file is
                        // downloaded.
                        long unit = conection.getLastModified();
                        isDownload = !(unit == curModifiedDate);
                    }
                    Log.d(TAG, "Download: " + String.valueOf(isDownload));

                    if (isDownload) {
                        // Reads the body on the connection above, so its read timeout applies.
                        input = new BufferedInputStream(conection.getInputStream());
                        // Creates or truncates the file at the local path. A missing parent
                        // directory throws here, which counts as a failed attempt.
                        output = new FileOutputStream(request.getLocalPathUrl());

                        byte data[] = new byte[1024];

                        // read returns -1 at end of stream. Writing only count bytes keeps a short
                        // final read from also writing stale bytes left in the buffer from the
                        // previous chunk.
                        while ((count = input.read(data)) != -1) {
                            // writing data to file
                            output.write(data, 0, count);
                        }
                        // The copy takes the server's date, which the next check compares against.
                        new File(request.getLocalPathUrl()).setLastModified(conection.getLastModified());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure from any step, from opening the URL to setting the file date,
                    // lands here and forces another pass if attempts remain.
                    retryCount += 1;
                    isSuccess = false;
                } finally {
                    // flushing output
                    if (output != null) {
                        // Streams are flushed and closed on every pass, even a failed one. Errors
                        // while closing are only printed and do not mark the attempt as failed.
                        try {
                            output.flush();
                            output.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // closing input stream
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } while (isSuccess == false && retryCount <= 6);
            // Returns the listener even after the last failure; onPostExecute picks the callback
            // from retryCount.
            return request.getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener postWebServiceListener) {
            // Two failures followed by a success leave retryCount at 2 and give onSuccess(0). Only
            // seven failures, leaving retryCount at 7, give onFail. A download skipped because the
            // date matched also reports success.
            if (retryCount <= 6) {
                postWebServiceListener.onSuccess(0);
            } else {
                postWebServiceListener.onFail();
            }
        }
    }

    /**
     * Reads the log as text line by line and rejoins the lines with '\n', so CRLF becomes LF and a
     * final newline is always present. The text is then Base64-encoded with NO_WRAP, which keeps
     * the string on one line. Example: a file holding 'a\r\nb' is sent as the Base64 of 'a\nb\n'.
     * The body carries the file name and that string.
     */
    public String getUploadLogFile(File logFile) throws Exception {
        JSONObject data = new JSONObject();

        //convert txt to base64 string
        FileInputStream inputStream = new FileInputStream(logFile);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line = null;
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
            stringBuilder.append("\n");
        }
        bufferedReader.close();
        // getBytes with no argument uses the default charset, UTF-8 on Android, the same one the
        // reader decoded with.
        String baseString = Base64.encodeToString(stringBuilder.toString().getBytes(), Base64.NO_WRAP);
        inputStream.close();

        data.put(KEY_FILE_name, logFile.getName());
        data.put(KEY_FILE_content, baseString);

        return getStringFromUrlUsingPOST(getUploadLogFileURL(), data);
    }

    public String getUploadLogFileURL() {
        return getServerUrl() + uploadLogURL;
    }

    /************************************************* Async Tasks *************************************************/

    public class AsyncUploadLogFileWebServiceTask extends AsyncTask<Void, Void, Void> {
        PostWebServiceListener listener;
        File f;

        boolean success = false;

        /**
         * Holds the file and listener until execute; the upload itself runs through
         * getUploadLogFile.
         */
        public AsyncUploadLogFileWebServiceTask(File logFile, PostWebServiceListener listener) {
            f = logFile;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... param) {
            try {
                // success is set only when the upload returns without throwing. A non-200 status
                // yields empty text and still counts, because the POST helper does not throw on
                // it.
                String responseString = getUploadLogFile(f);
                Log.i(TAG, "doInBackground: " + responseString);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The listener is called only when the upload failed.
            if (!success) {
                listener.onFail();
            }
        }

    }

    /**
     * The listener to call is passed as the first execute argument, not through the constructor.
     */
    public class UpdateTicketPanelWebServiceTask extends AsyncTask<PostWebServiceListener, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(final PostWebServiceListener... listeners) {
            try {
                // An empty or non-JSON reply throws here and leads to onFail. The cast below needs
                // context to be an Activity; any other Context throws ClassCastException, which is
                // also caught and reported as a failure.
                final JSONObject final_response_json = getUpdateTicketPanel();
                Log.d(TAG, final_response_json.toString());
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QueueListInstance.getInstance().updateTicketList(final_response_json);
                    }
                });
                // Set once the list update has been queued on the main thread. The queued update
                // precedes the result delivery that triggers onPostExecute, so the list is already
                // updated when the listener runs.
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // listeners[0] must be non-null, since onPostExecute calls it without a check.
            return listeners[0];
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (success) {
                listener.onSuccess(0);
            } else {
                listener.onFail();
            }
        }
    }

    /**
     * success only means getCallTicket did not throw. The GET helper returns empty text on a
     * non-200 status, so such a status still reaches onSuccess(1).
     */
    public class CallTicketWebServiceTask extends AsyncTask<TicketActionRequest, Void, PostWebServiceListener> {
        boolean success = false;
        @Override
        protected PostWebServiceListener doInBackground(TicketActionRequest... params) {
            try {
                String response = getCallTicket(params[0]);
                Log.d(TAG, response);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // The listener comes from the request and must be non-null for onPostExecute.
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if(success) {
                listener.onSuccess(1);
            }
            else{
                listener.onFail();
            }
        }
    }

    /**
     * Passes the request itself through to onPostExecute, so its ticket can be wrapped in a
     * Network.Task.Seated for the callback.
     */
    public class SeatTicketWebServiceTask extends AsyncTask<Network.Request.Seated, Void, Network.Request.Seated> {
        boolean success = false;
        @Override
        protected Network.Request.Seated doInBackground(Network.Request.Seated... params) {
            try {
                getSeatTicket(params[0]);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(Network.Request.Seated request) {
            super.onPostExecute(request);
            // The listener is held through a weak reference. If it has been garbage-collected,
            // neither callback runs.
            NetworkRequestListener listener = request.getListener().get();
            if (listener == null){
                return;
            }
            final Network.Task.Seated task = new Network.Task.Seated(request.getTicket());
            if(success) {
                listener.onSuccess(task);
            }
            else{
                listener.onFail(task);
            }
        }
    }

    /**
     * Same flow as CallTicketWebServiceTask; on success the listener receives 3.
     */
    public class SkipTicketWebServiceTask extends AsyncTask<TicketActionRequest, Void, PostWebServiceListener> {
        boolean success = false;
        @Override
        protected PostWebServiceListener doInBackground(TicketActionRequest... params) {
            try {
                String response = getSkipTicket(params[0]);
                Log.d(TAG, response);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if(success) {
                listener.onSuccess(3);
            }
            else{
                listener.onFail();
            }
        }
    }

    /**
     * The reply of getRequestTicket is parsed as JSON, so an empty or malformed reply throws and
     * leads to onFail. On success this task makes no callback.
     */
    public class RequestTicketWebServiceTask extends AsyncTask<QueueRequest, Void, PostWebServiceListener> {
        boolean success = false;
        @Override
        protected PostWebServiceListener doInBackground(QueueRequest... params) {
            try {
                getRequestTicket(params[0]);
                success = true;

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return params[0].getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if(!success) {
                listener.onFail();
            }
        }
    }

    /**
     * Returns the request's weak listener reference, which onPostExecute resolves. The shared
     * Network.Task.EditTicketStatus.INSTANCE is passed to either callback.
     */
    public class EditTicketStatusWebServiceTask extends AsyncTask<Network.Request.EditTicketStatus, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;
        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.EditTicketStatus... params) {
            try {
                getEditTicketStatus(params[0]);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null){
                return;
            }
            if(success) {
                listener.onSuccess(Network.Task.EditTicketStatus.INSTANCE);
            }
            else{
                listener.onFail(Network.Task.EditTicketStatus.INSTANCE);
            }
        }
    }

    /**
     * Same pattern as the status edit, reporting Network.Task.UpdateNumberOfPeople.INSTANCE.
     */
    public class EditTicketPeopleWebServiceTask extends AsyncTask<Network.Request.UpdateNumberOfPeople, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;
        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.UpdateNumberOfPeople... params) {
            try {
                getEditTicketPeople(params[0]);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null){
                return;
            }
            if(success) {
                listener.onSuccess(Network.Task.UpdateNumberOfPeople.INSTANCE);
            }
            else{
                listener.onFail(Network.Task.UpdateNumberOfPeople.INSTANCE);
            }
        }
    }

    /**
     * Same pattern, reporting Network.Task.UpdateTelephoneNumber.INSTANCE; a cleared listener
     * reference means no callback.
     */
    public class EditTicketTelWebServiceTask extends AsyncTask<Network.Request.UpdateTelephoneNumber, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;
        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.UpdateTelephoneNumber... params) {
            try {
                getEditTicketTel(params[0]);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null){
                return;
            }
            if(success) {
                listener.onSuccess(Network.Task.UpdateTelephoneNumber.INSTANCE);
            }
            else{
                listener.onFail(Network.Task.UpdateTelephoneNumber.INSTANCE);
            }
        }
    }

    /**
     * Same pattern, reporting Network.Task.UpdateCategory.INSTANCE.
     */
    public class EditTicketCategoryWebServiceTask extends AsyncTask<Network.Request.UpdateCategory, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;
        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.UpdateCategory... params) {
            try {
                getEditTicketCategory(params[0]);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null){
                return;
            }
            if(success) {
                listener.onSuccess(Network.Task.UpdateCategory.INSTANCE);
            }
            else{
                listener.onFail(Network.Task.UpdateCategory.INSTANCE);
            }
        }
    }

    /**
     * Same pattern, reporting Network.Task.UpdateSpecialRequest.INSTANCE.
     */
    public class EditTicketSpecialRequestWebServiceTask extends AsyncTask<Network.Request.UpdateSpecialRequest, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;
        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.UpdateSpecialRequest... params) {
            try {
                getEditTicketSpecialRequest(params[0]);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null){
                return;
            }
            if(success) {
                listener.onSuccess(Network.Task.UpdateSpecialRequest.INSTANCE);
            }
            else{
                listener.onFail(Network.Task.UpdateSpecialRequest.INSTANCE);
            }
        }
    }

    /**
     * Has no listener; errors are only printed. The ticket list is replaced only when the reply
     * parses as JSON.
     */
    public class SkipAllTicketsWebServiceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The list update below is posted to the main thread and needs context to be an
                // Activity, as in UpdateTicketPanelWebServiceTask.
                final JSONObject final_response_json = getSkipAllTicketRequest();
                Log.d(TAG, final_response_json.toString());
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QueueListInstance.getInstance().updateTicketList(final_response_json);
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Only logs the JSON reply and updates no list; failures are only printed.
     */
    public class SkipCalledTicketsWebServiceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject response = getSkipCalledTicket();
                Log.d(TAG, response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * No listener and no result; exceptions are only printed.
     */
    public class ToggleSufficientModeWebServiceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                getToggleSufficientRequest();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Sends the toggle and prints any exception; doInBackground returns null and no callback is
     * made.
     */
    public class ToggleServiceWebServiceTask extends AsyncTask<PostWebServiceListener, Void, PostWebServiceListener> {
        @Override
        protected PostWebServiceListener doInBackground(PostWebServiceListener... params) {
            try {
                getToggleServiceRequest();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Same shape as ToggleServiceWebServiceTask, for remote queuing.
     */
    public class ToggleRemoteQueuingWebServiceTask extends AsyncTask<PostWebServiceListener, Void, PostWebServiceListener> {
        @Override
        protected PostWebServiceListener doInBackground(PostWebServiceListener... params) {
            try {
                getToggleRemoteQueuingRequest();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Sends the toggle with no listener; exceptions are only printed.
     */
    public class ToggleBreakTimeModeWebServiceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                getToggleBreakTimeRequest();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Takes the printer status code as the first execute argument.
     */
    public class UpdatePrinterStatusWebServiceTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            try {
                getUpdatePrinterStatusRequest(params[0]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The listener comes from the Ticket passed to execute and is called only on failure.
     */
    public class PrintTicketWebServiceTask extends AsyncTask<Ticket, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(Ticket... params) {
            try {
                getPrintTicketRequest(params[0]);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if(!success) {
                listener.onFail();
            }
        }
    }

    /**
     * Mirrors UpdateTicketPanelWebServiceTask for bookings: fetch in the background, update
     * BookingListInstance on the main thread, then report to listeners[0].
     */
    public class UpdateBookingPanelWebServiceTask extends AsyncTask<PostWebServiceListener, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(final PostWebServiceListener... listeners) {
            try {
                // A cast failure or an empty reply is caught here and reported through onFail.
                final JSONObject final_response_json = getUpdateBookingPanel();
                Log.d(TAG, final_response_json.toString());
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BookingListInstance.getInstance().updateBookingList(final_response_json);
                    }
                });
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return listeners[0];
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (success) {
                listener.onSuccess(0);
            } else {
                listener.onFail();
            }
        }
    }

    /**
     * Reports Network.Task.BookingRequest.INSTANCE. EditBookingWebServiceTask passes the same
     * object, so the task argument alone does not show whether an add or an edit finished.
     */
    public class AddBookingWebServiceTask extends AsyncTask<Network.Request.BookingRequest, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;

        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.BookingRequest... params) {
            try {
                getAddBooking(params[0]);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null){
                return;
            }
            if(success) {
                listener.onSuccess(Network.Task.BookingRequest.INSTANCE);
            }
            else{
                listener.onFail(Network.Task.BookingRequest.INSTANCE);
            }
        }
    }

    /**
     * Same pattern as AddBookingWebServiceTask, with getEditBooking and the same task instance.
     */
    public class EditBookingWebServiceTask extends AsyncTask<Network.Request.BookingRequest, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;

        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.BookingRequest... params) {
            try {
                getEditBooking(params[0]);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null){
                return;
            }
            if(success) {
                listener.onSuccess(Network.Task.BookingRequest.INSTANCE);
            }
            else{
                listener.onFail(Network.Task.BookingRequest.INSTANCE);
            }
        }
    }

    /**
     * Reports Network.Task.MarkBookingStatus.INSTANCE after posting id and status.
     */
    public class MarkBookingStatusWebServiceTask extends AsyncTask<Network.Request.MarkBookingStatus, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;

        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.MarkBookingStatus... params) {
            try {
                getMarkBookingStatus(params[0]);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null){
                return;
            }
            if(success) {
                listener.onSuccess(Network.Task.MarkBookingStatus.INSTANCE);
            }
            else{
                listener.onFail(Network.Task.MarkBookingStatus.INSTANCE);
            }
        }
    }

    /**
     * Stores the parsed quota list in QuotaListInstance on the main thread, so context must be an
     * Activity when this runs.
     */
    public class GetBookingQuotaListWebServiceTask extends AsyncTask<Network.Request.FetchBookingQuotaList, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;

        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.FetchBookingQuotaList... params) {
            try {
                // An empty or non-JSON reply throws before anything is posted, so the stored list
                // is left unchanged and the listener gets onFail.
                final JSONObject responseJson = getBookingQuotaList();
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QuotaListInstance.getInstance().setCustomQuotaList(responseJson);
                    }
                });
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null){
                return;
            }
            if(success) {
                listener.onSuccess(Network.Task.FetchBookingQuotaList.INSTANCE);
            }
            else{
                listener.onFail(Network.Task.FetchBookingQuotaList.INSTANCE);
            }
        }
    }

    /**
     * A length mismatch between the arrays read by addBookingQuota throws and reaches onFail.
     */
    public class AddBookingQuotaWebServiceTask extends AsyncTask<Network.Request.AddBookingsQuota, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;

        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.AddBookingsQuota... params) {
            try {
                addBookingQuota(params[0]);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null){
                return;
            }
            if(success) {
                listener.onSuccess(Network.Task.AddBookingsQuota.INSTANCE);
            }
            else{
                listener.onFail(Network.Task.AddBookingsQuota.INSTANCE);
            }
        }
    }

    /**
     * Reports Network.Task.UpdateBookingsQuota.INSTANCE after editBookingQuota.
     */
    public class EditBookingQuotaWebServiceTask extends AsyncTask<Network.Request.UpdateBookingsQuota, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;
        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.UpdateBookingsQuota... params) {
            try {
                editBookingQuota(params[0]);
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null){
                return;
            }
            if(success) {
                listener.onSuccess(Network.Task.UpdateBookingsQuota.INSTANCE);
            }
            else{
                listener.onFail(Network.Task.UpdateBookingsQuota.INSTANCE);
            }
        }
    }

    /**
     * Reports Network.Task.UpdateTableReservationStatus.INSTANCE after markFullBook.
     */
    public class MarkFullBookWebServiceTask extends AsyncTask<Network.Request.UpdateTableReservationStatus, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;

        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.UpdateTableReservationStatus... params) {
            try {
                markFullBook(params[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null) {
                return;
            }
            if (success) {
                listener.onSuccess(Network.Task.UpdateTableReservationStatus.INSTANCE);
            } else {
                listener.onFail(Network.Task.UpdateTableReservationStatus.INSTANCE);
            }
        }
    }

    /**
     * Loads goqueue.json and hands it, with the listener, to QueueConfig.setQueueConfig.
     * setListener must be called before execute, because the error branch calls listener.error
     * without a null check.
     */
    public class GetGlobalAppsConfigWebServiceTask extends AsyncTask<Void, Void, JSONObject> {
        private ConfigHelper.ConfigValidationListener listener = null;
        /**
         * Shadows the outer context. The success path passes this Context to QueueConfig, and the
         * error message reads resources from it, while getGlobalConfigURL still uses the outer
         * instance's context and preferences.
         */
        private Context context = null;
        /**
         * Non-null after a failure; onPostExecute chooses its branch from this, not from the
         * result.
         */
        private Exception e = null;

        public GetGlobalAppsConfigWebServiceTask(Context iContext) {
            context = iContext;
        }

        /**
         * Returns this so that setListener can be chained before execute.
         */
        public GetGlobalAppsConfigWebServiceTask setListener(ConfigHelper.ConfigValidationListener iListener) {
            this.listener = iListener;
            return this;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Cleared before the request; this task never sets it back to true itself.
            QueueConfig.getInstance().setConfigLoadSuccess(false);
            JSONObject response = null;
            try {
                // The catch parameter shadows the field, so the failure is stored through this.e.
                response = getAppsGlobalConfig();
            } catch (Exception e) {
                e.printStackTrace();
                this.e = e;
                QueueConfig.getInstance().setConfigLoadSuccess(false);
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            if (this.e == null) {
                QueueConfig.getInstance().setQueueConfig(context, result, listener);
            } else {
                String errorMessage = context.getResources().getText(R.string.apps_start_failed) + "\n" + getGlobalConfigURL();
                listener.error(errorMessage);
            }
        }
    }

    /**
     * Same flow as the config task for goqueue_customization.json, handing the reply to
     * QueueCustomization.setQueueCustomization.
     */
    public class GetGlobalAppsCustomizationWebServiceTask extends AsyncTask<Void, Void, JSONObject> {
        private ConfigHelper.ConfigValidationListener listener = null;
        private Context context = null;
        private Exception e = null;

        public GetGlobalAppsCustomizationWebServiceTask(Context iContext) {
            context = iContext;
        }

        public GetGlobalAppsCustomizationWebServiceTask setListener(ConfigHelper.ConfigValidationListener iListener) {
            this.listener = iListener;
            return this;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Cleared before the request. Unlike the config task, the catch does not clear it a
            // second time.
            QueueCustomization.getInstance().setConfigLoadSuccess(false);
            JSONObject response = null;
            try {
                response = getAppsGlobalCustimization();
            } catch (Exception e) {
                e.printStackTrace();
                this.e = e;
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            // On success the parsed JSON goes to QueueCustomization with this task's own Context
            // and listener.
            if (this.e == null) {
                QueueCustomization.getInstance().setQueueCustomization(context, result, listener);
            } else {
                String errorMessage = context.getResources().getText(R.string.apps_start_failed) + "\n" + getGlobalCustomizationURL();
                listener.error(errorMessage);
            }
        }
    }

    /**
     * The AIA calls POST a JSON body and parse the JSON reply into the model classes with Gson.
     * A non-200 status gives an empty body, which getJSONFromUrlUsingPOST rejects, so the
     * listener then gets its fail callback. The flags passed on success are the AIA fragments'
     * WEBSERVICE_ constants.
     */
    private static String inquiryTicketURL = serviceURL + "inquiryTicket";
    private static String inputTelURL = serviceURL + "inputTel";
    private static String requestPrintTicketURL = serviceURL + "requestPrintTicket";
    private static String jumpQueueURL = serviceURL + "jumpQueue";
    private static String backQueueURL = serviceURL + "backQueue";

    /**
     * Body keys for the AIA calls; 'info' wraps a nested object holding 'roomInfo'.
     */
    public static String KEY_AIA_ticket = "ticket";
    public static String KEY_AIA_ticketNo = "ticketNo";
    public static String KEY_AIA_group = "group";
    public static String KEY_AIA_info = "info";
    public static String KEY_AIA_roomInfo = "roomInfo";
    public static String KEY_AIA_printOnResponse = "printOnResponse";

    /**
     * Posts ticket and group, then turns the reply JSONObject back into text so that Gson can map
     * it onto InquiryTicket. Fields missing from the reply keep their Java defaults.
     */
    public InquiryTicket getInquiryTicket(InquiryTicketRequest request) throws Exception {
        JSONObject data = new JSONObject();
        data.put(KEY_AIA_ticket, request.getTicket());
        data.put(KEY_AIA_group, request.getGroup());
        return new Gson().fromJson(getJSONFromUrlUsingPOST(getServerUrl() + inquiryTicketURL, data).toString(), InquiryTicket.class);
    }

    /**
     * Only the group is sent; the reply is mapped onto TelInputResult.
     */
    public TelInputResult getInputTel(TelInputRequest request) throws Exception {
        JSONObject data = new JSONObject();
        data.put(KEY_AIA_group, request.getGroup());
        return new Gson().fromJson(getJSONFromUrlUsingPOST(getServerUrl() + inputTelURL, data).toString(), TelInputResult.class);
    }

    /**
     * Reuses the new-ticket keys and adds printOnResponse.
     */
    public InquiryTicket getRequestPrintTicket(QueueRequest request) throws Exception {
        JSONObject data = new JSONObject();
        data.put(KEY_QUEUE_id, request.getId());
        data.put(KEY_QUEUE_tel, request.getTel());
        data.put(KEY_QUEUE_ppl, request.getPpl());
        data.put(KEY_QUEUE_ticket_column, request.getTicketColumn());
        data.put(KEY_QUEUE_specialrequest, request.getSpecialRequestString());
        data.put(KEY_AIA_printOnResponse, request.isPrintOnResponse());
        // info is added only when present, nested as {"info": {"roomInfo": ...}}. JSONObject.put
        // returns the same object, which lets the nested object be built inline.
        if (request.getInfo() != null) {
            data.put(KEY_AIA_info, new JSONObject().put(KEY_AIA_roomInfo, request.getInfo().getRoomInfo()));
        }
        return new Gson().fromJson(getJSONFromUrlUsingPOST(getServerUrl() + requestPrintTicketURL, data).toString(), InquiryTicket.class);
    }

    /**
     * Sends ticket number and group to the jumpQueue action; the reply has the same InquiryTicket
     * shape as an inquiry.
     */
    public InquiryTicket getJumpQueue(JumpQueueRequest request) throws Exception {
        JSONObject data = new JSONObject();
        data.put(KEY_AIA_ticketNo, request.getTicketNo());
        data.put(KEY_AIA_group, request.getGroup());
        return new Gson().fromJson(getJSONFromUrlUsingPOST(getServerUrl() + jumpQueueURL, data).toString(), InquiryTicket.class);
    }

    /**
     * Same body as getJumpQueue, sent to the backQueue action.
     */
    public InquiryTicket getBackQueue(BackQueueRequest request) throws Exception {
        JSONObject data = new JSONObject();
        data.put(KEY_AIA_ticketNo, request.getTicketNo());
        data.put(KEY_AIA_group, request.getGroup());
        return new Gson().fromJson(getJSONFromUrlUsingPOST(getServerUrl() + backQueueURL, data).toString(), InquiryTicket.class);
    }

    /**
     * result stays null when any step throws, and a null result selects onInquiryFail. The
     * listener comes from the request and must be non-null.
     */
    public class InquiryTicketWebServiceTask extends AsyncTask<InquiryTicketRequest, Void, InquiryPostWebServiceListener> {
        InquiryTicket result = null;
        @Override
        protected InquiryPostWebServiceListener doInBackground(InquiryTicketRequest... params) {
            try {
                result = getInquiryTicket(params[0]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getInquiryListener();
        }

        @Override
        protected void onPostExecute(InquiryPostWebServiceListener listener) {
            super.onPostExecute(listener);
            // On success the AIAQueueFragment.WEBSERVICE_GET_TICKET flag is passed with the parsed
            // ticket.
            if (result != null) {
                listener.onInquirySuccess(AIAQueueFragment.WEBSERVICE_GET_TICKET, result);
            } else {
                listener.onInquiryFail();
            }
        }
    }

    /**
     * Same flow as the inquiry task, for phone input.
     */
    public class InputTelWebServiceTask extends AsyncTask<TelInputRequest, Void, InputTelWebServiceListener> {
        TelInputResult result = null;
        @Override
        protected InputTelWebServiceListener doInBackground(TelInputRequest... params) {
            try {
                result = getInputTel(params[0]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getInputTelWebServiceListener();
        }

        @Override
        protected void onPostExecute(InputTelWebServiceListener listener) {
            super.onPostExecute(listener);
            // This success flag comes from AIAQueueClientFragment, not from AIAQueueFragment like
            // the other AIA tasks.
            if (result != null) {
                listener.onInputTelSuccess(AIAQueueClientFragment.WEBSERVICE_TEL_INPUT, result);
            } else {
                listener.onInputTelFail();
            }
        }
    }

    /**
     * The listener is read from the QueueRequest's print listener getter.
     */
    public class RequestPrintTicketWebServiceTask extends AsyncTask<QueueRequest, Void, PrintPostWebServiceListener> {
        InquiryTicket result = null;
        @Override
        protected PrintPostWebServiceListener doInBackground(QueueRequest... params) {
            try {
                result = getRequestPrintTicket(params[0]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getAiAPrintWebServiceListener();
        }

        @Override
        protected void onPostExecute(PrintPostWebServiceListener listener) {
            super.onPostExecute(listener);
            // A request built without a print listener gets no callback.
            if (listener == null) {
                return;
            }
            // On success the WEBSERVICE_CALL_TICKET flag is passed.
            if (result != null) {
                listener.onPrintSuccess(AIAQueueFragment.WEBSERVICE_CALL_TICKET, result);
            } else {
                listener.onPrintFail();
            }
        }
    }

    /**
     * Same flow, with the request's jump-queue listener and WEBSERVICE_JUMP_QUEUE on success.
     */
    public class JumpQueueWebServiceTask extends AsyncTask<JumpQueueRequest, Void, JumpQueueWebServiceListener> {
        InquiryTicket result = null;
        @Override
        protected JumpQueueWebServiceListener doInBackground(JumpQueueRequest... params) {
            try {
                result = getJumpQueue(params[0]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getJumpQueueListener();
        }

        @Override
        protected void onPostExecute(JumpQueueWebServiceListener listener) {
            super.onPostExecute(listener);
            if (result != null) {
                listener.onJumpQueueSuccess(AIAQueueFragment.WEBSERVICE_JUMP_QUEUE, result);
            } else {
                listener.onJumpQueueFail();
            }
        }
    }

    /**
     * Same flow, with the request's back-queue listener and WEBSERVICE_BACK_QUEUE on success.
     */
    public class BackQueueWebServiceTask extends AsyncTask<BackQueueRequest, Void, BackQueueWebServiceListener> {
        InquiryTicket result = null;
        @Override
        protected BackQueueWebServiceListener doInBackground(BackQueueRequest... params) {
            try {
                result = getBackQueue(params[0]);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getBackQueueListener();
        }

        @Override
        protected void onPostExecute(BackQueueWebServiceListener listener) {
            super.onPostExecute(listener);
            if (result != null) {
                listener.onBackQueueSuccess(AIAQueueFragment.WEBSERVICE_BACK_QUEUE, result);
            } else {
                listener.onBackQueueFail();
            }
        }
    }

    private static String reviewTicketsURL = serviceURL + "reviewTickets";
    public String getReviewTicketsRequestURL() {
        return getServerUrl() + reviewTicketsURL;
    }
    /**
     * Sends an empty POST and returns the reply text unparsed.
     */
    public String getReviewTicketsRequest() throws Exception {
        return getStringFromUrlUsingPOST(getReviewTicketsRequestURL(), null);
    }

    /**
     * Parses the reply and updates QueueListInstance inside doInBackground, so the update has
     * already run by the time the listener is called.
     */
    public class ReviewTicketsWebServiceTask extends AsyncTask<Network.Request.ReviewTickets, Void, WeakReference<NetworkRequestListener>> {
        boolean success = false;
        @Override
        protected WeakReference<NetworkRequestListener> doInBackground(Network.Request.ReviewTickets... params) {
            try {
                String responseString = getReviewTicketsRequest();
                // An empty or non-JSON reply makes the JSONObject constructor throw before the
                // list changes, and the listener then gets onFail.
                QueueListInstance.getInstance().updateReviewTicketList(new JSONObject(responseString));
                success = true;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return params[0].getListener();
        }

        @Override
        protected void onPostExecute(WeakReference<NetworkRequestListener> requestListenerWeakReference) {
            super.onPostExecute(requestListenerWeakReference);
            NetworkRequestListener listener = requestListenerWeakReference.get();
            if (listener == null){
                return;
            }
            if(success) {
                listener.onSuccess(Network.Task.ReviewTickets.INSTANCE);
            }
            else{
                listener.onFail(Network.Task.ReviewTickets.INSTANCE);
            }
        }
    }
}
