/*
 * Checks that a HealthData built from a day-wise JSON object, holding only year, zero-based month
 * and day, lands on the key CcxCalendarUtil.dateToLong gives for that date, with matching text
 * forms and converted fields.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import static org.junit.Assert.assertEquals;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.CcxCalendarUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HealthDataTest {

    @Test
    public void dayRecordLandsOnTheCalendarDayKey() {
        // A day object without time keys, as the day-wise services send it; month 2 is March.
        HealthData day = new HealthData("{\"healthRecordDay\":{\"year\":2016,\"month\":2,\"dayOfMonth\":14},"
                + "\"systolic\":\"121\",\"temperature\":36.6}");

        long calendarDay = CcxCalendarUtil.dateToLong("2016-03-14");
        assertEquals(calendarDay, day.getHealthRecordDay().getTimeInMillis());
        assertEquals("2016-03-14", day.getHealthDataDay());
        assertEquals("14/03/2016", day.getHealthDataDate());
        // The session id should be that key in seconds, so the millisecond value divided by 1000.
        assertEquals(Long.valueOf(calendarDay / 1000), day.getSessionId());
        // Systolic arrives as a string and must come back as an Integer.
        assertEquals(Integer.valueOf(121), day.getSystolic());
        assertEquals(36.6f, day.getTemperature(), 0f);
    }
}
