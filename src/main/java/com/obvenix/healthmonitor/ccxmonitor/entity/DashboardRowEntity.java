/*
 * Base for dashboard rows that read their values from the selected member's latest details in
 * CcxGlobals rather than from JSON of their own. Subclasses register two maps in their
 * constructors: one from display roles (Label, LabelUom, DateTime) to detail names, and one from
 * detail names to captions for the additional-info text. getLabelText, getLabelUomText,
 * getDateTime and getAdditionalInfo resolve these through getValue, which formats JSON date
 * objects as text. Rows of the same kind therefore show different values only as the global
 * selection changes.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.CcxGlobals;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Calendar;
import java.util.HashMap;

public abstract class DashboardRowEntity extends Entity {

    private int displayIconResource;

    /**
     * Role name to detail name, for example "Label" to "chargepercent".
     */
    private HashMap<String, String> dashboardAttributes = new HashMap<String, String>();

    /**
     * Detail name to the caption shown before its value; "NoInfoMessage" holds the fallback text
     * instead.
     */
    private HashMap<String, String> dashboardAdditionalInfoAttributes = new HashMap<String, String>();

    /**
     * Default name, replaced by setSensorOrFeatureName.
     */
    private String sensorOrFeatureName = "CCX";

    //Returns value at given attribute name
    @Override
    public String getValue(String attributeName) {

        // Null, empty or blank names give "" without consulting CcxGlobals.
        String result = "";

        if (attributeName == null || attributeName.trim().isEmpty()) {
            return result;
        }

        result = CcxGlobals.getInstance().getSelectedMemberLatestDetail(attributeName);

        //Date values are stored as JSON objects; format them for display
        if(result != null && result.contains("\"year\":")){
            // A detail containing "year": is taken as a date object, converted to a Calendar and
            // formatted with MMM_DD_YYYY_HH_mm_ss.
            result = Utilities.MMM_DD_YYYY_HH_mm_ss.format(getDateValue(attributeName).getTime());
        }

        return result;
    }

    @Override
    public Calendar getDateValue(String attributeName) {

        if (attributeName == null || attributeName.trim().isEmpty()) {
            return null;
        }

        return CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo(attributeName);
    }

    @Override
    public int getEntityDrawableResourceId() {
        return displayIconResource;
    }

    /**
     * Returns "" when no Label role is registered.
     */
    public String getLabelText(){
        if(dashboardAttributes.containsKey("Label")){
            return this.getValue(dashboardAttributes.get("Label"));
        }
        return "";
    }

    /**
     * The unit is returned only when the label text is not blank: with "%" registered, a label of
     * "80" gives "%", while a blank or null label gives "".
     */
    public String getLabelUomText(){
        String labelUom = "";

        if(dashboardAttributes.containsKey("LabelUom")){
            labelUom = getLabelText();
            labelUom = labelUom == null ? "" : labelUom;
            if(!labelUom.trim().isEmpty()){
                labelUom = dashboardAttributes.get("LabelUom");
            }
            else {
                labelUom = "";
            }
        }

        return labelUom;
    }

    public String getDateTime(){
        if(dashboardAttributes.containsKey("DateTime")){
            return this.getValue(dashboardAttributes.get("DateTime"));
        }
        return "";
    }

    /**
     * Each key is looked up as a detail name and its mapped caption prefixes the line, so a
     * battery id value of 7 adds "Battery Id : 7\n"; HashMap iteration sets the line order, and
     * the NoInfoMessage key is looked up like any other.
     */
    public String getAdditionalInfo(){
        String additionalInfo = "";
        String value = null;

        String thisKey = null;
        for(String key : dashboardAdditionalInfoAttributes.keySet()){
            thisKey = key;
            value = getValue(thisKey);
            if(value != null && !value.trim().isEmpty()){

                // A value of exactly "CurrentAddress" replaces everything gathered so far with
                // getAddress, and later keys append after it.
                if (value.trim().equals("CurrentAddress")) {
                    additionalInfo = getAddress();
                }
                else {
                    additionalInfo += dashboardAdditionalInfoAttributes.get(thisKey) + " : " + value + "\n";
                }
            }
        }

        // With no non-blank values, the registered NoInfoMessage is used, or a generic message
        // when none is registered.
        if(additionalInfo.equals("")){
            if(dashboardAdditionalInfoAttributes.get("NoInfoMessage") != null){
                additionalInfo = dashboardAdditionalInfoAttributes.get("NoInfoMessage");
            }
            else {
                additionalInfo = "No information available";
            }
        }

        return additionalInfo;
    }

    //Adds attribute name mapping for string entity (dashboardRowEntityLabelName) and json data (value of dashboardRowEntityLabelName)
    public void addDashboardAttribute(String dashboardRowEntityLabelName, String dashboardRowEntityLabelValue){
        this.dashboardAttributes.put(dashboardRowEntityLabelName, dashboardRowEntityLabelValue);
    }

    //Adds attribute name mapping for string entity (dashboardRowEntityLabelName) and json data (value of dashboardRowEntityLabelName)
    public void addDashboardAdditionalInfoAttribute(String dashboardRowEntityLabelName, String dashboardRowEntityLabelValue){
        this.dashboardAdditionalInfoAttributes.put(dashboardRowEntityLabelName, dashboardRowEntityLabelValue);
    }

    @Override
    public String toJSON() {
        return "";
    }

    public void setIconResource(int displayIconResource) {
        this.displayIconResource = displayIconResource;
    }

    public int getIconResource() {
        return this.displayIconResource;
    }

    public void setSensorOrFeatureName(String sensorOrFeatureName) {
        this.sensorOrFeatureName = sensorOrFeatureName;
    }

    public String getSensorOrFeatureName() {
        return sensorOrFeatureName;
    }

    /**
     * Each concrete row supplies its own address, for example an empty string for BatteryRecord.
     */
    @Override
    public abstract String getAddress();
}
