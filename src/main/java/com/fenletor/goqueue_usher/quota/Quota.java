/*
 * Holds one quota entry: id, label, unit, today's count, period code, full-book flag and min/max
 * bounds. It also keeps per-period default counts and time ranges in two maps. The copy
 * constructor shares those two maps rather than copying them; QuotaListInstance relies on this
 * when it clones a time-unit quota once per time range and changes only the label. isDefault
 * records which setter ran last: setDefaultQuotaMap sets it and setTodaysQuota clears it.
 */
package com.fenletor.goqueue_usher.quota;

import com.fenletor.goqueue_usher.model.PostWebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;

public class Quota {
    /**
     * Keyed by period code; getDefaultQuotaList returns null for a period with no entry.
     */
    private HashMap<String, int[]> defaultQuotaMap = new HashMap<>();
    /**
     * Keyed by period code; each list holds labels, and each label becomes one cloned quota when
     * the defaults are expanded.
     */
    private HashMap<String, ArrayList<String>> timeRangeMap = new HashMap<>();
    PostWebServiceListener listener;

    private String id;
    private String label;
    private String unit;
    private int todaysQuota;
    private boolean isFullBook;
    private String periodCode;

    private int min;
    private int max;

    private boolean isDefault;

    public Quota() {
    }

    /**
     * The two maps are shared by reference, so a change to a map made through the copy also shows
     * in the original.
     */
    public Quota(Quota aQuota) {
        this.id = aQuota.id;
        this.label = aQuota.label;
        this.unit = aQuota.unit;
        this.todaysQuota = aQuota.todaysQuota;
        this.isFullBook = aQuota.isFullBook;
        this.periodCode = aQuota.periodCode;

        this.defaultQuotaMap = aQuota.defaultQuotaMap;
        this.timeRangeMap = aQuota.timeRangeMap;

        this.min = aQuota.min;
        this.max = aQuota.max;

        this.isDefault = aQuota.isDefault;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getTodaysQuota() {
        return todaysQuota;
    }

    public boolean isFullBook() {
        return isFullBook;
    }

    public void setFullBook(boolean fullBook) {
        isFullBook = fullBook;
    }

    public String getPeriodCode() {
        return periodCode;
    }

    public void setPeriodCode(String periodCode) {
        this.periodCode = periodCode;
    }

    /**
     * Clears isDefault, so a quota whose default map was set earlier reads as non-default after
     * this call.
     */
    public void setTodaysQuota(int todaysQuota) {
        this.todaysQuota = todaysQuota;
        this.isDefault = false;
    }

    public int[] getDefaultQuotaList(String periodCode) {
        return defaultQuotaMap.get(periodCode);
    }

    /**
     * Sets isDefault; calling setTodaysQuota afterwards clears it again.
     */
    public void setDefaultQuotaMap(HashMap<String, int[]> defaultQuotaMap) {
        this.defaultQuotaMap = defaultQuotaMap;
        this.isDefault = true;
    }

    public HashMap<String, ArrayList<String>> getTimeRangeMap() {
        return timeRangeMap;
    }

    public void setTimeRangeMap(HashMap<String, ArrayList<String>> timeRangeMap) {
        this.timeRangeMap = timeRangeMap;
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public PostWebServiceListener getPostWebServiceListener() {
        return listener;
    }

    public void setPostWebServiceListener(PostWebServiceListener listener) {
        this.listener = listener;
    }
}
