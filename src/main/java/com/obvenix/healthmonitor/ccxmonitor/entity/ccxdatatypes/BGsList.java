package com.obvenix.healthmonitor.ccxmonitor.entity.ccxdatatypes;

import com.obvenix.healthmonitor.ccxmonitor.entity.BG;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class serves as the list of blood glucose readings
 */
public class BGsList {

    public List<BG> ITEMS = new ArrayList<BG>();
    public Map<Long, BG> ITEM_MAP = new HashMap<Long, BG>();

    /**
     * ITEM_MAP is keyed by session id. A repeated id replaces the map entry, but ITEMS keeps both.
     */
    public void addItem(BG item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.getSessionId(), item);
    }
}
