/*
 * Holds the shop's queue configuration as one lazily created shared instance and fills it from a
 * JSON object in setQueueConfig. That method first checks the JSON against a schema bundled in the
 * app assets. It then copies the scalar settings into fields and turns the nested arrays into
 * counters, ticket groups, categories, periods, member levels, default booking quotas, special
 * requests and sound locales. In every case control goes back to the LaunchActivity passed as
 * context through initPart3, either plain or with an error message. Callers then read the outcome
 * through isConfigLoadSuccess, getException and the getters, and the lookup helpers such as
 * getTicketColumn and getNextPeriod work on the lists a successful load leaves behind.
 */
package com.fenletor.goqueue_usher.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.fenletor.goqueue_usher.BuildConfig;
import com.fenletor.goqueue_usher.R;
import com.fenletor.goqueue_usher.model.Period;
import com.fenletor.goqueue_usher.queue.TicketGroup;
import com.fenletor.goqueue_usher.quota.Quota;
import com.fenletor.goqueue_usher.quota.QuotaListInstance;
import com.fenletor.goqueue_usher.sound.Sound;
import com.fenletor.goqueue_usher.ui.LaunchActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are overwritten in place on the one shared instance. A load that throws partway keeps the
 * new values of fields set before the failure, and every later field keeps whatever the previous
 * load left.
 */
public class QueueConfig {
    /**
     * Set only by getInstance when it is still null and never replaced afterwards.
     */
    private static QueueConfig instance;

    String adminPassword;
    /**
     * Stays null until a config containing a period array loads. getPeriodList hides that null,
     * but getNextPeriod reads the field directly.
     */
    List<Period> periodList;
    HashMap<String, String> queueCategory;
    List<String> categoryList;
    List<String> memberList;
    HashMap<String, String> memberLabels;
    String layout;
    String paxWarning;
    int listNumPerPage;
    int reviewNumPerPage;
    /**
     * Kept in the order of the JSON queuetype array. Each group's prefix ID is its index in this
     * list, which is what getPrefixByPrefixId relies on.
     */
    List<TicketGroup> queueTypeList;
    String ushersettingsScreenSaver;
    String backupIp;
    String shopCode;
    String shopAddress;
    String shopAddressEN;
    String shopTel;
    String password;
    boolean queueInterruptable;
    /**
     * Holds only the first character of the configured value, upper-cased; for example "xyz" is
     * stored as "X".
     */
    String printFrom;
    /**
     * Uses the same first-character rule as printFrom, and is set only when the sound object is
     * present.
     */
    String soundFrom;

    boolean hasIvrs;
    boolean inputTel;
    /**
     * Read only when inputTel is true. Otherwise it keeps its earlier value, or null.
     */
    String telPattern;
    boolean hasBooking;
    String vipTicketLabel;
    boolean pageLayout;
    int bookingMaxDays;
    int bookingIntervalInMin;
    int skipCalledTicketKeep;



    boolean remoteQueuingEnabled;

    List<String> counterList;

    /**
     * Holds the parse failure wrapped in a new Exception. A later successful load does not clear
     * it.
     */
    Exception exception = null;
    /**
     * Declared volatile so that a thread reading isConfigLoadSuccess sees the value written at the
     * end of setQueueConfig. It becomes true only when every parsing step ran without throwing.
     */
    private volatile boolean configLoadSuccess = false;

    private static final String TAG = QueueConfig.class.getSimpleName();
    /**
     * These are the JSON key names that setQueueConfig reads. Several share the same text, such as
     * code and label, because they are looked up inside different nested objects.
     */
    private static String KEY_globalConfig_queuetype = "queuetype";
    private static String KEY_globalConfig_min = "min";
    private static String KEY_globalConfig_max = "max";
    private static String KEY_globalConfig_prefix = "prefix";
    private static String KEY_globalConfig_label = "label";
    private static String KEY_globalConfig_fastpass = "fastpass";
    private static String KEY_globalConfig_category = "category";

    private static String KEY_globalConfig_queueCategory = "queueCategory";
    private static String KEY_globalConfig_code = "code";

