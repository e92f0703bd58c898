/*
 * Supplies day cells for a month-view calendar grid. refreshDays fills the static dayString list
 * with "yyyy-MM-dd" strings for whole weeks: it starts at the column for DAY_OF_WEEK 1 before the
 * month's first day and runs on into the next month. getView turns each string into a cell, greys
 * days outside the month and styles days found in dayEventValues. initCalendarAdapter must run
 * before refreshDays, because it creates the date formatter and the lists that refreshDays fills.
 * Because dayString is static, every instance shares it, and CcxCalendarView reads it directly to
 * map a tapped position to a date.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.entity.HealthData;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class CcxCalendarAdapter extends BaseAdapter {
    private Context mContext;
    private Calendar month;
    /**
     * Static, so one list serves all adapters; each initCalendarAdapter call replaces it, and
     * refreshDays empties and refills it.
     */
    public static List<String> dayString;

    private DateFormat df;

    private GregorianCalendar selectedDate;
    int lastWeekDay;
    int leftDays;
    private int mnthlength;
    private String itemvalue, curentDateString;
    private GregorianCalendar pmonth;
    private GregorianCalendar pmonthmaxset;
    /**
     * DAY_OF_WEEK of the month's first day (1 to 7). getView also uses it as a position threshold,
     * since the 1st sits at position firstDay - 1.
     */
    private int firstDay;
    private int maxWeeknumber;

    private int maxP;

    private int calMaxP;

    private View previousView;

    private ArrayList<String> items; // container to store calendar items
    // which needs showing the event marker

    private HashMap<Long, ? extends Object> dayEventValues = new HashMap();

    /**
     * Values are either String tags or HealthData entries, keyed by date millis; getView checks
     * the type for each cell.
     */
    public HashMap<Long, ? extends Object> getDayEventValues() {
        return dayEventValues;
    }

    private View.OnClickListener cellClickListener = null;

    /**
     * The month calendar is kept by reference, not copied, so initCalendarAdapter moves the
     * caller's calendar to day 1.
     */
    public CcxCalendarAdapter(Context context, GregorianCalendar monthCalendar) {
        mContext = context;
        this.initCalendarAdapter(monthCalendar, null);
    }

    public void initCalendarAdapter(GregorianCalendar _monthCalendar, onCcxCalendarViewListener calendarHandler) {

        dayString = new ArrayList<String>();

        this.month = _monthCalendar;
        // Cloned before the next line resets the day to 1, so the selected date keeps its original
        // day of month.
        selectedDate = (GregorianCalendar) _monthCalendar.clone();
        this.month.set(GregorianCalendar.DAY_OF_MONTH, 1);
        items = new ArrayList<String>();
        adaptersetDate(selectedDate, calendarHandler);
        refreshDays();


    }

    /**
     * Single-character entries get a leading zero, e.g. "5" becomes "05". The passed list is
     * changed in place and kept by reference; null leaves the current items unchanged.
     */
    public void setItems(ArrayList<String> items) {
        if (items == null)
            return;

        for (int i = 0; i != items.size(); i++) {
            if (items.get(i).length() == 1) {
                items.set(i, "0" + items.get(i));
            }
        }
        this.items = items;
    }

    /**
     * Same zero padding and reference rules as setItems.
     */
    public void setDateItems(ArrayList<String> items) {
        if (items == null)
            return;

        for (int i = 0; i != items.size(); i++) {
            if (items.get(i).length() == 1) {
                items.set(i, "0" + items.get(i));
            }
        }
        this.items = items;
    }

    /**
     * Formats each millisecond value into a new items list, using the given pattern or
     * Utilities.YYYY_MM_DD_DASH when the pattern is null or blank; null input keeps the current
     * list.
     */
    public void setDateItems(ArrayList<Long> datesList, String dateFormat) {
        if (datesList == null)
            return;
        SimpleDateFormat dateFormatter;

        if (dateFormat == null || dateFormat.trim().isEmpty())
            dateFormatter = Utilities.YYYY_MM_DD_DASH;
        else
            dateFormatter = Utilities.DATEFORMATTER(dateFormat);

        items = new ArrayList<String>();

        for (int i = 0; i != datesList.size(); i++) {
            Calendar time = Calendar.getInstance();

            time.setTimeInMillis(datesList.get(i));
            items.add(i, dateFormatter.format(time.getTime()));
        }

    }


    /**
     * Adopts the map by reference; a null map is ignored and the previous values stay.
     */
    public void setDayEventValues(HashMap<Long, String> hashMap) {
        if (hashMap == null)
            return;
        this.dayEventValues = hashMap;
    }

    public void setDayHealthDataValues(HashMap<Long, HealthData> hashMap) {
        if (hashMap == null)
            return;
        this.dayEventValues = hashMap;
    }

    /**
     * Swaps in a new empty map instead of clearing the old one, so a map the caller passed in
     * stays intact.
     */
    public void clearDayHealthDataValues() {
        if (dayEventValues == null)
            return;
        this.dayEventValues = new HashMap<>();
    }

    @Override
    public int getCount() {
        // Equals the number of grid cells built by refreshDays, which is always a multiple of
        // seven.
        return dayString.size();
    }

    @Override
    public Object getItem(int position) {
        return dayString.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    // create a new view for each item referenced by the Adapter
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A layout is inflated only when no recycled view is given, so the branches below must
        // reset any state they touch.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.ccxcalendaritem, null);

        }
        TextView dayView = (TextView) v.findViewById(R.id.date);
        // grey out days belonging to the previous or next month
        String dayNumber = dayString.get(position).split("-")[2];
        // Takes the day part of "yyyy-MM-dd" and strips leading zeros, e.g. "2024-03-07" gives
        // "07", then "7".
        final String numberReplaced = dayNumber.replaceFirst("^0*", "");
        // A day above 1 before firstDay belongs to the previous month: with firstDay 6, positions
        // 0 to 4 show days such as 25 to 29 and are greyed, while position 5 holds the 1st.
        // Likewise, a day below 15 past position 28 belongs to the next month, e.g. "2" at
        // position 30.
        if (Integer.parseInt(numberReplaced) > 1 && position < firstDay) {

            dayView.setTextColor(v.getResources().getColor(R.color.ccxCalendarNotCurrentDayEntry));

        } else if (Integer.parseInt(numberReplaced) < 15 && (position > 28)) {

            dayView.setTextColor(v.getResources().getColor(R.color.ccxCalendarNotCurrentDayEntry));

        } else {

            if (dayString.get(position).equals(curentDateString)) {
                dayView.setTextColor(v.getResources().getColor(R.color.ccxCalendarDayEntry));
            } else {
                dayView.setTextColor(v.getResources().getColor(R.color.ccxCalendarDayEntry));
            }
        }



        dayView.setText(numberReplaced);

        String date = dayString.get(position);

        if (date.length() == 1) {
        }
        String monthStr = "" + (month.get(GregorianCalendar.MONTH) + 1);
        if (monthStr.length() == 1) {
            monthStr = "0" + monthStr;
        }

        if (cellClickListener != null)
            v.setOnClickListener(cellClickListener);

        TextView txtV = (TextView) v.findViewById(R.id.day_event_value);

        // The key is dateToLong of the cell's date string, so map keys only match if they come
        // from the same conversion of a yyyy-MM-dd date.
        if (dayEventValues.containsKey(CcxCalendarUtil.dateToLong(dayString.get(position)))) {
            String statusColor = null;
            if(dayEventValues.get(CcxCalendarUtil.dateToLong(dayString.get(position))) instanceof String)
            {
                statusColor = (String) dayEventValues.get(CcxCalendarUtil.dateToLong(dayString.get(position)));
            }
            else
            {
                if(dayEventValues.get(CcxCalendarUtil.dateToLong(dayString.get(position))) instanceof HealthData)
                {
                    statusColor = ((HealthData) dayEventValues.get(CcxCalendarUtil.dateToLong(dayString.get(position)))).getStatusColor();
                    // HealthData cells start out unclickable; only the three colour tags below
                    // make them clickable again.
                    v.setClickable(false);
                    v.setFocusable(false);
                }
            }
            // A missing value, or one of another type, becomes an empty string and falls through
            // to the plain cell with blank text.
            if (statusColor == null) {
                statusColor = "";
            }



            txtV.setVisibility(View.VISIBLE);
            txtV.setClickable(true);
            txtV.setFocusable(true);
            // Tags match case-insensitively, e.g. "[red]". The setBackgroundResource call replaces
            // the colour background set just before it.
            if (statusColor.equalsIgnoreCase("[RED]")) {
                v.setBackgroundColor(mContext.getResources().getColor(R.color.RED));
                v.setBackgroundResource(R.drawable.calendar_cell_red_box);
                v.setClickable(true);
                v.setFocusable(true);
            } else if (statusColor.equalsIgnoreCase("[YELLOW]")) {
                v.setBackgroundColor(mContext.getResources().getColor(R.color.GREEN));
                v.setBackgroundResource(R.drawable.calendar_cell_yellow_box);
                v.setClickable(true);
                v.setFocusable(true);
            } else if (statusColor.equalsIgnoreCase("[GREEN]")) {
                v.setBackgroundColor( mContext.getResources().getColor(R.color.YELLOW));
                v.setBackgroundResource(R.drawable.calendar_cell_green_box);
                v.setClickable(true);
                v.setFocusable(true);
            } else {
                // Any other string is shown as the cell's text on the plain background.
                txtV.setText(statusColor);
                txtV.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                v.setBackgroundResource(R.drawable.calendar_cell);
            }

        } else {
            // Cells without an entry reset clickability, text and background, since a recycled
            // view may still carry another day's styling.
            v.setClickable(false);
            v.setFocusable(false);
            txtV.setClickable(false);
            txtV.setFocusable(false);
            txtV.setText("");
            v.setBackgroundResource(R.drawable.calendar_cell);
        }

        return v;
    }

    /**
     * Gives the previously selected cell the red box drawable and the new one the blue box, then
     * remembers the new view for the next call.
     */
    public View setSelected(View view) {
        if (previousView != null) {
            previousView.setBackgroundResource(R.drawable.calendar_cell_red_box);

        }
        previousView = view;
        view.setBackgroundResource(R.drawable.calendar_cell_blue_box);

        return view;
    }

    public void refreshDays() {
        // clear items
        items.clear();
        dayString.clear();
        // pmonth needs its own copy because getMaxP moves it to the previous month. pmonthmaxset
        // is then cloned from that moved calendar, so the start day lands in the previous month.
        pmonth = (GregorianCalendar) month.clone();
        // month start day. ie; sun, mon, etc
        firstDay = month.get(GregorianCalendar.DAY_OF_WEEK);
        // finding number of weeks in current month.
        maxWeeknumber = month.getActualMaximum(GregorianCalendar.WEEK_OF_MONTH);
        // allocating maximum row number for the gridview.
        mnthlength = maxWeeknumber * 7;
        maxP = getMaxP(); // previous month maximum day 31,30....
        // Example, March 2024 with weeks starting Sunday: firstDay is 6, maxP is 29 for February
        // and calMaxP is 24. The grid therefore starts at 25 February, and six weeks give 42 cells
        // ending on 6 April.
        calMaxP = maxP - (firstDay - 1); // calendar offday starting 24,25 ...
        /**
         * Calendar instance for getting a complete gridview including the three
         * month's (previous,current,next) dates.
         */
        pmonthmaxset = (GregorianCalendar) pmonth.clone();

        /**
         * setting the start date as previous month's required date.
         */
        pmonthmaxset.set(GregorianCalendar.DAY_OF_MONTH, calMaxP + 1);

        /**
         * filling calendar gridview.
         */
        for (int n = 0; n < mnthlength; n++) {

            // df is created by adaptersetDate, which initCalendarAdapter calls before refreshDays.
            itemvalue = df.format(pmonthmaxset.getTime());
            // Adding by DATE rolls across month and year ends, so the grid runs on into the next
            // month.
            pmonthmaxset.add(GregorianCalendar.DATE, 1);
            dayString.add(itemvalue);

        }

    }

    /**
     * January wraps to December of the previous year, e.g. January 2025 gives December 2024 and
     * 31. Otherwise the month is decremented, which cannot overflow into the wrong month because
     * initCalendarAdapter put month, and so pmonth, on day 1.
     */
    private int getMaxP() {
        int maxP;
        if (month.get(GregorianCalendar.MONTH) == month
                .getActualMinimum(GregorianCalendar.MONTH)) {
            pmonth.set((month.get(GregorianCalendar.YEAR) - 1),
                    month.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            pmonth.set(GregorianCalendar.MONTH,
                    month.get(GregorianCalendar.MONTH) - 1);
        }
        maxP = pmonth.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

        return maxP;
    }

    private void adaptersetDate(GregorianCalendar date, onCcxCalendarViewListener calendarHandler) {
        // Every cell string uses this same pattern and CcxCalendarUtil locale, so curentDateString
        // compares directly against them.
        df = new SimpleDateFormat("yyyy-MM-dd", CcxCalendarUtil.getLocale());
        selectedDate = date;
        curentDateString = df.format(date.getTime());
    }

    /**
     * Returns the selected date as a yyyy-MM-dd string.
     */
    public String getSelectedDate() {
        return curentDateString;
    }

    /**
     * getView attaches the listener only while it is non-null, so it reaches cells bound after
     * this call.
     */
    public void setCellClickListener(View.OnClickListener onClickListener) {
        cellClickListener = onClickListener;
    }

}
