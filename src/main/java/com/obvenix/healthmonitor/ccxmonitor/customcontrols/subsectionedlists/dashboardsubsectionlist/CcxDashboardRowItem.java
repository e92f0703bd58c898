/*
 * Holds one dashboard row as a map of string keys to string values, built from JSON text, a
 * JSONObject, a string array, a single key and value, or a ready map. Every constructor swallows
 * exceptions, so bad input leaves records as the initial empty map. getValue, getDateValue and
 * getAddress look keys up in records. The layout, icon, map and selected-member fields are plain
 * values that callers set.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist;

import com.obvenix.healthmonitor.ccxmonitor.entity.CcxSubsectionEntryItem;
import com.obvenix.healthmonitor.ccxmonitor.entity.Entity;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

public class CcxDashboardRowItem extends Entity implements iCcxDashboardSubsectionItem {

	private JSONObject rowObject;

	public CcxSubsectionEntryItem discreteRowItem;

	private int rowLayoutResourceId;
	private int deviceIconResourceId;
	private int batteryIconResourceId;
	private int listItemSectionLayoutResourceId;

	private int selectedMemberIdx = 0;

	private HashMap<String, String> records = new HashMap<String, String>();

	/**
	 * If parsing fails, rowObject stays null and records stays empty. If parsing succeeds but
	 * conversion fails, rowObject is kept and records stays empty.
	 */
	public CcxDashboardRowItem(String json) {
		try {
			rowObject = new JSONObject(json);
			this.records = Utilities.getValues(rowObject);
		} catch (Exception e) {
			// Squelch any problems
		}
	}

	/**
	 * Keys are the array indexes as strings, so {"x","y"} gives "0"->"x" and "1"->"y". A null
	 * array adds no entries.
	 */
	public CcxDashboardRowItem(String[] row) {
		try {
			if (row != null) {
				for (int i = 0; i < row.length; i++) {
					records.put("" + i, row[i]);
				}
			}
		} catch (Exception e) {
			// Squelch any problems
		}
	}

	/**
	 * A null key adds nothing, while a null value is stored as it is.
	 */
	public CcxDashboardRowItem(String key, String value) {
		try {
			if (key != null) {
				if (records == null) {
					records = new HashMap<String, String>();
				}

				records.put(key, value);
			}
		} catch (Exception e) {
			// Squelch any problems
		}
	}

	public CcxDashboardRowItem(JSONObject rowObject) {
		try {
			this.records = Utilities.getValues(rowObject);
		} catch (Exception e) {
			// Squelch any problems
		}
	}

	/**
	 * The given map is used directly, so later changes to it show in this row. A null map keeps
	 * the empty default.
	 */
	public CcxDashboardRowItem(HashMap<String, String> objectValues) {
		try {
			if (objectValues != null) {
				this.records = objectValues;
			}
		} catch (Exception e) {
			// Squelch any problems
		}
	}

	@Override
	public boolean isSection() {
		return false;
	}

	@Override
	public String getName() {
		return super.getName();
	}

	@Override
	public String getValue(String key) {
		// A missing key gives the empty string, but a key stored with a null value returns null.
		if (records.containsKey(key))
			return records.get(key);
		else
			return "";
	}

	@Override
	public Calendar getDateValue(String key) {
		// A missing key gives null; a present value is converted by Utilities.getDateValue.
		if (records.containsKey(key))
			return Utilities.getDateValue(records.get(key));
		else
			return null;
	}

	@Override
	public int getEntityDrawableResourceId() {
		return 0;
	}

	@Override
	public String toJSON() {
		return null;
	}

	@Override
	public String getAddress() {
		// Both coordinates must be non-zero, so latitude 0 with longitude 30 falls back. A value
		// that parseDouble rejects, or a null value, throws and is caught below, which also falls
		// back.
		double latitude = 0, longitude = 0;
		try {
			if (getRecords().containsKey("latitude")) {
				latitude = Double.parseDouble(getRecords().get("latitude"));
			}
			if (getRecords().containsKey("longitude")) {
				longitude = Double.parseDouble(getRecords().get("longitude"));
			}

			// Only non-zero coordinates are used. Zero or missing values fall
			// back to the superclass address.
			if (latitude != 0 && longitude != 0) {
				return Utilities.getAddress(latitude, longitude);
			} else {
				return super.getAddress();
			}
		} catch (Exception e) {
			return super.getAddress();
		}
	}

	public JSONObject getRowObject() {
		return rowObject;
	}

	public void setRowObject(JSONObject rowObject) {
		this.rowObject = rowObject;
	}

	public HashMap<String, String> getRecords() {
		return records;
	}

	public void setRecords(HashMap<String, String> records) {
		this.records = records;
	}

	public int getRowLayoutResourceId() {
		return rowLayoutResourceId;
	}

	public void setRowLayoutResourceId(int rowLayoutResourceId) {
		this.rowLayoutResourceId = rowLayoutResourceId;
	}

	public int getDeviceIconResourceId() {
		return deviceIconResourceId;
	}

	public void setDeviceIconResourceId(int deviceIconResourceId) {
		this.deviceIconResourceId = deviceIconResourceId;
	}

	public int getBatteryIconResourceId() {
		return batteryIconResourceId;
	}

	public void setBatteryIconResourceId(int batteryIconResourceId) {
		this.batteryIconResourceId = batteryIconResourceId;
	}

	private SupportMapFragment mapView;

	public SupportMapFragment getMapView() {
		return mapView;
	}

	public void setMapView(SupportMapFragment mapView) {
		this.mapView = mapView;
	}

	public int getSelectedMemberIdx() {
		return selectedMemberIdx;
	}

	public void setSelectedMemberIdx(int selectedMemberIdx) {
		this.selectedMemberIdx = selectedMemberIdx;
	}

}
