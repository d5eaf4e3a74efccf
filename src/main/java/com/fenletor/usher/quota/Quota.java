/*
 * Holds one quota entry: its id, label, unit, period code, a numeric quota, min and max values, a
 * full-book flag, default quota arrays keyed by period code and time range lists keyed by period
 * code. Callers fill an entry through setters after the no-argument constructor, or clone one with
 * the copy constructor and then change the copy's scalar fields. The isDefault flag records which
 * of setTodaysQuota and setDefaultQuotaMap was called last.
 */
package com.fenletor.usher.quota;

import com.fenletor.usher.model.PostWebServiceListener;

import java.util.ArrayList;
import java.util.HashMap;

public class Quota {

    private HashMap<String, int[]> defaultQuotaMap = new HashMap<>();
    private HashMap<String, ArrayList<String>> timeRangeMap = new HashMap<>();

    private int todaysQuota, min, max;
    private boolean isFullBook, isDefault;
    private String id, label, unit, periodCode;

    /**
     * Read and written only through its getter and setter; no method here invokes it.
     */
    PostWebServiceListener listener;




    public Quota(){

    }

    /**
     * Copies the scalar fields but assigns both maps by reference, so the copy and the original
     * share the same map objects. The listener is not carried over.
     */
    public Quota(Quota quota){
        this.id = quota.id;
        this.label = quota.label;
        this.unit = quota.unit;
        this.todaysQuota = quota.todaysQuota;
        this.isFullBook = quota.isFullBook;
        this.periodCode = quota.periodCode;
        this.defaultQuotaMap = quota.defaultQuotaMap;
        this.timeRangeMap = quota.timeRangeMap;
        this.min = quota.min;
        this.max = quota.max;
        this.isDefault = quota.isDefault;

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
        return this.todaysQuota;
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
     * Marks the entry as non-default; a later setDefaultQuotaMap call sets the flag back to true.
     */
    public void setTodaysQuota(int quota) {
        this.todaysQuota = quota;
        this.isDefault = false;
    }

    /**
     * Returns null when no array is stored for the period code.
     */
    public int[] getDefaultQuotaList(String periodCode){
        return defaultQuotaMap.get(periodCode);
    }

    public void setDefaultQuotaMap(HashMap<String, int[]> defaultQuotaMap){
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

    public boolean isDefault(){
        return isDefault;
    }

    public PostWebServiceListener getPostWebServiceListener() {
        return listener;
    }

    public void setPostWebServiceListener(PostWebServiceListener listener) {
        this.listener = listener;
    }
}
