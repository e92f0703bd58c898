/*
 * Dashboard row for the latest sport session. It registers the step count as the label with the
 * unit "Steps", and the session recording time as date-time. It also registers four session fields
 * as additional info, a running icon and a fallback message. The rowText constructor runs this
 * setup and then sets the sensor or feature name, and getAddress returns an empty string.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.R;

public class PedometerRecord extends DashboardRowEntity {

    public PedometerRecord() {
        addDashboardAttribute("Label", "latestsportsessionSteps");
        addDashboardAttribute("DateTime", "latestsportSessionRecordedTime");
        addDashboardAdditionalInfoAttribute("latestsportsessionid", "SessionId");
        addDashboardAdditionalInfoAttribute("latestsportsessionDistance", "Distance");
        addDashboardAdditionalInfoAttribute("latestsportsessiontotalCalorieExpensed", "Calories");
        addDashboardAdditionalInfoAttribute("latestsportsessionDuration", "Duration");
        setIconResource(R.drawable.man_run_icon_white);
        addDashboardAttribute("LabelUom", "Steps");
        addDashboardAdditionalInfoAttribute("NoInfoMessage", "No additional information for Sport activities found.");
    }

    public PedometerRecord(String rowText) {
        // this() must come first in a Java constructor, so all registrations are in place before
        // the name is set.
        this();
        this.setSensorOrFeatureName(rowText);
    }

    @Override
    public String getAddress() {
        return "";
    }

}
