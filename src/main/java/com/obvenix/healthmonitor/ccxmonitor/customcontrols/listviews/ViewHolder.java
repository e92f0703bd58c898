/*
 * Base for objects that hold one list row's view; the constructor keeps the view and passes it,
 * with this object, to FieldAnnotationParser.setViewFields.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews;

import android.content.Context;
import android.view.View;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.annotations.FieldAnnotationParser;

/**
 * ViewHolder inheritors represent each list item view.
 */
public abstract class ViewHolder {
    private View mView;

    public ViewHolder(View view) {
        this.mView = view;

        // parsing views
        FieldAnnotationParser.setViewFields(this, view);
    }

    public View getView() {
        return mView;
    }

    /**
     * Reads the context from the held view, so the view given to the constructor must not be null.
     */
    public Context getContext() {
        return mView.getContext();
    }

}
