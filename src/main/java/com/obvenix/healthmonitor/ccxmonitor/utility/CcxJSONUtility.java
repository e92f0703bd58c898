package com.obvenix.healthmonitor.ccxmonitor.utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Records (JSON objects) kept in arrival order and keyed by one of their fields. Each
 * setRecordsDetails call adds to the records; a record with a key already present replaces the
 * earlier one in its place.
 */
public class CcxJSONUtility {

    private String recordKeyName;
    private final LinkedHashMap<String, JSONObject> records = new LinkedHashMap<String, JSONObject>();

    public void setRecordKeyName(String key) {
        recordKeyName = key;
    }

    public void setRecordsDetails(JSONArray recordsArray) throws JSONException {
        for (int i = 0; i < recordsArray.length(); i++) {
            JSONObject record = recordsArray.getJSONObject(i);
            records.put(record.getString(recordKeyName), record);
        }
    }

    /** The record keys in order; empty before any records. */
    public String[] getRecordIds() {
        return records.keySet().toArray(new String[0]);
    }

    /**
     * The field of the index-th record as text; a nested object comes back as its JSON text.
     */
    public String getRecordLatestDetail(int index, String field) throws JSONException {
        return new ArrayList<JSONObject>(records.values()).get(index).getString(field);
    }

    public LinkedHashMap<String, JSONObject> getRecords() {
        return records;
    }
}
