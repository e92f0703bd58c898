/*
 * Dashboard row for the latest sleep session: it registers total sleep minutes as the label with
 * the unit "Hours", the sleep recording time as date-time, deep-sleep minutes as additional info,
 * a sleep icon and a fallback message. getAddress returns an empty string.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.R;

public class SleepRecord extends DashboardRowEntity {

    public SleepRecord() {
        addDashboardAttribute("Label", "latestsleepsessiontotalMinutesOfSleep");
        addDashboardAttribute("DateTime", "latestsleepRecordedTime");
        addDashboardAdditionalInfoAttribute("latestsleepsessiontotalMinutesOfDeepSleep", "Deep Sleep Hour(s)");
        setIconResource(R.drawable.sleep_cloud_moon_white);
        addDashboardAttribute("LabelUom", "Hours");
        addDashboardAdditionalInfoAttribute("NoInfoMessage", "No additional information for Sleep found.");
    }

    public SleepRecord(String rowText) {
        // Runs the default registrations before setting the sensor or feature name.
        this();
        this.setSensorOrFeatureName(rowText);
    }


    @Override
    public String getAddress() {
        return "";
    }

}
