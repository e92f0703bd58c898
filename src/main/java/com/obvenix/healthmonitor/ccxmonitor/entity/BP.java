/*
 * Holds one blood pressure reading parsed from a JSON string: the recorded time, a date string
 * formatted with Utilities.DD_MM_YYYY_SLASH, session and user ids, and four integer pressure
 * values. The JSON constructor stores the text with setJson and then reads each field through the
 * inherited getValue and getDateValue. The no-argument constructor sets no fields and instead
 * registers which JSON keys the list view shows. Both icon getters return the same drawable, and
 * getAddress takes its position from the selected member in CcxGlobals.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.CcxGlobals;
import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Calendar;

public class BP extends ListViewRowEntity {

    private Long id;
    private String userId;
    private String BPDate;

    private Calendar sessionRecordedTime;
    private Integer diastolic;
    private Integer systolic;
    private Integer pulsePressure;
    private Integer meanArterialPressure;

    /**
     * setJson comes first since every lookup below reads the stored JSON.
     */
    public BP(String json){
        //Populate member variables
        this.setJson(json);

        this.setSessionRecordedTime(this.getDateValue("sessionRecordedTime"));
        // The date is looked up again instead of reusing the Calendar stored on the previous step;
        // a null result makes getTime throw.
        this.setBPDate(Utilities.DD_MM_YYYY_SLASH.format(this.getDateValue("sessionRecordedTime").getTime()));
        this.setSessionId(Long.parseLong(this.getValue("sessionid")));
        this.setUserId(this.getValue("userid"));
        // Each of the four pressure values goes through Integer.parseInt, so a decimal string such
        // as "120.5" or a non-numeric value throws NumberFormatException and aborts construction.
        this.setSystolic(Integer.parseInt(this.getValue("systolic")));
        this.setDiastolic(Integer.parseInt(this.getValue("diastolic")));
        this.setPulsePressure(Integer.parseInt(this.getValue("pulsePressure")));
        this.setMeanArterialPressure(Integer.parseInt(this.getValue("meanArterialPressure")));

    }

    /**
     * Maps list-view roles to keys: the label shows meanArterialPressure and the time comes from
     * "latestbpRecordedTime", a different key from the "sessionRecordedTime" that the JSON
     * constructor reads.
     */
    public BP(){
        this.addListViewAttribute("Label", "meanArterialPressure");
        this.addListViewAttribute("DateTime", "latestbpRecordedTime");

        this.addListViewAttribute("LabelUom", "");

        // Only systolic is registered as additional information.
        this.addListViewdAdditionalInfoAttribute("systolic", "systolic");
        this.addListViewdAdditionalInfoAttribute("NoInfoMessage", "No additional information available for BP.");
    }

    /**
     * Returns the same id field as getSessionId.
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
        // Uses the selected member's latest latitude and longitude from CcxGlobals, so the result
        // is the same for every BP while the selection is unchanged; a missing or non-numeric
        // value makes parseDouble throw.
        return Utilities.AddressOf(Double.parseDouble(CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude")), Double.parseDouble(CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude")));
    }

    public String getBPDate() {
        return BPDate;
    }

    public void setBPDate(String BPDate) {
        this.BPDate = BPDate;
    }

    public Integer getSystolic() {
        return systolic;
    }

    public void setSystolic(Integer systolic) {
        this.systolic = systolic;
    }

    public Integer getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(Integer diastolic) {
        this.diastolic = diastolic;
    }

    public Calendar getSessionRecordedTime() {
        return sessionRecordedTime;
    }

    public void setSessionRecordedTime(Calendar sessionRecordedTime) {
        this.sessionRecordedTime = sessionRecordedTime;
    }

    public Integer getPulsePressure() {
        return pulsePressure;
    }

    public void setPulsePressure(Integer pulsePressure) {
        this.pulsePressure = pulsePressure;
    }

    public Integer getMeanArterialPressure() {
        return meanArterialPressure;
    }

    public void setMeanArterialPressure(Integer meanArterialPressure) {
        this.meanArterialPressure = meanArterialPressure;
    }

    public int selectIconResource(){
        return R.drawable.bp;
    }
}
