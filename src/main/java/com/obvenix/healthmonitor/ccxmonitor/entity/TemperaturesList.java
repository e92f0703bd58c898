/*
 * Holds Temperature readings in two public collections: ITEMS keeps insertion order, and ITEM_MAP
 * indexes the readings by session id. addItem fills both together.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class serves as the list of Temperatures
 */
public class TemperaturesList {

    public List<Temperature> ITEMS = new ArrayList<Temperature>();
    public Map<Long, Temperature> ITEM_MAP = new HashMap<Long, Temperature>();

    public TemperaturesList() {
    }

    public void addItem(Temperature item) {
        ITEMS.add(item);
        // A duplicate session id adds a second entry to ITEMS but overwrites the map entry, so
        // ITEMS can end up larger than ITEM_MAP.
        ITEM_MAP.put(item.getSessionId(), item);
    }

    public static final Calendar getCal(int year, int month, int day, int hour, int min, int sec) {

        // Builds the calendar in the default time zone with zero-based months, so getCal(2021, 11,
        // 31, 23, 59, 59) is 31 December at 23:59:59.
        GregorianCalendar gc = new GregorianCalendar(year, month, day, hour, min, sec);

        return gc;
    }

}
