package com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Conversions between the calendar's "yyyy-MM-dd" day strings, Calendars and millis. Day strings
 * stand for local midnight, so their millis equal the keys made from the server's day objects.
 */
public class CcxCalendarUtil {

    public static final SimpleDateFormat formatter_mmmmyyyy = new SimpleDateFormat("MMMM yyyy");

    /** The locale of the day strings, which must be ASCII digits. */
    public static Locale getLocale() {
        return Locale.US;
    }

    /** The millis of local midnight of a "yyyy-MM-dd" day. */
    public static long dateToLong(String yyyyMMdd) {
        return getCalendarDateFromString(yyyyMMdd, "yyyy-MM-dd").getTimeInMillis();
    }

    /** Today as "yyyy-MM-dd". */
    public static String getCurrentDate() {
        return getDateString(Calendar.getInstance());
    }

    public static String getDateString(Calendar c) {
        return new SimpleDateFormat("yyyy-MM-dd", getLocale()).format(c.getTime());
    }

    /**
     * Parses date with pattern; throws IllegalArgumentException when it does not match.
     */
    public static Calendar getCalendarDateFromString(String date, String pattern) {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new SimpleDateFormat(pattern, getLocale()).parse(date));
            return cal;
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a " + pattern + " date: " + date, e);
        }
    }
}
