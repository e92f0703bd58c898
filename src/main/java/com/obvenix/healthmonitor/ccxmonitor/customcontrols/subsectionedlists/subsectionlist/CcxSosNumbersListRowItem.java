/*
 * Holds one row of an SOS number list as a map from string keys to string values. Each constructor
 * fills records from a different source, such as a pair, a JSON string or object, a map or an
 * array. Each constructor swallows exceptions in its body, so a bad source can leave records empty
 * or only partly filled. getValue and getDateValue read that map by key, and the adapter uses
 * getRowLayoutResourceId to choose the row layout.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.subsectionlist;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxDashboardSubsectionItem;
import com.obvenix.healthmonitor.ccxmonitor.entity.CcxSubsectionEntryItem;
import com.obvenix.healthmonitor.ccxmonitor.entity.Entity;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CcxSosNumbersListRowItem extends Entity implements iCcxDashboardSubsectionItem {

    private int selectedMemberIdx = 0;
    private String rowText;
    private JSONObject rowObject;
    private HashMap<String, String> records = new HashMap<>();
    private int rowLayoutResourceId;
    private int listItemSectionLayoutResourceId;
    private int deviceIconResourceId;
    private int batteryIconResourceId;
    public CcxSubsectionEntryItem discreteRowItem;

    /**
     * Stores a single pair keyed by sectionCode; a null sectionCode leaves records empty, while a
     * null sectionName is stored as a null value.
     */
    public CcxSosNumbersListRowItem(String sectionCode, String sectionName) {
        super();
        try {
            if (sectionCode!= null){
                if(this.records == null){
                    this.records = new HashMap<>();
                }
                this.records.put(sectionCode, sectionName);
            }
        } catch (Exception e) {
            //Do Nothing
        }
    }

    public CcxSosNumbersListRowItem(String string) {
        super();
        try {
            if (string!= null){
                string = string.trim();
                // After trimming, text wrapped in braces is parsed as JSON, while "112" becomes
                // rowText. Braced text that fails to parse leaves rowObject null and records
                // empty.
                if(string.startsWith("{") && string.endsWith("}")){
                    try {
                        rowObject = new JSONObject(string);
                        this.records = Utilities.getValues(rowObject);
                    } catch (JSONException je) {
                        //Do Nothing
                    }
                }else{
                    this.rowText = string;
                }
            }
        } catch (Exception e) {
            //Do Nothing
        }
    }

    public CcxSosNumbersListRowItem(JSONObject jsonObject) {
        super();
        try {
            this.records = Utilities.getValues(jsonObject);
        } catch (Exception e) {
            //Do Nothing
        }
    }


    public CcxSosNumbersListRowItem(HashMap<String, String> table) {
        super();
        try {
            if (table!= null){
                // Keeps the caller's map itself rather than a copy, so later changes to that map
                // show in this row; a null table leaves the initial empty map.
                this.records = table;
            }
        } catch (Exception e) {
            //Do Nothing
        }
    }


    public CcxSosNumbersListRowItem(String[] array) {
        super();
        try {
            if (array!= null){
                // Keys are the indexes as strings: {"a", "b"} gives {"0"="a", "1"="b"}.
                for(int i=0;i<array.length;i++){
                    this.records.put(""+i, array[i]);
                }
            }
        } catch (Exception e) {
            //Do Nothing
        }
    }

    @Override
    public boolean isSection() {
        return false;
    }

    public String getName() {
        return super.getName();
    }

    /**
     * Returns "" for a missing key, but a key present with a null value returns null.
     */
    public String getValue(String key) {
        String value  = "";
        if(records.containsKey(key)){
            value = records.get(key);
        }
        return value;
    }

    /**
     * Null when the key is missing; otherwise the result of Utilities.getDateValue on the stored
     * text.
     */
    public Calendar getDateValue(String key) {
        Calendar cal  = null;
        if(records.containsKey(key)){
            cal = Utilities.getDateValue(records.get(key));
        }
        return cal;
    }

    public String getRowText() {
        return rowText;
    }

    public String toJSON() {
        return null;
    }

    public JSONObject getRowObject() {
        return rowObject;
    }

    public void setRowObject(JSONObject rowObject) {
        this.rowObject = rowObject;
    }

    public HashMap<String, String> getRecords() {
        return records;
    }

    public void setRecords(HashMap<String, String> records) {
        this.records = records;
    }

    public int getRowLayoutResourceId() {
        return rowLayoutResourceId;
    }

    public void setRowLayoutResourceId(int rowLayoutResourceId) {
        this.rowLayoutResourceId = rowLayoutResourceId;
    }

    @Override
    public int getEntityDrawableResourceId() {
        return 0;
    }
}
