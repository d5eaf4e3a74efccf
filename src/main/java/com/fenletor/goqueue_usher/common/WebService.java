/*
 * Sends every request the app makes to a queue server, whose base address is read from shared
 * preferences on each call. The requests cover config files, ticket actions, bookings, quota
 * settings, file downloads and log uploads. Each request method builds either query parameters for
 * GET or a JSONObject body for POST, then calls one of four static helpers that open an
 * HttpURLConnection, read the reply only on HTTP 200, and return it as text or parsed JSON. The
 * inner AsyncTask classes each run one request method off the main thread, post parsed replies
 * into list singletons with runOnUiThread, and report to a PostWebServiceListener in
 * onPostExecute. All tasks share the one instance's context, which getInstance replaces on every
 * call, so tasks that cast it to Activity need the most recent caller to be an Activity.
 */
package com.fenletor.goqueue_usher.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.booking.BookingListInstance;
import com.fenletor.goqueue_usher.model.BookingActionRequest;
import com.fenletor.goqueue_usher.model.BookingRequest;
import com.fenletor.goqueue_usher.model.DownloadRequest;
import com.fenletor.goqueue_usher.model.PostWebServiceListener;
import com.fenletor.goqueue_usher.model.QueueRequest;
import com.fenletor.goqueue_usher.model.QuotaActionRequest;
import com.fenletor.goqueue_usher.model.TicketActionRequest;
import com.fenletor.goqueue_usher.queue.QueueListInstance;
import com.fenletor.goqueue_usher.queue.Ticket;
import com.fenletor.goqueue_usher.quota.QuotaListInstance;
import com.fenletor.goqueue_usher.ui.LaunchActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebService {
    /**
     * Log tag shared by the static helpers and every inner task.
     */
    public static final String TAG = WebService.class.getSimpleName();
    /**
     * Created lazily in getInstance and never cleared, so context and configPref always hold what
     * the latest getInstance caller passed in.
     */
    private static WebService instance;
    /**
     * Read at run time by the inner tasks through WebService.this.context, not when a task is
     * created. Several tasks cast it to Activity to reach runOnUiThread, so it must be an Activity
     * whenever those tasks run.
     */
    Context context;
    /**
     * Default shared preferences of the current context, from which getServerUrl reads the server
     * base address on every request.
     */
    SharedPreferences configPref;
    /**************************
     * Callback Keys
     **************************/
    public static String KEY_shop_id = "shop_id";
    /**************************
     * Request Keys
     **************************/
    // Call / Repeat / Skip Ticket
    public static String KEY_ticket_no = "ticket_no";
    /**
     * Same string as KEY_EDIT_group and KEY_PRINT_group, but this one is sent as a query parameter
     * on GET calls, not as a JSON property.
     */
    public static String KEY_group = "group";
    public static String KEY_ticket_column = "ticket_column";
    public static String KEY_ticket_people = "ticket_people";
    public static String KEY_delay = "delay";
    public static String KEY_counter = "counter";
    // Queue
    public static String KEY_QUEUE_id = "id";
    /**
     * Keys in this group become JSON property names in the POST body built by getRequestTicket,
     * not query parameters.
     */
    public static String KEY_QUEUE_tel = "tel";
    public static String KEY_QUEUE_ppl = "ppl";
    /**
     * Same value as KEY_ticket_column. Changing one of them does not change the other, since each
     * is a separate static field.
     */
    public static String KEY_QUEUE_ticket_column = "ticket_column";
    public static String KEY_QUEUE_specialrequest = "specialrequest";
    public static String KEY_QUEUE_category = "category";
    public static String KEY_QUEUE_fastpass = "fastpass";
    public static String KEY_QUEUE_ivrsLang = "ivrsLang";
    // Skip Called Tickets
    public static String KEY_QUEUE_keep = "keep";
    // Edit Ticket
    public static String KEY_EDIT_shopCode = "shopcode";
    /**
     * JSON property names for the modify* POST bodies. Each edit method sends ticketNo and group
     * plus the one field it changes.
     */
    public static String KEY_EDIT_ticketNo = "ticketNo";
    public static String KEY_EDIT_group = "group";
    public static String KEY_EDIT_ppl = "ticketPeople";
    public static String KEY_EDIT_category = "categoryChange";
    public static String KEY_EDIT_status = "ticketStatus";
    /**
     * The new head count is sent under this key, separate from KEY_EDIT_ppl, which carries the
     * count in the status-change body.
     */
    public static String KEY_EDIT_updatePpl = "ticketPeopleChange";
    public static String KEY_EDIT_updateTel = "tel";
    public static String KEY_EDIT_specialrequest = "specialrequest";
    // Print Ticket
    public static String KEY_PRINT_ticket_no = "ticketNo";
    public static String KEY_PRINT_group = "group";
    public static String KEY_PRINT_time = "time";
    public static String KEY_PRINT_people = "ppl";
    // Upload Log
    public static String KEY_FILE_name = "file_name";
    public static String KEY_FILE_content = "file_content";
    // Add / Edit Booking
    public static String KEY_BOOKING_name = "name";
    public static String KEY_BOOKING_title = "title";
    public static String KEY_BOOKING_tel = "tel";
    /**
     * The app-side people count is sent under the property name "pax".
     */
    public static String KEY_BOOKING_ppl = "pax";
    public static String KEY_BOOKING_bookingDate = "bookingDate";
    public static String KEY_BOOKING_specialRequest = "specialRequest";
    public static String KEY_BOOKING_category = "category";
    public static String KEY_BOOKING_memberLevel = "memberLevel";
    public static String KEY_BOOKING_id = "id";
    public static String KEY_BOOKING_status = "status";
    // Add / Edit Quota
    public static String KEY_QUOTA_date = "date";
    public static String KEY_QUOTA_period = "period";
    public static String KEY_QUOTA_label = "label";
    public static String KEY_QUOTA_unit = "unit";
    public static String KEY_QUOTA_quota = "quota";
    public static String KEY_QUOTA_min = "min";
    public static String KEY_QUOTA_max = "max";
    public static String KEY_QUOTA_settings = "settings";
    public static String KEY_QUOTA_id = "id";
    // For Fullbook/Undo Fullbook
    public static String KEY_QUOTA_full = "full";
    /**************************
     * Server URLs - Static
     **************************/
    private static String globalConfigURL = "/goqueue.json";
    /**
     * Both config files are fetched by GET with no parameters and appended straight to the server
     * base address.
     */
    private static String globalCustomizationURL = "/goqueue_customization.json";
    // Service Url Serverpoint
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
    private static String sufficientModeURL = serviceURL + "sufficientTableMode";
    private static String toggleServiceURL = serviceURL + "toggleService";
    private static String toggleRemoteQueuingURL = serviceURL + "toggleRemoteQueuing";
    private static String printTicketURL = serviceURL + "reprint";
    private static String skipCalledTicketURL = serviceURL + "skipCalledTicket";
    private static String uploadLogURL = serviceURL + "uploadLog";
    // Pre-Order/Booking
    private static String updateBookingPanelURL = serviceURL + "getBookingList";
    private static String addBookingURL = serviceURL + "addBooking";
    private static String markBookingStatusURL = serviceURL + "markBookingStatus";
    private static String editBookingURL = serviceURL + "editBooking";
    private static String getBookingQuotaListURL = serviceURL + "getBookingSettingsList";
    private static String addBookingQuotaURL = serviceURL + "addBookingQuota";
    private static String editBookingQuotaURL = serviceURL + "editBookingQuota";
    private static String markFullBookURL = serviceURL + "markFullBook";

    /**************************
     * Network settings
     **************************/
    static final int REQUEST_TIMEOUT_ms = 6000;

    /**
     * Synchronized so two threads cannot each create an instance. It returns the same object every
     * time, only re-pointing its context.
     */
    public static synchronized WebService getInstance(Context context) {
        if (instance == null) {
            instance = new WebService();
        }

        // Overwritten on every call, even when the instance already exists. The most recent
        // caller's context therefore becomes the one all later requests and running tasks use.
        instance.context = context;
        // Preferences are re-fetched for the new context so getServerUrl reads through the latest
        // caller.
        instance.configPref = PreferenceManager.getDefaultSharedPreferences(instance.context);
        return instance;
    }

    public static JSONObject getJSONFromUrlUsingGET(String serviceUrl, String params) throws Exception {
        // A non-200 reply gives an empty string, which new JSONObject rejects with a
        // JSONException. So JSON callers see a failed status, or a body that is not a JSON object,
        // as an exception.
        return new JSONObject(getStringFromUrlUsingGET(serviceUrl, params));
    }

    public static String getStringFromUrlUsingGET(String serviceUrl, String params) throws Exception {
        // params is joined with "&" because the URL already carries "?action=...". For example,
        // params "ticket_no=12&group=A" on the callTicket URL gives
        // ...callTicket&ticket_no=12&group=A.
        String newParams = "";
        if (!TextUtils.isEmpty(params)) {
            newParams = "&" + params;
        }
        // The parameter text is concatenated as given with no URL encoding here, so whatever
        // appears in params goes onto the query line unchanged.
        HttpURLConnection httpCon = (HttpURLConnection) (new URL(serviceUrl + newParams).openConnection());
        Log.d(TAG, serviceUrl + newParams);
        httpCon.setRequestMethod("GET");
        httpCon.setRequestProperty("Accept-Charset", "UTF-8");
        httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        // Connect and read each have a 6000 ms limit. A stalled server throws a
        // SocketTimeoutException that propagates to the caller, and the tasks treat that as
        // failure.
        httpCon.setConnectTimeout(REQUEST_TIMEOUT_ms);
        httpCon.setReadTimeout(REQUEST_TIMEOUT_ms);
        String ln = "";
        StringBuilder sb = new StringBuilder();
        // Only status 200 is read. Any other status leaves sb empty, and the method returns ""
        // without throwing.
        if (httpCon.getResponseCode() == 200) {
            BufferedReader br = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "UTF-8"));
            while ((ln = br.readLine()) != null) {
                // readLine strips line endings, so "\n" is added back. The returned text always
                // ends with a newline when the body had at least one line.
                sb.append(ln + "\n");
            }
            br.close();
        }
        Log.d(TAG, "getStringFromUrlUsingGET: " + sb.toString());
        return sb.toString();
    }

    public static JSONObject getJSONFromUrlUsingPOST(String serviceUrl, JSONObject params) throws Exception {
        // Same contract as the GET variant: an empty or non-object reply makes new JSONObject
        // throw.
        return new JSONObject(getStringFromUrlUsingPOST(serviceUrl, params));
    }

    public static String getStringFromUrlUsingPOST(String serviceUrl, JSONObject params) throws Exception {
        String result;
        // The URL is used as given. POST requests never get query parameters appended, and all
        // their data travels in the JSON body.
        HttpURLConnection httpCon = (HttpURLConnection) (new URL(serviceUrl).openConnection());
        Log.d(TAG, "url: " + serviceUrl);
        // Must be set before getOutputStream, which opens the request body.
        httpCon.setDoOutput(true);
        httpCon.setDoInput(true);
        httpCon.setRequestProperty("Content-Type", "application/json");
        httpCon.setRequestProperty("Accept", "application/json");
        httpCon.setRequestMethod("POST");
        httpCon.setConnectTimeout(REQUEST_TIMEOUT_ms);
        httpCon.setReadTimeout(REQUEST_TIMEOUT_ms);
        // No charset is given, so the platform default is used, which on Android is UTF-8,
        // matching the UTF-8 reader below.
        OutputStreamWriter out = new OutputStreamWriter(httpCon.getOutputStream());
        // A null params sends an empty body. The toggle, skip-all and quota-list calls rely on
        // this.
        if (params != null) {
            // Every backslash is removed from the serialized JSON before it is sent. org.json
            // writes "/" as "\/", so a value such as 12/05 goes out as 12/05 rather than 12\/05.
            out.write(params.toString().replace("\\", ""));
        }
        // Flushed but not closed. getResponseCode below completes the request and reads the
        // status.
        out.flush();
        String ln = "";
        StringBuilder sb = new StringBuilder();
        if (httpCon.getResponseCode() == 200) {
            BufferedReader br = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "UTF-8"));
            while ((ln = br.readLine()) != null) {
                sb.append(ln + "\n");
            }
            br.close();
        }
        // The body is logged after the reply arrives, with the same backslash stripping as the
        // text actually sent.
        if (params != null) {
            Log.d(TAG, params.toString().replace("\\", ""));
        }
        Log.d(TAG, "getStringFromUrlUsingPOST: " + sb.toString().replace("\\", ""));
        result = sb.toString();
        // Backslashes are stripped from the reply as well, so getJSONFromUrlUsingPOST parses the
        // stripped text, not the raw server output.
        return result.replace("\\", "");
    }

    /***** Global APPS Configuration ******/
    public JSONObject getAppsGlobalConfig() throws Exception {
        // Plain GET with no parameters. A non-200 status throws through the JSON parse, and
        // GetGlobalAppsConfigWebServiceTask turns that into its fallback path.
        JSONObject jsonArray = getJSONFromUrlUsingGET(getGlobalConfigURL(), null);
        return jsonArray;
    }

    private String getServerUrl() {
        // Read fresh on every call, falling back to the def_server_ip string resource. A changed
        // server address in settings applies to the next request without recreating the instance.
        return configPref.getString(context.getString(R.string.pref_server_ip),
                context.getString(R.string.def_server_ip));
    }

    /*
     * For Global APPS Configuration
     */
    public String getGlobalConfigURL() {
        // The base address is joined as is with a path that starts with "/", so a base ending in
        // "/" would produce a double slash.
        return getServerUrl() + globalConfigURL;
    }

    /***** Global APPS Customization ******/
    public JSONObject getAppsGlobalCustimization() throws Exception {
        // Fetched the same way as the global config. Only the path constant differs.
        JSONObject jsonArray = getJSONFromUrlUsingGET(getGlobalCustomizationURL(), null);
        return jsonArray;
    }

    /*
     * For Global APPS Customization
     */
    public String getGlobalCustomizationURL() {
        return getServerUrl() + globalCustomizationURL;
    }

    /***** Panel ******/
    /*
     * Update ticket panel
     */
    public JSONObject getUpdateTicketPanel() throws Exception {
        // Plain GET. UpdateTicketPanelWebServiceTask hands the parsed object to
        // QueueListInstance.updateTicketList.
        JSONObject jsonArray = getJSONFromUrlUsingGET(getUpdateTicketPanelURL(), null);
        return jsonArray;
    }

    /*
     * For update ticket panel
     */
    public String getUpdateTicketPanelURL() {
        return getServerUrl() + updateTicketPanelURL;
    }

    /*
     * Call/Re-call function (call, repeat and call together)
     */
    public String getCallTicket(TicketActionRequest request) throws Exception {
        // Builds a query string from the request. For example, ticket 12, column "A", 4 people,
        // delay 0 and no counter give "ticket_no=12&group=A&ticket_people=4&delay=0".
        String params = "";
        params += KEY_ticket_no + "=" + request.getTicketNo();
        params += "&" + KEY_group + "=" + request.getColumn();
        params += "&" + KEY_ticket_people + "=" + request.getNumOfPeople();
        params += "&" + KEY_delay + "=" + request.getDelay();
        // The counter is appended only when non-null, so a null counter leaves the key out
        // entirely instead of sending the text "null".
        if (request.getCounter() != null) {
            params += "&" + KEY_counter + "=" + request.getCounter();
        }

        // Returns the raw reply text, which is "" on a non-200 status. CallTicketWebServiceTask
        // only logs it.
        String result = getStringFromUrlUsingGET(getCallTicketURL(), params);
        return result;
    }

    /*
     * For Call/Re-call function (call, repeat and call together)
     */
    public String getCallTicketURL() {
        return getServerUrl() + callTicketURL;
    }

    /*
     * Seat function
     */
    public String getSeatTicket(TicketActionRequest request) throws Exception {
        // Same first three parameters as getCallTicket, without delay or counter. Only the
        // endpoint differs from getSkipTicket.
        String params = "";
        params += KEY_ticket_no + "=" + request.getTicketNo();
        params += "&" + KEY_group + "=" + request.getColumn();
        params += "&" + KEY_ticket_people + "=" + request.getNumOfPeople();

        String result = getStringFromUrlUsingGET(getSeatTicketURL(), params);
        return result;
    }

    /*
     * For Seat function
     */
    public String getSeatTicketURL() {
        return getServerUrl() + seatTicketURL;
    }

    /*
     * Skip function
     */
    public String getSkipTicket(TicketActionRequest request) throws Exception {
        // Identical parameters to getSeatTicket. The server action name is the only difference.
        String params = "";
        params += KEY_ticket_no + "=" + request.getTicketNo();
        params += "&" + KEY_group + "=" + request.getColumn();
        params += "&" + KEY_ticket_people + "=" + request.getNumOfPeople();

        String result = getStringFromUrlUsingGET(getSkipTicketURL(), params);
        return result;
    }

    /*
     * For Skip function
     */
    public String getSkipTicketURL() {
        return getServerUrl() + skipTicketURL;
    }

    /*
     * Get waiting list number
     */
    public JSONObject getRequestTicket(QueueRequest request) throws Exception {
        // JSON body for a new queue ticket. id, tel, ppl, ticket_column and specialrequest are
        // always present, even when empty.
        JSONObject params = new JSONObject();
        params.put(KEY_QUEUE_id, request.getId());
        params.put(KEY_QUEUE_tel, request.getTel());
        params.put(KEY_QUEUE_ppl, request.getPpl());
        params.put(KEY_QUEUE_ticket_column, request.getTicketColumn());
        params.put(KEY_QUEUE_specialrequest, request.getSpecialRequestString());
        // category, fastpass and ivrsLang are sent only when non-empty. Their getters must not
        // return null, since isEmpty is called on each.
        if (!request.getCategory().isEmpty()) {
            params.put(KEY_QUEUE_category, request.getCategory());
        }
        if (!request.getFastpass().isEmpty()) {
            params.put(KEY_QUEUE_fastpass, request.getFastpass());
        }
        if (!request.getIvrs().isEmpty()) {
            params.put(KEY_QUEUE_ivrsLang, request.getIvrs());
        }

        // The parsed reply is returned, but RequestTicketWebServiceTask discards it and only
        // tracks whether an exception occurred.
        JSONObject result = getJSONFromUrlUsingPOST(getRequestTicketURL(), params);
        return result;
    }

    /*
     * For Get waiting list number
     */
    public String getRequestTicketURL() {
        return getServerUrl() + requestTicketURL;
    }

    /*
     * Change ticket status
     */
    public String getEditTicketStatus(QueueRequest request) throws Exception {
        // The status-change body carries ticket number, column, current people count and the new
        // status.
        JSONObject params = new JSONObject();
        params.put(KEY_EDIT_ticketNo, request.getTicketNo());
        params.put(KEY_EDIT_group, request.getTicketColumn());
        params.put(KEY_EDIT_ppl, request.getPpl());
        params.put(KEY_EDIT_status, request.getStatus());

        String result = getStringFromUrlUsingPOST(getEditTicketStatusURL(), params);
        return result;
    }

    /*
     * For change ticket status
     */
    public String getEditTicketStatusURL() {
        return getServerUrl() + editTicketStatusURL;
    }

    /*
     * USE TO MODIFY NUMBER OF PEOPLE
     */
    public String getEditTicketPeople(QueueRequest request) throws Exception {
        // Only the new head count is sent, under ticketPeopleChange. The current count is not
        // included.
        JSONObject params = new JSONObject();
        params.put(KEY_EDIT_ticketNo, request.getTicketNo());
        params.put(KEY_EDIT_group, request.getTicketColumn());
        params.put(KEY_EDIT_updatePpl, request.getUpdatePpl());

        String result = getStringFromUrlUsingPOST(getEditTicketPeopleURL(), params);
        return result;
    }

    public String getEditTicketPeopleURL() {
        return getServerUrl() + editTicketPeopleURL;
    }

    /*
     * USE TO UPDATE TEL
     */
    public String getEditTicketTel(QueueRequest request) throws Exception {
        // The new phone number goes out under "tel", the same string used by the queue request
        // body.
        JSONObject params = new JSONObject();
        params.put(KEY_EDIT_ticketNo, request.getTicketNo());
        params.put(KEY_EDIT_group, request.getTicketColumn());
        params.put(KEY_EDIT_updateTel, request.getTel());

        String result = getStringFromUrlUsingPOST(getEditTicketTelURL(), params);
        return result;
    }

    public String getEditTicketTelURL() {
        return getServerUrl() + editTicketTelURL;
    }

    /*
     * USE TO UPDATE CATEGORY
     */
    public String getEditTicketCategory(QueueRequest request) throws Exception {
        // The new category is sent under categoryChange, not the "category" key used when
        // requesting a ticket.
        JSONObject params = new JSONObject();
        params.put(KEY_EDIT_ticketNo, request.getTicketNo());
        params.put(KEY_EDIT_group, request.getTicketColumn());
        params.put(KEY_EDIT_category, request.getCategory());

        String result = getStringFromUrlUsingPOST(getEditTicketCategoryURL(), params);
        return result;
    }

    public String getEditTicketCategoryURL() {
        return getServerUrl() + editTicketCategoryURL;
    }

    /*
     * USE TO UPDATE SPECIAL REQUEST
     */
    public String getEditTicketSpecialRequest(QueueRequest request) throws Exception {
        // Sends the string form from getSpecialRequestString, the same form used when the ticket
        // was requested.
        JSONObject params = new JSONObject();
        params.put(KEY_EDIT_ticketNo, request.getTicketNo());
        params.put(KEY_EDIT_group, request.getTicketColumn());
        params.put(KEY_EDIT_specialrequest, request.getSpecialRequestString());

        String result = getStringFromUrlUsingPOST(getEditTicketSpecialRequestURL(), params);
        return result;
    }

    public String getEditTicketSpecialRequestURL() {
        return getServerUrl() + editTicketSpecialRequestURL;
    }

    /*
     * For skip all tickets
     */
    public JSONObject getSkipAllTicketRequest() throws Exception {
        // POST with an empty body, parsed as JSON. SkipAllTicketsWebServiceTask feeds the result
        // to updateTicketList, the same method that consumes the ticket panel reply.
        JSONObject result = getJSONFromUrlUsingPOST(getSkipAllTicketRequestURL(), null);
        return result;
    }

    /*
     * For skip all tickets
     */
    public String getSkipAllTicketRequestURL() {
        return getServerUrl() + skipAllTicketsURL;
    }

    /*
     * For sufficient table mode toggle
     */
    public String getToggleSufficientRequest() throws Exception {
        // No body is sent, so the request carries only the action name and no target value. The
        // reply text is not used by ToggleSufficientModeWebServiceTask.
        String result = getStringFromUrlUsingPOST(getToggleSufficientRequestURL(), null);
        return result;
    }

    /*
     * For sufficient table mode toggle
     */
    public String getToggleSufficientRequestURL() {
        return getServerUrl() + sufficientModeURL;
    }

    /*
     * For service toggle
     */
    public String getToggleService() throws Exception {
        // Same empty-body pattern as the other toggles. ToggleServiceWebServiceTask only checks
        // that no exception was thrown.
        String result = getStringFromUrlUsingPOST(getToggleServiceURL(), null);
        return result;
    }

    /*
     * For service toggle
     */
    public String getToggleServiceURL() {
        return getServerUrl() + toggleServiceURL;
    }

    /*
     * For remote queuing toggle
     */
    public String getToggleRemoteQueuing() throws Exception {
        String result = getStringFromUrlUsingPOST(getToggleRemoteQueuingURL(), null);
        return result;
    }

    /*
     * For remote queuing toggle
     */
    public String getToggleRemoteQueuingURL() {
        return getServerUrl() + toggleRemoteQueuingURL;
    }

    /*
     * Print ticket reprint
     */
    public String getPrintTicketRequest(Ticket ticket) throws Exception {
        // The reprint body is filled from the Ticket: prefix as group, ticket number, creation
        // time and head count.
        JSONObject params = new JSONObject();
        params.put(KEY_PRINT_group, ticket.getPrefix());
        params.put(KEY_PRINT_ticket_no, ticket.getTicketNumber());
        params.put(KEY_PRINT_time, ticket.getCreateTime());
        params.put(KEY_PRINT_people, ticket.getNumOfPeople());

        String result = getStringFromUrlUsingPOST(getPrintTicketRequestURL(), params);
        return result;
    }

    /*
     * For Print ticket reprint
     */
    public String getPrintTicketRequestURL() {
        return getServerUrl() + printTicketURL;
    }

    public JSONObject getSkipCalledTicket() throws Exception {
        JSONObject params = new JSONObject();
        // The keep value is read from the QueueConfig singleton at call time, so it reflects
        // whatever config was last applied.
        params.put(KEY_QUEUE_keep, QueueConfig.getInstance().getSkipCalledTicketKeep());

        JSONObject result = getJSONFromUrlUsingPOST(getSkipCalledTicketURL(), params);
        return result;
    }

    public String getSkipCalledTicketURL() {
        return getServerUrl() + skipCalledTicketURL;
    }

    /*
     * ********** Booking Panel ****************
     */
    /*
     * Update booking panel
     */
    public JSONObject getUpdateBookingPanel() throws Exception {
        // Plain GET. UpdateBookingPanelWebServiceTask passes the result to
        // BookingListInstance.updateBookingList.
        JSONObject jsonArray = getJSONFromUrlUsingGET(getUpdateBookingPanelURL(), null);
        return jsonArray;
    }

    /*
     * For update booking panel
     */
    public String getUpdateBookingPanelURL() {
        return getServerUrl() + updateBookingPanelURL;
    }

    /*
     * Add new entry
     */
    public String getAddBooking(BookingRequest request) throws Exception {
        // A new booking has no id. getEditBooking sends the same fields plus the id of the booking
        // being changed.
        JSONObject params = new JSONObject();
        params.put(KEY_BOOKING_name, request.getName());
        params.put(KEY_BOOKING_title, request.getTitle());
        params.put(KEY_BOOKING_tel, request.getTel());
        params.put(KEY_BOOKING_ppl, request.getPpl());
        params.put(KEY_BOOKING_bookingDate, request.getBookingDate());
        params.put(KEY_BOOKING_specialRequest, request.getSpecialRequest());
        params.put(KEY_BOOKING_category, request.getCategory());
        params.put(KEY_BOOKING_memberLevel, request.getMemberLevel());

        String result = getStringFromUrlUsingPOST(getAddBookingURL(), params);
        return result;
    }

    /*
     * For Add new entry
     */
    public String getAddBookingURL() {
        return getServerUrl() + addBookingURL;
    }

    /*
     * Modify entry
     */
    public String getEditBooking(BookingRequest request) throws Exception {
        JSONObject params = new JSONObject();
        // The id is sent to identify the existing booking. Every other field is resent in full,
        // not just the changed ones.
        params.put(KEY_BOOKING_id, request.getId());
        params.put(KEY_BOOKING_name, request.getName());
        params.put(KEY_BOOKING_title, request.getTitle());
        params.put(KEY_BOOKING_tel, request.getTel());
        params.put(KEY_BOOKING_ppl, request.getPpl());
        params.put(KEY_BOOKING_bookingDate, request.getBookingDate());
        params.put(KEY_BOOKING_specialRequest, request.getSpecialRequest());
        params.put(KEY_BOOKING_category, request.getCategory());
        params.put(KEY_BOOKING_memberLevel, request.getMemberLevel());

        String result = getStringFromUrlUsingPOST(getEditBookingURL(), params);
        return result;
    }

    /*
     * For Modify entry
     */
    public String getEditBookingURL() {
        return getServerUrl() + editBookingURL;
    }

    /*
     * Add new status to entry
     */
    public String getMarkBookingStatus(BookingActionRequest request) throws Exception {
        // Only the booking id and its new status are sent.
        JSONObject params = new JSONObject();
        params.put(KEY_BOOKING_id, request.getId());
        params.put(KEY_BOOKING_status, request.getStatus());

        String result = getStringFromUrlUsingPOST(getMarkBookingStatusURL(), params);
        return result;
    }

    /*
     * For Add new status to entry
     */
    public String getMarkBookingStatusURL() {
        return getServerUrl() + markBookingStatusURL;
    }

    /*
     * Get booking quota settings
     */
    public JSONObject getBookingQuotaList() throws Exception {
        // POST with an empty body. GetBookingQuotaListWebServiceTask stores the parsed reply
        // through QuotaListInstance.setCustomQuotaList.
        JSONObject result = getJSONFromUrlUsingPOST(getBookingQuotaListURL(), null);
        return result;
    }

    /*
     * For Get booking quota settings
     */
    public String getBookingQuotaListURL() {
        return getServerUrl() + getBookingQuotaListURL;
    }

    /*
     * Add specific date custom quota
     */
    public String addBookingQuota(QuotaActionRequest request) throws Exception {
        // date goes at the top level once. Each quota entry becomes one element of the settings
        // array.
        JSONObject params = new JSONObject();
        params.put(KEY_QUOTA_date, request.getDate());
        JSONArray quotaArr = new JSONArray();
        // The loop length comes from getQuota. The label, unit, min and max arrays are indexed
        // with the same i and must be at least as long, or an ArrayIndexOutOfBoundsException ends
        // the request.
        for (int i = 0; i < request.getQuota().length; i++) {
            JSONObject quotaObj = new JSONObject();
            quotaObj.put(KEY_QUOTA_label, request.getLabel()[i]);
            // A single period value is copied into every element.
            quotaObj.put(KEY_QUOTA_period, request.getPeriod());
            quotaObj.put(KEY_QUOTA_unit, request.getUnit()[i]);
            quotaObj.put(KEY_QUOTA_quota, request.getQuota()[i]);
            // matches compares the whole string, so only a unit exactly equal to "table" gets min
            // and max. With quota {5, 20} and units {"table", other}, the first element carries
            // min and max and the second does not.
            if (request.getUnit()[i].matches("table")) {
                quotaObj.put(KEY_QUOTA_min, request.getMin()[i]);
                quotaObj.put(KEY_QUOTA_max, request.getMax()[i]);
            }
            quotaArr.put(quotaObj);
        }
        // The serialized body looks like {"date":...,"settings":[{...},{...}]}, with backslashes
        // then stripped by the POST helper.
        params.put(KEY_QUOTA_settings, quotaArr);
        String result = getStringFromUrlUsingPOST(addBookingQuotaURL(), params);
        return result;
    }

    /*
     * For Add specific date custom quota
     */
    public String addBookingQuotaURL() {
        return getServerUrl() + addBookingQuotaURL;
    }

    /*
     * Edit custom quota
     */
    public String editBookingQuota(QuotaActionRequest request) throws Exception {
        JSONObject params = new JSONObject();
        JSONArray quotaArr = new JSONArray();
        // The loop length comes from getId, so getQuota must have at least as many entries. Each
        // element carries only id and quota, with no date or period.
        for (int i = 0; i < request.getId().length; i++) {
            JSONObject quotaObj = new JSONObject();
            quotaObj.put(KEY_QUOTA_id, request.getId()[i]);
            quotaObj.put(KEY_QUOTA_quota, request.getQuota()[i]);
            quotaArr.put(quotaObj);
        }
        params.put(KEY_QUOTA_settings, quotaArr);
        String result = getStringFromUrlUsingPOST(editBookingQuotaURL(), params);
        return result;
    }

    /*
     * For Edit custom quota
     */
    public String editBookingQuotaURL() {
        return getServerUrl() + editBookingQuotaURL;
    }

    /*
     * Mark specific date as full book
     */
    public String markFullBook(QuotaActionRequest request) throws Exception {
        JSONObject params = new JSONObject();
        // Sends date, period and the boolean full flag from isFullBook, so the same call both
        // marks and clears a full-book day.
        params.put(KEY_QUOTA_date, request.getDate());
        params.put(KEY_QUOTA_period, request.getPeriod());
        params.put(KEY_QUOTA_full, request.isFullBook());
        String result = getStringFromUrlUsingPOST(markFullBookURL(), params);
        return result;
    }

    /*
     * For Mark specific date as full book
     */
    public String markFullBookURL() {
        return getServerUrl() + markFullBookURL;
    }

    /*
     * Upload log File to server.
     */
    public String getUploadLogFile(File file) throws Exception {
        JSONObject params = new JSONObject();
        // The file is read as text with the default charset, one line at a time.
        FileInputStream fin = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fin));

        StringBuilder sb = new StringBuilder();
        String line = null;
        // Lines are rejoined with "\n". Any "\r\n" endings become "\n", and a final newline is
        // always present, so the uploaded text can differ slightly from the bytes on disk.
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        // NO_WRAP gives a single-line Base64 string with no inserted newlines, so it sits in one
        // JSON string value.
        String result = Base64.encodeToString(sb.toString().getBytes(), Base64.NO_WRAP);
        fin.close();
        // Only the bare file name is sent, not its directory.
        params.put(KEY_FILE_name, file.getName());
        params.put(KEY_FILE_content, result);

        String value = getStringFromUrlUsingPOST(getUploadLogFileURL(), params);
        return value;
    }

    /*
     * Upload log File to server.
     */
    public String getUploadLogFileURL() {
        return getServerUrl() + uploadLogURL;
    }

    /***** Async Tasks ******/
    // Get Global Config
    public class GetGlobalAppsConfigWebServiceTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(final Context... context) {
            // The load flag is reset to false before the request, so a failed or still-running
            // load never leaves an earlier success showing.
            final QueueConfig queueConfig = QueueConfig.getInstance();
            queueConfig.setConfigLoadSuccess(false);

            try {
                // A non-200 status or an unparseable body throws here and goes to the catch path.
                final JSONObject responseJson = getAppsGlobalConfig();
                ((Activity) context[0]).runOnUiThread(new Runnable() {
                    public void run() {
                        // The config is applied on the UI thread with the calling context, since
                        // setQueueConfig receives context[0].
                        queueConfig.setQueueConfig(context[0], responseJson);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                // On failure, context[0] must be a LaunchActivity. Otherwise the cast below throws
                // inside the catch block and escapes doInBackground.
                queueConfig.setConfigLoadSuccess(false);
                // Launch without config
                final LaunchActivity activity = (LaunchActivity) context[0];
                ((Activity) context[0]).runOnUiThread(new Runnable() {
                    public void run() {
                        // Startup continues through initPart3 without a loaded config.
                        activity.initPart3();
                    }
                });
            }
            return null;
        }
    }

    public class GetGlobalAppsCustomizationWebServiceTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(final Context... context) {
            // Unlike the config task, a failure here is only printed. No fallback is called and
            // the flag stays false.
            final QueueCustomization queueCustomization = QueueCustomization.getInstance();
            queueCustomization.setConfigLoadSuccess(false);

            try {
                final JSONObject responseJson = getAppsGlobalCustimization();

                ((Activity) context[0]).runOnUiThread(new Runnable() {
                    public void run() {
                        queueCustomization.setQueueCustomization(context[0], responseJson);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The listener is passed as the task parameter and returned from doInBackground so
     * onPostExecute can reach it. AsyncTask makes the success value written in the background
     * visible in onPostExecute.
     */
    public class UpdateTicketPanelWebServiceTask extends AsyncTask<PostWebServiceListener, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(PostWebServiceListener... context) {
            try {
                final JSONObject responseJson = getUpdateTicketPanel();
                Log.d(TAG, responseJson.toString());

                ((Activity) WebService.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        // Posted to the UI thread before doInBackground returns, so it is queued
                        // ahead of onPostExecute, and the listener is notified after the list
                        // update runs.
                        QueueListInstance.getInstance().updateTicketList(responseJson);
                    }
                });
                // Set after the update is posted but before it runs, so an exception thrown inside
                // updateTicketList does not change this flag.
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0];
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (success) {
                // Success is reported with the fixed code 0. The call, seat and skip tasks pass 1,
                // 2 and 3.
                listener.onSuccess(0);
            } else {
                listener.onFail();
            }
        }
    }

    public class CallTicketWebServiceTask extends AsyncTask<TicketActionRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(TicketActionRequest... context) {
            try {
                // Success only means no exception. A non-200 reply returns "" without throwing and
                // still counts as success here.
                String response = getCallTicket(context[0]);
                Log.d(TAG, response);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The listener comes from the request object, not the task parameters, so the request
            // must carry one.
            return context[0].getListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (success) {
                listener.onSuccess(1);
            } else {
                listener.onFail();
            }
        }
    }

    public class SeatTicketWebServiceTask extends AsyncTask<TicketActionRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(TicketActionRequest... context) {
            try {
                // Same flow as the call task, reporting success with code 2.
                String response = getSeatTicket(context[0]);
                Log.d(TAG, response);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0].getListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (success) {
                listener.onSuccess(2);
            } else {
                listener.onFail();
            }
        }
    }

    public class SkipTicketWebServiceTask extends AsyncTask<TicketActionRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(TicketActionRequest... context) {
            try {
                // Same flow again, reporting success with code 3.
                String response = getSkipTicket(context[0]);
                Log.d(TAG, response);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0].getListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (success) {
                listener.onSuccess(3);
            } else {
                listener.onFail();
            }
        }
    }

    /**
     * The listener hears only about failure. The parsed reply is dropped and onSuccess is never
     * called by this task.
     */
    public class RequestTicketWebServiceTask extends AsyncTask<QueueRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(QueueRequest... context) {
            try {
                getRequestTicket(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // QueueRequest exposes its listener through getPostWebServiceListener, while
            // TicketActionRequest uses getListener.
            return context[0].getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (!success) {
                listener.onFail();
            }
        }
    }

    /**
     * Same failure-only reporting as RequestTicketWebServiceTask. Because the string POST helper
     * returns "" on a non-200 status without throwing, only network or JSON-building errors reach
     * onFail.
     */
    public class EditTicketStatusWebServiceTask extends AsyncTask<QueueRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(QueueRequest... context) {
            try {
                getEditTicketStatus(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0].getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (!success) {
                listener.onFail();
            }
        }
    }

    /**
     * The four edit tasks below differ only in which request method they call. Each reports
     * failure only.
     */
    public class EditTicketPeopleWebServiceTask extends AsyncTask<QueueRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(QueueRequest... context) {
            try {
                getEditTicketPeople(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0].getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (!success) {
                listener.onFail();
            }
        }
    }

    public class EditTicketTelWebServiceTask extends AsyncTask<QueueRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(QueueRequest... context) {
            try {
                getEditTicketTel(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0].getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (!success) {
                listener.onFail();
            }
        }
    }

    public class EditTicketCategoryWebServiceTask extends AsyncTask<QueueRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(QueueRequest... context) {
            try {
                getEditTicketCategory(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0].getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (!success) {
                listener.onFail();
            }
        }
    }

    public class EditTicketSpecialRequestWebServiceTask extends AsyncTask<QueueRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(QueueRequest... context) {
            try {
                getEditTicketSpecialRequest(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0].getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (!success) {
                listener.onFail();
            }
        }
    }

    /**
     * No listener is involved. The reply replaces the ticket list on the UI thread, and errors are
     * only printed.
     */
    public class SkipAllTicketsWebServiceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... context) {
            try {
                final JSONObject response = getSkipAllTicketRequest();
                Log.d(TAG, response.toString());

                ((Activity) WebService.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        QueueListInstance.getInstance().updateTicketList(response);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Fire and forget: neither the reply nor a failure reaches any caller.
     */
    public class ToggleSufficientModeWebServiceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... context) {
            try {
                getToggleSufficientRequest();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Only success is reported, with code 0. A failure is printed and the listener is not called.
     */
    public class ToggleServiceWebServiceTask extends AsyncTask<PostWebServiceListener, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(PostWebServiceListener... context) {
            try {
                getToggleService();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0];
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (success) {
                listener.onSuccess(0);
            }
        }
    }

    /**
     * Same shape as ToggleServiceWebServiceTask, but it reports success with code 1.
     */
    public class ToggleRemoteQueuingWebServiceTask extends
            AsyncTask<PostWebServiceListener, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(PostWebServiceListener... context) {
            try {
                getToggleRemoteQueuing();
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0];
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (success) {
                listener.onSuccess(1);
            }
        }
    }

    /**
     * The listener comes from the Ticket itself. Only failure is reported.
     */
    public class PrintTicketWebServiceTask extends AsyncTask<Ticket, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(Ticket... context) {
            try {
                getPrintTicketRequest(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0].getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (!success) {
                listener.onFail();
            }
        }
    }

    /**
     * The reply is only logged. A JSON parse failure on a non-200 status is printed and otherwise
     * ignored.
     */
    public class SkipCalledTicketsWebServiceTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... context) {
            try {
                final JSONObject response = getSkipCalledTicket();
                Log.d(TAG, response.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public class UpdateBookingPanelWebServiceTask extends
            AsyncTask<PostWebServiceListener, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(PostWebServiceListener... context) {
            try {
                final JSONObject responseJson = getUpdateBookingPanel();
                Log.d(TAG, responseJson.toString());

                ((Activity) WebService.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        // The booking list is replaced on the UI thread before onPostExecute runs,
                        // following the same ordering as the ticket panel task.
                        BookingListInstance.getInstance().updateBookingList(responseJson);
                    }
                });
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0];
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

    public class AddBookingWebServiceTask extends AsyncTask<BookingRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(BookingRequest... context) {
            try {
                getAddBooking(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0].getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (!success) {
                listener.onFail();
            }
        }
    }

    public class EditBookingWebServiceTask extends AsyncTask<BookingRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(BookingRequest... context) {
            try {
                getEditBooking(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0].getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (!success) {
                listener.onFail();
            }
        }
    }

    /**
     * The only task that checks its listener for null, so a booking status change can be sent with
     * no listener attached.
     */
    public class MarkBookingStatusWebServiceTask extends AsyncTask<BookingActionRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(BookingActionRequest... context) {
            try {
                getMarkBookingStatus(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0].getListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (listener != null) {
                if (success) {
                    listener.onSuccess(1);
                } else {
                    listener.onFail();
                }
            }
        }
    }

    public class GetBookingQuotaListWebServiceTask
            extends AsyncTask<PostWebServiceListener, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(PostWebServiceListener... context) {
            try {
                final JSONObject responseJson = getBookingQuotaList();
                Log.d(TAG, responseJson.toString());

                ((Activity) WebService.this.context).runOnUiThread(new Runnable() {
                    public void run() {
                        // The quota singleton is filled on the UI thread, and then the listener
                        // gets onSuccess(1).
                        QuotaListInstance.getInstance().setCustomQuotaList(responseJson);
                    }
                });
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0];
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (success) {
                listener.onSuccess(1);
            } else {
                listener.onFail();
            }
        }
    }

    /**
     * The outcome is not reported anywhere. Only the stack trace of a failure appears in the log.
     */
    public class AddBookingQuotaWebServiceTask extends AsyncTask<QuotaActionRequest, Void, Void> {
        boolean success = false;

        @Override
        protected Void doInBackground(QuotaActionRequest... context) {
            try {
                addBookingQuota(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Same as the add task: no listener and no result delivered.
     */
    public class EditBookingQuotaWebServiceTask extends AsyncTask<QuotaActionRequest, Void, Void> {
        boolean success = false;

        @Override
        protected Void doInBackground(QuotaActionRequest... context) {
            try {
                editBookingQuota(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The listener from the QuotaActionRequest gets code 1 on success or onFail otherwise, and it
     * must be non-null.
     */
    public class MarkFullBookWebServiceTask extends AsyncTask<QuotaActionRequest, Void, PostWebServiceListener> {
        boolean success = false;

        @Override
        protected PostWebServiceListener doInBackground(QuotaActionRequest... context) {
            try {
                markFullBook(context[0]);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return context[0].getListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            super.onPostExecute(listener);
            if (success) {
                listener.onSuccess(1);
            } else {
                listener.onFail();
            }
        }
    }

    /***** For Downloading file(s) ******/
    public class AsyncDownloadUrlWebServiceTask extends AsyncTask<DownloadRequest, Void, PostWebServiceListener> {
        /**
         * The field initializer runs when the task object is built, so it uses the outer
         * instance's context at that moment.
         */
        ConfigManager cm = ConfigManager.getInstance(context);
        /**
         * 0 skips the Last-Modified comparison, so the file is always downloaded. Any other value
         * is compared with the server header.
         */
        long curModifiedDate = 0;
        /**
         * Counts failed attempts across all loop passes. onPostExecute reads it to decide between
         * success and failure.
         */
        int retryCount = 0;

        public AsyncDownloadUrlWebServiceTask(long curModifiedDate) {
            this.curModifiedDate = curModifiedDate;
        }

        @Override
        protected PostWebServiceListener doInBackground(DownloadRequest... context) {
            DownloadRequest request = context[0];
            Boolean success = true;
            do {
                boolean download = true;
                InputStream input = null;
                OutputStream output = null;
                // Reset at the start of each attempt, so only the last attempt decides whether the
                // loop repeats.
                success = true;
                try {
                    URL url = new URL(request.getRemotePathUrl());
                    URLConnection connection = url.openConnection();
                    // These 10-second limits apply only to this connection, used to read headers.
                    // The download below opens a second connection through openStream, which does
                    // not use these settings.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();

                    // Check if remote URL got modified. If no, just use local file and ignore the following steps.
                    if (curModifiedDate != 0) {
                        // getLastModified returns 0 when the header is missing, which never equals
                        // a non-zero stored value, so the download proceeds. If both are 5000, the
                        // download is skipped and the attempt still counts as success.
                        long newModifiedDate = connection.getLastModified();
                        if (newModifiedDate == curModifiedDate) {
                            download = false;
                        }
                    }

                    Log.d(TAG, "Download: " + download);
                    if (download) {
                        // Output stream
                        input = new BufferedInputStream(url.openStream());
                        // FileOutputStream truncates an existing file, so a retry overwrites
                        // whatever a failed attempt left partly written.
                        output = new FileOutputStream(request.getLocalPathUrl());

                        byte data[] = new byte[1024];
                        int count;
                        // read returns how many bytes it filled, up to 1024, and only that many
                        // are written. -1 marks the end of the stream.
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                    // Incremented once per failed attempt. Each failure also closes both streams
                    // in finally before the loop tests again.
                    retryCount++;
                } finally {
                    // The output is flushed and closed in its own try, so an error there does not
                    // stop the input from being closed.
                    try {
                        if (output != null) {
                            output.flush();
                            output.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (input != null) {
                            input.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Retry until the download succeeds or the retry limit is exceeded.
            } while (!success && retryCount <= 6);
            // The loop stops on the first success or when retryCount reaches 7. For example, seven
            // straight failures take it from 0 to 7, and 7 <= 6 is false, so there are at most
            // seven attempts.
            return request.getPostWebServiceListener();
        }

        @Override
        protected void onPostExecute(PostWebServiceListener listener) {
            // After the loop, a count of 6 or less means the last attempt succeeded, including the
            // case where the download was skipped as unchanged. Only 7 means every attempt failed.
            if (retryCount <= 6) {
                listener.onSuccess(0);
            } else {
                listener.onFail();
            }
        }
    }

    /***** For Upload log file ******/
    public class AsyncUploadLogFileWebServiceTask extends AsyncTask<Void, Void, Void> {
        boolean success = false;
        File file;
        PostWebServiceListener listener;

        /**
         * The file and listener are given to the constructor because the task's own parameter type
         * is Void.
         */
        public AsyncUploadLogFileWebServiceTask(File file, PostWebServiceListener listener) {
            this.file = file;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... context) {
            try {
                String response = getUploadLogFile(file);
                Log.i(TAG, "doInBackground: " + response);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Only failure reaches the listener. A successful upload is just logged, and a non-200
            // reply returns "" without throwing, so it also counts as success.
            if (!success) {
                listener.onFail();
            }
        }
    }
}
