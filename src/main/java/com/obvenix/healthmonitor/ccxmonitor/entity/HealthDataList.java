package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Array of HealthData objects
 */
public class HealthDataList {

    // HealthData items
    public List<HealthData> ITEMS = new ArrayList<HealthData>();
    // Hash map of items, by session ID
    public Map<Long, HealthData> ITEM_MAP = new HashMap<Long, HealthData>();

    /**
     * Add a HealthData item to list
     * @param item HealthData object
     */
    public void addItem(HealthData item) {
        ITEMS.add(item);
        // Items with the same session ID overwrite each other in ITEM_MAP, but all of them stay in
        // ITEMS. A null session ID is stored under the null key.
        ITEM_MAP.put(item.getSessionId(), item);
    }

    /**
     * Return Calendar for given arguments
     * @param year Year
     * @param month Month
     * @param dayOfMonth Day of month
     * @param hourOfDay Hour of day
     * @param minute Minute
     * @param second Second
     * @return Calendar object
     */
    public static final Calendar getCal(int year, int month, int dayOfMonth, int hourOfDay, int minute, int second) {
        // GregorianCalendar counts months from 0, so month 0 is January.
        return new GregorianCalendar(year, month, dayOfMonth, hourOfDay, minute, second);
    }

}