    private static String KEY_globalConfig_shop_code = "shopcode";
    private static String KEY_globalConfig_shopaddress = "shopaddress";
    private static String KEY_globalConfig_shopaddress_en = "shopaddressEN";
    private static String KEY_globalConfig_shop_tel = "shopTel";
    private static String KEY_globalConfig_paxwarning = "paxwarning";
    private static String KEY_globalConfig_password = "password";
    private static String KEY_globalConfig_admin_password  = "adminPassword";
    private static String KEY_globalConfig_ushersettings_ScreenSaver = "ScreenSaver";
    private static String KEY_globalConfig_queue_interruptable = "queueInterruptable";
    private static String KEY_globalConfig_print_from = "printFrom";
    private static String KEY_globalConfig_backupip = "backupip";
    private static String KEY_globalConfig_layout = "layout";

    private static String KEY_globalConfig_list_num = "listNumPerPage";
    private static String KEY_globalConfig_review_num = "reviewNumPerPage";

    private static String KEY_globalConfig_counter = "counter";
    private static String KEY_globalConfig_counter_list = "list";

    private static String KEY_globalConfig_period = "period";
    private static String KEY_globalConfig_period_code = "code";
    private static String KEY_globalConfig_period_label = "label";
    private static String KEY_globalConfig_period_from = "from";
    private static String KEY_globalConfig_period_to = "to";
    private static String KEY_globalConfig_period_category = "category";

    private static String KEY_globalConfig_member_level = "memberLevel";

    private static String KEY_globalConfig_input_tel = "inputTel";
    private static String KEY_globalConfig_tel_pattern = "inputTelPattern";

    private static String KEY_globalConfig_hasBooking = "bookingEnable";
    private static String KEY_globalConfig_default_quota = "bookingDefaultQuota";
    private static String KEY_globalConfig_vip_ticket_label = "vipTicketLabel";
    private static String KEY_globalConfig_unit = "unit";
    private static String KEY_globalConfig_quota = "quota";
    private static String KEY_globalConfig_hasIvrs = "hasIvrs";
    private static String KEY_globalConfig_pageLayout = "pageLayout";
    private static String KEY_globalConfig_bookingMaxDays = "bookingMaxDays";
    private static String KEY_globalConfig_bookingIntervalInMins = "bookingIntervalInMins";
    private static String KEY_globalConfig_skipCalledTicketKeep = "skipCalledTicketKeep";


    private static String KEY_globalConfig_sound = "sound";
    private static String KEY_globalConfig_sound_from = "soundFrom";
    private static String KEY_globalConfig_locale = "locale";
    private static String KEY_globalConfig_locale_code = "code";
    private static String KEY_globalConfig_locale_location = "location";
    private static String KEY_globalConfig_locale_rate = "rate";
    private static String KEY_globalConfig_locale_spacing = "spacing";

    private static String KEY_globalConfig_serviceEnabled = "serviceEnable";
    private static String KEY_globalConfig_remoteQueuingEnabled = "remoteQueuingEnable";

    private static String KEY_globalConfig_specialRequest = "specialrequest";
    private static String KEY_globalConfig_specialRequest_label = "label";
    private static String KEY_globalConfig_specialRequest_active = "active";

    /**
     * Filled by position from the label array of the specialrequest object.
     */
    String[] specialRequest;
    /**
     * Filled from the active array. It is sized separately from specialRequest, so the two lengths
     * follow the JSON and can differ.
     */
    int[] specialRequestActive;
    int ticketLayout;

    /**
     * Rebuilt only when the sound object exists. Otherwise the previous list, or null, remains.
     */
    List<Sound> soundList;


    /**
     * The method is synchronized so that two threads making the first call cannot each create
     * their own instance.
     */
    public static synchronized QueueConfig getInstance(){
        if(instance == null){
            instance = new QueueConfig();
        }
        return instance;
    }

