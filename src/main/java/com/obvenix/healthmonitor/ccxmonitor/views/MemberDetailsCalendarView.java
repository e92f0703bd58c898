/*
 * Draws one month as a 7 by 7 grid: the top row holds the column names and the six rows below hold
 * the days, placed from firstColumn so that Monday is column 0. `month` always holds day 1 of the
 * shown month at local midnight, and addEvent keys events by that same midnight form, so onDraw
 * finds a day's event with one map lookup. onTouchEvent pairs each ACTION_DOWN with its ACTION_UP.
 * A mostly horizontal move wider than one column changes the month and calls onMonthScroll; any
 * other release maps the point back to a day and calls onDayClick.
 */
package com.obvenix.healthmonitor.ccxmonitor.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.obvenix.healthmonitor.ccxmonitor.entity.CalendarDayEvent;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A compact month calendar drawn on a canvas: a row of day-column names (Monday first) and up to
 * six week rows. A day with an event gets a disc in the event colour and the event text under its
 * number. A tap on a day reports that day at local midnight; a horizontal swipe moves one month.
 */
public class MemberDetailsCalendarView extends View {

    /** Anonymous subclasses are created by the screens. */
    public static abstract class CompactCalendarViewListener {
        /**
         * Receives a day of the shown month at local midnight, only for taps inside that month's
         * cells and only when a listener is set.
         */
        public abstract void onDayClick(Date dateClicked);

        /**
         * Called after a swipe, with day 1 of the newly shown month at local midnight.
         */
        public abstract void onMonthScroll(Date firstDayOfNewMonth);
    }

    /**
     * Drawn left to right in Monday-first order, the order the day grid uses; a shorter array
     * leaves the remaining header cells empty.
     */
    private String[] dayColumnNames = {"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};
    /** Day 1 of the shown month, 00:00:00.000 local time. */
    private final Calendar month = Calendar.getInstance();
    /**
     * Keyed by the local-midnight millis from dayStart, so there is one event per day: a second
     * event on the same day replaces the first.
     */
    private final Map<Long, CalendarDayEvent> events = new HashMap<Long, CalendarDayEvent>();
    private CompactCalendarViewListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Where the last ACTION_DOWN landed; ACTION_UP measures against it to tell a swipe from a tap.
     */
    private float downX, downY;

    public MemberDetailsCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12sp converted to pixels for this display; onDraw also scales event text from this size.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        // Starts on the current month.
        setCurrentDate(new Date());
    }

    public void setDayColumnNames(String[] names) {
        dayColumnNames = names;
        invalidate();
    }

    /** Shows the month containing date. */
    public void setCurrentDate(Date date) {
        month.setTime(date);
        // Setting the fields down to seconds leaves milliseconds untouched, hence the separate
        // reset; without it, day lookups against event keys would miss.
        month.set(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1, 0, 0, 0);
        month.set(Calendar.MILLISECOND, 0);
        invalidate();
    }

    public Date getFirstDayOfCurrentMonth() {
        return month.getTime();
    }

    public void setListener(CompactCalendarViewListener listener) {
        this.listener = listener;
    }

    public void addEvent(CalendarDayEvent event) {
        // Does not redraw; the event shows at the next draw.
        events.put(dayStart(event.getTimeInMillis()), event);
    }

    /** textSizeResId is a dimen resource. */
    public void setTextSize(int textSizeResId) {
        paint.setTextSize(getResources().getDimension(textSizeResId));
        invalidate();
    }

    private static long dayStart(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // Same normalisation as setCurrentDate, so keys equal the millis onDraw computes for each
        // day.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The column of day 1, Monday = 0. */
    private int firstColumn() {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7; adding 5 mod 7 maps Monday 2 to 0 and
        // Sunday 1 to 6.
        return (month.get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Seven rows: row 0 for the names and rows 1 to 6 for weeks. A 31-day month starting on
        // Sunday reaches index 6 + 30 = 36, which is row 5, the last one.
        float cellW = getWidth() / 7f, cellH = getHeight() / 7f, textSize = paint.getTextSize();
        paint.setColor(Color.DKGRAY);
        for (int col = 0; col < 7 && col < dayColumnNames.length; col++) {
            // drawText takes a baseline, so placing it textSize/3 below the row's middle roughly
            // centres the glyphs.
            canvas.drawText(dayColumnNames[col], (col + 0.5f) * cellW, cellH / 2 + textSize / 3, paint);
        }
        long today = dayStart(System.currentTimeMillis());
        Calendar day = (Calendar) month.clone();
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            day.set(Calendar.DAY_OF_MONTH, d);
            int index = firstColumn() + d - 1;
            // Example: with day 1 in column 2, day 1 gives index 2, x = 2.5 cells, y = 1.5 cells;
            // day 31 gives index 32, column 4, week row 4.
            float x = (index % 7 + 0.5f) * cellW, y = (index / 7 + 1.5f) * cellH;
            // day keeps month's midnight time, so this matches the dayStart keys.
            CalendarDayEvent event = events.get(day.getTimeInMillis());
            if (event != null) {
                paint.setColor(event.getColor());
                canvas.drawCircle(x, y, Math.min(cellW, cellH) / 2 - 1, paint);
            }
            paint.setColor(day.getTimeInMillis() == today ? Color.RED : Color.BLACK);
            canvas.drawText(String.valueOf(d), x, y, paint);
            if (event != null && event.getDisplayText() != null) {
                paint.setColor(Color.BLACK);
                // Event text is drawn at 70% size, 0.8 text heights under the number; the size is
                // restored afterwards so the next number keeps full size.
                paint.setTextSize(textSize * 0.7f);
                canvas.drawText(event.getDisplayText(), x, y + textSize * 0.8f, paint);
                paint.setTextSize(textSize);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            // Returning true for ACTION_DOWN is what makes the view receive the rest of the
            // gesture, including ACTION_UP.
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float dx = event.getX() - downX, cellW = getWidth() / 7f;
        // Example: width 700 gives cellW 100; dx -150 with dy 20 is a swipe to the next month,
        // while dx 60 counts as a tap.
        if (Math.abs(dx) > cellW && Math.abs(dx) > Math.abs(event.getY() - downY)) {
            // swipe left: next month; swipe right: previous month
            month.add(Calendar.MONTH, dx < 0 ? 1 : -1);
            invalidate();
            if (listener != null) {
                listener.onMonthScroll(month.getTime());
            }
            return true;
        }
        // Subtracting 1 turns the header row into -1. The col < 7 check below catches a touch at
        // the right edge, where x / cellW reaches 7.
        int col = (int) (event.getX() / cellW), row = (int) (event.getY() / (getHeight() / 7f)) - 1;
        // Inverse of the draw index: with firstColumn 2, row 0 column 2 gives day 1, and row 0
        // column 0 gives -1, which is rejected.
        int d = row * 7 + col - firstColumn() + 1;
        if (row >= 0 && col < 7 && d >= 1 && d <= month.getActualMaximum(Calendar.DAY_OF_MONTH)
                && listener != null) {
            Calendar day = (Calendar) month.clone();
            // A clone of month, so the reported date is at local midnight.
            day.set(Calendar.DAY_OF_MONTH, d);
            listener.onDayClick(day.getTime());
        }
        return true;
    }
}
