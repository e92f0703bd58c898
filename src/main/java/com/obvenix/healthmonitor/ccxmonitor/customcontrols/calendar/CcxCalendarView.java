/*
 * Compound view that inflates a calendar layout with a title, previous and next buttons, and an
 * expandable grid fed by CcxCalendarAdapter. The month field holds the displayed month and is
 * shared with the adapter, which moves it to day 1 on each initCalendarAdapter call. Month
 * navigation resets the calendar to the first of the adjacent month through setDate;
 * refreshCalendar then rebuilds the day strings, posts calendarUpdater and resets the title. A
 * tapped cell's date comes from the adapter's static dayString, is kept as a yyyy-MM-dd string and
 * is reported through onDateChanged.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.CcxExpandableHeightGridView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class CcxCalendarView extends RelativeLayout {

    private static final String TODAY = "today";
    private String initialDate;
    private String titlePrefix = "";
    private Locale locale;

    private View view;
    private GregorianCalendar month;

    private CcxCalendarAdapter calendaradapter;
    private Handler handler;
    private onCcxCalendarViewListener calendarListener;


    private CcxExpandableHeightGridView gridview;
    private TextView ccxCalendarTitle;

    public CcxCalendarView(Context context) {
        super(context);
        init(context);
    }

    public CcxCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CcxCalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * During construction initialDate is still null, so the grid opens on the current date.
     */
    private void init(Context context) {

        view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ccxcalendarview, null, false);

        month = (GregorianCalendar) GregorianCalendar.getInstance();
        month.setTimeInMillis(CcxCalendarUtil.dateToLong(getInitialDate()));

        // Formatted before the adapter is built, because the adapter moves this same calendar to
        // day 1.
        currentSelectedDate = new SimpleDateFormat("yyyy-MM-dd", CcxCalendarUtil.getLocale()).format(month.getTime());

        calendaradapter = new CcxCalendarAdapter(context, month);

        gridview = ((CcxExpandableHeightGridView) view.findViewById(R.id.gridview));

        gridview.setAdapter(calendaradapter);

        handler = new Handler();
        // The updater runs on a later pass of this thread's message loop, expanding the grid and
        // notifying the adapter once setup is done.
        handler.post(calendarUpdater);
        setDefaultTitle();

        final RelativeLayout previous = (RelativeLayout) view.findViewById(R.id.previous);

        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPreviousMonth();
                refreshCalendar();
            }
        });

        final RelativeLayout next = (RelativeLayout) view.findViewById(R.id.next);

        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setNextMonth();
                refreshCalendar();

            }
        });


        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View cellView,
                                    int position, long id) {

                ((CcxCalendarAdapter) parent.getAdapter()).setSelected(cellView);

                // Reads the static list, so the position maps to the date string that refreshDays
                // built last.
                currentSelectedDate = CcxCalendarAdapter.dayString.get(position);

                String[] separatedTime = currentSelectedDate.split("-");
                // A day above 10 in the first eight positions is from the previous month, and a
                // day below 15 beyond position 28 is from the next, e.g. "27" at position 2 steps
                // back one month.
                String gridvalue = separatedTime[2].replaceFirst("^0*", "");

                // a day of the previous or next month was tapped: switch to that month
                if ((Integer.parseInt(gridvalue) > 10) && (position < 8)) {
                    setPreviousMonth();
                    refreshCalendar();
                } else if ((Integer.parseInt(gridvalue) < 15) && (position > 28)) {
                    setNextMonth();
                    refreshCalendar();

                }
                ((CcxCalendarAdapter) parent.getAdapter()).setSelected(cellView);

                // The grid is rebuilt around the tapped date; initCalendarAdapter also moves month
                // to day 1 of that date's month.
                month.setTimeInMillis(CcxCalendarUtil.dateToLong(currentSelectedDate));
                calendaradapter.initCalendarAdapter(month, calendarListener);

                // Listeners receive the date as a yyyy-MM-dd string.
                if (calendarListener != null) {
                    calendarListener.onDateChanged(currentSelectedDate);
                }

            }
        });
        addView(view);
    }

    protected void setNextMonth() {
        // Event values belong to the old month, so they are dropped before moving.
        calendaradapter.clearDayHealthDataValues();
        month = (GregorianCalendar) getLastDayOfMonth(month);
        // getLastDayOfMonth sets only the 12-hour HOUR field, so hour 23 is forced here to make
        // the 5-second step cross midnight. For example, 31 January 23:59:59 becomes 1 February
        // 00:00:04 before being reset to the 1st.
        month.set(Calendar.HOUR_OF_DAY, 23);
        // step past the end of the month into the next one
        month.add(Calendar.SECOND, 5);
        setDate((GregorianCalendar) getFirstDayOfMonth(month));

    }

    protected void setPreviousMonth() {
        calendaradapter.clearDayHealthDataValues();
        month = (GregorianCalendar) getFirstDayOfMonth(month);
        // Forces midnight, because getFirstDayOfMonth only zeroes the 12-hour HOUR field. Minus 5
        // seconds then lands on the previous month's last day, e.g. 1 March 2024 00:00:00 becomes
        // 29 February 23:59:55, then the 1st of February.
        month.set(Calendar.HOUR_OF_DAY, 0);
        // step back before the start of the month into the previous one
        month.add(Calendar.SECOND, -5);
        setDate((GregorianCalendar) getFirstDayOfMonth(month));

    }


    protected void setDefaultTitle() {
        setTitle(getTitlePrefix());
    }

    public void setTitlePrefix(String titlePrefix) {
        this.titlePrefix = titlePrefix;
    }

    public String getTitlePrefix() {
        return titlePrefix;
    }

    /**
     * Mutates and returns the same calendar. HOUR is the 12-hour field, so AM or PM is kept, and
     * milliseconds are left untouched.
     */
    public static final Calendar getFirstDayOfMonth(Calendar calendar) {
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * Mutates and returns the same calendar, moving it to its last day and to the maximum of the
     * 12-hour HOUR, minute and second fields, i.e. 11:59:59 in the current AM or PM half.
     */
    public static final Calendar getLastDayOfMonth(Calendar calendar) {
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR, calendar.getActualMaximum(calendar.HOUR));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(calendar.SECOND));
        return calendar;
    }

    /**
     * The title view is looked up on first use. A prefix gives e.g. "Readings - March 2024", while
     * a null or blank prefix gives just "March 2024" from month.
     */
    public void setTitle(String title) {
        if (ccxCalendarTitle == null)
            ccxCalendarTitle = ((TextView) view.findViewById(R.id.title));

        String titleValue = title;
        if (title != null && !title.trim().isEmpty())
            titleValue = title + " - " + DateFormat.format("MMMM yyyy", month);
        else
            titleValue = DateFormat.format("MMMM yyyy", month).toString();
        ccxCalendarTitle.setText(titleValue);
    }

    protected void showToast(String string) {
        Toast.makeText(getContext(), string, Toast.LENGTH_SHORT).show();
    }

    /**
     * The month is 1-based, e.g. January returns 1.
     */
    public int getSelectedMonth() {
        return this.month.get(GregorianCalendar.MONTH) + 1;
    }

    public int getSelectedYear() {
        return this.month.get(GregorianCalendar.YEAR);
    }

    /**
     * The first notify runs before the rebuild, so the posted updater notifies again once
     * refreshDays has refilled dayString.
     */
    public void refreshCalendar() {

        calendaradapter.notifyDataSetChanged();
        calendaradapter.refreshDays();
        handler.post(calendarUpdater);
        setDefaultTitle();

    }

    /**
     * Posted by construction, refreshCalendar, setEvents and setDayEventValues.
     */
    public Runnable calendarUpdater = new Runnable() {

        @Override
        public void run() {
            // Expanding lets the grid measure to its full content height.
            gridview.setExpanded(true);
            Log.d("",  "month:" + ((month.get(Calendar.MONTH))+1) + " year:" + month.get(Calendar.YEAR));
            calendaradapter.notifyDataSetChanged();

        }
    };

    public void setOnCalendarViewListener(onCcxCalendarViewListener onCcxCalendarViewListener) {
        this.calendarListener = onCcxCalendarViewListener;
    }


    private String currentSelectedDate;

    /**
     * Falls back to the current date while no date has been set.
     */
    public String getInitialDate() {
        return initialDate == null ? CcxCalendarUtil.getCurrentDate() : initialDate;
    }

    public void setDate(String date) {
        // The "today" keyword resolves to the current date; any other string is taken as the date
        // to show.
        if (date.equals(TODAY)) {
            initialDate = CcxCalendarUtil.getCurrentDate();
        } else
            initialDate = date;

        date = initialDate;
        currentSelectedDate = date;
        // Only the grid is rebuilt here; no listener is notified and the title is not changed.
        month.setTimeInMillis(CcxCalendarUtil.dateToLong(date));
        calendaradapter.initCalendarAdapter(month,calendarListener);
    }

    /**
     * Adopts the given calendar itself as month and records its date string as both the initial
     * and the selected date. It then reports the 1-based month and year through onMonthChanged and
     * rebuilds the grid.
     */
    public void setDate(GregorianCalendar calendar) {

        if (calendar.equals(TODAY)) {
            initialDate = CcxCalendarUtil.getCurrentDate();
        } else
            initialDate = CcxCalendarUtil.getDateString(calendar);


        currentSelectedDate = CcxCalendarUtil.getDateString(calendar);
        month = calendar;
        if (calendarListener != null) {
            calendarListener.onMonthChanged(getSelectedMonth(), getSelectedYear());
        }

        calendaradapter.initCalendarAdapter(month,calendarListener);
    }

    public String getSelectedDate() {
        return currentSelectedDate;
    }

    /**
     * The stored selection is parsed as yyyy-MM-dd. A null or blank pattern uses
     * CcxCalendarUtil.formatter_mmmmyyyy; any other pattern is applied with the default locale.
     */
    public String getFormattedSelectedDate(String datePattern) {
        Calendar cal = CcxCalendarUtil.getCalendarDateFromString(getSelectedDate(), "yyyy-MM-dd");

        if(datePattern==null || datePattern.trim().isEmpty())
            return CcxCalendarUtil.formatter_mmmmyyyy.format(cal.getTime());
        else
            return new SimpleDateFormat(datePattern, Locale.getDefault()).format(cal.getTime());
    }

    /**
     * The updater is posted so the grid redraws with the new items on a later loop pass.
     */
    public void setEvents(ArrayList<String> calendarDayEvents) {
        calendaradapter.setItems(calendarDayEvents);
        handler.post(calendarUpdater);
    }

    /**
     * Values are keyed by date millis and may be colour tags or plain text, which
     * CcxCalendarAdapter.getView styles per cell.
     */
    public void setDayEventValues(HashMap<Long, String> calendarDayEvents) {
        calendaradapter.setDayEventValues(calendarDayEvents);
        handler.post(calendarUpdater);
    }

}
