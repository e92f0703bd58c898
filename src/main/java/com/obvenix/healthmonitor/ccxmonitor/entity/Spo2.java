/*
 * Represents one SpO2 reading backed by JSON. The JSON constructor stores the source and then
 * copies the session time, a date string formatted by Utilities.DD_MM_YYYY_SLASH, the session id,
 * the user id and the percent into fields. The no-arg constructor only sets up the list-row
 * mappings and leaves the fields null. The session id also serves as the entity id and the key in
 * Spo2sList. The address comes from the selected member's latest coordinates in CcxGlobals, not
 * from this reading.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.CcxGlobals;
import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Calendar;

public class Spo2 extends ListViewRowEntity {

    private Long id;
    private String spo2Date;
    private Integer spo2percent;
    private Calendar sessionRecordedTime;
    private String userId;

    public Spo2(String json) {
        // setJson must come first, because each following getter reads the stored JSON.
        setJson(json);
        this.setSessionRecordedTime(this.getDateValue("sessionRecordedTime"));
        this.setSpo2Date(Utilities.DD_MM_YYYY_SLASH.format(this.getDateValue("sessionRecordedTime").getTime()));
        // Long.parseLong throws NumberFormatException when "sessionid" is missing or not numeric,
        // so no Spo2 is built without an id.
        this.setSessionId(Long.parseLong(this.getValue("sessionid")));
        this.setUserId(this.getValue("userid"));
        // Integer.parseInt throws NumberFormatException on a null or non-integer "spo2percent".
        this.setSpo2percent(Integer.parseInt(this.getValue("spo2percent")));
    }

    public Spo2() {
        // Only the row mappings are registered here; json stays "" and every reading field stays
        // null.
        addListViewAttribute("Label", "spo2");
        addListViewAttribute("DateTime", "latestspo2RecordedTime");
        addListViewAttribute("LabelUom", "");
        addListViewdAdditionalInfoAttribute("spo2", "Spo2");
        addListViewdAdditionalInfoAttribute("NoInfoMessage", "No additional information available for Spo2.");
    }

    @Override
    public Long getId() {
        // getId and getSessionId return the same value, which Spo2sList uses as its map key.
        return this.getSessionId();
    }

    public Long getSessionId() {
        return this.id;
    }

    public void setSessionId(Long id) {
        this.id = id;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public int getEmergencyIconDrawableId() {
        return selectIconResource();
    }

    public String getValueFromJson(String key) {
        // Forwards to getValue, so "Utilities.DATE." and "Utilities.TIME." prefixes and calendar
        // reformatting still apply.
        return getValue(key);
    }


    @Override
    public void setJson(String json) {
        super.setJson(json);
    }

    @Override
    public int getEntityDrawableResourceId() {
        // Returns the same drawable as getEmergencyIconDrawableId, since both go through
        // selectIconResource.
        return selectIconResource();
    }


    @Override
    public String getAddress() {

        // The coordinates are the selected member's latest values in CcxGlobals, not values from
        // this reading's JSON; parseDouble throws on null or non-numeric text.
        String lat = CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude");
        String lon = CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude");

        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);

        String address = Utilities.AddressOf(latitude, longitude);

        return address;
    }

    public String getSpo2Date() {
        return this.spo2Date;
    }

    public void setSpo2Date(String spo2Date) {
        this.spo2Date = spo2Date;
    }

    public Integer getSpo2percent() {
        return this.spo2percent;
    }

    public void setSpo2percent(Integer spo2percent) {
        this.spo2percent = spo2percent;
    }

    public Calendar getSessionRecordedTime() {
        return this.sessionRecordedTime;
    }

    public void setSessionRecordedTime(Calendar sessionRecordedTime) {
        this.sessionRecordedTime = sessionRecordedTime;
    }

    public int selectIconResource() {
        return R.drawable.spo2;
    }
}
