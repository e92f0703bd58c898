/*
 * Dashboard row for emergency notifications: it registers the event occurrence count as the label
 * with an empty unit, the event date as date-time, the notified-event count as additional info, an
 * announcement icon and a "NoInfoMessage" text. getAddress returns an empty string.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.R;

public class NotificationRecord extends DashboardRowEntity {

    public NotificationRecord() {
        addDashboardAttribute("Label", "CountOfEventOccurances");
        addDashboardAttribute("DateTime", "DateOfEvents");
        addDashboardAdditionalInfoAttribute("NumberOfEventsNotified", "Notified Events");
        setIconResource(R.drawable.announcement_white);
        addDashboardAttribute("LabelUom", "");
        addDashboardAdditionalInfoAttribute("NoInfoMessage", "No Emergency notifications available.");
    }

    public NotificationRecord(String rowText) {
        // The default constructor runs first, so every attribute is registered before
        // setSensorOrFeatureName is called.
        this();
        this.setSensorOrFeatureName(rowText);
    }

    @Override
    public String getAddress() {
        return "";
    }

}
