/*
 * Dashboard row for the battery level: the label reads "chargepercent" with a "%" unit, the time
 * reads "LastBatteryRecordedTime", and "DeviceCurrentBatteryId" is shown as additional
 * information.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.R;

public class BatteryRecord extends DashboardRowEntity {

    public BatteryRecord(){
        this.addDashboardAttribute("Label", "chargepercent");
        this.addDashboardAttribute("DateTime", "LastBatteryRecordedTime");

        this.addDashboardAdditionalInfoAttribute("DeviceCurrentBatteryId", "Battery Id");
        this.setIconResource(R.drawable.battery_white);

        this.addDashboardAttribute("LabelUom", "%");

        this.addDashboardAdditionalInfoAttribute("NoInfoMessage", "No additional information for Battery level found.");
    }

    /**
     * this() runs first so the mappings and icon exist before the name replaces the default "CCX".
     */
    public BatteryRecord(String recordName){
        this();

        this.setSensorOrFeatureName(recordName);
    }

    @Override
    public String getAddress() {
        return "";
    }
}
