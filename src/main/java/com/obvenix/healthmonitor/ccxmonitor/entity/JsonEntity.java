/*
 * Serializes the whole object to JSON through Utilities.JSONCREATOR; fromJson, getValue and
 * getDateValue return null for any input.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.Serializable;
import java.util.Calendar;

public class JsonEntity extends Entity implements Serializable {

    @Override
    public String toJSON() {
        String json = null;
        try {
            // Any exception thrown during serialization is swallowed, so the method then returns
            // null instead of failing.
            json = Utilities.JSONCREATOR.toJson(this);
        } catch (Exception e) {
        }

        return json;
    }

    public JsonEntity fromJson(String JSON) {
        return null;
    }

    @Override
    public String getValue(String key) {
        return null;
    }

    @Override
    public Calendar getDateValue(String key) {
        return null;
    }
}
