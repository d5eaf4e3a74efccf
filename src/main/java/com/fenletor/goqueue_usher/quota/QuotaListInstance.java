/*
 * Keeps process-wide quota state: a default quota list, plus per-date custom quotas and full-book
 * markers parsed from a JSON object keyed by date. setCustomQuotaList replaces the custom state
 * and then asks the registered fragment to refresh. getQuotaList and isFullBook look up a calendar
 * day by its formatted date string and a period code. When the date or period has no custom quota,
 * getQuotaList falls back to the default list. A default list that contains a time-unit quota is
 * expanded into one quota per time range of the period.
 */
package com.fenletor.goqueue_usher.quota;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.fenletor.goqueue_usher.common.CommonUtils;
import com.fenletor.goqueue_usher.ui.FragmentQuota;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotaListInstance {
    // JSON keys
    private static final String KEY_id = "id";
    private static final String KEY_label = "label";
    private static final String KEY_unit = "unit";
    private static final String KEY_quota = "quota";
    private static final String KEY_full = "full";
    private static final String KEY_period = "period";
    private static final String KEY_min = "min";
    private static final String KEY_max = "max";

    /**
     * Created lazily by getInstance; destroyInstance drops it, so the next call starts with empty
     * collections.
     */
    private static QuotaListInstance instance;

    /**
     * Refreshed at the end of every setCustomQuotaList call; while null, no refresh happens.
     */
    private FragmentQuota fragmentQuota;

    private List<Quota> defaultQuotaList = new ArrayList<>();
    private List<String> customQuotaDate = new ArrayList<>();
    private HashMap<String, List<Quota>> customQuotaMap = new HashMap<>();
    /**
     * Per date, this holds only entries whose full flag was true; entries with full set to false
     * land in neither map.
     */
    private HashMap<String, List<Quota>> fullBookMap = new HashMap<>();

    public static QuotaListInstance getInstance() {
        if (instance == null) instance = new QuotaListInstance();
        return instance;
    }

    public static void destroyInstance() {
        if (instance != null) {
            instance = null;
        }
    }

    public void setFragmentQuota(FragmentQuota fragment) {
        fragmentQuota = fragment;
    }

    /**
     * All three collections are replaced before parsing. If an exception is thrown partway, dates
     * parsed so far are kept and the UI is still refreshed.
     */
    public void setCustomQuotaList(JSONObject response) {
        customQuotaDate = new ArrayList<>();
        customQuotaMap = new HashMap<>();
        fullBookMap = new HashMap<>();
        try {
            JSONArray quotaDatesJSONArr = response.names();
            if (quotaDatesJSONArr == null) quotaDatesJSONArr = new JSONArray();
            for (int j = 0; j < quotaDatesJSONArr.length(); j++) {
                String date = quotaDatesJSONArr.getString(j);

                List<Quota> quotaList = new ArrayList<>();
                List<Quota> fullBookList = new ArrayList<>();
                // Each key is a date and its value must be an array; a non-array value throws and
                // ends parsing at that date.
                JSONArray curDateQuotaJSONArr = response.getJSONArray(date);
                for (int i = 0; i < curDateQuotaJSONArr.length(); i++) {
                    Quota quota = new Quota();
                    JSONObject curDateQuotaJSONObj = curDateQuotaJSONArr.getJSONObject(i);
                    quota.setPeriodCode(curDateQuotaJSONObj.getString(KEY_period));
                    // An entry carrying the full key is treated only as a full-book marker; no id,
                    // label or count is read from it.
                    if (curDateQuotaJSONObj.has(KEY_full)) {
                        quota.setFullBook(curDateQuotaJSONObj.getBoolean(KEY_full));
                        if (quota.isFullBook()) {
                            fullBookList.add(quota);
                        }
                    } else {
                        quota.setId(curDateQuotaJSONObj.getString(KEY_id));
                        quota.setLabel(curDateQuotaJSONObj.getString(KEY_label));

                        String unit = curDateQuotaJSONObj.getString(KEY_unit);
                        quota.setUnit(unit);
                        quota.setTodaysQuota(curDateQuotaJSONObj.getInt(KEY_quota));

                        // matches applies a regex to the whole string; with no metacharacters this
                        // is an exact match on "table", and only table units read min and max.
                        if (unit.matches("table")) {
                            quota.setMin(curDateQuotaJSONObj.getInt(KEY_min));
                            quota.setMax(curDateQuotaJSONObj.getInt(KEY_max));
                        }

                        quotaList.add(quota);
                    }
                }
                // The date is recorded only after its whole array has parsed, so a date that fails
                // is absent from all three collections.
                customQuotaDate.add(date);
                customQuotaMap.put(date, quotaList);
                fullBookMap.put(date, fullBookList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fragmentQuota != null) {
                fragmentQuota.refreshQuotaUI();
            }
        }
    }

    /**
     * Table-unit quotas are kept as they are. Each time-unit quota becomes one copy per label in
     * its time ranges for the period, and quotas of any other unit are dropped. Example: defaults
     * [table T, time X], where X has two labels for the period, give [T, X(label1), X(label2)].
     * When there is no time-unit quota, the stored list itself is returned, not a copy.
     */
    public List<Quota> getDefaultQuotaList(String periodCode) {
        Quota timeQuota = hasTimeUnitQuota();
        if (timeQuota != null) {
            List<Quota> defaultQuotaListHandleTime = new ArrayList<>();
            for (Quota curQuota : defaultQuotaList) {
                if (curQuota.getUnit().matches("table")) {
                    defaultQuotaListHandleTime.add(curQuota);
                } else if (curQuota.getUnit().matches("time")) {
                    // The time range map must hold an entry for periodCode.
                    for (int i = 0; i < curQuota.getTimeRangeMap().get(periodCode).size(); i++) {
                        // The copies share the time range map, so only the label differs between
                        // them.
                        Quota quota = new Quota(curQuota);
                        quota.setLabel(quota.getTimeRangeMap().get(periodCode).get(i));
                        defaultQuotaListHandleTime.add(quota);
                    }
                }
            }
            return defaultQuotaListHandleTime;
        } else {
            return defaultQuotaList;
        }
    }

    public void setDefaultQuotaList(List<Quota> defaultQuotaList) {
        this.defaultQuotaList = defaultQuotaList;
    }

    public List<Quota> getQuotaList(CalendarDay date, String periodCode) {
        String dateString = CommonUtils.getFormattedDate(date);
        if (customQuotaMap.containsKey(dateString)) {
            // use custom quota
            List<Quota> targetQuotaList = customQuotaMap.get(dateString);
            List<Quota> customQuotaListTargetPeriod = new ArrayList<>();
            for (int i = 0; i < targetQuotaList.size(); i++) {
                Quota quota = targetQuotaList.get(i);
                // The period argument is applied as a regular expression to each stored code.
                if (quota.getPeriodCode().matches(periodCode)) {
                    customQuotaListTargetPeriod.add(quota);
                }
            }

            // A date that has only full-book markers also has an empty list here, so it falls back
            // to the defaults.
            if (customQuotaListTargetPeriod.size() == 0) {
                // no quota for this period, use default
                return getDefaultQuotaList(periodCode);
            } else {
                return customQuotaListTargetPeriod;
            }
        } else {
            // use default quota
            return getDefaultQuotaList(periodCode);
        }
    }

    /**
     * True when any full-book marker for the date has a matching period code; dates absent from
     * the map are never full.
     */
    public boolean isFullBook(CalendarDay date, String periodCode) {
        String dateString = CommonUtils.getFormattedDate(date);
        boolean isFullBook = false;
        if (fullBookMap.containsKey(dateString))
            for (Quota quota : fullBookMap.get(dateString)) {
                if (quota.getPeriodCode().matches(periodCode))
                    isFullBook = true;
            }
        return isFullBook;
    }

    public List<String> getCustomQuotaDate() {
        return customQuotaDate;
    }

    /**
     * Returns the first default quota whose unit is exactly "time", or null if there is none.
     */
    public Quota hasTimeUnitQuota() {
        for (Quota quota : defaultQuotaList) {
            if (quota.getUnit().matches("time")) {
                return quota;
            }
        }

        return null;
    }


}
