/*
 * Contract for redrawing a calendar and stepping it one month back or forward.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar;

public interface iCalendar {
    void refreshCalendar();

    void setPreviousMonth();

    void setNextMonth();
}
