/*
 * Callbacks for a calendar's month changes, date selections, and displayed-month changes with a
 * title.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar;

public interface onCcxCalendarViewListener {
    void onMonthChanged(int month, int year);
    void onDateChanged(String date);
    void onDisplayedMonthChanged(int month, int year, String Title);
}
