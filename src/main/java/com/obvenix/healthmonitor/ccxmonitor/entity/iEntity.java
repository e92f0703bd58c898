/*
 * Contract for row entities: an id, a drawable resource, a click listener, a name, row text, an
 * address, and string and Calendar lookups by key.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import android.view.View;

import java.util.Calendar;

public interface iEntity {
    Long getId();

    int getEntityDrawableResourceId();

    View.OnClickListener getOnClickListener();

    String getName();

    String getRowText();

    String getAddress();

    String getValue(String key);

    Calendar getDateValue(String key);
}
