/*
 * Fetches the selected member's day-wise blood glucose readings one month at a time and feeds them
 * to a calendar view and a line chart. onCreateView wires the views, then starts
 * GetBGsActitivitiesForMonthTask for the month of the member's latest reading; the previous and
 * next buttons and month scrolling each start a new task for the month then shown. A task's reply
 * fills three shared stores: events holds text per day, eventsData holds raw JSON per day, and
 * bgsForTheMonth holds the readings. These stores drive the calendar's day markers, the details
 * shown when a day is clicked, and the chart. onDestroy cancels any task still running.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obvenix.healthmonitor.ccxmonitor.entity.BG;
import com.obvenix.healthmonitor.ccxmonitor.entity.CalendarDayEvent;
import com.obvenix.healthmonitor.ccxmonitor.entity.ccxdatatypes.BGsList;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.obvenix.healthmonitor.ccxmonitor.views.MemberDetailsCalendarView;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a member's blood glucose readings for a month as a calendar and a chart.
 */
public class MemberBGCalendarFragment extends Fragment {

    private static final String TAG = MemberBGCalendarFragment.class.getSimpleName();
    private Calendar currentCalender = Calendar.getInstance(Locale.getDefault());
    protected MemberDetailsCalendarView bgsActivityCalendar = null;
    private View bgsLayoutView;
    private ProgressBar mProgressView;
    private Context mContext;
    private TextView member_name;
    private ImageView member_photo;
    private TextView member_bg;
    private TextView member_pp;
    private Button member_call_btn;
    private LineChart mChart;
    private TextView calender_title;
    private TextView day_events_title;
    private ImageView viewSwitch;

    private ImageButton btn_previous_month;
    private ImageButton btn_next_month;
    private TextView textviewTitle = null;

    private boolean mProgressShow;
    /**
     * Keys are the day's time in milliseconds as returned by Utilities.getDate for the reply's
     * bgRecordDay, so a lookup only matches a date with exactly that millisecond value.
     */
    private HashMap<Long, String> events = new HashMap<Long, String>();//Just the values used to show the extra text for a day
    private HashMap<Long, String> eventsData = new HashMap<Long, String>();//underlying JSON result data holding the full data for the day
    /**
     * Holds readings in reply order; setData plots item i at x index i.
     */
    private BGsList bgsForTheMonth = new BGsList();
    /**
     * Replaced each time a month is requested, so onDestroy can only cancel the most recent month
     * task.
     */
    private GetBGsActitivitiesForMonthTask bgsActivitiesForMonth;
    private String bgsActivitiesForMonthParams;
    private GetBGDetailsForTheDayTask getBgDetailsForTheDay;
    /**
     * Read once when the fragment instance is created, so choosing another member later does not
     * change these two ids for this instance.
     */
    private String devise_id = CcxGlobals.getInstance ().getSelectedMemberDeviceId ();
    private String memberid = CcxGlobals.getInstance ().getSelectedMemberUserId ();
    //Lifecycle methods

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        // The host activity, used for toasts, fonts and the device-details intent; it is set here,
        // before onCreateView runs.
        mContext = getActivity ();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView (inflater, container, savedInstanceState);
        bgsLayoutView = inflater.inflate (R.layout.fragment_bg_monthly, container, false);
        /* Calendar UI Initialisation */
        mProgressView = (ProgressBar) bgsLayoutView.findViewById (R.id.progressbar);

