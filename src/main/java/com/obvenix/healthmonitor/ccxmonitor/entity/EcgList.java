package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class holding ecg items for user interfaces.
 * <p>
 */
public class EcgList {

	/**
	 * A list of ecg items.
	 */
	public static List<EcgItem> ITEMS = new ArrayList<EcgItem>();

	/**
	 * A map of ecg items, by session.
	 */
	public static Map<Integer, EcgItem> ITEM_MAP = new HashMap<Integer, EcgItem>();

	/**
	 * ITEMS and ITEM_MAP are static and shared by every caller. A repeated session is appended to
	 * the list twice, but the map keeps only the newest item.
	 */
	public static void addItem(EcgItem item) {
		ITEMS.add(item);
		ITEM_MAP.put(item.session, item);
	}

	/**
	 * An ecg item representing a piece of content.
	 */
	public static class EcgItem {

		public int session;
		public String user;
		public Calendar date;
		public int crr;

		public EcgItem(int session, String user, Calendar date, int crr) {
			this.session = session;
			this.user = user;
			this.date = date;
			this.crr = crr;
		}

		@Override
		public String toString() {
			return date + ":" + session;
		}
	}
	
	/**
	 * Month is zero-based as in GregorianCalendar, so month 0 is January and 11 is December.
	 */
	public static Calendar getCal (int year, int month, int dayOfMonth,
			   int hourOfDay, int min, int sec) {
		
		return new GregorianCalendar(year, month, dayOfMonth,
				   hourOfDay, min, sec);
		
	}
}
