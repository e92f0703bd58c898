/*
 * Base for entity types, giving default iEntity answers: the simple class name as the name, null
 * for address, id, row text and click listener, and 0 for the drawable id; subclasses must supply
 * value lookup, date lookup and JSON form.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import android.view.View;

import java.util.Calendar;

public abstract class Entity implements iEntity {

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	public String getAddress() {
		return null;
	}

	@Override
	public abstract String getValue(String entityAttribute);
	
	public abstract String toJSON();

	@Override
	public abstract Calendar getDateValue(String key);

	@Override
	public int getEntityDrawableResourceId() {
		return 0;
	}

	@Override
	public Long getId() {
		return null;
	}

	@Override
	public String getRowText() {
		return null;
	}

	@Override
	public View.OnClickListener getOnClickListener() {
		return null;
	}

}
