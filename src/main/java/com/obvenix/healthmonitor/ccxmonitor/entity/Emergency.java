/*
 * Represents one emergency event row for a list view, parsed from an event JSON string or created
 * empty as a template that registers list-view attribute keys. The JSON constructor stores the
 * text in the parent, then reads time, type code, event id, user and coordinates; the type picks
 * the row icon, and the coordinates feed the address lookup.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.entity.ccxdatatypes.EMERGENCY_TYPE;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Calendar;

public class Emergency extends ListViewRowEntity{
	private Long eventId;
	private String userId;
	private Calendar emergencyDateTime;
	private EMERGENCY_TYPE emergencyType;
	private Double Latititude;
	private Double Longitude;
	
	public Emergency(String emergencyJSonString) {
		// Stored first because every later getValue call reads from this JSON.
		setJson(emergencyJSonString);
		setEmergencyDateTime(getDateValue("emergencyTime"));
		// The emergencytype, eventid, Latitude and Longitude keys must hold numeric strings, or
		// parsing throws and no object is built.
		setEmergencyType(EMERGENCY_TYPE.getEmergencyType(Integer.parseInt(getValue("emergencytype"))));
		setEventId(Long.parseLong(getValue("eventid")));
		setUserId(getValue("userid"));
		setLatititude(Double.parseDouble(getValue("Latitude")));
		setLongitude(Double.parseDouble(getValue("Longitude")));
		// Runs after the type is set so that the icon matches it.
		setIconResource(selectIconResource());
	}
	
	public Emergency() {
		addListViewAttribute("Label", "");
		addListViewAttribute("DateTime", "latestemergencyTime");
		// In the template the type is still null, so this resolves to the black transparent call
		// icon.
		setIconResource(selectIconResource());
		addListViewAttribute("LabelUom", "Emergency");
		addListViewdAdditionalInfoAttribute("latestEmergencyEventid", "EmergencyId");
		addListViewdAdditionalInfoAttribute("NoInfoMessage", "No additional information available for Emergencies.");
	}

	public Long getEventId() {
		return eventId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public EMERGENCY_TYPE getEmergencyType() {
		return emergencyType;
	}

	public void setEmergencyType(EMERGENCY_TYPE emergencyType) {
		this.emergencyType = emergencyType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Double getLatititude() {
		return Latititude;
	}

	public void setLatititude(Double latititude) {
		Latititude = latititude;
	}

	public Double getLongitude() {
		return Longitude;
	}

	public void setLongitude(Double longitude) {
		Longitude = longitude;
	}

	public Calendar getEmergencyDateTime() {
		return emergencyDateTime;
	}

	public void setEmergencyDateTime(Calendar emergencyDateTime) {
		this.emergencyDateTime = emergencyDateTime;
	}
	
	public int getEmergencyIconDrawableId() {
		return selectIconResource();
	}
	
	public int selectIconResource() {
		// Enum constants are compared by reference; FALL and SOS get red icons, and any other type
		// or null falls through to the default.
		if (this.emergencyType == EMERGENCY_TYPE.FALL)
			return R.drawable.falling_man_red_small_2;
		else if (this.emergencyType == EMERGENCY_TYPE.SOS)
			return R.drawable.emergency_red_small;
		return R.drawable.emergencycall_black_transparent;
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
		return Utilities.AddressOf(getLatititude(), getLongitude());
	}	
}