    /**
     * Validates first and parses second. On a valid schema it parses inside a try, and a finally
     * block always sets the layout and calls initPart3(). On an invalid schema it builds a
     * shortened error text and calls initPart3 with it. The context must be a LaunchActivity,
     * because both paths cast it.
     */
    public void setQueueConfig(Context context, JSONObject json){

        String errorMessage = null;
        ProcessingReport report = null;
        try {
            JsonSchemaFactory factory = JsonSchemaFactory.byDefault();
            // The beta build flag chooses which schema asset is used. The whole asset is read into
            // a buffer sized by available() and decoded as UTF-8.
            InputStream is = context.getAssets().open(BuildConfig.betaFunctions?"schema_config_beta.json":"schema_config.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String schemaStr = new String(buffer, "UTF-8");
            JsonNode schemaObj = JsonLoader.fromString(schemaStr);
            // The org.json object is turned back into text and parsed again, because the schema
            // validator works on Jackson JsonNode trees.
            JsonNode instance = JsonLoader.fromString(json.toString());
            JsonSchema jsonSchema = factory.getJsonSchema(schemaObj);
            report = jsonSchema.validate(instance);
            Log.d(TAG, report.toString());
        } catch (Exception e) {
            e.printStackTrace();
            errorMessage = e.toString();

        }

        // Parsing runs only when the report says the JSON is valid. A failed report, or an
        // exception during validation, goes to the else branch.
        if(report != null && report.isSuccess()){

            try {
                // getString, getBoolean and getInt throw JSONException when a key is missing,
                // which jumps to the catch below and marks the load failed. Keys read with the opt
                // methods fall back to defaults instead.
                shopCode = json.getString(KEY_globalConfig_shop_code);
                shopAddress = json.getString(KEY_globalConfig_shopaddress);
                shopAddressEN = json.getString(KEY_globalConfig_shopaddress_en);
                shopTel = json.getString(KEY_globalConfig_shop_tel);

                paxWarning = json.getString(KEY_globalConfig_paxwarning);
                password =  json.getString(KEY_globalConfig_password);
                adminPassword = json.getString(KEY_globalConfig_admin_password);
                ushersettingsScreenSaver = json.getString(KEY_globalConfig_ushersettings_ScreenSaver);
                queueInterruptable = json.getBoolean(KEY_globalConfig_queue_interruptable);
                backupIp = json.getString(KEY_globalConfig_backupip);
                // For example, a printFrom value of "abc" is stored as "A". An empty string would
                // make substring throw and fail the load.
                printFrom = json.getString(KEY_globalConfig_print_from).substring(0,1).toUpperCase();
                listNumPerPage = json.getInt(KEY_globalConfig_list_num);
                reviewNumPerPage = json.getInt(KEY_globalConfig_review_num);

                // When their keys are absent, inputTel, bookingEnable, hasIvrs and pageLayout
                // default to false.
                inputTel = json.optBoolean(KEY_globalConfig_input_tel, false);
                if(inputTel)
                    telPattern = json.getString(KEY_globalConfig_tel_pattern);

                hasBooking = json.optBoolean(KEY_globalConfig_hasBooking, false);
                vipTicketLabel = json.getString(KEY_globalConfig_vip_ticket_label);
                hasIvrs = json.optBoolean(KEY_globalConfig_hasIvrs, false);
                pageLayout = json.optBoolean(KEY_globalConfig_pageLayout, false);
                bookingMaxDays = json.getInt(KEY_globalConfig_bookingMaxDays);
                bookingIntervalInMin = json.getInt(KEY_globalConfig_bookingIntervalInMins);
                skipCalledTicketKeep = json.getInt(KEY_globalConfig_skipCalledTicketKeep);

                // Unlike the flags above, these two default to true when their keys are absent.
                // They also reset any value changed by the toggle methods.
                serviceEnabled = json.optBoolean(KEY_globalConfig_serviceEnabled, true);
                remoteQueuingEnabled = json.optBoolean(KEY_globalConfig_remoteQueuingEnabled, true);

                // The counter section is optional. Without it, counterList keeps its earlier value
                // and the saved counter preference is left alone.
                JSONObject counterObj = json.optJSONObject(KEY_globalConfig_counter);
                if(counterObj!=null) {

                    // The saved counter is stored in the ConfigManager preference file and falls
                    // back to the def_counter string resource.
                    SharedPreferences pref = ConfigManager.getInstance(context).getConfigPref();
                    JSONArray counterListArr = counterObj.getJSONArray(KEY_globalConfig_counter_list);
                    String curCounter = pref.getString(context.getString(R.string.pref_counter), context.getString(R.string.def_counter));
                    String firstCounter = "";
                    boolean found = false;

                    // A local list is built and then assigned, so this.counterList is replaced in
                    // one step rather than filled in place.
                    List<String> counterList = new ArrayList<>();

                    for (int i = 0; i < counterListArr.length(); i++) {
                        String counter = counterListArr.getString(i);
                        counterList.add(counter);
                        if (i == 0) {
                            firstCounter = counter;
                        }
                        // The configured counter name is compared with the saved counter as plain
                        // text.
                        if (curCounter.equals(counter))
                            found = true;
                    }

                    this.counterList = counterList;

                    // If the saved counter is not in the configured list, it is replaced by the
                    // first entry; for example, a saved "3" with the list ["1","2"] becomes "1".
                    // An empty list stores "". commit() writes the change before parsing
                    // continues.
                    if (!found) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(context.getString(R.string.pref_counter), firstCounter);
                        editor.commit();
                    }
                }

                // The queuetype array is required, and each entry must have prefix, label, min and
                // max.
                JSONArray queueTypeListJSON = json.getJSONArray(KEY_globalConfig_queuetype);
                List<TicketGroup> queueList = new ArrayList<>();
                for(int i=0;i<queueTypeListJSON.length();i++) {
                    JSONObject json_item = queueTypeListJSON.getJSONObject(i);

                    TicketGroup ticketGroupRange = new TicketGroup();
                    // The prefix ID is the entry's position written as text, so the third entry
                    // gets "2".
                    ticketGroupRange.setPrefixID( i + "");
                    ticketGroupRange.setPrefixLabel( json_item.getString(KEY_globalConfig_prefix));
                    ticketGroupRange.setQueueLabel( json_item.getString(KEY_globalConfig_label));
                    ticketGroupRange.setMin( json_item.getInt(KEY_globalConfig_min));
                    ticketGroupRange.setMax( json_item.getInt(KEY_globalConfig_max));
                    // Fastpass is on only when the value is exactly 1. A missing key reads as 0,
                    // which leaves fastpass off.
                    ticketGroupRange.setFastpass(json_item.optInt( KEY_globalConfig_fastpass )==1);
                    ticketGroupRange.setCategory( json_item.optString( KEY_globalConfig_category));

                    queueList.add(ticketGroupRange);
                }
                queueTypeList = queueList;

                // categoryList keeps the codes in JSON order and queueCategory maps each code to
                // its label. A repeated code appears twice in the list, but its label in the map
                // is overwritten by the later entry.
                JSONArray queueCategoryListJSON = json.optJSONArray(KEY_globalConfig_queueCategory);
                if(queueCategoryListJSON!=null) {
                    HashMap<String, String> queueCategories = new HashMap<>();
                    List<String> categoryList = new ArrayList<>();
                    for (int i = 0; i < queueCategoryListJSON.length(); i++) {
                        JSONObject queueCategory = queueCategoryListJSON.getJSONObject(i);
                        String code = queueCategory.getString(KEY_globalConfig_code);
                        String label = queueCategory.getString(KEY_globalConfig_label);
                        queueCategories.put(code, label);

                        categoryList.add(code);
                    }
                    this.queueCategory = queueCategories;
                    this.categoryList = categoryList;
                }

                // Periods must be parsed before the default quotas below, because time-based
                // quotas look up each period by code to get its from and to times.
                JSONArray periodJSONArr = json.optJSONArray(KEY_globalConfig_period);
                if(periodJSONArr!=null) {
                    ArrayList<Period> periodList = new ArrayList<>();
                    for (int i = 0; i < periodJSONArr.length(); i++) {
                        JSONObject currentPeriod = periodJSONArr.getJSONObject(i);
                        Period period = new Period();
                        period.setCode(currentPeriod.getString(KEY_globalConfig_period_code));
                        period.setLabel(currentPeriod.getString(KEY_globalConfig_period_label));
                        period.setFrom(currentPeriod.getString(KEY_globalConfig_period_from));
                        period.setTo(currentPeriod.getString(KEY_globalConfig_period_to));

                        // Eight slots are filled by position from the period's category array, and
                        // any slot past the array's length stays null. An array with more than
                        // eight entries throws and fails the load.
                        ArrayList<String>[] periodCategories = new ArrayList[8];
                        JSONArray periodCategoryList = currentPeriod.getJSONArray(KEY_globalConfig_period_category);
                        for (int j=0; j<periodCategoryList.length(); j++){
                            ArrayList<String> categories = new ArrayList<>();
                            JSONArray dayCategoryList = periodCategoryList.getJSONArray(j);
                            for (int k=0; k<dayCategoryList.length(); k++){
                                categories.add(dayCategoryList.getString(k));
                            }
                            periodCategories[j] = categories;
                        }
                        period.setCategory(periodCategories);
                        periodList.add(period);
                    }
                    this.periodList = periodList;
                }

                // Member levels are optional. Without them, memberList and memberLabels keep their
                // earlier values.
                JSONArray memberLevelJSONArr = json.optJSONArray(KEY_globalConfig_member_level);
                if(memberLevelJSONArr!=null) {
                    List<String> memberLevels = new ArrayList<>();
                    HashMap<String, String> memberLabels = new HashMap<>();
                    for (int i = 0; i < memberLevelJSONArr.length(); i++) {
                        JSONObject memberLevelJSONObj = memberLevelJSONArr.getJSONObject(i);
                        // The level is the first name returned by names() and the label is its
                        // value; for example, {"gold":"Gold"} adds level gold with label Gold. Any
                        // other keys in that object are not read.
                        String memberLevel = memberLevelJSONObj.names().getString(0);
                        String memberLabel = memberLevelJSONObj.getString(memberLevel);
                        memberLevels.add(memberLevel);
                        memberLabels.put(memberLevel, memberLabel);
                    }
                    this.memberList = memberLevels;
                    this.memberLabels = memberLabels;
                }

                // Each entry becomes a Quota, and the finished list replaces the default list in
                // QuotaListInstance. Entries whose unit is neither table nor time are skipped
                // without error.
                JSONArray defaultQuotasJSONArr = json.optJSONArray(KEY_globalConfig_default_quota);
                if(defaultQuotasJSONArr!=null) {
                    List<Quota> quotaList = new ArrayList<>();
                    for (int i=0; i<defaultQuotasJSONArr.length(); i++){
                        JSONObject defaultQuotaObj = defaultQuotasJSONArr.getJSONObject(i);
                        String unit = defaultQuotaObj.getString(KEY_globalConfig_unit);

                        // Because the pattern contains only letters, matches() works here as an
                        // exact comparison with "table".
                        if(unit.matches("table")) {
                            Quota quota = new Quota();
                            quota.setLabel(defaultQuotaObj.getString(KEY_globalConfig_label));
                            quota.setUnit(unit);
                            // The quota object's keys are period codes, and each must map to at
                            // least eight integers. Fewer than eight throws, and only the first
                            // eight are read.
                            JSONObject quotasJSONObj = defaultQuotaObj.getJSONObject(KEY_globalConfig_quota);
                            JSONArray quotaPeriodJSONArr = quotasJSONObj.names();
                            HashMap<String, int[]> quotaMap = new HashMap<>();
                            for (int j = 0; j < quotaPeriodJSONArr.length(); j++) {
                                String periodCode = quotaPeriodJSONArr.getString(j);
                                JSONArray quotasJSONArr = quotasJSONObj.getJSONArray(periodCode);
                                int[] quotaArray = new int[8];
                                for (int k = 0; k < 8; k++)
                                    quotaArray[k] = quotasJSONArr.getInt(k);
                                quotaMap.put(periodCode, quotaArray);
                            }
                            quota.setDefaultQuotaMap(quotaMap);
                            quota.setMin(defaultQuotaObj.getInt(KEY_globalConfig_min));
                            quota.setMax(defaultQuotaObj.getInt(KEY_globalConfig_max));
                            quotaList.add(quota);
                        } else if(unit.matches("time")){
                            Quota quota = new Quota();
                            quota.setUnit(unit);
                            JSONObject quotasJSONObj = defaultQuotaObj.getJSONObject(KEY_globalConfig_quota);
                            JSONArray quotaPeriodJSONArr = quotasJSONObj.names();
                            HashMap<String, int[]> quotaMap = new HashMap<>();
                            HashMap<String, ArrayList<String>> timeRangeMap = new HashMap<>();
                            for (int j = 0; j < quotaPeriodJSONArr.length(); j++) {
                                String periodCode = quotaPeriodJSONArr.getString(j);

                                // This looks the period up in the periodList parsed above, so the
                                // period codes used in quotas must also appear in the period
                                // array.
                                Period curPeriod = getPeriodByPeriodCode(periodCode);
                                String[] from = curPeriod.getFrom().split(":");
                                String[] to = curPeriod.getTo().split(":");
                                Calendar currentCal = Calendar.getInstance();
                                currentCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(from[0]));
                                currentCal.set(Calendar.MINUTE, Integer.parseInt(from[1]));
                                currentCal.set(Calendar.SECOND, 0);
                                Calendar toCal = Calendar.getInstance();
                                toCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(to[0]));
                                toCal.set(Calendar.MINUTE, Integer.parseInt(to[1]));
                                toCal.set(Calendar.SECOND, 0);

                                // A period that ends before it starts is treated as crossing
                                // midnight. For example, 22:00 to 01:00 moves the end to the next
                                // day, so the slots run 22:00 through 00:30 at a 30-minute
                                // interval.
                                if(toCal.before(currentCal))
                                    toCal.set(Calendar.DAY_OF_YEAR, toCal.get(Calendar.DAY_OF_YEAR)+1);

                                ArrayList<String> timeRangeArray = new ArrayList<>();
                                // A do-while always emits at least the start time. For example,
                                // 11:30 to 14:00 with a 30-minute interval gives 11:30, 12:00,
                                // 12:30, 13:00 and 13:30; the 14:00 step fails before() and stops
                                // the loop.
                                do {
                                    // Hours and minutes are padded to two digits, so 9:5 becomes
                                    // "09:05", matching the HH:mm form of the period times.
                                    String hour = "" + currentCal.get(Calendar.HOUR_OF_DAY);
                                    if(hour.length()==1)
                                        hour = "0" + hour;
                                    String minute = "" + currentCal.get(Calendar.MINUTE);
                                    if(minute.length()==1)
                                        minute = "0" + minute;
                                    timeRangeArray.add(hour + ":" + minute);
                                    // The interval comes from the shared instance's
                                    // bookingIntervalInMin. When this method runs on that
                                    // instance, the value is the one read earlier in this same
                                    // call.
                                    currentCal.add(Calendar.MINUTE, QueueConfig.getInstance().getBookingIntervalInMin());
                                } while(currentCal.before(toCal));


                                JSONArray quotasJSONArr = quotasJSONObj.getJSONArray(periodCode);
                                int[] quotaArray = new int[8];
                                for (int k = 0; k < 8; k++)
                                    quotaArray[k] = quotasJSONArr.getInt(k);
                                quotaMap.put(periodCode, quotaArray);
                                timeRangeMap.put(periodCode, timeRangeArray);
                            }
                            quota.setDefaultQuotaMap(quotaMap);
                            quota.setTimeRangeMap(timeRangeMap);
                            quotaList.add(quota);
                        }
                    }
                    QuotaListInstance.getInstance().setDefaultQuotaList(quotaList);
                }

                // The specialrequest object is required, and it must contain both a label array
                // and an active array.
                JSONObject specialRequestJSONObj = json.getJSONObject(KEY_globalConfig_specialRequest);
                JSONArray sRLabelJSONArr = specialRequestJSONObj.getJSONArray(KEY_globalConfig_specialRequest_label);
                JSONArray sRActiveJSONArr = specialRequestJSONObj.getJSONArray(KEY_globalConfig_specialRequest_active);
                specialRequest = new String[sRLabelJSONArr.length()];
                specialRequestActive = new int[sRActiveJSONArr.length()];
                for(int i=0; i<sRLabelJSONArr.length(); i++)
                    specialRequest[i] = sRLabelJSONArr.getString(i);
                for(int i=0; i<sRActiveJSONArr.length(); i++)
                    specialRequestActive[i] = sRActiveJSONArr.getInt(i);

                JSONObject soundJSONObj = json.optJSONObject(KEY_globalConfig_sound);
                if(soundJSONObj != null){
                    soundFrom = soundJSONObj.getString(KEY_globalConfig_sound_from).substring(0,1).toUpperCase();
                    soundList = new ArrayList<>();
                    JSONArray localeJSONArr = soundJSONObj.getJSONArray(KEY_globalConfig_locale);
                    for(int i=0; i<localeJSONArr.length(); i++){
                        JSONObject localeJSONObj = localeJSONArr.getJSONObject(i);
                        String localeCode = localeJSONObj.getString(KEY_globalConfig_locale_code);
                        String localeLocation = localeJSONObj.getString(KEY_globalConfig_locale_location);
                        // The rate is read as a string and parsed with Float.parseFloat, so a
                        // value that is not numeric throws and fails the load.
                        float localeRate = Float.parseFloat(localeJSONObj.getString(KEY_globalConfig_locale_rate));
                        boolean localeSpacing = localeJSONObj.getBoolean(KEY_globalConfig_locale_spacing);
                        Sound sound = new Sound(localeCode, localeLocation, localeRate, localeSpacing);
                        soundList.add(sound);
                    }
                }

                // This is the last step of the try, so the flag becomes true only when nothing
                // above threw.
                this.configLoadSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                setException(new Exception(e));
                configLoadSuccess = false;
            } finally {
                try {
                    this.layout = json.getString(KEY_globalConfig_layout);
                } catch (Exception e){
                    this.layout = "default";
                }
                ((LaunchActivity) context).initPart3();
            }

        } else {
            // failed schema validation
            errorMessage = report != null ? report.toString() : errorMessage;
            // The full report text, or the exception text, is written to the error log before it
            // is shortened for display.
            LogWriter.getInstance().appendErrorToLog(context, errorMessage, false);
            // For a schema report, only the text from "error:" up to just before "level:" is kept.
            // An exception message from the validation step is passed through untrimmed.
            if (report != null)
                errorMessage = errorMessage.substring(errorMessage.indexOf("error:"), errorMessage.indexOf("level:"));
            // The localized schema-failure text is prefixed to the message. This path never sets
            // configLoadSuccess, so the flag keeps its previous value.
            errorMessage = context.getString(R.string.error_schema_failed) + errorMessage;
            LaunchActivity activity = (LaunchActivity) context;
            activity.initPart3(errorMessage);

        }

    }

    /**
     * Reports whether the last parse finished. It is false before any load and after a parse that
     * throws, and the schema-failure path leaves it unchanged.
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
    /**
     * The prefix argument is the list index, which equals the prefix ID assigned at parse time.
     */
    public String getPrefixByPrefixId (int prefix){
        return queueTypeList.get(prefix).getPrefixLabel();
    }
    /**
     * Returns the prefix of the first group whose min to max range contains numOfPpl, where a max
     * of -1 means no upper bound. For example, with groups A 1 to 2, B 3 to 4 and C 5 to -1, a
     * party of 4 gives B and 10 gives C. A value no group covers, such as 0, falls back to the
     * last group, so the list must not be empty.
     */
    public String getTicketColumn (int numOfPpl){
        for(int i=0; i<queueTypeList.size(); i++){
            TicketGroup curGroup = queueTypeList.get(i);
            if(numOfPpl >= curGroup.getMin() && (numOfPpl <= curGroup.getMax() || curGroup.getMax() == -1))
                return curGroup.getPrefixLabel();
        }
        return queueTypeList.get(queueTypeList.size()-1).getPrefixLabel();
    }
    /**
     * Uses the same first-match rule and last-group fallback as getTicketColumn, but returns the
     * queue label instead of the prefix.
     */
    public String getTicketLabel (int numOfPpl){
        for(int i=0; i<queueTypeList.size(); i++){
            TicketGroup curGroup = queueTypeList.get(i);
            if(numOfPpl >= curGroup.getMin() && (numOfPpl <= curGroup.getMax() || curGroup.getMax()==-1))
                return curGroup.getQueueLabel();
        }
        return queueTypeList.get(queueTypeList.size()-1).getQueueLabel();
    }

    /**
     * True when at least one group had fastpass set to 1 in the config.
     */
    public boolean hasFastPass(){
        for(int i=0; i<queueTypeList.size(); i++){
            TicketGroup curGroup = queueTypeList.get(i);
            if(curGroup.isFastpass())
                return true;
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

    public String getVipTicketLabel(){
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
    public Exception getException(){
        return this.exception;
    }

    public void setException(Exception e) {
        this.exception = e;
    }

    /**
     * Returns a new empty list when no periods are loaded, without storing it, so adding to the
     * returned list changes nothing here.
     */
    public List<Period> getPeriodList() {
        return periodList==null?new ArrayList<Period>():periodList;
    }

    /**
     * String.matches() treats search as a regular expression that must match the whole code. A
     * plain code therefore finds only an exact match. Returns null when no period matches or none
     * are loaded.
     */
    public Period getPeriodByPeriodCode(String search){
        if(periodList != null) {
            for (Period period : periodList) {
                if (period.getCode().matches(search))
                    return period;
            }
        }
        return null;
    }

    public List<String> getMemberList() {
        return memberList;
    }

    public boolean hasIvrs(){
        return hasIvrs;
    }

    public HashMap<String, String> getMemberLabels() {
        return memberLabels;
    }

    /**
     * Finds the period that starts soonest after the given time of day, and wraps to the earliest
     * period of the day when none starts later. For example, with periods starting at 11:00 and
     * 18:00, 12:30 gives the 18:00 period and 20:15 gives the 11:00 period. It reads periodList
     * directly, so periods must have been loaded.
     */
    public Period getNextPeriod(Calendar cal) {
        String calHour = "" + cal.get(Calendar.HOUR_OF_DAY);
        if(calHour.length()==1)
            calHour = "0" + calHour;
        String calMin = "" + cal.get(Calendar.MINUTE);
        if(calMin.length()==1)
            calMin = "0" + calMin;
        // Times are compared as text, which orders correctly only because both sides are
        // zero-padded HH:mm, such as "09:05" compared with "11:00".
        String calTime = calHour + ":" + calMin;
        Period nextPeriod = null;
        Period firstPeriod = null;
        for(int i=0; i<periodList.size(); i++){
            Period curPeriod = periodList.get(i);
            // Only periods starting strictly later qualify, so a period starting exactly at the
            // given minute is not picked. The check after this block runs for every period,
            // tracking the earliest start overall as the fallback.
            if(calTime.compareTo(curPeriod.getFrom()) < 0) {
                if(nextPeriod == null)
                    nextPeriod = curPeriod;
                else if(curPeriod.getFrom().compareTo(nextPeriod.getFrom()) < 0)
                    nextPeriod = curPeriod;
            } if(firstPeriod == null)
                firstPeriod = curPeriod;
            else if(curPeriod.getFrom().compareTo(firstPeriod.getFrom()) < 0)
                firstPeriod = curPeriod;
        }
        // No period starts later today, so the earliest one is used as the next period.
        if(nextPeriod == null)
            nextPeriod = firstPeriod;
        return nextPeriod;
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

    /**
     * Set from serviceEnable on each load, and true when the key is absent.
     */
    boolean serviceEnabled;
    public boolean getServiceEnabled(){
        return serviceEnabled;
    }
    /**
     * Flips only the in-memory flag. The next setQueueConfig call resets it from the JSON.
     */
    public void toggleServiceEnabled(){
        serviceEnabled = !serviceEnabled;
    }

    public boolean getRemoteQueuingEnabled(){
        return remoteQueuingEnabled;
    }
    /**
     * Flips only the in-memory flag. The next setQueueConfig call resets it from
     * remoteQueuingEnable, which defaults to true.
     */
    public void toggleRemoteQueuingEnabled(){
        remoteQueuingEnabled = !remoteQueuingEnabled;
    }

    public String[] getSpecialRequest() {
        return specialRequest;
    }

    public int[] getSpecialRequestActive() {
        return specialRequestActive;
    }

}
