/*
 * Dashboard row for the ECG sensor: the no-argument constructor registers the attribute keys and
 * the white ECG icon, and the named constructor chains to it before recording the sensor name.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.R;

public class EcgRecord extends DashboardRowEntity {

	/**
	 * Constructor with the sensor name or a feature.
	 * 
	 */
	public EcgRecord(String userSensorOrFeatureName) {
		this();
		setSensorOrFeatureName(userSensorOrFeatureName);
	}
	
	/**
	 * Constructor for the class.
	 * 
	 */
	public EcgRecord() {
		addDashboardAttribute("Label", "latestecgCrrRate");
		addDashboardAttribute("DateTime", "latestecgrecordedtime");
		addDashboardAdditionalInfoAttribute("latestecgsessionid", "ECG SessionId");
		addDashboardAttribute("LabelUom", "CRR");
		addDashboardAdditionalInfoAttribute("NoInfoMessage", "No ECG information available.  Please record ECG again and check.");
		setIconResource(R.drawable.ecg_line_white);
	}	
	
	@Override
	public String getAddress() {
		// ECG dashboard rows show no address.
		return "";
	}
	
	

}
