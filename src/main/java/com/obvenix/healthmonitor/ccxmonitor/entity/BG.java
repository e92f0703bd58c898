/*
 * Holds one blood glucose reading read from a JSON string through the inherited getValue and
 * getDateValue lookups, which work only after setJson has stored the text. The JSON constructor
 * fills the recorded time, a date string formatted with Utilities.DD_MM_YYYY_SLASH, the glucose
 * value, the session id and the user id. The no-argument constructor fills none of these and only
 * registers list-view attribute mappings. getAddress reads the selected member's latest position
 * from CcxGlobals, not from this reading.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.CcxGlobals;
import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Calendar;

public class BG extends ListViewRowEntity {

    private Long id;
    private String userId;
    private String BGDate;

    private Calendar sessionRecordedTime;
    private Float bloodGlucose;

    /**
     * setJson must run before the other steps because each later lookup reads the stored JSON; a
     * bloodGlucose or sessionid value that is not numeric makes the parse throw, so construction
     * fails.
     */
    public BG(String json){
        //Populate member variables
        this.setJson(json);

        this.setSessionRecordedTime(this.getDateValue("sessionRecordedTime"));
        // The date is fetched a second time rather than taken from the Calendar stored just above,
        // so a null result here fails on getTime.
        this.setBGDate(Utilities.DD_MM_YYYY_SLASH.format(this.getDateValue("sessionRecordedTime").getTime()));
        this.setBloodGlucose(Float.parseFloat(this.getValue("bloodGlucose")));
        this.setSessionId(Long.parseLong(this.getValue("sessionid")));
        this.setUserId(this.getValue("userid"));
    }

    /**
     * Maps display roles to JSON keys for the list row; LabelUom is mapped to an empty string.
     */
    public BG(){
        this.addListViewAttribute("Label", "bloodGlucose");
        this.addListViewAttribute("DateTime", "sessionRecordedTime");

        this.addListViewAttribute("LabelUom", "");

        this.addListViewdAdditionalInfoAttribute("bloodGlucose", "bloodGlucose");
        this.addListViewdAdditionalInfoAttribute("NoInfoMessage", "No additional information available for BG.");
    }

    /**
     * getId and getSessionId both return the id field that setSessionId fills from "sessionid".
     */
    public Long getId() {
        return this.getSessionId();
    }

    public Long getSessionId() {
        return id;
    }

    public void setSessionId(Long sessionId) {
        this.id = sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getEmergencyIconDrawableId() {
        return this.selectIconResource();
    }

    public void setBloodGlucose(Float bloodGlucose) {
        this.bloodGlucose = bloodGlucose;
    }

    public String getValueFromJson(String key) {
        return getValue(key);
    }

    public void setJson(String json){
        super.setJson(json);
    }

    @Override
    public int getEntityDrawableResourceId() {
        return this.selectIconResource();
    }

    @Override
    public String getAddress() {
        // Parses the selected member's latest latitude and longitude, so every BG gives the same
        // address while the selection is unchanged; either value missing or non-numeric makes
        // parseDouble throw.
        return Utilities.AddressOf(Double.parseDouble(CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude")), Double.parseDouble(CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude")));
    }

    public String getBGDate() {
        return BGDate;
    }

    public void setBGDate(String BGDate) {
        this.BGDate = BGDate;
    }

    public Float getBloodGlucose() {
        return bloodGlucose;
    }

    public Calendar getSessionRecordedTime() {
        return sessionRecordedTime;
    }

    public void setSessionRecordedTime(Calendar sessionRecordedTime) {
        this.sessionRecordedTime = sessionRecordedTime;
    }

    public int selectIconResource(){
        return R.drawable.bg;
    }
}
