package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class providing emergency items content for user interfaces.
 * <p>
 */
public class EmergenciesList {

	/**
	 * A list of emergency items.
	 */
	public List<Emergency> ITEMS = new ArrayList<Emergency>();

	/**
	 * A map of emergency items, by event ID.
	 */
	public Map<Long, Emergency> ITEM_MAP = new HashMap<Long, Emergency>();

	/**
	 * Keyed by event id. A repeated id appears twice in ITEMS, but ITEM_MAP keeps only the newest
	 * item.
	 */
	public void addItem(Emergency item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.getEventId(), item);
	}
	
	/**
	 * Month is zero-based as in GregorianCalendar: month 0 is January.
	 */
	public static final Calendar getCal (int year, int month, int dayOfMonth,
			   int hourOfDay, int min, int sec) {
		
		return new GregorianCalendar(year, month, dayOfMonth,
				   hourOfDay, min, sec);
		
	}
}