        // Everything after inflation is inside one try block, so an exception in any step (for
        // example, a host with no action bar) skips the remaining setup. The inflated layout is
        // still returned.
        try {
            ActionBar actionbar = getActivity ().getActionBar ();
            actionbar.setDisplayUseLogoEnabled (false);
            actionbar.setDisplayHomeAsUpEnabled (false);
            View titleView = actionbar.getCustomView ();
            TextView screenTitle = (TextView) titleView.findViewById (R.id.screenTitle);
            if (screenTitle != null) {
                screenTitle.setText (R.string.bg_monthview_title);
            }
            ImageView generic_icon = (ImageView) actionbar.getCustomView ().findViewById (R.id.generic_icon);
            if (generic_icon != null) {
                String modelName = CcxGlobals.getInstance ().getSelectedMemberLatestDetail ("deviceModel");
                int deviceIconResourceId = Utilities.getDeviceIconResourceId (modelName);
                generic_icon.setImageResource (deviceIconResourceId);
                generic_icon.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick (View v) {
                        Intent monthly = new Intent (mContext, MemberDeviceDetailsActivity.class);
                        startActivity (monthly);
                    }
                });

            }

            bgsActivityCalendar = (MemberDetailsCalendarView) bgsLayoutView.findViewById (R.id.CcxCalendarView);
            bgsActivityCalendar.setDayColumnNames (new String[]{"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"});
            calender_title = (TextView) bgsLayoutView.findViewById (R.id.calender_title);
            member_photo = (ImageView) bgsLayoutView.findViewById (R.id.member_photo);
            day_events_title = (TextView) bgsLayoutView.findViewById (R.id.day_events_title);
            member_name = (TextView) bgsLayoutView.findViewById (R.id.member_name);
            btn_previous_month = (ImageButton) bgsLayoutView.findViewById (R.id.btn_previous_month);
            btn_next_month = (ImageButton) bgsLayoutView.findViewById (R.id.btn_next_month);
            member_bg = (TextView) bgsLayoutView.findViewById (R.id.member_bg);
            // The latest reading time, or now if there is none, decides both the date the calendar
            // opens on and the month requested from the service, so the two always match on first
            // show.
            Calendar lastActivityTime = CcxGlobals.getInstance ().getSelectedMemberLatestDetailDateInfo ("latestbgRecordedTime");
            if (lastActivityTime != null) {
                bgsActivityCalendar.setCurrentDate (CcxGlobals.getInstance ().getSelectedMemberLatestDetailDateInfo ("latestbgRecordedTime").getTime ());
            } else {
                bgsActivityCalendar.setCurrentDate (Calendar.getInstance ().getTime ());
            }
            lastActivityTime = CcxGlobals.getInstance ().getSelectedMemberLatestDetailDateInfo ("latestbgRecordedTime");
            if (lastActivityTime == null) {
                lastActivityTime = Calendar.getInstance ();
            }
            // The month parameter is formatted with Utilities.MMMYYYY, while the title shown to
            // the user uses dateFormatForFullMonth.
            bgsActivitiesForMonthParams = "month=" + Utilities.MMMYYYY.format (lastActivityTime.getTime ());
            // The query uses deviceid when a device id is present and not "XXX", and falls back to
            // userid otherwise; for device id D1 it starts "deviceid=D1&month=". The same rule is
            // repeated in the three month-change handlers below.
            bgsActivitiesForMonth = new GetBGsActitivitiesForMonthTask ((devise_id != null && !"XXX".equals (devise_id) ? "deviceid=" + devise_id : "userid=" + memberid) + "&" + bgsActivitiesForMonthParams);
            bgsActivitiesForMonth.execute ((Void) null);

            if (calender_title != null) {
                calender_title.setText (Utilities.dateFormatForFullMonth.format (lastActivityTime.getTime ()));
                calender_title.setTypeface (Utilities.FONT_SEGOEUI_REGULAR (mContext));
            }
            // Connects the calendar's day clicks and month scrolling to the stores and to fresh
            // fetches.
            bgsActivityCalendar.setListener (new MemberDetailsCalendarView.CompactCalendarViewListener () {
                @Override
                public void onDayClick (Date dateClicked) {
                    try {
                        // For a day with no reply data, eventsData returns null and building the
                        // JSONObject throws. The empty catch then leaves member_bg and the day
                        // title unchanged.
                        JSONObject dayEventsDetail = new JSONObject (eventsData.get (Long.valueOf (dateClicked.getTime ())));

                        // getString throws when bloodglucose is missing, so that case lands in the
                        // same catch as a day with no data.
                        if (member_bg != null && dayEventsDetail.getString ("bloodglucose") != null) {
                            member_bg.setText (dayEventsDetail.getString ("bloodglucose"));
                        }
                        if (day_events_title != null) {
                            day_events_title.setText (Utilities.MMM_DD_YYYY.format (dateClicked));
                        }
                    } catch (Exception e) {//Clicked on a day without any events
                    }
                }

                @Override
                public void onMonthScroll (Date firstDayOfNewMonth) {
                    showProgress (true);
                    if (calender_title != null) {
                        calender_title.setText (Utilities.dateFormatForFullMonth.format (firstDayOfNewMonth));
                    }
                    bgsActivitiesForMonthParams = "month=" + Utilities.MMMYYYY.format (firstDayOfNewMonth);
                    // Starts a new task with the new month; the earlier task object is replaced
                    // without being cancelled.
                    bgsActivitiesForMonth = new GetBGsActitivitiesForMonthTask ((devise_id != null && !"XXX".equals (devise_id) ? "deviceid=" + devise_id : "userid=" + memberid) + "&" + bgsActivitiesForMonthParams);
                    bgsActivitiesForMonth.execute ((Void) null);
                }
            });

            if (member_photo != null) {
                ImageFetcher imageFetcher = null;
                try {
                    imageFetcher = CcxGlobals.getInstance ().getImageFetcher ();
                    imageFetcher.setImageFormat (ImageWorker.ImageFormat.ROUNDED);
                    // The photo URL is picked from the global icon array at the selected member's
                    // index; any failure, such as the index being out of range, is printed and the
                    // photo is left as laid out.
                    imageFetcher.loadImage (CcxGlobals.getInstance ().getMembersIconURLs ()[CcxGlobals.getInstance ().getSelectedMemberIdx ()], member_photo);
                    member_photo.setScaleType (ImageView.ScaleType.FIT_CENTER);
                } catch (Exception e) {
                    System.out.println (e.getMessage ());
                }
            }
            if (member_name != null) {
                member_name.setText (CcxGlobals.getInstance ().getSelectedMemberLatestDetail ("username"));
                member_name.setTypeface (Utilities.FONT_SEGOEUI_REGULAR (mContext));
            }
            if (btn_previous_month != null) {
                btn_previous_month.setOnClickListener (new View.OnClickListener () {

                    @Override
                    public void onClick (View v) {
                        // The target month is worked out from the title text, so the title must
                        // always be kept in the format that Utilities.MMMMYYYY parses. If parsing
                        // fails, cal keeps the current time and the step is taken from today's
                        // month.
                        String previousMonth = calender_title.getText ().toString ();
                        Calendar cal = Calendar.getInstance ();
                        try {
                            cal.setTime (Utilities.MMMMYYYY.parse (previousMonth));

                        } catch (ParseException e) {

                        }
                        // Moving to day 1 before stepping keeps the month arithmetic exact; for
                        // example, a January title becomes January 1, then December 1 of the year
                        // before.
                        cal.set (cal.get (Calendar.YEAR),
                                cal.get (Calendar.MONTH),
                                1,
                                0, 0, 0);
                        cal.add (Calendar.MONTH, -1);

                        cal.set (cal.get (Calendar.YEAR),
                                cal.get (Calendar.MONTH),
                                1,
                                0, 0, 0);
                        showProgress (true);
                        // The calendar's current date is changed first, so the title and query
                        // below read the new first day back from the calendar itself.
                        bgsActivityCalendar.setCurrentDate (cal.getTime ());
                        if (calender_title != null) {
                            calender_title.setText (Utilities.dateFormatForFullMonth.format (bgsActivityCalendar.getFirstDayOfCurrentMonth ()));
                        }
                        bgsActivitiesForMonthParams = "month=" + Utilities.MMMYYYY.format (bgsActivityCalendar.getFirstDayOfCurrentMonth ());
                        bgsActivitiesForMonth = new GetBGsActitivitiesForMonthTask ((devise_id != null && !"XXX".equals (devise_id) ? "deviceid=" + devise_id : "userid=" + memberid) + "&" + bgsActivitiesForMonthParams);
                        bgsActivitiesForMonth.execute ((Void) null);
                    }
                });

            }
            if (btn_next_month != null) {
                btn_next_month.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick (View v) {
                        // Same steps as the previous-month handler, but moving forward one month;
                        // for example, a December title becomes January 1 of the next year.
                        String nextMonth = calender_title.getText ().toString ();
                        Calendar cal = Calendar.getInstance ();
                        try {
                            cal.setTime (Utilities.MMMMYYYY.parse (nextMonth));

                        } catch (ParseException e) {

                        }
                        cal.set (cal.get (Calendar.YEAR),
                                cal.get (Calendar.MONTH),
                                1,
                                0, 0, 0);
                        cal.add (Calendar.MONTH, 1);

                        cal.set (cal.get (Calendar.YEAR),
                                cal.get (Calendar.MONTH),
                                1,
                                0, 0, 0);
                        showProgress (true);
                        bgsActivityCalendar.setCurrentDate (cal.getTime ());
                        if (calender_title != null) {
                            calender_title.setText (Utilities.dateFormatForFullMonth.format (bgsActivityCalendar.getFirstDayOfCurrentMonth ()));
                        }
                        bgsActivitiesForMonthParams = "month=" + Utilities.MMMYYYY.format (bgsActivityCalendar.getFirstDayOfCurrentMonth ());
                        // Like the other month changes, this replaces bgsActivitiesForMonth
                        // without cancelling the task already running.
                        bgsActivitiesForMonth = new GetBGsActitivitiesForMonthTask((devise_id != null && !"XXX".equals (devise_id) ? "deviceid=" + devise_id : "userid=" + memberid) + "&" + bgsActivitiesForMonthParams);
                        bgsActivitiesForMonth.execute ((Void) null);

                    }
                });
            }
            member_call_btn = (Button) bgsLayoutView.findViewById (R.id.member_call_btn);
            if (member_call_btn != null) {
                member_call_btn.setOnClickListener (new View.OnClickListener () {
                    @Override

                    public void onClick (View v) {
                        // The number to call is the member's latest deviceSIMNo detail, read at
                        // click time rather than when the view was built.
                        String phoneNumber = CcxGlobals.getInstance ().getSelectedMemberLatestDetail ("deviceSIMNo");
                        CcxGlobals.getInstance ().getPhoneCall ().makeCall (getActivity (), phoneNumber);

                    }
                });
            }

            // This finds the same view as day_events_title. A missing member_bg_title or member_bg
            // throws here, and the outer catch absorbs it, before the later null check is reached.
            TextView bg_today_title = (TextView) bgsLayoutView.findViewById (R.id.day_events_title);
            bg_today_title.setTypeface (Utilities.FONT_SEGOEUI_REGULAR (mContext));
            TextView bg_title = (TextView) bgsLayoutView.findViewById (R.id.member_bg_title);
            bg_title.setTypeface (Utilities.FONT_SEGOEUI_REGULAR (mContext));
            member_bg.setTypeface (Utilities.FONT_SEGOEUI_REGULAR (mContext));
            if (bg_today_title != null) {
                bg_today_title.setTypeface (Utilities.FONT_SEGOEUI_REGULAR (mContext));
            }
        } catch (Exception e) {
            System.out.println (e.getMessage ());
        }

        return bgsLayoutView;

    }

    /**
     * Add data to calendar view for future reference
     */
    private void addEvents (MemberDetailsCalendarView calendarViewObject) {
        Calendar systemCalendar = Calendar.getInstance ();

        Calendar keyToDate = Calendar.getInstance ();
        for (Long key : events.keySet ()) {
            // Each key is already a millisecond timestamp, so the event gets the same value it was
            // stored under.
            keyToDate.setTimeInMillis (key);
            GregorianCalendar targetDate = new GregorianCalendar (1, 2, 5, 0, 0, 0);
            calendarViewObject.addEvent (new CalendarDayEvent (keyToDate.getTimeInMillis (), Color.argb (255, 226, 226, 226), events.get (key)));
        }

        calendarViewObject.invalidate ();
    }

    /**
     * Adds an event for a given day with the 'score'
     *
     * @param ms    - the date in milliseconds
     * @param score - the score for the day.
     */
    public void addEvents (Long ms, String score) {
        events.put (ms, score);
    }

    /**
     * Returns the 'overall' score for the day
     *
     * @param ms - the date to check for score
     * @return the score
     */
    public String getEventsForTheDay (Long ms) {
        return events.get (ms);
    }

    /**
     * Checks if there is an event or not for the given Date.
     *
     * @param ms - the date in ms for points to check if an event(point) already exists.
     */
    public boolean hasEventsForTheDay (Long ms) {
        return events.containsKey (ms);
    }

    /**
     * True once at least one day has been stored since the last reply cleared the map.
     */
    public boolean anyEventsToDisplay () {
        return !events.isEmpty ();
    }

    @Override
    public void onDestroy () {

        // Only tasks not yet finished are cancelled, so their onPostExecute, which touches views
        // and toasts through the context, does not run after the fragment is gone.
        if (bgsActivitiesForMonth != null && bgsActivitiesForMonth.getStatus () != AsyncTask.Status.FINISHED) {
            bgsActivitiesForMonth.cancel (true);
        }
        if (getBgDetailsForTheDay != null && getBgDetailsForTheDay.getStatus () != AsyncTask.Status.FINISHED) {
            getBgDetailsForTheDay.cancel (true);
        }
        // Empties the readings list so a later chart build cannot use this month's data.
        bgsForTheMonth.ITEMS.clear ();
        super.onDestroy ();
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress (final boolean show) {
        // Hiding uses GONE, so the progress bar takes no layout space while no fetch is running.
        if (mProgressView != null) {
            mProgressView.setEnabled (show);
            mProgressView.setFocusable (show);
            mProgressView.setVisibility (show ? View.VISIBLE : View.GONE);
            mProgressView.setBackgroundColor (show ? mProgressView.getDrawingCacheBackgroundColor () : Color.TRANSPARENT);
        }
    }

    /**
     * Shows the chart section, sets up gestures and look, loads all readings of bgsForTheMonth and
     * animates. It is called only when the month reply holds at least one reading.
     */
    private void setChart () {
        ViewGroup activity_bg_list = (RelativeLayout) bgsLayoutView.findViewById (R.id.chart_section);
        if (activity_bg_list != null) {
            activity_bg_list.setVisibility (View.VISIBLE);
        }

        mChart = (LineChart) bgsLayoutView.findViewById (R.id.chart1);

        mChart.setDescription ("");
        mChart.setNoDataTextDescription ("You need to provide data for the chart.");

        // enable value highlighting
        mChart.setHighlightEnabled (true);

        // enable touch gestures
        mChart.setTouchEnabled (true);

        // enable scaling and dragging
        mChart.setDragDecelerationFrictionCoef (0.9f);
        mChart.setDragEnabled (true);
        mChart.setScaleEnabled (true);
        mChart.setDrawGridBackground (false);
        mChart.setHighlightPerDragEnabled (true);

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom (true);

        // set an alternative background color
        mChart.setBackgroundColor (Color.parseColor ("#EDEDED"));

        // Passing the list size makes setData plot every stored reading.
        setData (bgsForTheMonth.ITEMS.size (), 200);

        mChart.animateX (2500);

        Legend l = mChart.getLegend ();

        // modify the legend ...
        l.setForm (Legend.LegendForm.LINE);
        l.setTextSize (11f);
        l.setTextColor (Color.WHITE);
        l.setPosition (Legend.LegendPosition.BELOW_CHART_LEFT);

        XAxis xAxis = mChart.getXAxis ();
        xAxis.setTextSize (12f);
        xAxis.setTextColor (Color.WHITE);
        xAxis.setDrawGridLines (false);
        xAxis.setDrawAxisLine (false);
        xAxis.setSpaceBetweenLabels (1);

        // Both y axes top out at 200: the readings use the left axis and the threshold line uses
        // the right axis, so the two lines share a scale only while both start from 0.
        YAxis leftAxis = mChart.getAxisLeft ();
        leftAxis.setTextColor (ColorTemplate.getHoloBlue ());
        leftAxis.setAxisMaxValue (200f);
        leftAxis.setDrawGridLines (true);

        YAxis rightAxis = mChart.getAxisRight ();
        rightAxis.setTextColor (Color.RED);
        rightAxis.setAxisMaxValue (200);
        // The right axis is pinned to 0 through 200 so the constant threshold line sits at a fixed
        // height.
        rightAxis.setStartAtZero (false);
        rightAxis.setAxisMinValue (0f);
        rightAxis.setDrawGridLines (false);

    }

    /**
     * Builds x labels "0" to count-1 and one entry per reading at its list index, plus a flat line
     * at 95 for each index. With three readings the labels are "0", "1", "2" and the threshold
     * line has three points. count must not exceed the size of bgsForTheMonth.ITEMS.
     */
    private void setData (int count, float range) {

        ArrayList<String> xVals = new ArrayList<String> ();
        for (int i = 0; i < count; i++) {
            xVals.add ((i) + "");
        }

        ArrayList<Entry> yVals1 = new ArrayList<Entry> ();

        //Blood glucose value of each reading
        for (int i = 0; i < count; i++) {
            float val = bgsForTheMonth.ITEMS.get (i).getBloodGlucose ();
            yVals1.add (new Entry (val, i));
        }

        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet (yVals1, "CRR Rate");
        // The readings are tied to the left axis, whose maximum is set to 200 in setChart.
        set1.setAxisDependency (YAxis.AxisDependency.LEFT);
        set1.setColor (ColorTemplate.getHoloBlue ());
        set1.setCircleColor (Color.WHITE);
        set1.setLineWidth (2f);
        set1.setCircleSize (3f);
        set1.setFillAlpha (65);
        set1.setFillColor (ColorTemplate.getHoloBlue ());
        set1.setHighLightColor (Color.rgb (244, 117, 117));
        set1.setDrawCircleHole (false);

        ArrayList<Entry> y100Vals = new ArrayList<Entry> ();
        //max threshold values for each day.
        for (int i = 0; i < count; i++) {
            // Every point of the threshold line has the same value of 95, giving a horizontal line
            // across all readings.
            y100Vals.add (new Entry (95f, i));
        }
        LineDataSet max_threshold_set = new LineDataSet (y100Vals, "Max Threshold");
        max_threshold_set.setAxisDependency (YAxis.AxisDependency.RIGHT);
        max_threshold_set.setColor (Color.RED);
        max_threshold_set.setCircleColor (Color.WHITE);
        max_threshold_set.setLineWidth (2f);
        max_threshold_set.setCircleSize (3f);
        max_threshold_set.setFillAlpha (65);
        max_threshold_set.setFillColor (Color.RED);
        max_threshold_set.setDrawCircleHole (false);
        max_threshold_set.setHighLightColor (Color.rgb (244, 117, 117));

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet> ();
        // The threshold set is added first and the readings second, which fixes their order in the
        // data and in the legend.
        dataSets.add (max_threshold_set); // add the datasets
        dataSets.add (set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData (xVals, dataSets);

        // set data
        data.setValueTextColor (Color.WHITE);
        data.setValueTextSize (9f);
        mChart.setData (data);
    }

    /**
     * Writes the bitmap as a PNG named temp.png in the app's cache directory, replacing any
     * earlier file of that name. It returns that file, or null if writing failed.
     */
    private File saveBitmap (Bitmap bitmap) {

        File imagePath = null;

        File SDCardRoot = getActivity ().getBaseContext ().getCacheDir ();
        imagePath = new File (SDCardRoot, "temp.png");

        if (imagePath.exists ()) {
            imagePath.delete ();
            imagePath = new File (SDCardRoot, "temp.png");
        }

        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream (imagePath);
            // A quality of 100 is passed as required; PNG compression does not use it.
            bitmap.compress (Bitmap.CompressFormat.PNG, 100, fos);

            fos.flush ();
            fos.close ();

        } catch (Exception e) {
            imagePath = null;
        } finally {

            if (fos != null) {
                try {
                    fos.close ();
                } catch (Exception e) {
                    e.printStackTrace ();
                }
            }

        }
        return imagePath;

    }

    /**
     * Callback interface for hosts of this fragment.
     */
    public interface Callbacks {
        String onBPsCalendarViewLoad ();

        /**
         * Callback for when a date has been selected.
         */
        void onSelectionOfDate (int position);
    }

    private static Callbacks sDummyCallbacks = new Callbacks () {
        @Override
        public String onBPsCalendarViewLoad () {
            return null;
        }

        @Override
        public void onSelectionOfDate (int position) {
        }

    };

    /**
     * Fetches the day-wise blood glucose readings of a month and shows them
     * on the calendar and the chart.
     */
    private class GetBGsActitivitiesForMonthTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Carries any exception from the background thread to onPostExecute, where it is shown as
         * a toast instead of the reply being parsed.
         */
        private Exception e = null;
        String param;
        String webserviceURL;
        String result = null;

        GetBGsActitivitiesForMonthTask (String param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute () {
            showProgress (true);
            // The URL is built in onPreExecute, which runs on the UI thread before doInBackground;
            // it reads a string resource and appends the query passed to the constructor.
            webserviceURL = getString (R.string.GetUserDayWiseBGData) + "?" + param;
        }

        @Override
        protected Boolean doInBackground (Void... voids) {
            try {
                result = Utilities.executeWebService (webserviceURL, TAG);

            } catch (Exception ex) {
                e = ex;
            }
            // Always returns true; success or failure is told by the e and result fields, not by
            // this value.
            return true;
        }// end of doInBackground()

        @Override
        protected void onPostExecute (Boolean result_d) {
            if (e == null) {
                try {
                    if (result != null && !result.trim ().isEmpty ()) {
                        if (result.startsWith ("{")) {
                            JSONObject jsonResult = new JSONObject (result);
                            if (jsonResult.has ("errorId") && jsonResult.has ("message")) {
                                jsonResult.getString ("errorId");
                                String message = jsonResult.getString ("message");
                                if (message != null && !message.isEmpty ()) {
                                    message = message.trim ();
                                    Toast.makeText (mContext, message, Toast.LENGTH_LONG).show ();
                                } else if (!message.startsWith ("exceptions.managedexceptions"))
                                    Toast.makeText (mContext, "System Error.  Getting User Day Wise BG Failed...", Toast.LENGTH_LONG).show ();
                            }
                        } else {
                            JSONArray jsonArray = new JSONArray (result);
                            // All three stores are cleared before parsing, so data from the
                            // previously shown month never mixes with this one.
                            events.clear ();
                            eventsData.clear ();
                            bgsForTheMonth.ITEMS.clear ();
                            if (jsonArray.length () > 0) {
                                JSONObject obj = null;

                                for (int count = 0; count < jsonArray.length (); count++) {
                                    obj = jsonArray.getJSONObject (count);
                                    JSONObject bgdateInfo = obj.getJSONObject("bgRecordDay");
                                    // The day key and value go through the public addEvents, so
                                    // the calendar text for the day is the raw bloodglucose string
                                    // from the reply.
                                    addEvents (Long.valueOf (Utilities.getDate(bgdateInfo).getTimeInMillis ()), obj.getString("bloodglucose"));
                                    eventsData.put (Long.valueOf (Utilities.getDate(bgdateInfo).getTimeInMillis ()), obj.toString ());
                                    BG bg = new BG();
                                    bg.setBGDate(obj.getString("bgRecordDay"));
                                    // A bloodglucose value that is not a number throws here.
                                    // Entries parsed before it stay in the stores, but the
                                    // calendar and chart below are not refreshed, and the generic
                                    // catch shows a toast.
                                    bg.setBloodGlucose (Float.parseFloat (obj.getString ("bloodglucose")));
                                    bgsForTheMonth.addItem(bg);
                                }
                            }
                            // The calendar is refreshed only when there is data; an empty array
                            // clears the stored data and empties the chart.
                            if (anyEventsToDisplay()) {
                                addEvents(bgsActivityCalendar);
                            }
                            // With no readings, an existing chart is cleared so it does not keep
                            // showing the previous month.
                            if (bgsForTheMonth.ITEMS.size () > 0) {
                                setChart();
                            } else if (mChart != null) {
                                mChart.clear ();
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText (mContext, "System Error.  Getting User Day Wise BG Failed...", Toast.LENGTH_LONG).show ();
                } catch (Exception e) {
                    Toast.makeText (mContext, "System Error.  Getting User Day Wise BG Failed...", Toast.LENGTH_LONG).show ();
                }
            } else {
                Toast.makeText (getActivity (), "Error Occurred: " + e.getMessage (), Toast.LENGTH_LONG).show ();
            }
            // Runs on every path, including errors, so the progress bar is always hidden when a
            // fetch ends.
            showProgress (false);
        }
    }

    /**
     * Fetches past blood glucose readings and shows their sum for the day.
     */
    private class GetBGDetailsForTheDayTask extends AsyncTask<Void, Void, Boolean> {
        private Exception e = null;
        String param;
        String result = null;

        GetBGDetailsForTheDayTask (String param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute () {
            showProgress (true);
        }

        @Override
        protected Boolean doInBackground (Void... voids) {
            // Unlike the month task, the URL is built here on the background thread, from a string
            // resource.
            String webserviceURL = getString (R.string.GetUserPastBGData) + "?" + param;
            try {
                result = Utilities.executeWebService (webserviceURL, TAG);

            } catch (Exception ex) {
                e = ex;
            }
            return true;
        }// end of doInBackground()

        @Override
        protected void onPostExecute (Boolean result_d) {
            if (e == null) {
                try {
                    if (result != null && !result.trim ().isEmpty ()) {
                        if (result.startsWith ("{")) {
                            JSONObject jsonResult = new JSONObject (result);
                            if (jsonResult.has ("errorId") && jsonResult.has ("message")) {
                                jsonResult.getString ("errorId");
                                String message = jsonResult.getString ("message");
                                if (message != null && !message.isEmpty ()) {
                                    message = message.trim ();
                                    Toast.makeText (mContext, message, Toast.LENGTH_LONG).show ();
                                } else if (!message.startsWith ("exceptions.managedexceptions"))
                                    Toast.makeText (mContext, "System Error.  Getting User Day Wise BG Failed...", Toast.LENGTH_LONG).show ();
                            }
                        } else {
                            JSONArray jsonArray = new JSONArray (result);
                            if (jsonArray.length () > 0) {
                                // The readings in the reply are averaged, so readings of 5.2 and 6.1
                                // show as 5.65; an empty array leaves member_bg unchanged.
                                Double bg = 0d;
                                BG latest_bg = new BG();
                                for (int count = 0; count < jsonArray.length (); count++) {
                                    JSONObject obj = jsonArray.getJSONObject (count);
                                    System.out.println (obj.toString ());
                                    bg += obj.getDouble ("bloodglucose");
                                }
                                // The sum is divided by the element count and narrowed to float;
                                // for example, readings of 100, 110 and 120 sum to 330 and show as
                                // 110.0.
                                latest_bg.setBloodGlucose ((float) (bg / jsonArray.length ()));
                                setBGDetailsFortheDay(latest_bg);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText (mContext, "System Error.  Getting User Day Wise BG Failed...", Toast.LENGTH_LONG).show ();
                } catch (Exception e) {
                    Toast.makeText (mContext, "System Error.  Getting User Day Wise BG Failed...", Toast.LENGTH_LONG).show ();
                }
            } else {
                Toast.makeText (getActivity (), "Error Occurred: " + e.getMessage (), Toast.LENGTH_LONG).show ();
            }
            showProgress (false);
        }
    }

    /**
     * Writes the reading's float value as text, so a value of 110 appears as "110.0"; a null
     * reading or a missing view leaves the display unchanged.
     */
    private void setBGDetailsFortheDay(BG bg) {
        if (bg!= null) {
            if (member_bg != null) {
                member_bg.setText (bg.getBloodGlucose()+"");
            }
        }
    }
}
