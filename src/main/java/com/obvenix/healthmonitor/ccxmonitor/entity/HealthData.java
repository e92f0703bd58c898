/*
 * Holds one day of a user's health readings, built from JSON: blood pressure, SpO2, temperature,
 * blood glucose, and heart and pulse rate, each with its max, min and session counts. setData
 * first stores the whole JSON through setJson. It then reads each key that is present back through
 * the inherited getValue and getDateValue and parses it into a typed field; absent keys leave
 * their field unchanged. The record day also yields the session id that getId returns, and the
 * list classes use that id as their map key. The default constructor registers list view
 * attributes and sets no readings.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.CcxGlobals;
import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Health records related to a user
 */
public class HealthData extends ListViewRowEntity {
    /**
     * Session id: the record day in seconds, set by setData. It stays null when the JSON has no
     * healthRecordDay.
     */
    private Long id;
    /**
     * Day of the readings, taken from healthRecordDay through getDateValue. Both healthDataDay and
     * the session id are derived from it.
     */
    private Calendar healthRecordDay;
    private String userId;
    // system BP
    private Integer systolic;
    private Integer diastolic;
    // system BP metrics, max and min
    private Integer systolicMax;
    private Integer systolicMin;
    private Integer diastolicMax;
    private Integer diastolicMin;
    private Integer pulsePressure;
    private Integer pulsePressureMax;
    private Integer pulsePressureMin;
    private Integer meanArterialPressure;
    private Integer meanArterialPressureMax;
    private Integer meanArterialPressureMin;
    // num bp sessions
    private Integer numberofbpsessions;
    // spo2 / oxygen saturation levels
    private Integer oxygenpercent;
    private Integer oxygenpercentMax;
    private Integer oxygenpercentMin;
    private Integer numberofspo2sessions;
    // body temperature
    private Float temperature;
    private Float temperatureMax;
    private Float temperatureMin;
    private Integer numberoftempsessions;
    // blood glucose
    private Float bloodglucose;
    private Float bloodglucoseMax;
    private Float bloodglucoseMin;
    private Integer numberofbgsessions;
    // heart rate
    private Integer heartrate;
    private Integer heartratemax;
    private Integer heartratemin;
    // pulse rate
    private Integer pulserate;
    private Integer pulseratemax;
    private Integer pulseratemin;

    /**
     * The record day as text, formatted with Utilities.YYYY_MM_DD_DASH and set together with
     * healthRecordDay. getHealthDataDate formats the same day with a different pattern.
     */
    private String healthDataDay;
    /**
     * setData never fills this field; only setStatusColor changes it.
     */
    private String statusColor;

    // Getters and setters
    @Override
    public Long getId() { return getSessionId(); }
    /**
     * getId returns this value, so HealthDataList and HorizontalScrollItemsList both key their
     * ITEM_MAP by it. Two records for the same day share an id, and the later one replaces the
     * earlier in the map while both stay in ITEMS. Records without healthRecordDay all map under
     * the null key.
     */
    public Long getSessionId() { return id; }
    public void setSessionId(Long id) { this.id = id; }
    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    /**
     * Returns the same drawable as getEntityDrawableResourceId, because both take it from
     * selectIconResource.
     */
    public int getEmergencyIconDrawableId() {
        return selectIconResource();
    }

    /**
     * Get the value for a named attribute from current Json string
     * Example call getValueFromJson("latestbpRecordedTime")
     * @param attributeName Name of attribute within JSON to extract
     * @return Value from JSON for specified attribute name
     */
    public String getValueFromJson(String attributeName) {
        // Delegates to the inherited getValue, the same lookup setData uses for every field.
        return getValue(attributeName);
    }

    @Override
    public void setJson(String json) {
        super.setJson(json);
    }

