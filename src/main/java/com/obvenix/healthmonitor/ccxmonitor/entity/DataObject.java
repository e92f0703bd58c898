/*
 * Holds two free-text values and exposes them through the generic Entity field lookup so callers
 * can read them by name; the date lookup and the JSON form are empty.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.Calendar;

public class DataObject extends Entity {
	
	private String mText1;
	private String mText2;
	
	public DataObject(String mText1, String mText2) {
		this.mText1 = mText1;
		this.mText2 = mText2;
	}

	@Override
	public String getValue(String fieldName) {
		// The name is trimmed before matching, so " mText1 " finds the first field; a null or
		// blank name, and any other name, yields null.
		if (fieldName == null || fieldName.trim().isEmpty())
			return null;
		if (fieldName.trim().equals("mText1"))
			return getmText1();
		if (fieldName.trim().equals("mText2"))
			return getmText2();
		return null;
	}
	
	@Override
	public Calendar getDateValue(String key) {
		return null;
	}

	@Override
	public String toJSON() {
		return "";
	}

	public String getmText1() {
		return mText1;
	}

	public void setmText1(String mText1) {
		this.mText1 = mText1;
	}

	public String getmText2() {
		return mText2;
	}

	public void setmText2(String mText2) {
		this.mText2 = mText2;
	}

}
