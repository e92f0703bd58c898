/*
 * Keeps one record as a raw JSON string and builds the texts of a list row from it. The
 * listViewAttributes map sends display roles such as "Label", "DateTime" and "LabelUom" to JSON
 * keys. The listViewAdditionalInfoAttributes map sends JSON keys to the labels printed before
 * their values. Subclass constructors fill both maps, and setJson must be called before the
 * getters can find any data. getValue does every lookup and reformats calendar-shaped values with
 * dateFormat.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

public abstract class ListViewRowEntity extends Entity {

    private int displayIconResource;

    private HashMap<String, String> listViewAttributes = new HashMap<String, String>();
    private HashMap<String, String> listViewAdditionalInfoAttributes = new HashMap<String, String>();
    private String json = "";

    /**
     * Starts as the same formatter object as Utilities.MMM_DD_YYYY_HH_mm_ss; setDateFormat swaps
     * in a new instance, so a custom pattern affects only this row.
     */
    private SimpleDateFormat dateFormat = Utilities.MMM_DD_YYYY_HH_mm_ss;

    public ListViewRowEntity() {
    }

    @Override
    public String getValue(String key) {
        String value = "";

        // A null or blank key gives an empty string rather than null.
        if (key == null || key.trim().isEmpty()) {
            return value;
        }

        key = key.trim();

        if (key.startsWith("Utilities.DATE.")) {
            key = key.replace("Utilities.DATE.", "");
            value = Utilities.DATE.format(getDateValue(key).getTime());
        } else if (key.startsWith("Utilities.TIME.")) {
            key = key.replace("Utilities.TIME.", "");
            value = Utilities.TIME.format(getDateValue(key).getTime());
        } else {

            value = Utilities.getValue(this.json, key);

            // A raw value containing "year": is a serialized calendar object, so the same key is
            // read again as a Calendar and shown through dateFormat.
            if (value != null && value.contains("\"year\":")) {
                Calendar cal = getDateValue(key);
                value = dateFormat.format(cal.getTime());
            }
        }

        return value;
    }

    public boolean isJSONArray() {
        if (this.json == null || this.json.trim().isEmpty()) {
            return false;
        }

        // True only when the trimmed source starts with "["; null or blank JSON gives false.
        return (this.json.trim().startsWith("["));
    }

    @Override
    public Calendar getDateValue(String key) {
        // A blank key returns null before the JSON is touched.
        if (key == null || key.trim().isEmpty()) {
            return null;
        }

        return Utilities.getDateValue(json, key);
    }

    public String getLabelText() {
        if (!listViewAttributes.containsKey("Label")) {
            return "";
        }

        // The mapped JSON key goes through getValue, so prefixes and calendar reformatting apply
        // to the label too.
        return getValue(listViewAttributes.get("Label"));
    }

    public String getLabelUomText() {
        if (!listViewAttributes.containsKey("LabelUom")) {
            return "";
        }

        String labelText = getLabelText() == null ? "" : this.getLabelText();

        // The unit is shown only when the label resolves to non-blank text, so a row with no
        // reading shows no unit.
        if (labelText.trim().isEmpty()) {
            return "";
        }

        // This returns the stored unit text itself, with no JSON lookup; a "LabelUom" mapping of
        // "" yields "".
        return listViewAttributes.get("LabelUom");
    }

    public String getDateTime() {
        if (!listViewAttributes.containsKey("DateTime")) {
            return "";
        }

        String ret = this.getValue(listViewAttributes.get("DateTime"));

        return ret;
    }

    public String getAdditionalInfo() {

        String info = "";
        String value = "";
        String key = "";

        // HashMap iteration order is not fixed, so the lines of the info text may appear in any
        // order.
        for (Iterator iterator = listViewAdditionalInfoAttributes.keySet().iterator(); iterator.hasNext(); ) {
            key = (String) iterator.next();
            value = getValue(key);

            // Keys whose JSON value is null or blank add nothing.
            if (value == null || value.trim().isEmpty()) {
                continue;
            }

            // This value replaces everything collected so far with getAddress(), instead of
            // appending to it.
            if (value.trim().equals("CurrentAddress")) {
                info = this.getAddress();
                continue;
            }

            // For example, the key "spo2" with label "Spo2" and value "97" adds the line "Spo2 :
            // 97".
            info += listViewAdditionalInfoAttributes.get(key) + " : " + value + "\n";
        }

        // If nothing was collected, the text stored under "NoInfoMessage" is used, or a generic
        // message when no such entry was registered.
        if (info.equals("")) {
            if (listViewAdditionalInfoAttributes.get("NoInfoMessage") != null) {
                info = listViewAdditionalInfoAttributes.get("NoInfoMessage");
            } else {
                info = "No information available";
            }
        }

        return info;
    }

    public void addListViewAttribute(String key, String jsonKey) {
        listViewAttributes.put(key, jsonKey);
    }

    /**
     * The first argument is the JSON key that getAdditionalInfo looks up, and the second is the
     * label printed before its value.
     */
    public void addListViewdAdditionalInfoAttribute(String key, String jsonKey) {
        listViewAdditionalInfoAttributes.put(key, jsonKey);
    }

    /**
     * Sets the resource ID that defines the drawable to use in Views
     */
    public void setIconResource(int resourceId) {
        displayIconResource = resourceId;
    }

    /**
     * Returns the resource ID that defines the drawable to use in Views
     */
    public int getIconResource() {
        return displayIconResource;
    }

    /**
     * Sets the JSON source
     */
    protected void setJson(String json) {
        this.json = json;
    }

    /**
     * Returns the JSON source
     */
    public String getJson() {
        return this.json;
    }

    /**
     * Returns the number of attributes of the JSON source
     */
    public int getAttributeCount() {
        // Utilities counts the attributes of the stored JSON string, so the count reflects
        // whatever setJson last stored.
        return Utilities.getCountOfAttributes(this.getJson());
    }

    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = new SimpleDateFormat(dateFormat);
    }

    @Override
    public String toJSON() {
        // Returns an empty string whatever the stored source holds; getJson gives the raw JSON.
        return "";
    }
}
