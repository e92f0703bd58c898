package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Array of horizontal scroll items
 */
public class HorizontalScrollItemsList<T extends ListViewRowEntity> {

    // Scroll items
    public List<T> ITEMS = new ArrayList<T>();
    // Hash map of items, by ID
    public Map<Long, T> ITEM_MAP = new HashMap<Long, T>();

    /**
     * Add an item to list
     * @param item List view row entity
     */
    public void addItem(T item) {
        ITEMS.add(item);
        // Keyed by getId(), which for HealthData is the session ID. A repeated ID replaces the map
        // entry, but both items stay in ITEMS.
        ITEM_MAP.put(item.getId(), item);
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
