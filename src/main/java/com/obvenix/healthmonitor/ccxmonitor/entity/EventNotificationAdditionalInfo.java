/*
 * Parses an event's additional-info JSON into a string key map and exposes typed reads of event
 * id, type, user, coordinates, trip id and geofence id from it. The JSON constructor stores the
 * text in the parent and then fills the map. Each typed getter returns null when its key is
 * absent, so the icon choice and the address lookup work on whatever keys are present.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.entity.ccxdatatypes.EMERGENCY_TYPE;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.HashMap;

public class EventNotificationAdditionalInfo extends ListViewRowEntity {
	
	/**
	 * Starts empty and stays empty unless parsing runs, in which case every getter returns null
	 * instead of parsing.
	 */
	private HashMap<String, String> eventNotificationAdditionalInfoDetails = new HashMap<String, String>();
	
	public EventNotificationAdditionalInfo() {
		addListViewAttribute("Label", "");
		addListViewAttribute("DateTime", "latesteventNotificationTime");
		setIconResource(selectIconResource());
		addListViewAttribute("LabelUom", "Emergency");
		addListViewdAdditionalInfoAttribute("latestEmergencyEventid", "EmergencyId");
		addListViewdAdditionalInfoAttribute("NoInfoMessage", "No additional information available for Emergencies.");
	}

	public EventNotificationAdditionalInfo(String json) {
		setJson(json);
		setEventNotificationAdditionalInfoDetails();
	}

	public void setEventNotificationAdditionalInfoDetails() {
		// Only a non-blank JSON object is parsed; a blank string or a JSON array leaves the map as
		// it was.
		if (!getJson().trim().isEmpty() && !isJSONArray()) {
			eventNotificationAdditionalInfoDetails = Utilities.getValues(getJson());
		}
	}
	
	public Long getEventId() {
		// A present value must be a numeric string; for example, eventid "17" gives 17L, while
		// "abc" makes parseLong throw.
		if (eventNotificationAdditionalInfoDetails.get("eventid") != null)
			return Long.parseLong(eventNotificationAdditionalInfoDetails.get("eventid"));
		else
			return null;
	}

	public EMERGENCY_TYPE getEmergencyType() {
		if (eventNotificationAdditionalInfoDetails.get("eventtype") != null)
			return EMERGENCY_TYPE.getEmergencyType(Integer.parseInt(eventNotificationAdditionalInfoDetails.get("eventtype")));
		else
			return null;
	}

	public String getUserId() {
		if (eventNotificationAdditionalInfoDetails.get("userid") != null)
			return eventNotificationAdditionalInfoDetails.get("userid");
		else
			return null;
	}

	public Double getLatititude() {
		if (eventNotificationAdditionalInfoDetails.get("latitude") != null)
			return Double.parseDouble(eventNotificationAdditionalInfoDetails.get("latitude"));
		else
			return null;
	}

	public Double getLongitude() {
		if (eventNotificationAdditionalInfoDetails.get("longitude") != null)
			return Double.parseDouble(eventNotificationAdditionalInfoDetails.get("longitude"));
		else
			return null;
	}

	public Long getTripId() {
		if (eventNotificationAdditionalInfoDetails.get("tripid") != null)
			return Long.parseLong(eventNotificationAdditionalInfoDetails.get("tripid"));
		else
			return null;
	}

	public Long getGeofenceId() {
		if (eventNotificationAdditionalInfoDetails.get("geofenceid") != null)
			return Long.parseLong(eventNotificationAdditionalInfoDetails.get("geofenceid"));
		else
			return null;
	}

	public int getEmergencyIconDrawableId() {
		return selectIconResource();
	}
	
	public int selectIconResource() {
		// The map is already initialized when the template constructor calls this, so with no
		// eventtype key the type is null and the white geofence icon is returned.
		if (this.getEmergencyType() == EMERGENCY_TYPE.FALL)
			return R.drawable.falling_man_red_small_2;
		else if (this.getEmergencyType() == EMERGENCY_TYPE.SOS)
			return R.drawable.emergency_red_small;
		return R.drawable.geofence_white_transparent;
	}
	
	public String getValueFromJson(
			String jsonElementName) {
		return getValue(jsonElementName);
	}

	@Override
	public void setJson(String json) {
		super.setJson(json);
	}
	
	@Override
	public int getEntityDrawableResourceId() {
		return selectIconResource();
	}

	@Override
	public String getAddress() {
		// Uses the lower-case latitude and longitude keys; either may be null when missing.
		return Utilities.AddressOf(getLatititude(), getLongitude());
	}
}
