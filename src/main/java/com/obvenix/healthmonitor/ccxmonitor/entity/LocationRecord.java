/*
 * Dashboard row for the location feature. The default constructor registers the label, the
 * date-time key, two additional-info entries and the map-trail icon, and the rowText constructor
 * also sets the sensor or feature name. The additional info is the street address for the selected
 * member's latest latitude and longitude, read from CcxGlobals.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.CcxGlobals;
import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

public class LocationRecord extends DashboardRowEntity {

    public LocationRecord() {
        addDashboardAttribute("Label", "Home");
        addDashboardAttribute("DateTime", "lastknownlocationtime");
        addDashboardAdditionalInfoAttribute("TripId", "Trip");
        addDashboardAdditionalInfoAttribute("CurrentAddress", "Current Address");
        setIconResource(R.drawable.map_trail_white);
    }

    public LocationRecord(String rowText) {
        this();
        this.setSensorOrFeatureName(rowText);
    }

    @Override
    public String getAdditionalInfo() {
        // Returns only the address, so the registered additional-info attributes are not used
        // here.
        return getAddress();
    }

    @Override
    public String getAddress() {

        String lat = CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude");
        String lon = CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude");

        // Double.parseDouble throws if either stored detail is null or not numeric, so getAddress
        // fails instead of returning text.
        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);

        String address = Utilities.AddressOf(latitude, longitude);

        return address;
    }

}
