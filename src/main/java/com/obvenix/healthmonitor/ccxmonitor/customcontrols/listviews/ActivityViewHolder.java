package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews;

import android.app.Activity;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.annotations.FieldAnnotationParser;

/**
 * An abstract class to be used by list item adapter objects to reflect on
 * and assign annotated class fields in the constructor. The annotated fields
 * will be reflected upon and assigned based on their view id matches in the
 * activity layout.
 */
public abstract class ActivityViewHolder
{
	/**
	 * The activity.
	 */
	private Activity mActivity;


	/**
	 * Initializes the holder with an activity for which the view fields
	 * will be assigned. The annotated fields of the child classes will
	 * be populated in the constructor.
	 * @param activity The activity.
	 */
	public ActivityViewHolder(Activity activity)
	{
		mActivity = activity;

		// This runs inside the base constructor, before subclass field initializers. A subclass
		// field with its own initializer, even "= null", overwrites the view assigned here.
		FieldAnnotationParser.setViewFields(this, activity);
	}


	/**
	 * Gets the activity.
	 * @return The activity.
	 */
	public Activity getActivity()
	{
		return mActivity;
	}

}
