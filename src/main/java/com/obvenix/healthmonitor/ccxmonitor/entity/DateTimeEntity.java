/*
 * Wraps a single Calendar, taken as given or parsed from a string by Utilities.getDateValue; the
 * Entity lookups and JSON form return null or an empty string.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimeEntity extends Entity{
	
	/**
	 * Only set by the constructors; no accessor here reads it back.
	 */
	private Calendar dateTimeValue;
	private SimpleDateFormat dateFormat = Utilities.DD_MM_YYYY_SLASH;
	
	public DateTimeEntity(Calendar dateTime) {
		this.dateTimeValue = dateTime;
	}
	
	public DateTimeEntity(String dateTime) {
		dateTimeValue = Utilities.getDateValue(dateTime);
	}

	@Override
	public String toJSON() {
		return "";
	}

	@Override
	public String getValue(String key) {
		return null;
	}

	@Override
	public Calendar getDateValue(String key) {
		return null;
	}

}
