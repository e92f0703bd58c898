/*
 * Builds the ordered list of dashboard rows for a device model. DeviceProfile gives the model's
 * sensor names in order, and DeviceSensorFactory gives a map of rows keyed by name. Each name is
 * looked up in that map. Both the list and the map stay in fields that the getters read.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import com.obvenix.healthmonitor.ccxmonitor.entity.DashboardRowEntity;
import com.obvenix.healthmonitor.ccxmonitor.entity.DeviceProfile;
import com.obvenix.healthmonitor.ccxmonitor.entity.DeviceSensorFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class MemberSensorRecords {
	private ArrayList<DashboardRowEntity> sensorRecords = new ArrayList<DashboardRowEntity>();
	HashMap<String, DashboardRowEntity> sensorsRecordList = null;
	public MemberSensorRecords() {
		getSensorRecords();
	}
	public MemberSensorRecords(String deviceModelId) {
		sensorRecords = getSensorRecords(deviceModelId);
	}
	
	private ArrayList<DashboardRowEntity> getSensorRecords() {
		String deviceModelId = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel");
		if ( deviceModelId == null || deviceModelId.trim().isEmpty()) {
			// With no model recorded for the selected member, the fixed default id is used; either
			// way the id is trimmed and upper-cased before lookup.
			deviceModelId = "W2015".trim().toUpperCase();
		} else {
			deviceModelId = deviceModelId.trim().toUpperCase();
		}
		return getSensorRecords(deviceModelId);
	}
	private ArrayList<DashboardRowEntity> getSensorRecords(
			String deviceModelId) {
		sensorRecords = new ArrayList<DashboardRowEntity>();
		String[] sensorsList = DeviceProfile.getSensorsList(deviceModelId);
		sensorsRecordList = DeviceSensorFactory.createDeviceSensorRecords(deviceModelId);
		if (sensorsRecordList != null && !sensorsRecordList.isEmpty()) {
			boolean emergencyAdded = false;
			// The first SOS or FALL name takes the shared EMERGENCY row and any later one gets its
			// own lookup, so names {HR, SOS, FALL} give HR, EMERGENCY, FALL. A missing key adds
			// null, and an empty or null map leaves the list empty.
			for (int i = 0; i < sensorsList.length; i++) {
				if ((sensorsList[i].trim().equals("SOS") || sensorsList[i].trim().equals("FALL")) && !emergencyAdded) {
					sensorRecords.add(i, sensorsRecordList.get("EMERGENCY"));	
					emergencyAdded = true;
				} else {
					sensorRecords.add(i, sensorsRecordList.get(sensorsList[i]));
				}
			}
		}
		return sensorRecords;
	}
	public ArrayList<DashboardRowEntity> getMemberSensorData() {
		return sensorRecords;
	}
	public ArrayList<DashboardRowEntity> getSelectedMemberSensorData() {
		String deviceModelId = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel");
		return getSensorRecords(deviceModelId);
	}
	public DashboardRowEntity getMemberSensorRecord(String key) {
		return sensorsRecordList.get(key);
	}
	/**
	 * Counts the map's entries, which can differ from the number of rows in sensorRecords.
	 */
	public int getCount() {
		return sensorsRecordList.size();
	}
	public String getSensorName(int index) {
		return sensorRecords.get(index).getSensorOrFeatureName();
	}
}