    /**
     * Returns address of the selected member's latest location
     * @return Address string
     */
    @Override
    public String getAddress() {
        // Uses the latest latitude and longitude of the member selected in CcxGlobals, not any
        // value of this record. Double.parseDouble throws NullPointerException for null and
        // NumberFormatException for non-numeric text, so both details must hold numbers.
        return Utilities.AddressOf(Double.parseDouble(CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude")), Double.parseDouble(CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude")));
    }


    /**
     * Print health data date
     * @return Health data date in format dd/MM/yyyy
     */
    public String getHealthDataDate() {
        // Needs healthRecordDay to be set. For a record built from JSON without healthRecordDay,
        // this call throws NullPointerException.
        return Utilities.DD_MM_YYYY_SLASH.format(healthRecordDay.getTime());
    }

    /**
     * Registers which JSON attributes the list view shows: meanArterialPressure as the label,
     * latestbpRecordedTime as the time, an empty unit, systolic as extra info, and a fixed text
     * for when no extra info exists.
     */
    public HealthData() {
        super();
        addListViewAttribute("Label", "meanArterialPressure");
        addListViewAttribute("DateTime", "latestbpRecordedTime");
        addListViewAttribute("LabelUom", "");
        addListViewdAdditionalInfoAttribute("systolic", "systolic");
        addListViewdAdditionalInfoAttribute("NoInfoMessage", "No additional information available for BP.");
    }

    /**
     * Invalid JSON, and any failure inside setData, reach the caller as an
     * IllegalArgumentException, so no partly filled record is taken for a whole one.
     */
    public HealthData(String jsonString) {
        super();
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            setData(jsonObject);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Exceptions from setData reach the caller unchanged.
     */
    public HealthData(JSONObject jsonObject) {
        // Like the String constructor, this calls super() rather than this(), so none of the list
        // view attributes of the default constructor are registered.
        super();
        setData(jsonObject);
    }

    /**
     * Can be called again on an existing record. Fields whose keys appear in the new JSON are
     * overwritten, and fields for absent keys keep their old values.
     */
    public void setData(JSONObject jsonObject) {
        // The reads below pass only a key to the inherited getValue and getDateValue, never
        // jsonObject, so the JSON is stored before any of them runs.
        setJson(jsonObject.toString());
        if (jsonObject.has("healthRecordDay")) {
            // getDateValue is called twice for the same key: once for the stored Calendar and once
            // for the formatted day text.
            setHealthRecordDay(this.getDateValue("healthRecordDay"));
            setHealthDataDay(Utilities.YYYY_MM_DD_DASH.format(this.getDateValue("healthRecordDay").getTime()));
            // The session id is the record day in whole seconds. For example, getTimeInMillis
            // 86,400,500 divided by 1000 gives 86,400, because long division drops the fraction.
            setSessionId(getHealthRecordDay().getTimeInMillis() / 1000L);
        }
        // Each key is checked with has first. A present key whose text is not a number makes
        // parseInt or parseFloat throw, which stops setData with the earlier fields already set.
        if (jsonObject.has("userid")) setUserId(getValue("userid"));
        // Integer fields use parseInt, so a value such as "120.5" throws NumberFormatException and
        // is not rounded.
        if (jsonObject.has("systolic")) setSystolic(Integer.parseInt(getValue("systolic")));
        if (jsonObject.has("diastolic")) setDiastolic(Integer.parseInt(getValue("diastolic")));
        if (jsonObject.has("systolicMax")) setSystolicMax(Integer.parseInt(getValue("systolicMax")));
        if (jsonObject.has("systolicMin")) setSystolicMin(Integer.parseInt(getValue("systolicMin")));
        if (jsonObject.has("diastolicMax")) setDiastolicMax(Integer.parseInt(getValue("diastolicMax")));
        if (jsonObject.has("diastolicMin")) setDiastolicMin(Integer.parseInt(getValue("diastolicMin")));
        if (jsonObject.has("meanArterialPressure")) setMeanArterialPressure(Integer.parseInt(getValue("meanArterialPressure")));
        if (jsonObject.has("meanArterialPressureMax")) setMeanArterialPressureMax(Integer.parseInt(getValue("meanArterialPressureMax")));
        if (jsonObject.has("meanArterialPressureMin")) setMeanArterialPressureMin(Integer.parseInt(getValue("meanArterialPressureMin")));
        if (jsonObject.has("pulsePressure")) setPulsePressure(Integer.parseInt(getValue("pulsePressure")));
        if (jsonObject.has("pulsePressureMax")) setPulsePressureMax(Integer.parseInt(getValue("pulsePressureMax")));
        if (jsonObject.has("pulsePressureMin")) setPulsePressureMin(Integer.parseInt(getValue("pulsePressureMin")));
        if (jsonObject.has("numberofbpsessions")) setNumberofbpsessions(Integer.parseInt(getValue("numberofbpsessions")));
        if (jsonObject.has("oxygenpercent")) setOxygenpercent(Integer.parseInt(getValue("oxygenpercent")));
        if (jsonObject.has("oxygenpercentMax")) setOxygenpercentMax(Integer.parseInt(getValue("oxygenpercentMax")));
        if (jsonObject.has("oxygenpercentMin")) setOxygenpercentMin(Integer.parseInt(getValue("oxygenpercentMin")));
        if (jsonObject.has("numberofspo2sessions")) setNumberofspo2sessions(Integer.parseInt(getValue("numberofspo2sessions")));
        // Temperature and blood glucose use parseFloat, so "36.6" becomes 36.6f.
        if (jsonObject.has("temperature")) setTemperature(Float.parseFloat(getValue("temperature")));
        if (jsonObject.has("temperatureMax")) setTemperatureMax(Float.parseFloat(getValue("temperatureMax")));
        if (jsonObject.has("temperatureMin")) setTemperatureMin(Float.parseFloat(getValue("temperatureMin")));
        if (jsonObject.has("numberoftempsessions")) setNumberoftempsessions(Integer.parseInt(getValue("numberoftempsessions")));
        if (jsonObject.has("bloodglucose")) setBloodglucose(Float.parseFloat(getValue("bloodglucose")));
        if (jsonObject.has("bloodglucoseMax")) setBloodglucoseMax(Float.parseFloat(getValue("bloodglucoseMax")));
        if (jsonObject.has("bloodglucoseMin")) setBloodglucoseMin(Float.parseFloat(getValue("bloodglucoseMin")));
        if (jsonObject.has("numberofbgsessions")) setNumberofbgsessions(Integer.parseInt(getValue("numberofbgsessions")));
        if (jsonObject.has("heartrate")) setHeartrate(Integer.parseInt(getValue("heartrate")));
        // The JSON keys are heartrateMax and heartrateMin, while the fields are heartratemax and
        // heartratemin. Both setter spellings write the same fields.
        if (jsonObject.has("heartrateMax")) setHeartrateMax(Integer.parseInt(getValue("heartrateMax")));
        if (jsonObject.has("heartrateMin")) setHeartrateMin(Integer.parseInt(getValue("heartrateMin")));

        if (jsonObject.has("pulserate")) setPulserate(Integer.parseInt(getValue("pulserate")));
        // The key pulserateMax fills the field pulseratemax through setPulseratemax, and
        // pulserateMin on the next line works the same way.
        if (jsonObject.has("pulserateMax")) setPulseratemax(Integer.parseInt(getValue("pulserateMax")));
        if (jsonObject.has("pulserateMin")) setPulseratemin(Integer.parseInt(getValue("pulserateMin")));
    }

    /**
     * Return icon for this entity
     */
    @Override
    public int getEntityDrawableResourceId() {
        // Returns selectIconResource(), so this method and getEmergencyIconDrawableId always give
        // the same icon.
        return selectIconResource();
    }

    /**
     * Selects an icon resource for current entity
     * @return Drawable icon resource
     */
    public int selectIconResource() {
        // Returns the same drawable whatever the record holds.
        int imgId;
        imgId = R.drawable.healthdataicon;
        return imgId;
    }

    public Calendar getHealthRecordDay() { return healthRecordDay; }
    public void setHealthRecordDay(Calendar healthRecordDay) { this.healthRecordDay = healthRecordDay; }

    public Integer getSystolic() { return systolic; }
    public void setSystolic(Integer systolic) { this.systolic = systolic; }
    public Integer getDiastolic() { return diastolic; }
    public void setDiastolic(Integer diastolic) { this.diastolic = diastolic; }
    public Integer getSystolicMax() { return systolicMax; }
    public void setSystolicMax(Integer systolicMax) { this.systolicMax = systolicMax; }
    public Integer getSystolicMin() { return systolicMin; }
    public void setSystolicMin(Integer systolicMin) { this.systolicMin = systolicMin; }
    public Integer getDiastolicMax() { return diastolicMax; }
    public void setDiastolicMax(Integer diastolicMax) { this.diastolicMax = diastolicMax; }
    public Integer getDiastolicMin() { return diastolicMin; }
    public void setDiastolicMin(Integer diastolicMin) { this.diastolicMin = diastolicMin; }
    public Integer getPulsePressure() { return pulsePressure; }
    public void setPulsePressure(Integer pulsePressure) { this.pulsePressure = pulsePressure; }
    public Integer getPulsePressureMax() { return pulsePressureMax; }
    public void setPulsePressureMax(Integer pulsePressureMax) { this.pulsePressureMax = pulsePressureMax; }
    public Integer getPulsePressureMin() { return pulsePressureMin; }
    public void setPulsePressureMin(Integer pulsePressureMin) { this.pulsePressureMin = pulsePressureMin; }
    public Integer getMeanArterialPressure() { return meanArterialPressure; }
    public void setMeanArterialPressure(Integer meanArterialPressure) { this.meanArterialPressure = meanArterialPressure; }
    public Integer getMeanArterialPressureMax() { return meanArterialPressureMax; }
    public void setMeanArterialPressureMax(Integer meanArterialPressureMax) { this.meanArterialPressureMax = meanArterialPressureMax; }
    public Integer getMeanArterialPressureMin() { return meanArterialPressureMin; }
    public void setMeanArterialPressureMin(Integer meanArterialPressureMin) { this.meanArterialPressureMin = meanArterialPressureMin; }
    public Integer getNumberofbpsessions() { return numberofbpsessions; }
    public void setNumberofbpsessions(Integer numberofbpsessions) { this.numberofbpsessions = numberofbpsessions; }
    public Integer getOxygenpercent() { return oxygenpercent; }
    public void setOxygenpercent(Integer oxygenpercent) { this.oxygenpercent = oxygenpercent; }
    public Integer getOxygenpercentMax() { return oxygenpercentMax; }
    public void setOxygenpercentMax(Integer oxygenpercentMax) { this.oxygenpercentMax = oxygenpercentMax; }
    public Integer getOxygenpercentMin() { return oxygenpercentMin; }
    public void setOxygenpercentMin(Integer oxygenpercentMin) { this.oxygenpercentMin = oxygenpercentMin; }
    public Integer getNumberofspo2sessions() { return numberofspo2sessions; }
    public void setNumberofspo2sessions(Integer numberofspo2sessions) { this.numberofspo2sessions = numberofspo2sessions; }
    public Float getTemperature() { return temperature; }
    public void setTemperature(Float temperature) { this.temperature = temperature; }
    public Float getTemperatureMax() { return temperatureMax; }
    public void setTemperatureMax(Float temperatureMax) { this.temperatureMax = temperatureMax; }
    public Float getTemperatureMin() { return temperatureMin; }
    public void setTemperatureMin(Float temperatureMin) { this.temperatureMin = temperatureMin; }
    public Integer getNumberoftempsessions() { return numberoftempsessions; }
    public void setNumberoftempsessions(Integer numberoftempsessions) { this.numberoftempsessions = numberoftempsessions; }
    public Float getBloodglucose() { return bloodglucose; }
    public void setBloodglucose(Float bloodglucose) { this.bloodglucose = bloodglucose; }
    public Float getBloodglucoseMax() { return bloodglucoseMax; }
    public void setBloodglucoseMax(Float bloodglucoseMax) { this.bloodglucoseMax = bloodglucoseMax; }
    public Float getBloodglucoseMin() { return bloodglucoseMin; }
    public void setBloodglucoseMin(Float bloodglucoseMin) { this.bloodglucoseMin = bloodglucoseMin; }
    public Integer getNumberofbgsessions() { return numberofbgsessions; }
    public void setNumberofbgsessions(Integer numberofbgsessions) { this.numberofbgsessions = numberofbgsessions; }
    public Integer getHeartrate() { return heartrate; }
    public void setHeartrate(Integer heartrate) { this.heartrate = heartrate; }
    public Integer getHeartratemax() { return heartratemax; }
    public void setHeartrateMax(Integer heartratemax) { this.heartratemax = heartratemax; }
    public Integer getHeartratemin() { return heartratemin; }
    public void setHeartrateMin(Integer heartratemin) { this.heartratemin = heartratemin; }
    /**
     * Writes the same field as setSessionId, so it also changes what getId returns and the key
     * under which list classes store this record.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public void setHealthDataDay(String healthDataDay) {
        this.healthDataDay = healthDataDay;
    }

    public String getHealthDataDay() {
        return healthDataDay;
    }

    public Integer getPulserate() {
        return pulserate;
    }

    public void setPulserate(Integer pulserate) {
        this.pulserate = pulserate;
    }

    public Integer getPulseratemax() {
        return pulseratemax;
    }

    public void setPulseratemax(Integer pulseratemax) {
        this.pulseratemax = pulseratemax;
    }

    public void setHeartratemax(Integer heartratemax) {
        this.heartratemax = heartratemax;
    }

    public Integer getPulseratemin() {
        return pulseratemin;
    }

    public void setPulseratemin(Integer pulseratemin) {
        this.pulseratemin = pulseratemin;
    }

    public void setHeartratemin(Integer heartratemin) {
        this.heartratemin = heartratemin;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public void setStatusColor(String statusColor) {
        this.statusColor = statusColor;
    }


}
