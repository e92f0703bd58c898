package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.HashMap;

public class DeviceSensorFactory {

	/**
	 * Iterate through device sensor or capabilities to create specific record objects.
	 * Example, GPS, ECG, SPORT, SOS etc.
	 * 
	 * @param sensors - sensors string, split by DeviceProfile.getSensorsList
	 */
	public static final HashMap<String, DashboardRowEntity> createDeviceSensorRecords(String sensors) {
		
		// The map is keyed by sensor name, so a name listed twice yields one record. Unknown names
		// are skipped, and an empty list gives an empty map.
		HashMap<String, DashboardRowEntity> deviceSensorRecords = new HashMap<String, DashboardRowEntity>();
		
		String[] sensorsList = DeviceProfile.getSensorsList(sensors);

		for (int i = 0; i < sensorsList.length; i++) {
			// Creates the specific record object and puts it in the map.
			switch (sensorsList[i]) {
			case "GPS":
				deviceSensorRecords.put(sensorsList[i], new LocationRecord(sensorsList[i]));
				break;
			case "ECG":
				deviceSensorRecords.put(sensorsList[i], new EcgRecord(sensorsList[i]));
				break;
			case "HR":
				deviceSensorRecords.put(sensorsList[i], new HeartRateRecord(sensorsList[i]));
				break;
			case "SPORT":
				deviceSensorRecords.put(sensorsList[i], new PedometerRecord(sensorsList[i]));
				break;
			case "SLEEP":
				deviceSensorRecords.put(sensorsList[i], new SleepRecord(sensorsList[i]));
				break;
			case "BATTERY":
				deviceSensorRecords.put(sensorsList[i], new BatteryRecord(sensorsList[i]));
				break;
			// SOS and FALL share the single key "EMERGENCY". If a device lists both, the one
			// listed later replaces the other and supplies the record's sensor name.
			case "SOS":
				// Use single key for Emergency records
				deviceSensorRecords.put("EMERGENCY", new EmergencyRecord(sensorsList[i]));
				break;
			case "FALL":
				// Use single key for Emergency records
				deviceSensorRecords.put("EMERGENCY", new EmergencyRecord(sensorsList[i]));
				break;
			case "NOTIFICATION":
				deviceSensorRecords.put(sensorsList[i], new NotificationRecord(sensorsList[i]));
				break;
			}
		}
		
		return deviceSensorRecords;
		
	}	
}
