/*
 * Shows one selected member's SpO2 readings as a month calendar with a line chart, reading the
 * member's ids, name, photo and latest-reading date from the CcxGlobals singleton. onCreateView
 * picks the month of the latest recorded reading (or the current month) and starts a month task;
 * the arrow buttons and calendar swipes start further month tasks with a new month parameter. Each
 * month task refills the events and eventsData maps and the spo2ForTheMonth list, then adds the
 * events to the calendar and draws the chart. Tapping a day shows the value stored in eventsData
 * and starts a day task that replaces it with the average of that day's records. Both tasks are
 * cancelled in onDestroy.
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

import com.obvenix.healthmonitor.ccxmonitor.entity.CalendarDayEvent;
import com.obvenix.healthmonitor.ccxmonitor.entity.Spo2;
import com.obvenix.healthmonitor.ccxmonitor.entity.Spo2sList;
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
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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

public class MemberSpo2CalendarFragment extends Fragment {

    private static final String TAG = MemberSpo2CalendarFragment.class.getSimpleName();
    /**
     * Set in onCreate and used for toasts, fonts and intents; it is null until onCreate has run.
     */
    private Context mContext;
    /**
     * Root view inflated in onCreateView; setChart looks up the chart section and chart through
     * it, so charts can only be drawn after inflation.
     */
    private View spo2LayoutView = null;
    private ProgressBar mProgressView;
    private boolean mProgressShow;
    private ImageButton btn_previous_month;
    private ImageButton btn_next_month;
    //Calendar
    private TextView calender_title = null;
    private TextView day_events_title = null;
    private Calendar currentCalender = Calendar.getInstance(Locale.getDefault());
    protected MemberDetailsCalendarView spo2ActivityCalendar = null;
    /**
     * Maps a record's time in milliseconds, as produced by Utilities.getDate, to that day's oxygen
     * percent as text; it feeds the calendar events and anyEventsToDisplay.
     */
    private HashMap<Long, String> events = new HashMap<Long, String>();
    /**
     * Same keys as events, but holds the whole JSON object of the day as text; onDayClick parses
     * it to show the percent, so a day is only shown when the clicked date's millis equal a stored
     * key exactly.
     */
    private HashMap<Long, String> eventsData = new HashMap<Long, String>();

    /**
     * Latest month task started; onPostExecute compares itself with this field, so replacing it
     * makes any older task still running drop its result.
     */
    private GetSpo2ActitivitiesForMonthTask spo2ActitivitiesForMonthTask = null;
    /**
     * Month part of the query, rebuilt on every month change before the full parameter string is
     * assembled.
     */
    private String spo2ActivitiesForMonthParams = null;

    private GetSpo2DetailsForTheDayTask spo2DetailsForTheDay = null;

    private TextView member_name = null;
    private ImageView member_photo = null;
    private TextView member_spo2 = null;
    private Button member_call_btn = null;
    /**
     * Chart source for the current month; item order follows the JSON array, and each item's
     * position becomes its x index in setData.
     */
    private Spo2sList spo2ForTheMonth = new Spo2sList();

    /**
     * Both ids are read once, when the fragment instance is created, so the member must be
     * selected in CcxGlobals before this fragment is built. A null device id or the literal "XXX"
     * makes every request use the user id instead.
     */
    private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
    private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();
    private int position;

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing.
     */

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public String onBPsCalendarViewLoad() {
            return null;
        }

        @Override
        public void onSelectionOfDate(int id) {

        }

    };

    /**
     * Null until setChart first runs; the empty-month branch checks it before clearing.
     */
    private LineChart mChart;

    private TextView textviewTitle = null;

    private LatLng memberLocation = null;
    private GoogleMap map;
    private SupportMapFragment mapView;
    private ImageView viewSwitch;

    /**
     * The context is captured here, before onCreateView, because the view setup needs it for fonts
     * and the icon click intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the returned view is attached by the fragment manager.
        spo2LayoutView = inflater.inflate(R.layout.fragment_spo2_monthly, container, false);
        mProgressView = spo2LayoutView.findViewById(R.id.progressbar);
        // One try block covers all of the setup, so an exception at any step, such as an activity
        // without an action bar or custom view, skips every later step, including the button
        // listeners, while the inflated view is still returned.
        try {
            ActionBar actionBar;
            actionBar = getActivity().getActionBar();
            actionBar.setDisplayUseLogoEnabled (false);
            actionBar.setDisplayHomeAsUpEnabled (false);

            TextView textviewTitle = actionBar.getCustomView().findViewById (R.id.screenTitle);
            if (null != textviewTitle)
                textviewTitle.setText (R.string.spo2_monthview_title);

            View logo = actionBar.getCustomView ().findViewById (R.id.generic_icon);
            ImageView imgTitleIcon = (ImageView) logo;
            if (null != imgTitleIcon) {
                // The device model from the member's latest details selects the title icon;
                // tapping the icon opens the device details screen.
                String deviceModel = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel");
                int resid = Utilities.getDeviceIconResourceId(deviceModel);
                imgTitleIcon.setImageResource(resid);
                imgTitleIcon.setOnClickListener (new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent (mContext, MemberDeviceDetailsActivity.class);
                        startActivity (intent);
                    }
                });
            }

            //Calendar
            spo2ActivityCalendar = (MemberDetailsCalendarView) spo2LayoutView.findViewById(R.id.CcxCalendarView);
            // Seven names starting with Monday, in the order the calendar view lays out its
            // columns.
            spo2ActivityCalendar.setDayColumnNames(new String[]{"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"});
            calender_title = (TextView) spo2LayoutView.findViewById(R.id.calender_title);
            day_events_title = (TextView) spo2LayoutView.findViewById(R.id.day_events_title);
            member_photo = (ImageView) spo2LayoutView.findViewById(R.id.member_photo);
            member_name = (TextView) spo2LayoutView.findViewById(R.id.member_name);
            btn_previous_month = (ImageButton) spo2LayoutView.findViewById(R.id.btn_previous_month);
            btn_next_month = (ImageButton) spo2LayoutView.findViewById(R.id.btn_next_month);
            member_spo2 = (TextView) spo2LayoutView.findViewById(R.id.member_spo2);

            if (day_events_title != null)
                day_events_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

            // The calendar opens on the month of the latest recorded SpO2 reading when one is
            // known, otherwise on the current date.
            if (CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("latestspo2RecordedTime") != null) {
                Calendar calender = CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("latestspo2RecordedTime");

                spo2ActivityCalendar.setCurrentDate(calender.getTime());
            } else {
                spo2ActivityCalendar.setCurrentDate(Calendar.getInstance().getTime());
            }

            // Repeats the lookup so the first query and the title use the same month as the
            // calendar; a null falls back to now, as above.
            Calendar calendar = CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("latestspo2RecordedTime");
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }

            spo2ActivitiesForMonthParams = "month=" + Utilities.MMMYYYY.format(calendar.getTime());

            String params = "";
            // For example, a device id of 1234 gives "deviceid=1234&month=" followed by the
            // MMMYYYY text of the chosen month, while a null or "XXX" id gives "userid=" with the
            // member's user id.
            if (devise_id != null && !"XXX".equals(devise_id)) {
                params = "deviceid=" + devise_id;
            } else {
                params = "userid=" + memberid;
            }

            params = params + "&" + spo2ActivitiesForMonthParams;
            spo2ActitivitiesForMonthTask = new GetSpo2ActitivitiesForMonthTask(params);
            // The request runs off the main thread; its result is applied in onPostExecute on the
            // main thread.
            spo2ActitivitiesForMonthTask.execute((Void) null);

            if (calender_title != null) {
                calender_title.setText(Utilities.dateFormatForFullMonth.format(calendar.getTime()));
                calender_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
            }

            spo2ActivityCalendar.setListener(new MemberDetailsCalendarView.CompactCalendarViewListener() {
                @Override
                public void onDayClick(Date dateClicked) {
                    // Display Selected date Details
                    try {
                        // A day with no stored record, or whose record lacks oxygenpercent, throws
                        // here; the empty catch then skips the title update and the day request,
                        // leaving the previous value on screen.
                        String spo2DetailsForTheDate = eventsData.get(dateClicked.getTime());
                        JSONObject jsonObject = new JSONObject(spo2DetailsForTheDate);
                        if (member_spo2 != null && jsonObject.getString("oxygenpercent") != null)
                            member_spo2.setText(jsonObject.getString("oxygenpercent"));

                        if (day_events_title != null)
                            day_events_title.setText(Utilities.MMM_DD_YYYY.format(dateClicked));

                        // The day request sends the same id choice plus stdate in day/month/year
                        // form with slashes and nods=1; its result overwrites the value just shown
                        // with the day's average.
                        spo2DetailsForTheDay = new GetSpo2DetailsForTheDayTask((devise_id != null && !"XXX".equals(devise_id) ? "deviceid=" + devise_id : "userid=" + memberid)
                                + "&stdate=" + Utilities.DD_MM_YYYY_SLASH.format(dateClicked) + "&nods=1");
                        spo2DetailsForTheDay.execute((Void) null);
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onMonthScroll(Date firstDayOfNewMonth) {
                    // Progress is shown before the task starts; the task's onPreExecute shows it
                    // again and its onPostExecute hides it.
                    showProgress(true);
                    if (calender_title != null)
                        calender_title.setText(Utilities.dateFormatForFullMonth.format(firstDayOfNewMonth));

                    spo2ActivitiesForMonthParams = "month=" + Utilities.MMMYYYY.format(firstDayOfNewMonth);

                    String newParams = "";
                    if (devise_id != null && !"XXX".equals(devise_id)) {
                        newParams = "deviceid=" + devise_id;
                    } else {
                        newParams = "userid=" + memberid;
                    }
                    newParams = newParams + "&" + spo2ActivitiesForMonthParams;
                    // Assigning the new task to the field is what makes a still-pending task for a
                    // previous month ignore its own result.
                    spo2ActitivitiesForMonthTask = new GetSpo2ActitivitiesForMonthTask(newParams);
                    spo2ActitivitiesForMonthTask.execute((Void) null);
                }

            });

            if (member_photo != null) {
                try {
                    // The photo is loaded, rounded, from the icon URL at the selected member's
                    // index in the shared URL array; any failure here is only printed and the rest
                    // of the setup continues.
                    ImageFetcher imageFetcher = CcxGlobals.getInstance().getImageFetcher();
                    imageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
                    imageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);
                    member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                }

            }
            if (member_name != null) {
                member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
                member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
            }

            if (btn_previous_month != null) {
                btn_previous_month.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current month is recovered from the title text, parsed with
                        // MMMMYYYY, while the title is written with dateFormatForFullMonth; if the
                        // two formats disagree, parsing fails, the empty catch leaves cal at the
                        // current time, and the arrow steps from the current month instead.
                        String currentMonth = calender_title.getText().toString();
                        Calendar cal = Calendar.getInstance();
                        try {
                            cal.setTime(Utilities.MMMMYYYY.parse(currentMonth));
                        } catch (ParseException e) {

                        }
                        // Setting day one at midnight before and after the step makes the result
                        // the start of the target month, for example March to February, and
                        // January to December of the previous year; set does not touch
                        // milliseconds.
                        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
                        cal.add(Calendar.MONTH, -1);
                        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
                        showProgress(true);
                        // The title and the query are read back from getFirstDayOfCurrentMonth
                        // after setCurrentDate, so they follow the month the calendar view
                        // actually shows.
                        spo2ActivityCalendar.setCurrentDate(cal.getTime());
                        if (calender_title != null)
                            calender_title.setText(Utilities.dateFormatForFullMonth.format(spo2ActivityCalendar.getFirstDayOfCurrentMonth()));
                        spo2ActivitiesForMonthParams = "month=" + Utilities.MMMYYYY.format(spo2ActivityCalendar.getFirstDayOfCurrentMonth());
                        String newParams = "";
                        if (devise_id != null && !"XXX".equals(devise_id)) {
                            newParams = "deviceid=" + devise_id;
                        } else {
                            newParams = "userid=" + memberid;
                        }
                        newParams = newParams + "&" + spo2ActivitiesForMonthParams;
                        spo2ActitivitiesForMonthTask = new GetSpo2ActitivitiesForMonthTask(newParams);
                        spo2ActitivitiesForMonthTask.execute((Void) null);
                    }
                });
            }

            if (btn_next_month != null) {
                btn_next_month.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String currentMonth = calender_title.getText().toString();
                        Calendar cal = Calendar.getInstance();
                        try {
                            cal.setTime(Utilities.MMMMYYYY.parse(currentMonth));
                        } catch (ParseException e) {

                        }
                        // Same steps as the previous-month button, moving one month forward, for
                        // example December to January of the next year.
                        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
                        cal.add(Calendar.MONTH, 1);
                        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1, 0, 0, 0);
                        showProgress(true);
                        // From here on the code matches the previous-month handler: title, query
                        // and a new month task that supersedes any pending one.
                        spo2ActivityCalendar.setCurrentDate(cal.getTime());

                        if (calender_title != null)
                            calender_title.setText(Utilities.dateFormatForFullMonth.format(spo2ActivityCalendar.getFirstDayOfCurrentMonth()));

                        spo2ActivitiesForMonthParams = "month=" + Utilities.MMMYYYY.format(spo2ActivityCalendar.getFirstDayOfCurrentMonth());
                        String newParams = "";
                        if (devise_id != null && !"XXX".equals(devise_id)) {
                            newParams = "deviceid=" + devise_id;
                        } else {
                            newParams = "userid=" + memberid;
                        }
                        newParams = newParams + "&" + spo2ActivitiesForMonthParams;
                        spo2ActitivitiesForMonthTask = new GetSpo2ActitivitiesForMonthTask(newParams);
                        spo2ActitivitiesForMonthTask.execute((Void) null);
                    }
                });
            }
            member_call_btn = (Button) spo2LayoutView.findViewById(R.id.member_call_btn);
            if (member_call_btn != null) {
                member_call_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls the SIM number of the member's device, taken from the latest
                        // details, through the shared phone-call helper.
                        String number=CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
                        CcxGlobals.getInstance().getPhoneCall().makeCall(MemberSpo2CalendarFragment.this.getActivity(), number);
                    }
                });
            }
            // These typefaces are applied without null checks, so a layout missing either view
            // ends the setup in the outer catch.
            TextView t = (TextView) spo2LayoutView.findViewById(R.id.day_events_title);
            t.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
            t = (TextView) spo2LayoutView.findViewById(R.id.member_spo2_title);
            t.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
            member_spo2.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
        // Returned in every case, even when the setup above stopped early.
        return spo2LayoutView;
    }

    /**
     * Adds one light grey event per entry in the events map, carrying the stored percent, then
     * invalidates the view so it redraws. Nothing is removed from the view here, so each call only
     * adds the current map's entries.
     */
    private void addEvents(MemberDetailsCalendarView compactCalendar) {
        Calendar cal = Calendar.getInstance();
        Calendar currentCal = Calendar.getInstance();
        // HashMap iteration order is unspecified, but each event carries its own time, so the
        // order of additions does not matter.
        for (Long entry : events.keySet()) {
            cal.setTimeInMillis(entry);
            GregorianCalendar calev1 = new GregorianCalendar(1, Calendar.MARCH, 5, 0, 0, 0);
            CalendarDayEvent ev1 = new CalendarDayEvent(cal.getTimeInMillis(), Color.argb(255, 226, 226, 226), events.get(entry));
            compactCalendar.addEvent(ev1);
        }
        compactCalendar.invalidate();
    }

    /**
     * Records one day's value; a second call with the same time replaces the earlier value.
     */
    public void addEvents(Long date, String amountBP) {
        events.put(date, amountBP);
    }

    /**
     * Returns the stored percent text for that exact time, or null when the day has none.
     */
    public String getEventsForTheDay(Long date) {
        return events.get(date);
    }

    public boolean hasEventsForTheDay(Long date) {
        return events.containsKey(date);
    }

    /**
     * True once at least one day has been recorded for the loaded month; the month task uses it to
     * decide whether to update the calendar.
     */
    public boolean anyEventsToDisplay() {
        return !events.isEmpty();
    }

    /**
     * Callback interface for hosts of this fragment.
     */
    public interface Callbacks {
        /**
         * Host callbacks; the parameter name differs from the dummy implementation, which takes an
         * id.
         */
        public void onSelectionOfDate(int height);

        public String onBPsCalendarViewLoad();
    }

    /**
     * Loads the member's day-wise SpO2 values for a month and fills the
     * calendar and the chart.
     */
    private class GetSpo2ActitivitiesForMonthTask extends AsyncTask<Void, Void, Boolean> {
        String result = null;
        String param = null;
        String webServiceName;
        private Exception e = null;

        /**
         * The parameter string is appended after "?" to the service name, so it must already be in
         * key=value&key=value form.
         */
        GetSpo2ActitivitiesForMonthTask(String params) {
            this.param = params;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
            webServiceName = getString(R.string.GetUserDayWiseSpo2Data);
            webServiceName = webServiceName + "?" + param;
        }

        /**
         * Only the network call runs here; any exception is kept in e so onPostExecute can report
         * it on the main thread.
         */
        protected Boolean doInBackground(Void... params) {
            boolean success = true;
            try {
                result = Utilities.executeWebService(webServiceName, TAG);
            } catch (Exception e) {
                this.e = e;
                success = true;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Drops the result of a task that a newer month request has replaced; the newer task
            // owns the progress indicator and hides it itself.
            if (this != spo2ActitivitiesForMonthTask) {
                return;
            }
            if (this.e == null) {
                try {
                    if (result != null && !result.trim().isEmpty()) {
                        // A response starting with "{" is treated as an error object and anything
                        // else as an array; the check is made on the untrimmed text, so leading
                        // whitespace sends an object to the array parser, which throws and shows
                        // the failure toast.
                        if (result.startsWith("{")) {
                            JSONObject jObject = new JSONObject(result);
                            // An object lacking either key is ignored without a message, leaving
                            // the previous month's data on screen.
                            if (jObject.has("errorId") && jObject.has("message")) {
                                String errorId = jObject.getString("errorId");
                                String message = jObject.getString("message");
                                if (message != null && !message.isEmpty()) {
                                    message = message.trim();
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } else if (!message.startsWith("exceptions.managedexceptions")) {
                                    Toast.makeText(mContext, "System Error. Getting User Day Wise Spo2 Failed...", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {

                            JSONArray jArray = new JSONArray(result);
                            // The maps and the chart list are cleared only when an array arrives,
                            // so an error object or a failed request leaves the previous month's
                            // data in place. Only the last task started clears and refills them;
                            // responses from older tasks are ignored.
                            events.clear();
                            eventsData.clear();
                            spo2ForTheMonth.ITEMS.clear();
                            if (jArray.length() > 0) {

                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject spo2DetailsForTheDay = jArray.getJSONObject(i);
                                    // Each element needs a spo2RecordDay object and an
                                    // oxygenpercent value; a missing one throws partway through
                                    // the loop, leaving the maps holding only the days read so
                                    // far.
                                    JSONObject spo2RecordDay = spo2DetailsForTheDay.getJSONObject("spo2RecordDay");
                                    addEvents(Utilities.getDate(spo2RecordDay).getTimeInMillis(), spo2DetailsForTheDay.getString("oxygenpercent"));
                                    eventsData.put(Utilities.getDate(spo2RecordDay).getTimeInMillis(), spo2DetailsForTheDay.toString());

                                    Spo2 rs = new Spo2();
                                    // getString on the nested object stores its JSON text as the
                                    // date.
                                    rs.setSpo2Date(spo2DetailsForTheDay.getString("spo2RecordDay"));
                                    // The percent must be an integer string; a value such as
                                    // "97.5" throws NumberFormatException, which lands in the
                                    // generic catch below.
                                    rs.setSpo2percent(Integer.parseInt(spo2DetailsForTheDay.getString("oxygenpercent")));

                                    spo2ForTheMonth.addItem(rs);
                                }
                            }
                            // The calendar is updated only when the month has data; an empty
                            // month empties the chart.
                            if (anyEventsToDisplay()) {
                                addEvents(spo2ActivityCalendar);
                            }
                            if (spo2ForTheMonth.ITEMS.size() > 0) {
                                setChart();
                            } else if (mChart != null) {
                                mChart.clear();
                            }
                        }
                    }
                } catch (JSONException je) {
                    Toast.makeText(mContext, "System Error.  Getting User Day Wise Spo2 Failed...", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Toast.makeText(mContext, "System Error.  Getting User Day Wise Spo2 Failed...", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), "Error Occurred: " + this.e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Reached on every path that passes the staleness check, including error paths.
            showProgress(false);
        }

    }

    /**
     * Fetches the past SpO2 records for a single day and shows their integer average in the member
     * SpO2 field.
     */
    private class GetSpo2DetailsForTheDayTask extends AsyncTask<Void, Void, Boolean> {
        String result = null;
        String param = null;
        private Exception e = null;

        GetSpo2DetailsForTheDayTask(String params) {
            this.param = params;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        protected Boolean doInBackground(Void... params) {
            boolean success = true;
            // Unlike the month task, the service name is built here on the background thread.
            String webServiceName = getString(R.string.GetUserPastSpo2Data);
            webServiceName = webServiceName + "?" + param;
            try {
                result = Utilities.executeWebService(webServiceName, TAG);
            } catch (Exception e) {
                this.e = e;
                success = true;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // There is no check against the current field, so with several day requests pending,
            // whichever finishes last sets the shown value.
            if (this.e == null) {
                try {
                    if (result != null && !result.trim().isEmpty()) {
                        if (result.startsWith("{")) {
                            JSONObject jObject = new JSONObject(result);
                            if (jObject.has("errorId") && jObject.has("message")) {
                                String errorId = jObject.getString("errorId");
                                String message = jObject.getString("message");
                                if (message != null && !message.isEmpty()) {
                                    message = message.trim();
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } else if (!message.startsWith("exceptions.managedexceptions")) {
                                    Toast.makeText(mContext, "System Error. Getting User Day Wise Spo2 Failed...", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            JSONArray jArray = new JSONArray(result);

                            if (jArray.length() > 0) {
                                Spo2 rs = null;
                                Integer number = 0;
                                rs = new Spo2();
                                // The day value shown is the average of the returned records,
                                // as for BP. For example, two records of 97 and 95 display
                                // 96.
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject spo2DetailsForTheDay = jArray.getJSONObject(i);
                                    System.out.println(spo2DetailsForTheDay.toString());
                                    // getInt also accepts numeric strings, unlike the month task's
                                    // Integer.parseInt, which needs an integer string.
                                    number += spo2DetailsForTheDay.getInt("oxygenpercent");
                                }
                                // Integer division truncates, so records of 97 and 96 sum to 193
                                // and display 96, not 96.5.
                                rs.setSpo2percent(number / jArray.length());

                                setSpo2DetailsFortheDay(rs);
                            }
                        }
                    }
                } catch (JSONException je) {
                    Toast.makeText(mContext, "System Error.  Getting User Day Wise Spo2 Failed...", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    Toast.makeText(mContext, "System Error.  Getting User Day Wise Spo2 Failed...", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), "Error Occurred: " + this.e.getMessage(), Toast.LENGTH_LONG).show();
            }
            showProgress(false);
        }

    }


    @Override
    public void onDestroy() {
        // cancel(true) interrupts the background work, and a cancelled AsyncTask does not get
        // onPostExecute, so no toast or view update follows after destruction.
        if (spo2ActitivitiesForMonthTask != null && spo2ActitivitiesForMonthTask.getStatus() != AsyncTask.Status.FINISHED) {
            spo2ActitivitiesForMonthTask.cancel(true);
        }

        if (spo2DetailsForTheDay != null && spo2DetailsForTheDay.getStatus() != AsyncTask.Status.FINISHED) {
            spo2DetailsForTheDay.cancel(true);
        }

        // Cleared so the chart list does not hold the old month once the fragment is gone.
        spo2ForTheMonth.ITEMS.clear();
        super.onDestroy();
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        // The progress view is null before onCreateView, so calls made earlier do nothing.
        if (mProgressView != null) {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // When shown, the background takes the view's drawing cache background color; when
            // hidden, it is made transparent.
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }

    private void setChart() {
        // The chart section is made visible on every draw; the empty-month path only clears the
        // chart and leaves this section as it is.
        ViewGroup chartSection = (RelativeLayout) spo2LayoutView.findViewById(R.id.chart_section);
        if (chartSection != null) {
            chartSection.setVisibility(View.VISIBLE);
        }

        // The chart is looked up again on each call, which also sets the field the empty-month
        // branch relies on.
        mChart = (LineChart) spo2LayoutView.findViewById(R.id.chart1);

        // no description text
        mChart.setDescription("");
        mChart.setNoDataTextDescription("You need to provide data for the chart.");
        mChart.setHighlightEnabled(true);

        // enable touch gestures
        mChart.setTouchEnabled(true);
        mChart.setDragDecelerationFrictionCoef(0.9f);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setDrawGridBackground(false);
        mChart.setHighlightPerDragEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(true);
        mChart.setBackgroundColor(Color.parseColor("#EDEDED"));

        int itemscount = spo2ForTheMonth.ITEMS.size();

        // The count is the number of records in the loaded month, so setData reads exactly the
        // items in spo2ForTheMonth.
        setData(itemscount, 200);
        mChart.animateX(2500);

        // get the legend (only possible after setting data)
        Legend l = mChart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);

        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);
        XAxis xl = mChart.getXAxis();
        xl.setTextSize(12f);
        xl.setTextColor(Color.WHITE);
        xl.setDrawGridLines(false);
        xl.setDrawAxisLine(false);
        xl.setSpaceBetweenLabels(1);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // Both axes are capped at 200; the right axis, which carries the threshold line, also
        // starts at 0.
        leftAxis.setAxisMaxValue(200f);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        rightAxis.setAxisMaxValue(200f);
        rightAxis.setStartAtZero(false);
        rightAxis.setAxisMinValue(0);
        rightAxis.setDrawGridLines(false);
    }

    /**
     * Builds x labels "0" to count-1, which are positions in the list rather than dates, and one y
     * entry per record; count must not exceed the list size.
     */
    private void setData(int count, float range) {

        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            xVals.add((i) + "");
        }

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();

        for (int i = 0; i < count; i++) {
            // Each entry uses the record's integer percent as y and its list position as x.
            float val = spo2ForTheMonth.ITEMS.get(i).getSpo2percent().intValue();
            yVals1.add(new Entry(val, i));
        }

        // A fixed value of 95 is drawn as a flat line across every x position on the right axis,
        // under the label "Max Threshold".
        int CRR_MAX = 95;
        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(yVals1, "CRR Rate");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(ColorTemplate.getHoloBlue());
        set1.setCircleColor(Color.WHITE);
        set1.setLineWidth(2f);
        set1.setCircleSize(3f);
        set1.setFillAlpha(65);
        set1.setFillColor(ColorTemplate.getHoloBlue());
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        set1.setDrawCircleHole(false);

        ArrayList<Entry> yVals2 = new ArrayList<Entry>();

        for (int i = 0; i < count; i++) {
            float val = CRR_MAX;
            yVals2.add(new Entry(val, i));
        }

        LineDataSet set2 = new LineDataSet(yVals2, "Max Threshold");
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set2.setColor(Color.RED);
        set2.setCircleColor(Color.WHITE);
        set2.setLineWidth(2f);
        set2.setCircleSize(3f);
        set2.setFillAlpha(65);
        set2.setFillColor(Color.RED);
        set2.setDrawCircleHole(false);
        set2.setHighLightColor(Color.rgb(244, 117, 117));

        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
        dataSets.add(set2);
        dataSets.add(set1);


        // The shared label list ties both data sets to the same x positions, so both must have
        // count entries.
        LineData data = new LineData(xVals, dataSets);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);

        // set data
        mChart.setData(data);
    }


    /**
     * Writes the bitmap as a full-quality PNG named temp.png in the app cache directory, deleting
     * any earlier file first, and returns that file, or null if writing fails. Closing a stream
     * that is already closed does nothing, so the repeated close calls are harmless.
     */
    private File saveBitmap(Bitmap bitmap) {
        Bitmap bitmapSourceAdjusted = bitmap;
        File myBitmapFile = null;
        OutputStream stream = null;
        File rootdir = getActivity().getBaseContext().getCacheDir();
        String bmpName = "temp.png";
        myBitmapFile = new File(rootdir, bmpName);
        if (myBitmapFile.exists()) {
            myBitmapFile.delete();
            myBitmapFile = new File(rootdir, bmpName);
        }
        try {
            stream = new FileOutputStream(myBitmapFile);
            bitmapSourceAdjusted.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
        } catch (Exception err) {
            if (stream != null) {
                try {
                    stream.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return myBitmapFile;
    }

    /**
     * Shows the given value as plain integer text; a null record or missing view leaves the
     * display unchanged.
     */
    private void setSpo2DetailsFortheDay(Spo2 rs) {
        if (rs != null && member_spo2 != null)
            member_spo2.setText(rs.getSpo2percent() + "");
    }

}
