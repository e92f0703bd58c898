package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.Locale;

/**
 * The sensors and features of each device model, in dashboard order. The names are those that
 * DeviceSensorFactory turns into records. A model lists SOS or FALL, not both, because they share
 * one emergency row.
 */
public class DeviceProfile {

    private static final String HEALTH_WATCH = "GPS,ECG,HR,SPORT,SLEEP,BATTERY,SOS,NOTIFICATION";
    private static final String CARE_WATCH = "GPS,SPORT,SLEEP,BATTERY,SOS,NOTIFICATION";
    private static final String GPS_TRACKER = "GPS,BATTERY,SOS,NOTIFICATION";
    private static final String SMART_STICK = "GPS,BATTERY,FALL,NOTIFICATION";
    private static final String HEALTH_MONITOR = "ECG,HR";

    /**
     * The sensor names of a model; null or unknown models get those of W2015.
     */
    public static String[] getSensorsList(String deviceModelId) {
        String sensors;
        switch (deviceModelId == null ? "" : deviceModelId.trim().toUpperCase(Locale.US)) {
            case "C100":
                sensors = CARE_WATCH;
                break;
            case "W03":
            case "GT03":
            case "GK03":
            case "GW03":
                sensors = GPS_TRACKER;
                break;
            case "G06":
                sensors = SMART_STICK;
                break;
            case "PC_300SNT":
            case "PC-200":
            case "PC-100":
                sensors = HEALTH_MONITOR;
                break;
            default:
                // W2015, W2016 and unknown models
                sensors = HEALTH_WATCH;
        }
        return sensors.split(",");
    }
}
