package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Array of EventNotification objects
 */
public class EventNotificationsList {
    // EventNotification items
    public List<EventNotification> ITEMS = new ArrayList<EventNotification>();
    // Hash map of items, by ID
    public Map<Long, EventNotification> ITEM_MAP = new HashMap<Long, EventNotification>();

    /**
     * Add an EventNotification item to list
     * @param item EventNotification object
     */
    public void addItem(EventNotification item) {
        ITEMS.add(item);
        // An item whose event ID is already present replaces the older entry in ITEM_MAP, but both
        // stay in ITEMS, so the list can hold more entries than the map.
        ITEM_MAP.put(item.getEventId(), item);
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
        // GregorianCalendar counts months from 0, so month 0 is January; the fields are read in
        // the default time zone.
        return new GregorianCalendar(year, month, dayOfMonth, hourOfDay, minute, second);
    }

}
