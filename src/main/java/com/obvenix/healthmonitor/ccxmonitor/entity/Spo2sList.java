/*
 * Holds Spo2 readings in two public collections: ITEMS keeps insertion order, and ITEM_MAP indexes
 * the readings by session id. addItem fills both at once.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class serves as the list of Spo2s
 */
public class Spo2sList {

    public List<Spo2> ITEMS = new ArrayList<Spo2>();
    public Map<Long, Spo2> ITEM_MAP = new HashMap<Long, Spo2>();

    public Spo2sList() {
    }

    public void addItem(Spo2 item) {
        ITEMS.add(item);
        // A second item with the same session id is listed twice in ITEMS but replaces the earlier
        // map entry, so the two collections can differ in size.
        ITEM_MAP.put(item.getSessionId(), item);
    }

    public static final Calendar getCal(int year, int month, int day, int hour, int min, int sec) {

        // GregorianCalendar uses the default time zone and zero-based months, so getCal(2020, 0,
        // 5, 9, 30, 0) is 5 January at 09:30:00.
        GregorianCalendar gc = new GregorianCalendar(year, month, day, hour, min, sec);

        return gc;
    }

}
