/*
 * A grid whose left and right flings step the calendar host one month back or forward and then
 * redraw it; health data binding is left empty.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.grids;

import android.content.Context;
import android.util.AttributeSet;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.iCalendar;

public class CcxGestureDetectedGridView extends AbstractGestureDetectedGridView {

	public CcxGestureDetectedGridView(Context context) {
		super(context);
	}

	public CcxGestureDetectedGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CcxGestureDetectedGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public CcxGestureDetectedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setMonthView(iCalendar c, int direction) {
		// 0 comes from a right-to-left fling and means previous month; any other value, including
		// 1, means next month.
		if(direction == 0)
			{
				c.setPreviousMonth();
				c.refreshCalendar();
			}
		else // Default i.e. Next
		{
			c.setNextMonth();
			c.refreshCalendar();	
		}
	}

	@Override
	public void setDayHealthData(iCalendar c, Object healthData) {
		
	}
}
