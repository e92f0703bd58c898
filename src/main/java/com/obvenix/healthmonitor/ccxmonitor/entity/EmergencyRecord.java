/*
 * Dashboard row for SOS and FALL events, which the sensor factory stores under the single
 * EMERGENCY key; it registers attribute keys and a white icon, and turns the stored label code
 * into a readable type name.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.R;

public class EmergencyRecord extends DashboardRowEntity {
	public EmergencyRecord(String userSensorOrFeatureName) {
		this();
		setSensorOrFeatureName(userSensorOrFeatureName);
	}
	
	/**
	 * Constructor for the class.
	 * 
	 */
	public EmergencyRecord(){

		addDashboardAttribute("Label", "latestemergencytype");
		addDashboardAttribute("DateTime", "latestemergencyTime");
		addDashboardAdditionalInfoAttribute("latestEmergencyEventid", "EmergencyId");
		setIconResource(R.drawable.emergency_white);
		addDashboardAttribute("LabelUom", "Emergency");
		addDashboardAdditionalInfoAttribute("NoInfoMessage", "No additional information available for Emergencies.");
	}

	public String getLabelText(String labelUom) {
		// The argument is not read: label text "2" gives "Fall", "1" gives "SOS", and anything
		// else gives an empty string.
		if (super.getLabelText().equals("2"))
			return "Fall";
		else if (super.getLabelText().equals("1"))
			return "SOS";
		return "";
	}

	@Override
	public String getAddress() {
		return "";
	}
}
