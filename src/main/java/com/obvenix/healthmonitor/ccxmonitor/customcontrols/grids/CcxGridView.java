/*
 * A RelativeLayout that wraps an inflated grid layout with a title and previous/next controls,
 * keeping the shown month in a GregorianCalendar. init builds the view, binds a CcxGridsAdapter
 * and wires up the controls. The previous/next controls and taps on edge cells move the month and
 * call refreshGrid, while setDate stores the chosen day in gridKeyValue and, in the calendar
 * overload, reports it to the registered onCcxGridsViewListener. Cell contents arrive through
 * setCellItem and setGridContents, which post gridsUpdater on the Handler so the grid is expanded
 * and redrawn on the looper of the thread that ran init.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.grids;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.CcxExpandableHeightGridView;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.CcxCalendarUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class CcxGridView extends RelativeLayout{
    private View view;
    private CcxExpandableHeightGridView gridview;
    private CcxGridsAdapter gridsAdapter;
    private GregorianCalendar month;
    /**
     * 0 selects the default R.id.gridview; any other value is looked up as a view id inside the
     * inflated layout, not inflated as a layout.
     */
    private int gridResourceLayoutId;
    private int gridCellResourceLayoutId;
    private Handler handler;
    private Locale locale;
    private static final String TODAY = "today";
    private String titlePrefix = "";
    private TextView ccxGridsTitle;
    private String initialDate;
    private int ccxGridLayoutResourceId = 0;
    private onCcxGridsViewListener gridsListener;
    private String gridKeyValue;

    public CcxGridView(Context context) {
    super(context);
    this.init(context);
    }

    /**
     * The ids are set before init because init reads them; the other constructors leave both at 0.
     */
    public CcxGridView(Context context, int gridResourceLayoutId, int gridCellResourceLayoutId) {
        super(context);
        this.setGridCellResourceLayoutId(gridCellResourceLayoutId);
        this.setGridResourceLayoutId(gridResourceLayoutId);
        this.init(context);
    }


    public CcxGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    public CcxGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.ccxgridsview, null, false);
        // The adapter receives the ids as they are at this moment, so setters called later do not
        // reach it.
        gridsAdapter = new CcxGridsAdapter(context, getGridResourceLayoutId(), getGridCellResourceLayoutId());
        month = new GregorianCalendar();

        if(getGridResourceLayoutId() == 0) {
            gridview = (CcxExpandableHeightGridView) view.findViewById(R.id.gridview);
        } else {
            gridview = (CcxExpandableHeightGridView) view.findViewById(getGridResourceLayoutId());
        }

        gridview.setAdapter(gridsAdapter);
        handler = new Handler();
        // Posting defers the first expand and redraw until after construction has finished.
        handler.post(gridsUpdater);

        setDefaultTitle();
        
        RelativeLayout previous = (RelativeLayout) view.findViewById(R.id.previous);

        previous.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                setPreviousMonth();
                refreshGrid();
            }
        });

        RelativeLayout next = (RelativeLayout) view.findViewById(R.id.next);

        next.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                setNextMonth();
                refreshGrid();
            }
        });
        
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((CcxGridsAdapter)parent.getAdapter()).setSelected(view);

                // The third dash-separated part of gridKeyValue is taken as the day, with leading
                // zeros stripped before parsing; for example, a part of 07 gives 7.
                int cellValue = Integer.parseInt(gridKeyValue.split("-")[2].replaceFirst("^0*", ""));

                // A day above 10 in positions 0–7, or below 15 past position 28, is treated as
                // belonging to the neighbouring month; for example, day 30 at position 3 steps
                // back one month.
                if(cellValue > 10 && position < 8 ) {
                    setPreviousMonth();
                    refreshGrid();
                } else if(cellValue < 15 && position > 28 ) {
                    setNextMonth();
                    refreshGrid();
                }
                
                ((CcxGridsAdapter)parent.getAdapter()).setSelected(view);
                // month then jumps to gridKeyValue's date, and the adapter is re-initialised
                // before the listener hears the new value.
                month.setTimeInMillis(CcxCalendarUtil.dateToLong(gridKeyValue));
                gridsAdapter.initGridsAdapter(gridsListener);

                if (gridsListener != null) {
                    gridsListener.onCellValueChanged(gridKeyValue);
                }
            }
        });

        addView(view);
    }

    public Runnable gridsUpdater = new Runnable() {
        @Override
        public void run() {
            gridview.setExpanded(true);
            gridsAdapter.notifyDataSetChanged();
        }
    };

    protected void setNextMonth() {
        // Moves to the last second of the month, then adds 5 seconds to reach the next month, then
        // snaps to its first day; for example, from the 31st of a 31-day month it lands on the 1st
        // of the next month at 00:00:00.
        month = (GregorianCalendar) CcxGridView.getLastDayOfMonth(month);
        month.add(GregorianCalendar.SECOND, 5);
        month = (GregorianCalendar) CcxGridView.getFirstDayOfMonth(month);
        // The calendar overload of setDate reports the new day to gridsListener.
        setDate(month);
    }

    protected void setPreviousMonth() {
        // Goes to the first of the month at midnight, steps back 5 seconds into the previous
        // month's last day, then snaps to that month's first day.
        month = (GregorianCalendar) CcxGridView.getFirstDayOfMonth(month);
        month.add(GregorianCalendar.SECOND, -5);
        month = (GregorianCalendar) CcxGridView.getFirstDayOfMonth(month);
        setDate(month);
    }

    protected void setDefaultTitle() {
        setTitle(getTitlePrefix());
    }

    public void setTitlePrefix(String text) {
        titlePrefix = text;
    }

    public String getTitlePrefix() {
        return titlePrefix;
    }

    /**
     * Changes the Calendar passed in and returns that same object, which callers keep using as
     * month.
     */
    public static final Calendar getFirstDayOfMonth(Calendar date) {
        date.set(Calendar.DATE, 1);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        return date;
    }

    public static final Calendar getLastDayOfMonth(Calendar date) {
        // getActualMaximum uses the calendar's current month, so February of a leap year gives 29.
        date.set(Calendar.DATE, date.getActualMaximum(Calendar.DAY_OF_MONTH));
        date.set(Calendar.HOUR_OF_DAY, date.getActualMaximum(Calendar.HOUR_OF_DAY));
        date.set(Calendar.MINUTE, date.getActualMaximum(Calendar.MINUTE));
        date.set(Calendar.SECOND, date.getActualMaximum(Calendar.SECOND));
        return date;
    }

    public void setTitle(String pTitle) {
        // The title view is looked up once and cached; a layout without R.id.title leaves the
        // title unset.
        if (ccxGridsTitle == null) {
            ccxGridsTitle = (TextView) view.findViewById(R.id.title);
        }

        if (ccxGridsTitle != null) {
            // Null or blank text shows "Grid"; otherwise the text is followed by " - Grid ".
            if (pTitle == null || pTitle.trim().isEmpty()) {
                ccxGridsTitle.setText("Grid");
            } else {
                ccxGridsTitle.setText(pTitle + " - Grid ");
            }
        }
    }

    protected void showToast(String pString) {
        Toast.makeText(getContext(), pString, Toast.LENGTH_SHORT).show();
    }

    public int getSelectedMonth() {
        // Calendar months count from 0, so adding 1 gives 1 for January through 12 for December.
        return month.get(GregorianCalendar.MONTH) + 1;
    }

    public int getSelectedYear() {
        return month.get(GregorianCalendar.YEAR);
    }

    public void setDayEventValues(HashMap<Long, String> hashMap) {

    }

    public void refreshGrid() {
        gridsAdapter.refreshGridValues();
        // Resets the title to the current prefix after the adapter redraws its values.
        setDefaultTitle();
    }

    public void setOnCalendarViewListener(onCcxGridsViewListener gridsListener) {
        this.gridsListener = gridsListener;
    }

    public String getInitialDate() {
        // Falls back to the current date until setDate has run.
        return (initialDate == null) ? CcxCalendarUtil.getCurrentDate() : initialDate;
    }

    public void setDate(String date) {
        // The literal "today" is replaced by the current date, and any other string is stored as
        // given and becomes the selection; date must not be null.
        if(date.equals(TODAY)) {
            initialDate = CcxCalendarUtil.getCurrentDate();
        } else {
            initialDate = date;
        }

        gridKeyValue = initialDate;
        // Unlike the calendar overload, this one re-initialises the adapter and does not notify
        // the listener.
        gridsAdapter.initGridsAdapter(gridsListener);
    }

    public void setDate(GregorianCalendar date) {
        if(date.equals(TODAY)) {
            initialDate = CcxCalendarUtil.getCurrentDate();
        } else {
            initialDate = CcxCalendarUtil.getDateString(date);
        }

        // The selection is formatted from the calendar itself and passed to the listener; the
        // adapter is not re-initialised here.
        gridKeyValue = CcxCalendarUtil.getDateString(date);

        if (gridsListener != null) {
            gridsListener.onCellValueChanged(gridKeyValue);
        }
    }

    public String getSelectedDate() {
        return gridKeyValue;
    }

    public void setCellItem(int index, HashMap<Integer, View> hashMap) {
        // Posting makes the redraw run after the caller returns, so a batch of setCellItem calls
        // is not redrawn in between.
        gridsAdapter.setItem(index, hashMap);
        handler.post(gridsUpdater);
    }

    public void setGridContents(HashMap<Integer, HashMap<Integer,View>> gridItems) {
        gridsAdapter.setItems(gridItems);
        handler.post(gridsUpdater);
    }

    public int getGridCellResourceLayoutId() {
        return gridCellResourceLayoutId;
    }

    public void setGridCellResourceLayoutId(int gridCellResourceLayoutId) {
        this.gridCellResourceLayoutId = gridCellResourceLayoutId;
    }

    public int getGridResourceLayoutId() {
        return gridResourceLayoutId;
    }

    public void setGridResourceLayoutId(int gridResourceLayoutId) {
        this.gridResourceLayoutId = gridResourceLayoutId;
    }
}
