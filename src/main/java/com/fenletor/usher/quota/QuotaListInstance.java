/*
 * Keeps process-wide quota data for a calendar: a default quota list, plus custom quotas and
 * full-book markers for each date string, parsed from a JSON object. getInstance lazily creates
 * the single shared object and destroyInstance drops it, so the next getInstance starts with empty
 * collections. setCustomQuotaList rebuilds the per-date data and asks the registered fragment to
 * redraw. getQuotaList and isFullBook then answer for a given day and period, and getQuotaList
 * falls back to getDefaultQuotaList, which expands time-based default quotas into one entry per
 * time range.
 */
package com.fenletor.usher.quota;

import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.fenletor.usher.common.CommonUtils;
import com.fenletor.usher.ui.FragmentQuota;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuotaListInstance {

    private static final String KEY_period = "period";
    private static final String KEY_full = "full";
    private static final String KEY_id = "id";
    private static final String KEY_label = "label";
    private static final String KEY_quota = "quota";
    private static final String KEY_unit = "unit";
    private static final String KEY_min = "min";
    private static final String KEY_max = "max";

    private static QuotaListInstance instance;

    /**
     * Receives refreshQuotaUI at the end of every setCustomQuotaList call; while null, no refresh
     * happens.
     */
    private FragmentQuota fragmentQuota;
    private List<Quota> defaultQuotaList = new ArrayList<>();
    private List<String> customQuotaDate = new ArrayList<>();

    private HashMap<String, List<Quota>> customQuotaMap = new HashMap<>();
    private HashMap<String, List<Quota>> fullBookMap = new HashMap<>();


    public static QuotaListInstance getInstance(){
        if(instance == null)
            instance = new QuotaListInstance();
        return instance;
    }

    public static void destroyInstance(){
        if(instance != null)
            instance = null;
    }

    public void setFragmentQuota(FragmentQuota fragmentQuota){
        this.fragmentQuota = fragmentQuota;
    }

    /**
     * All three collections are replaced before parsing. If an entry fails to parse, dates already
     * read stay in place and the UI is still refreshed. An empty object also ends with empty
     * collections and a refresh.
     */
    public void setCustomQuotaList(JSONObject customQuotaObject){
        this.customQuotaDate = new ArrayList<>();
        this.customQuotaMap = new HashMap<>();
        this.fullBookMap = new HashMap<>();
        try {
            JSONArray dateArray = customQuotaObject.names();
            for(int i=0; i<dateArray.length(); i++){
                String date = dateArray.getString(i);
                List<Quota> quotaList = new ArrayList<>();
                List<Quota> fullBookList = new ArrayList<>();
                JSONArray arrayQuota = customQuotaObject.getJSONArray(date);
                // An entry carrying the full key goes only to the full-book list, and only when
                // its value is true; when false it is dropped. An entry without that key needs id,
                // label, unit and quota, and also min and max when the unit is table.
                for(int j=0; j<arrayQuota.length(); j++){
                    Quota newQuota = new Quota();
                    JSONObject quotaObject = arrayQuota.getJSONObject(j);
                    newQuota.setPeriodCode(quotaObject.getString(KEY_period));
                    if(quotaObject.has(KEY_full)){
                        newQuota.setFullBook(quotaObject.getBoolean(KEY_full));
                        if(newQuota.isFullBook())
                            fullBookList.add(newQuota);

                    }else{
                        newQuota.setId(quotaObject.getString(KEY_id));
                        newQuota.setLabel(quotaObject.getString(KEY_label));
                        String unit = quotaObject.getString(KEY_unit);
                        newQuota.setUnit(unit);
                        newQuota.setTodaysQuota(quotaObject.getInt(KEY_quota));
                        // matches is a whole-string regex test, so for this literal it behaves
                        // like equals("table").
                        if(unit.matches("table")){
                            newQuota.setMin(quotaObject.getInt(KEY_min));
                            newQuota.setMax(quotaObject.getInt(KEY_max));
                        }
                        quotaList.add(newQuota);
                    }
                }
                // A date is recorded only after all of its entries parse, so a failing date leaves
                // no partial list, and the dates after it are not read.
                customQuotaDate.add(date);
                customQuotaMap.put(date, quotaList);
                fullBookMap.put(date, fullBookList);
            }

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(fragmentQuota != null)fragmentQuota.refreshQuotaUI();
        }
    }

    /**
     * When any default quota has the time unit, a new list is built: table quotas are kept, time
     * quotas are expanded by the loop below, and quotas with any other unit are left out. Without
     * a time quota, the stored list itself is returned, so a caller that changes it changes the
     * defaults.
     */
    public List<Quota> getDefaultQuotaList(String periodCode){
        Quota timeQuota = hasTimeUnitQuota();
        if(timeQuota != null){
            List<Quota> list = new ArrayList<>();
            for(Quota quota : defaultQuotaList){
                if(quota.getUnit().matches("table"))list.add(quota);
                else if(quota.getUnit().matches("time")){
                    // One quota entry per time range of this period, labelled with the range
                    for(int i=0;  i< quota.getTimeRangeMap().get(periodCode).size(); i++){
                        // The copy shares the time range map with the original, but setLabel
                        // changes only the copy's label, so the default quota keeps its own label.
                        // With two ranges for the period, two copies are added in range order.
                        Quota timeQuotaItem = new Quota(quota);
                        timeQuotaItem.setLabel(timeQuotaItem.getTimeRangeMap().get(periodCode).get(i));
                        list.add(timeQuotaItem);
                    }

                }
            }
            return list;

        }else{
            return defaultQuotaList;
        }
    }

    /**
     * Stores the caller's list by reference, so later changes to it show up in getDefaultQuotaList
     * and hasTimeUnitQuota.
     */
    public void setDefaultQuotaList(List<Quota> quotaList){
        this.defaultQuotaList = quotaList;
    }

    /**
     * periodCode is compared by equals(). Defaults are returned when the date
     * has no custom quotas or none for this period.
     */
    public List<Quota> getQuotaList(CalendarDay day, String periodCode){
        // Custom quotas are found only when this formatted string equals a key of the JSON object
        // that was passed to setCustomQuotaList.
        String date = CommonUtils.getFormattedDate(day);
        if(customQuotaMap.containsKey(date)){
            List<Quota> list = customQuotaMap.get(date);
            List<Quota> periodList = new ArrayList<>();
            for(int i=0; i<list.size(); i++){
                Quota quota = list.get(i);
                if(quota.getPeriodCode().equals(periodCode)) periodList.add(quota);
            }
            //If no custom quota can be found for this period, return default quota
            if(periodList.size() == 0)return getDefaultQuotaList(periodCode);
            else return periodList;
        }else{
            return getDefaultQuotaList(periodCode);
        }
    }

    /**
     * True when any full-book entry stored for the date has the given period; a date without
     * custom data gives false.
     */
    public boolean isFullBook(CalendarDay day, String periodCode){
        String date = CommonUtils.getFormattedDate(day);
        boolean isFullBook = false;
        if(fullBookMap.containsKey(date)){
            List<Quota> list = fullBookMap.get(date);
            for(Quota quota:list){
                if(quota.getPeriodCode().equals(periodCode))isFullBook = true;
            }
        }
        return isFullBook;
    }

    public List<String> getCustomQuotaDate(){
        return customQuotaDate;
    }

    /**
     * Returns the first default quota whose unit is exactly time, or null. getDefaultQuotaList
     * uses the result only as a yes-or-no test.
     */
    public Quota hasTimeUnitQuota(){
        for(Quota quota: defaultQuotaList){
            if(quota.getUnit().matches("time")){
                return quota;
            }
        }
        return null;
    }


}
