/*
 * A dashboard row for heart rate. The no-argument constructor registers the JSON attributes for
 * the label, time and extra info, a white heart icon and a BPM unit. The String constructor runs
 * that setup first and then sets a sensor or feature name. getAddress always returns an empty
 * string.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.R;

/**
 * Entity object for Heart Rate, used in Dashboard
 */
public class HeartRateRecord extends DashboardRowEntity {

    public HeartRateRecord() {
        super();
        addDashboardAttribute("Label", "heartrateavg");
        addDashboardAttribute("DateTime", "latestheartRateRecordedTime");
        addDashboardAdditionalInfoAttribute("latestheartratesessionid", "HR SessionId");
        setIconResource(R.drawable.heart_white_checked);
        addDashboardAttribute("LabelUom", "BPM");
        addDashboardAdditionalInfoAttribute("NoInfoMessage", "No Heart Rate information available.  Please record Heart Rate again and check.");
    }

    public HeartRateRecord(String sensorOrFeatureName) {
        this();
        setSensorOrFeatureName(sensorOrFeatureName);
    }

    @Override
    public String getAddress() { return ""; }

}
