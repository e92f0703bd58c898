/*
 * Collects BP readings in an ordered list and in a map keyed by session id, both kept in step by
 * addItem.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BPsList {

    public List<BP> ITEMS = new ArrayList<BP>();

    public Map<Long, BP> ITEM_MAP = new HashMap<Long, BP>();

    /**
     * If two readings share a session id, the list keeps both and the map keeps only the later
     * one.
     */
    public void addItem(BP bp) {
        ITEMS.add(bp);
        ITEM_MAP.put(bp.getSessionId(), bp);
    }

    /**
     * GregorianCalendar months start at zero, so m = 0 gives January.
     */
    public static final Calendar getCal(int y, int m, int d, int hh, int mm, int ss){
        return new GregorianCalendar(y, m, d, hh, mm, ss);
    }
}
