package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class providing Ecg items content for user interfaces.
 * 
 */
public class EcgsList {

	/**
	 * List of ecg records for rendering in the interface.
	 */
	public List<Ecg> ITEMS = new ArrayList<Ecg>();

	/**
	 * A map of ecg items, by ID.
	 */
	public Map<Long, Ecg> ITEM_MAP = new HashMap<Long, Ecg>();

	/**
	 * Keyed by session id. Adding two items with the same id leaves both in ITEMS while the map
	 * keeps only the later one.
	 */
	public void addItem(Ecg item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.getSessionId(), item);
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
