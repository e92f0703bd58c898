/*
 * Immutable calendar marker holding a time in milliseconds, a color and display text; equality and
 * hashing use only the time and the color.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

public class CalendarDayEvent {

    private final long timeInMillis;
    private final int color;
    private String displayText="";

    public CalendarDayEvent(long timeInMillis, int color, String label) {
        this.timeInMillis = timeInMillis;
        this.color = color;
        this.displayText = label;
    }

    public long getTimeInMillis() {
        return timeInMillis;
    }

    public int getColor() {
        return color;
    }

    public String getDisplayText() {
        return displayText;
    }

    /**
     * displayText is not compared, so two events with the same time and color but different labels
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CalendarDayEvent that = (CalendarDayEvent) o;

        if (color != that.color)
            return false;

        if (timeInMillis != that.timeInMillis)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit time into 32 bits by XORing its halves, then mixes in color; it uses
        // the same fields as equals, so equal events hash alike.
        int result = (int) (timeInMillis ^ (timeInMillis >>> 32));
        result = 31 * result + color;
        return result;
    }

    @Override
    public String toString() {
        return "CalendarDayEvent{" +
                "timeInMillis=" + timeInMillis +
                ", color=" + color +
                ", displayText=" + displayText +
                '}';
    }
}
