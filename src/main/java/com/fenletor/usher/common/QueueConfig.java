/*
 * Holds the shop's queue settings as one shared object that setQueueConfig fills from a JSON
 * configuration and the rest of the app reads through getters. A load first checks the JSON
 * against a schema asset. It then parses, in a fixed order, scalars, counters, queue groups,
 * categories, periods, member levels, booking quotas, special requests, sound and popup settings.
 * The order matters because time quotas look up periods parsed earlier. The outcome of each
 * validated load is reported once to an optional listener, and configLoadSuccess records whether
 * the last parse finished. Lookups such as getTicketColumn map a ticket number onto the parsed
 * groups by position, and a few runtime switches are kept beside the loaded values.
 */
package com.fenletor.usher.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenletor.model.inquiryticket.Status;
import com.fenletor.model.inquiryticket.TicketStatus;
import com.fenletor.usher.BuildConfig;
import com.fenletor.usher.R;
import com.fenletor.usher.model.Period;
import com.fenletor.usher.model.WebPage;
import com.fenletor.usher.model.WebPagePopup;
import com.fenletor.usher.queue.TicketGroup;
import com.fenletor.usher.quota.Quota;
import com.fenletor.usher.quota.QuotaListInstance;
import com.fenletor.usher.sound.Sound;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueueConfig {


    private static final String TAG = QueueConfig.class.getSimpleName();

    /**
     * Created on the first getInstance call and then reused for the life of the process.
     */
    private static QueueConfig instance;

    /**
     * Filled by setQueueConfig in the order the parse reaches them. Until then each holds null,
     * false or zero. A parse that throws partway leaves earlier fields holding new values while
     * later ones keep those of the previous load.
     */
    String shopCode;
    String shopAddress;
    String shopAddressEN;
    String shopTel;
    String paxWarning;
    String password;
    String adminPassword;
    String ushersettingsScreenSaver;
    boolean queueInterruptable;
    /**
     * Kept in JSON array order. A group's index is both its prefix id and its ticket column, so
     * reordering the JSON changes both.
     */
    List<TicketGroup> queueTypeList;
    /**
     * Maps a category code to its label. categoryList keeps the codes in JSON order, because the
     * map has no order.
     */
    HashMap<String, String> queueCategory;
    List<String> categoryList;
    List<String> counterList;
    List<Period> periodList;
    String backupIp;
    String printFrom;
    String soundFrom;
    String layout;
    String vipTicketLabel;
    int listNumPerPage;
    int reviewNumPerPage;
    int ticketLayout;
    /**
     * Runtime switches with their starting values. setQueueConfig never touches them, so they
     * survive reloads and change only through their setters; printerStatus starts at -1 until a
     * status is stored.
     */
    boolean serviceEnabled = true;
    boolean remoteQueuingEnabled = true;
    boolean breakTimeModeEnabled = false;
    boolean sufficientTableModeEnabled = false;
    int printerStatus = -1;
    boolean inputTel;
    String telPattern;
    boolean hasBooking;
    boolean pageLayout;
    int bookingMaxDays;
    int bookingIntervalInMin;
    int skipCalledTicketKeep;
    boolean hasIvrs;
    List<String> memberList;
    HashMap<String, String> memberLabels;
    /**
     * Holds the error from the last load. It is cleared at the start of each parse and read in the
     * finally block to choose between the listener's error and success callbacks.
     */
    Exception exception = null;
    List<Sound> soundList;
    long soundInterval;
    /**
     * Labels and active flags are filled by index from two separate JSON arrays. Entry i of each
     * refers to the same request only when the JSON lists them in step, and the two lengths may
     * differ.
     */
    String[] specialRequest;
    int[] specialRequestActive;
    boolean swipeActionEnabled;
    float validSwipeGestureRange;
    /**
     * Packed from the JSON version string; setQueueConfig shows the weighting.
     */
    int version;
    WebPagePopup webPagePopup;
    TicketStatus status;

    /**
     * JSON key names read by setQueueConfig. Several share a literal, such as label, code or
     * category, because they are looked up on different nested objects.
     */
    private static String KEY_globalConfig_version = "version";
    private static String KEY_globalConfig_shop_code = "shopcode";
    private static String KEY_globalConfig_shopaddress = "shopaddress";
    private static String KEY_globalConfig_shopaddress_en = "shopaddressEN";
    private static String KEY_globalConfig_shop_tel = "shopTel";
    private static String KEY_globalConfig_paxwarning = "paxwarning";
    private static String KEY_globalConfig_password = "password";
    private static String KEY_globalConfig_admin_password = "adminPassword";
    private static String KEY_globalConfig_ushersettings_ScreenSaver = "ScreenSaver";
    private static String KEY_globalConfig_queuetype = "queuetype";
    private static String KEY_globalConfig_prefix = "prefix";
    private static String KEY_globalConfig_label = "label";
    private static String KEY_globalConfig_min = "min";
    private static String KEY_globalConfig_max = "max";
    private static String KEY_globalConfig_category = "category";
    private static String KEY_globalConfig_fastpass = "fastpass";
    private static String KEY_globalConfig_id = "id";
    private static String KEY_globalConfig_labelTC = "labelTC";
    private static String KEY_globalConfig_labelSC = "labelSC";
    private static String KEY_globalConfig_displaySeq = "displaySeq";
    private static String KEY_globalConfig_status = "status";

    private static String KEY_globalConfig_queueCategory = "queueCategory";
    private static String KEY_globalConfig_code = "code";

    private static String KEY_globalConfig_queue_interruptable = "queueInterruptable";
    private static String KEY_globalConfig_backupip = "backupip";
    private static String KEY_globalConfig_print_from = "printFrom";
    private static String KEY_globalConfig_layout = "layout";
    private static String KEY_globalConfig_vip_ticket_label = "vipTicketLabel";
    private static String KEY_globalConfig_list_num = "listNumPerPage";
    private static String KEY_globalConfig_review_num = "reviewNumPerPage";
    private static String KEY_globalConfig_counter = "counter";
    private static String KEY_globalConfig_counter_list = "list";
    private static String KEY_globalConfig_period = "period";
    private static String KEY_globalConfig_period_category = "category";
    private static String KEY_globalConfig_period_code = "code";
    private static String KEY_globalConfig_period_label = "label";
    private static String KEY_globalConfig_period_from = "from";
    private static String KEY_globalConfig_period_to = "to";
    private static String KEY_globalConfig_input_tel = "inputTel";
    private static String KEY_globalConfig_tel_pattern = "inputTelPattern";
    private static String KEY_globalConfig_hasBooking = "bookingEnable";
    private static String KEY_globalConfig_pageLayout = "pageLayout";
    private static String KEY_globalConfig_bookingMaxDays = "bookingMaxDays";
    private static String KEY_globalConfig_bookingIntervalInMins = "bookingIntervalInMins";
    private static String KEY_globalConfig_skipCalledTicketKeep = "skipCalledTicketKeep";
    private static String KEY_globalConfig_hasIvrs = "hasIvrs";
    private static String KEY_globalConfig_member_level = "memberLevel";
    private static String KEY_globalConfig_default_quota = "bookingDefaultQuota";
    private static String KEY_globalConfig_unit = "unit";
    private static String KEY_globalConfig_quota = "quota";


    private static String KEY_globalConfig_sound = "sound";
    private static String KEY_globalConfig_sound_from = "soundFrom";
    private static String KEY_globalConfig_locale = "locale";
    private static String KEY_globalConfig_locale_code = "code";
    private static String KEY_globalConfig_locale_location = "location";
    private static String KEY_globalConfig_locale_rate = "rate";
    private static String KEY_globalConfig_locale_spacing = "spacing";
    private static String KEY_globalConfig_sound_interval = "interval";

    private static String KEY_globalConfig_remoteQueuingEnabled = "remoteQueuingEnable";
    private static String KEY_globalConfig_specialRequest = "specialrequest";
    private static String KEY_globalConfig_specialRequest_label = "label";
    private static String KEY_globalConfig_specialRequest_active = "active";
    private static String KEY_globalConfig_enable_swipeAction = "swipeActionEnabled";
    private static String KEY_globalConfig_validSwipeGestureRange = "validSwipeGestureRange";
    private static String KEY_globalConfig_webPagePopup = "webPagePopup";
    private static String KEY_globalConfig_linkTableAfterSeated = "linkTableAfterSeated";
    private static String KEY_globalConfig_tablePlan = "tablePlan";

    /**
     * Volatile so that a value written by the loading thread is seen by other threads polling
     * isConfigLoadSuccess without a lock.
     */
    private volatile boolean configLoadSuccess = false;

    /**
     * Synchronized so that two threads arriving first at the same time still end up sharing one
     * instance.
     */
    public static synchronized QueueConfig getInstance() {
        if (instance == null)
            instance = new QueueConfig();
        return instance;
    }


    /**
     * Validates json against the schema, then parses it into this object and reports through
     * listener, which may be null. Setup failures and schema violations return an error without
     * touching any field. A parse exception is caught, and the finally block then sets layout and
     * notifies the listener.
     */
    public void setQueueConfig(Context context, JSONObject json, final ConfigHelper.ConfigValidationListener listener) {

        // JSON validation
        ConfigHelper.Validator validator = new ConfigHelper.Validator();
        try {
            // The build flag picks which schema asset the JSON must satisfy.
            validator.setSchema(ConfigHelper.getSchema(context.getAssets().open(BuildConfig.betaFunctions ? "schema_config_beta.json" : "schema_config.json")));
            validator.setJson(json.toString());
            validator.validate();
        } catch (Exception e) {
            e.printStackTrace();
            // Returns before any field changes, so the previous configuration and
            // configLoadSuccess stay as they were.
            if (listener != null) listener.error("Error from goqueue.json\n" + e.getMessage());
            return;
        }

        if (validator.success()) {
            try {
                // Clears any error left by an earlier load so that the finally block reports only
                // this attempt.
                setException(null);
                // encode "major.minor.patch" as a single comparable integer
                String version = json.getString(KEY_globalConfig_version);
                // Each dotted part adds its number times a place weight: "1.2.3" gives 1,000,000 +
                // 20,000 + 300 = 1,020,300. Parts past the third are ignored. A part of 100 or
                // more spills into the next place. A non-numeric part throws, which fails the
                // load.
                String[] split_version = version.split("\\.");
                int versionCode = 0;
                for (int i = 0; i < split_version.length; i++) {
                    int number = Integer.parseInt(split_version[i]);
                    if (i == 0) {
                        versionCode += number * 1000000;
                    } else if (i == 1) {
                        versionCode += number * 10000;
                    } else if (i == 2) {
                        versionCode += number * 100;
                    }
                }
                this.version = versionCode;
                this.shopCode = json.getString(KEY_globalConfig_shop_code);
                this.shopAddress = json.getString(KEY_globalConfig_shopaddress);
                this.shopAddressEN = json.getString(KEY_globalConfig_shopaddress_en);
                this.shopTel = json.getString(KEY_globalConfig_shop_tel);
                this.paxWarning = json.getString(KEY_globalConfig_paxwarning);
                this.password = json.getString(KEY_globalConfig_password);
                this.adminPassword = json.getString(KEY_globalConfig_admin_password);
                this.ushersettingsScreenSaver = json.getString(KEY_globalConfig_ushersettings_ScreenSaver);
                this.queueInterruptable = json.getBoolean(KEY_globalConfig_queue_interruptable);
                this.backupIp = json.getString(KEY_globalConfig_backupip);
                // Keeps only the first character, upper-cased, so "server" becomes "S". An empty
                // value throws and fails the load.
                this.printFrom = json.getString(KEY_globalConfig_print_from).substring(0, 1).toUpperCase();
                this.listNumPerPage = json.getInt(KEY_globalConfig_list_num);
                // Optional; without it the history list pages like the live list.
                this.reviewNumPerPage = json.optInt(KEY_globalConfig_review_num, listNumPerPage);
                // opt calls fall back to their default when the key is absent. get calls throw,
                // which aborts the rest of the parse.
                this.inputTel = json.optBoolean(KEY_globalConfig_input_tel, false);
                this.telPattern = json.getString(KEY_globalConfig_tel_pattern);
                this.hasBooking = json.optBoolean(KEY_globalConfig_hasBooking, false);
                this.vipTicketLabel = json.getString(KEY_globalConfig_vip_ticket_label);
                this.hasIvrs = json.optBoolean(KEY_globalConfig_hasIvrs, false);
                this.pageLayout = json.optBoolean(KEY_globalConfig_pageLayout, false);
                this.bookingMaxDays = json.getInt(KEY_globalConfig_bookingMaxDays);
                this.bookingIntervalInMin = json.getInt(KEY_globalConfig_bookingIntervalInMins);
                this.skipCalledTicketKeep = json.getInt(KEY_globalConfig_skipCalledTicketKeep);
                // Counters are optional. Without them counterList keeps its previous value and the
                // saved counter preference is left alone.
                JSONObject countersJson = json.optJSONObject(KEY_globalConfig_counter);

                if (countersJson != null) {
                    // The device's chosen counter lives in ConfigManager's preferences, not in
                    // this object.
                    ConfigManager configManager = ConfigManager.getInstance(context);
                    SharedPreferences configPref = configManager.getConfigPref();
                    JSONArray counterListArray = countersJson.getJSONArray(KEY_globalConfig_counter_list);
                    // This is the counter saved earlier, or the resource default when none is
                    // saved.
                    String counterCode = configPref.getString(context.getString(R.string.pref_counter), context.getString(R.string.def_counter));
                    boolean isCounterExist = false;
                    String firstCounterCode = "";
                    List<String> counterCodes = new ArrayList<>();
                    // Collects the codes in order, remembers the first, and checks whether the
                    // saved code is still listed.
                    for (int i = 0; i < counterListArray.length(); i++) {
                        String counters = counterListArray.getString(i);
                        counterCodes.add(counters);
                        if (i == 0) firstCounterCode = counters;
                        if (counterCode.equals(counters)) isCounterExist = true;
                    }
                    counterList = counterCodes;

                    // fall back to the first configured counter if the saved one is gone
                    if (!isCounterExist) {
                        // commit writes synchronously, so the corrected counter is stored before
                        // the listener runs. With an empty counter list the saved value is
                        // replaced by an empty string.
                        SharedPreferences.Editor editor = configPref.edit();
                        editor.putString(context.getString(R.string.pref_counter), firstCounterCode);
                        editor.commit();
                    }
                }


                JSONArray queueTypeJSONArray = json.getJSONArray(KEY_globalConfig_queuetype);
                List<TicketGroup> tempQueueTypeList = new ArrayList<>();
                for (int i = 0; i < queueTypeJSONArray.length(); i++) {
                    JSONObject queueTypeJSONObject = queueTypeJSONArray.getJSONObject(i);
                    TicketGroup ticketGroup = new TicketGroup();
                    // The prefix id is the array index as text; getPrefixByPrefixId indexes back
                    // into this list by the same number.
                    ticketGroup.setPrefixID(i + "");
                    ticketGroup.setPrefixLabel(queueTypeJSONObject.getString(KEY_globalConfig_prefix));
                    ticketGroup.setQueueLabel(queueTypeJSONObject.getString(KEY_globalConfig_label));
                    ticketGroup.setMin(queueTypeJSONObject.getInt(KEY_globalConfig_min));
                    ticketGroup.setMax(queueTypeJSONObject.getInt(KEY_globalConfig_max));
                    // Fast pass is on only for the integer 1; an absent key or any other value
                    // gives false.
                    ticketGroup.setFastpass(queueTypeJSONObject.optInt(KEY_globalConfig_fastpass) == 1);
                    // An absent category becomes an empty string rather than null.
                    ticketGroup.setCategory(queueTypeJSONObject.optString(KEY_globalConfig_category));
                    // The AIA screens read these; without them the id and order follow the array
                    // position and both labels fall back to the queue label.
                    ticketGroup.setId(queueTypeJSONObject.optInt(KEY_globalConfig_id, i));
                    ticketGroup.setLabelTC(queueTypeJSONObject.optString(KEY_globalConfig_labelTC, ticketGroup.getQueueLabel()));
                    ticketGroup.setLabelSC(queueTypeJSONObject.optString(KEY_globalConfig_labelSC, ticketGroup.getQueueLabel()));
                    ticketGroup.setDisplaySeq(queueTypeJSONObject.optInt(KEY_globalConfig_displaySeq, i));
                    tempQueueTypeList.add(ticketGroup);
                }
                // The list is replaced as a whole only after every group has parsed, so a bad
                // entry leaves the earlier list in place.
                this.queueTypeList = tempQueueTypeList;

                // The ticket status labels ("waiting", "noShow", "handling", "completed") for the
                // AIA inquiry are optional.
                JSONObject statusJsonObject = json.optJSONObject(KEY_globalConfig_status);
                if (statusJsonObject != null) {
                    TicketStatus ticketStatus = new TicketStatus();
                    // Gson maps the status object's fields directly onto Status.
                    ticketStatus.setStatus(new Gson().fromJson(statusJsonObject.toString(), Status.class));
                    this.status = ticketStatus;
                }

                // This and the optional sections below assign only when present. A JSON without
                // them keeps whatever the previous load stored.
                JSONArray queueCategoryJsonArray = json.optJSONArray(KEY_globalConfig_queueCategory);
                if (queueCategoryJsonArray != null) {
                    HashMap<String, String> tempQueueCategory = new HashMap<>();
                    List<String> tempCateogoryList = new ArrayList<>();
                    for (int i = 0; i < queueCategoryJsonArray.length(); i++) {
                        JSONObject queueCategoryJSONObject = queueCategoryJsonArray.getJSONObject(i);
                        String code = queueCategoryJSONObject.getString(KEY_globalConfig_code);
                        // A repeated code overwrites its label in the map but appears twice in the
                        // list.
                        tempQueueCategory.put(code, queueCategoryJSONObject.getString(KEY_globalConfig_label));
                        tempCateogoryList.add(code);
                    }
                    this.queueCategory = tempQueueCategory;
                    this.categoryList = tempCateogoryList;
                }

                JSONArray periodJsonArray = json.optJSONArray(KEY_globalConfig_period);
                if (periodJsonArray != null) {
                    List<Period> tempPeriodList = new ArrayList<>();
                    for (int i = 0; i < periodJsonArray.length(); i++) {
                        JSONObject periodJSONObject = periodJsonArray.getJSONObject(i);
                        Period period = new Period();
                        period.setCode(periodJSONObject.getString(KEY_globalConfig_period_code));
                        period.setLabel(periodJSONObject.getString(KEY_globalConfig_period_label));
                        // from and to are kept as text. The time-quota parsing below splits them
                        // on ':' into hours and minutes.
                        period.setFrom(periodJSONObject.getString(KEY_globalConfig_period_from));
                        period.setTo(periodJSONObject.getString(KEY_globalConfig_period_to));

                        // Each period holds up to eight category lists, one per inner JSON array
                        // in order. Slots without an array stay null, and a ninth array throws and
                        // fails the load.
                        ArrayList<String> categoryArray[] = new ArrayList[8];
                        JSONArray periodCategoryJsonArray = periodJSONObject.getJSONArray(KEY_globalConfig_period_category);
                        for (int j = 0; j < periodCategoryJsonArray.length(); j++) {
                            ArrayList<String> subCategoryArray = new ArrayList<>();
                            JSONArray subCategorJsonArray = periodCategoryJsonArray.getJSONArray(j);

                            for (int k = 0; k < subCategorJsonArray.length(); k++) {
                                subCategoryArray.add(subCategorJsonArray.getString(k));
                            }
                            categoryArray[j] = subCategoryArray;
                        }
                        period.setCategory(categoryArray);
                        tempPeriodList.add(period);
                    }
                    this.periodList = tempPeriodList;
                }

                JSONArray memberLevelArray = json.optJSONArray(KEY_globalConfig_member_level);
                List<String> memarr = new ArrayList<>();
                HashMap<String, String> memLabels = new HashMap<>();
                if (memberLevelArray != null) {
                    for (int i = 0; i < memberLevelArray.length(); i++) {
                        JSONObject subMemberObj = memberLevelArray.getJSONObject(i);
                        // Each member level is a one-entry object, for example {"gold":"Gold"}.
                        // The first name from names() becomes the level code and its value the
                        // label. Any further keys in the same object are skipped.
                        String key = subMemberObj.names().getString(0);
                        String value = subMemberObj.getString(key);
                        memarr.add(key);
                        memLabels.put(key, value);
                    }
                    this.memberList = memarr;
                    this.memberLabels = memLabels;
                }

                // Default booking quotas are optional. Each entry is handled according to its
                // unit.
                JSONArray defaultQuotaJsonArray = json.optJSONArray(KEY_globalConfig_default_quota);
                if (defaultQuotaJsonArray != null) {
                    List<Quota> quotaList = new ArrayList<>();
                    for (int i = 0; i < defaultQuotaJsonArray.length(); i++) {
                        JSONObject defaultQuotaJSONObject = defaultQuotaJsonArray.getJSONObject(i);
                        String unit = defaultQuotaJSONObject.getString(KEY_globalConfig_unit);
                        // matches needs the whole string to fit the pattern, so only units exactly
                        // "table" or "time" are kept and any other unit is skipped.
                        if (unit.matches("table")) {
                            Quota quota = new Quota();
                            quota.setLabel(defaultQuotaJSONObject.getString(KEY_globalConfig_label));
                            quota.setUnit(unit);
                            JSONObject actualQuotaJSONObject = defaultQuotaJSONObject.getJSONObject(KEY_globalConfig_quota);
                            JSONArray actualQuotaJSONObjectKeys = actualQuotaJSONObject.names();
                            // Each quota key maps to the first eight integers of its array. A
                            // shorter array throws and fails the load; extra values are ignored.
                            HashMap<String, int[]> defaultQuotaMap = new HashMap<>();
                            for (int j = 0; j < actualQuotaJSONObjectKeys.length(); j++) {
                                String key = actualQuotaJSONObjectKeys.getString(j);
                                JSONArray subQuotaJsonArray = actualQuotaJSONObject.getJSONArray(key);
                                int[] quota_num = new int[8];
                                for (int k = 0; k < quota_num.length; k++) {
                                    JSONArray subQuotaJsonSubArray = subQuotaJsonArray;
                                    quota_num[k] = subQuotaJsonSubArray.getInt(k);
                                }
                                defaultQuotaMap.put(key, quota_num);
                            }
                            quota.setDefaultQuotaMap(defaultQuotaMap);
                            quota.setMin(defaultQuotaJSONObject.getInt(KEY_globalConfig_min));
                            quota.setMax(defaultQuotaJSONObject.getInt(KEY_globalConfig_max));
                            quotaList.add(quota);
                        } else if (unit.matches("time")) {
                            Quota quota = new Quota();
                            quota.setUnit(unit);
                            JSONObject actualQuotaJSONObject = defaultQuotaJSONObject.getJSONObject(KEY_globalConfig_quota);
                            JSONArray actualQuotaJSONObjectKeys = actualQuotaJSONObject.names();
                            HashMap<String, int[]> defaultQuotaMap = new HashMap<>();
                            HashMap<String, ArrayList<String>> timeRangeMap = new HashMap<>();
                            for (int j = 0; j < actualQuotaJSONObjectKeys.length(); j++) {
                                String periodCode = actualQuotaJSONObjectKeys.getString(j);
                                // Periods must already be parsed at this point. An unknown code
                                // returns null, and the next line then throws, failing the load.
                                Period period = getPeriodByPeriodCode(periodCode);
                                String[] periodFrom = period.getFrom().split(":");
                                String[] periodTo = period.getTo().split(":");
                                // Both ends use today's date with the period's hour and minute and
                                // seconds set to zero.
                                Calendar from = Calendar.getInstance();
                                from.set(Calendar.HOUR_OF_DAY, Integer.parseInt(periodFrom[0]));
                                from.set(Calendar.MINUTE, Integer.parseInt(periodFrom[1]));
                                from.set(Calendar.SECOND, 0);
                                Calendar to = Calendar.getInstance();
                                to.set(Calendar.HOUR_OF_DAY, Integer.parseInt(periodTo[0]));
                                to.set(Calendar.MINUTE, Integer.parseInt(periodTo[1]));
                                to.set(Calendar.SECOND, 0);
                                // period crosses midnight
                                if (to.before(from)) {
                                    // Pushing the end into the next day lets the slot loop run
                                    // across midnight, so 22:00 to 01:00 spans three hours.
                                    to.set(Calendar.DAY_OF_YEAR, to.get(Calendar.DAY_OF_YEAR) + 1);
                                }

                                // Builds zero-padded slot labels from the start, stepping by the
                                // booking interval while still before the end. For example, 11:00
                                // to 12:15 with 30 minutes gives 11:00, 11:30 and 12:00. The
                                // do-while always emits the start slot, and the interval must be
                                // positive for the loop to end.
                                ArrayList<String> timeArray = new ArrayList<>();
                                do {
                                    String hr = from.get(Calendar.HOUR_OF_DAY) + "";
                                    if (hr.length() == 1) hr = "0" + hr;
                                    String min = from.get(Calendar.MINUTE) + "";
                                    if (min.length() == 1) min = "0" + min;
                                    timeArray.add(hr + ":" + min);
                                    // Reads the interval through the singleton, which matches the
                                    // value parsed above when this load runs on the shared
                                    // instance.
                                    from.add(Calendar.MINUTE, QueueConfig.getInstance().getBookingIntervalInMin());
                                } while (from.before(to));

                                JSONArray subQuotaJsonArray = actualQuotaJSONObject.getJSONArray(periodCode);
                                int[] quota_num = new int[8];
                                for (int k = 0; k < quota_num.length; k++) {
                                    quota_num[k] = subQuotaJsonArray.getInt(k);
                                }
                                defaultQuotaMap.put(periodCode, quota_num);
                                // Both maps use the period code as key, so a caller can pair a
                                // slot list with its quota numbers.
                                timeRangeMap.put(periodCode, timeArray);
                            }
                            quota.setDefaultQuotaMap(defaultQuotaMap);
                            quota.setTimeRangeMap(timeRangeMap);
                            quotaList.add(quota);
                        }
                    }
                    // The parsed defaults go to the quota singleton, and only when this section
                    // exists.
                    QuotaListInstance.getInstance().setDefaultQuotaList(quotaList);
                }

                // Required: a missing specialrequest object or either of its arrays throws and
                // fails the load.
                JSONObject specialRequestJsonObject = json.getJSONObject(KEY_globalConfig_specialRequest);
                JSONArray specialRequestLabelArray = specialRequestJsonObject.getJSONArray(KEY_globalConfig_specialRequest_label);
                JSONArray specialRequestActiveArray = specialRequestJsonObject.getJSONArray(KEY_globalConfig_specialRequest_active);

                this.specialRequest = new String[specialRequestLabelArray.length()];
                this.specialRequestActive = new int[specialRequestActiveArray.length()];

                for (int i = 0; i < specialRequestLabelArray.length(); i++) {
                    this.specialRequest[i] = specialRequestLabelArray.getString(i);
                }

                for (int i = 0; i < specialRequestActiveArray.length(); i++) {
                    int active = specialRequestActiveArray.getInt(i);
                    this.specialRequestActive[i] = active;
                }

                JSONObject soundJsonObject = json.optJSONObject(KEY_globalConfig_sound);
                if (soundJsonObject != null) {
                    // As with printFrom, only the upper-cased first character is kept.
                    soundFrom = soundJsonObject.getString(KEY_globalConfig_sound_from).substring(0, 1).toUpperCase();
                    this.soundList = new ArrayList<>();
                    JSONArray localeJsonArray = soundJsonObject.getJSONArray(KEY_globalConfig_locale);
                    for (int i = 0; i < localeJsonArray.length(); i++) {
                        JSONObject localeJsonObject = localeJsonArray.getJSONObject(i);
                        String code = localeJsonObject.getString(KEY_globalConfig_locale_code);
                        String location = localeJsonObject.getString(KEY_globalConfig_locale_location);
                        // The rate arrives as a string and is parsed to float; a non-numeric value
                        // fails the load.
                        float rate = Float.parseFloat(localeJsonObject.getString(KEY_globalConfig_locale_rate));
                        boolean spacing = localeJsonObject.getBoolean(KEY_globalConfig_locale_spacing);
                        Sound sound = new Sound(code, location, rate, spacing);
                        this.soundList.add(sound);
                    }
                    this.soundInterval = soundJsonObject.getLong(KEY_globalConfig_sound_interval);
                }

                this.swipeActionEnabled = json.getBoolean(KEY_globalConfig_enable_swipeAction);
                // The range is read as a string and parsed, so a non-numeric value fails the load.
                this.validSwipeGestureRange = Float.parseFloat(json.getString(KEY_globalConfig_validSwipeGestureRange));
                JSONObject webPagePopupJsonObject = json.optJSONObject(KEY_globalConfig_webPagePopup);
                if (webPagePopupJsonObject != null) {
                    // Once webPagePopup is present, both nested pages and the window size are
                    // required.
                    JSONObject linkTableJsonObject = webPagePopupJsonObject.getJSONObject(KEY_globalConfig_linkTableAfterSeated);
                    JSONObject tablePlanJsonObject = webPagePopupJsonObject.getJSONObject(KEY_globalConfig_tablePlan);
                    this.webPagePopup = new WebPagePopup(
                            webPagePopupJsonObject.getInt("windowWidth")
                            , webPagePopupJsonObject.getInt("windowHeight")
                            , new WebPage(linkTableJsonObject.getBoolean("enable"), linkTableJsonObject.getString("webPage"))
                            , new WebPage(tablePlanJsonObject.getBoolean("enable"), tablePlanJsonObject.getString("webPage")));
                }
                // Reached only when every required value has parsed.
                this.configLoadSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                // Wrapping keeps the cause. The finally block reads this field to send the message
                // to the listener.
                setException(new Exception(e));
                this.configLoadSuccess = false;
            } finally {
                try {
                    // Runs on success and failure alike, so a validated load always sets layout.
                    // It falls back to "default" when the key is absent.
                    layout = json.getString(KEY_globalConfig_layout);
                } catch (Exception e) {
                    layout = "default";
                }

                // Called once per validated load, after layout is set, with the error message when
                // the parse failed.
                if (listener != null) {
                    if (exception != null) {
                        listener.error("Error from goqueue.json\n" + exception.getMessage());
                    } else {
                        listener.success();
                    }
                }

            }
        } else {
            String errorMsg = "Error from goqueue.json\n" + validator.errorMessage();
            // The full validator report goes to the log, while the listener gets the shorter
            // message.
            LogWriter.getInstance().appendErrorToLog(context, validator.getReport().toString(), false);
            if (listener != null) listener.error(errorMsg);
        }
    }

    /**
     * False until a parse finishes and set back to false when a later parse fails. Schema failures
     * leave it unchanged.
     */
    public boolean isConfigLoadSuccess() {
        return configLoadSuccess;
    }


    public void setConfigLoadSuccess(boolean configLoadSuccess) {
        this.configLoadSuccess = configLoadSuccess;
    }

    public List<TicketGroup> getQueueTypeList() {
        return queueTypeList;
    }

    public TicketStatus getStatus() {
        return status;
    }

    /**
     * The prefix label of the group at this index in the configured queue types.
     */
    public String getPrefixByPrefixId(int prefixId) {
        // prefixId must lie within the list; any other value makes get throw
        // IndexOutOfBoundsException.
        return queueTypeList.get(prefixId).getPrefixLabel();
    }

    /**
     * The index of the first group whose range contains the number, or of the last group when none
     * does: the ticket column sent to the server.
     */
    public int getTicketColumn(int number) {
        // Groups are checked in list order and the first match wins. Take ranges 1–10, 11–20 and
        // 21 up to GROUP_END_SYMBOL: 15 gives 1, 250 gives 2 through the open end, and 0 matches
        // none and falls back to 2. With no groups the result is -1.
        for (int i = 0; i < queueTypeList.size(); i++) {
            TicketGroup ticketGroup = queueTypeList.get(i);
            int min = ticketGroup.getMin();
            int max = ticketGroup.getMax();
            if (number >= min && (number <= max || max == TicketGroup.GROUP_END_SYMBOL)) {
                return i;
            }
        }
        return queueTypeList.size() - 1;
    }

    public String getTicketLabel(int number) {
        // Shares getTicketColumn's fallback, so a number outside every range gets the last group's
        // label.
        return queueTypeList.get(getTicketColumn(number)).getQueueLabel();
    }

    public boolean hasFastPass() {
        // Returns true as soon as any group has fast pass, and false for an empty list.
        for (int i = 0; i < queueTypeList.size(); i++) {
            TicketGroup ticketGroup = queueTypeList.get(i);
            if (ticketGroup.isFastpass()) return true;
        }
        return false;
    }

    public HashMap<String, String> getQueueCategory() {
        return queueCategory;
    }


    public List<String> getCategoryList() {
        return categoryList;
    }

    public String getShopCode() {
        return shopCode;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public String getShopAddressEN() {
        return shopAddressEN;
    }

    public String getShopTel() {
        return shopTel;
    }

    public String getPaxWarning() {
        return paxWarning;
    }

    public String getPassword() {
        return password;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public String getUshersettingsScreenSaver() {
        return ushersettingsScreenSaver;
    }

    public boolean isQueueInterruptable() {
        return queueInterruptable;
    }

    public String getPrintFrom() {
        return printFrom;
    }

    public String getBackupIp() {
        return backupIp;
    }

    public String getLayout() {
        return layout;
    }

    public String getVipTicketLabel() {
        return vipTicketLabel;
    }

    public String getSoundFrom() {
        return soundFrom;
    }

    public int getListNumPerPage() {
        return listNumPerPage;
    }

    public int getReviewNumPerPage() {
        return reviewNumPerPage;
    }

    public int getTicketLayout() {
        return ticketLayout;
    }

    public List<String> getCounterList() {
        return counterList;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public List<Period> getPeriodList() {
        // A new empty list is returned when no periods were loaded, so adding to it changes
        // nothing stored here.
        if (periodList == null) return new ArrayList<>();
        else return periodList;
    }

    /**
     * The given code is compared with each stored code, and the first equal one
     * wins. This returns null when nothing matches or no periods are loaded.
     */
    public Period getPeriodByPeriodCode(String periodCode) {
        if (periodList == null) return null;
        for (Period p : periodList) {
            if (p.getCode().equals(periodCode)) {
                return p;
            }
        }
        return null;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public boolean hasIvrs() {
        return hasIvrs;
    }

    public HashMap<String, String> getMemberLabels() {
        return memberLabels;
    }

    public boolean isInputTel() {
        return inputTel;
    }

    public String getTelPattern() {
        return telPattern;
    }

    public boolean isHasBooking() {
        return hasBooking;
    }

    public boolean isPageLayout() {
        return pageLayout;
    }

    public int getBookingMaxDays() {
        return bookingMaxDays;
    }

    public int getBookingIntervalInMin() {
        return bookingIntervalInMin;
    }

    public int getSkipCalledTicketKeep() {
        return skipCalledTicketKeep;
    }

    public List<Sound> getSoundList() {
        return soundList;
    }

    public long getSoundInterval() {
        return soundInterval;
    }

    public boolean getServiceEnabled() {
        return serviceEnabled;
    }

    /**
     * Takes a boxed Boolean, as do the other mode setters below. Passing null fails when it is
     * unboxed into the primitive field.
     */
    public void setServiceEnabled(Boolean serviceEnabled) {
        this.serviceEnabled = serviceEnabled;
    }

    public boolean getRemoteQueuingEnabled() {
        return remoteQueuingEnabled;
    }

    public void setRemoteQueuingEnabled(Boolean remoteQueuingEnabled) {
        this.remoteQueuingEnabled = remoteQueuingEnabled;
    }

    public boolean getBreakTimeModeEnabled() {
        return breakTimeModeEnabled;
    }

    public void setBreakTimeModeEnabled(Boolean breakTimeModeEnabled) {
        this.breakTimeModeEnabled = breakTimeModeEnabled;
    }

    public boolean getSufficientTableModeEnabled() {
        return sufficientTableModeEnabled;
    }

    public void setSufficientTableModeEnabled(Boolean sufficientTableModeEnabled) {
        this.sufficientTableModeEnabled = sufficientTableModeEnabled;
    }

    public int getPrinterStatus() {
        return printerStatus;
    }

    public void setPrinterStatus(int printerStatus) {
        this.printerStatus = printerStatus;
    }

    public String[] getSpecialRequest() {
        return specialRequest;
    }

    public int[] getSpecialRequestActive() {
        return specialRequestActive;
    }

    public boolean getSwipeActionEnabled() {
        return swipeActionEnabled;
    }

    public float getValidSwipeGestureRange() {
        return validSwipeGestureRange;
    }

    public int getVersion() {
        return version;
    }

    public WebPagePopup getWebPagePopup() {
        return webPagePopup;
    }
}
