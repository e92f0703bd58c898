/*
 * Shows the selected member's temperature readings for one month as a marked calendar and a line
 * chart, and shows the average reading for a day the user taps. onCreateView wires the views and
 * starts GetTemperatureActitivitiesForMonthTask; the month buttons and month scroll start a new
 * one for the newly shown month. When a month task finishes it refills three shared structures,
 * events, eventsData and tempsForTheMonth, then marks the calendar and redraws or clears the
 * chart. A day tap reads the stored JSON for that day from eventsData, then starts
 * GetTemperatureDetailsForTheDayTask, whose average replaces the shown temperature. Both tasks
 * show the progress bar before they run and hide it afterwards, and onDestroy cancels any task
 * that has not finished.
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
import com.obvenix.healthmonitor.ccxmonitor.entity.Temperature;
import com.obvenix.healthmonitor.ccxmonitor.entity.TemperaturesList;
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

/**
 * A fragment showing a member's monthly temperature calendar and chart.
 */
public class MemberTempCalendarFragment extends Fragment {
    private static final String TAG = MemberTempCalendarFragment.class.getSimpleName();
    /**
     * Root view inflated in onCreateView; setChart looks up the chart section and chart inside it,
     * so it must not run before onCreateView.
     */
    private View tempsLayoutView;
    private ProgressBar mProgressView;
    private boolean mProgressShow;
    private ImageButton btn_previous_month, btn_next_month;
    private Context mContext;
    /**
     * Shadowed by the local of the same name in addEvents(MemberDetailsCalendarView); that method
     * does not read this field.
     */
    private Calendar currentCalender = Calendar.getInstance(Locale.getDefault());
    protected MemberDetailsCalendarView tempsActivityCalendar = null;
    private TextView calender_title, day_events_title, member_name,member_temp;
    private ImageView member_photo,viewSwitch ;
    private Button member_call_btn;
    /**
     * Holds only the most recently started month request; starting a new one replaces this
     * reference, and onDestroy cancels only the task referenced here.
     */
    private GetTemperatureActitivitiesForMonthTask tempsActitivitiesForMonthTask;
    private GetTemperatureDetailsForTheDayTask tempDetailsForTheDay;

    private String tempsActivitiesForMonthParams;
    // Map related Components
    private GoogleMap map;
    private SupportMapFragment mapView;
    /**
     * Read once when the fragment object is created, so the member selected in CcxGlobals at that
     * moment is the one every request here asks about.
     */
    private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
    private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();

    /**
     * Day start in milliseconds mapped to that day's temperature text;
     * addEvents(MemberDetailsCalendarView) turns each entry into a calendar marker.
     */
    private HashMap<Long, String> events = new HashMap<>();
    /**
     * Same day keys as events, but each value is the whole JSON object of that day's record, which
     * the day-click handler parses for its temperature.
     */
    private HashMap<Long, String> eventsData = new HashMap<>();

    // Chart Related Components
    private LineChart mChart;
    /**
     * Readings of the shown month in response order; the chart uses each item's position as its x
     * index.
     */
    private TemperaturesList tempsForTheMonth = new TemperaturesList();
    private int position;
    private TextView textviewTitle = null;
    // interface for communicating messages to the parent activity
    public interface Callbacks {
        public void onSelectionOfDate(int pos);
        public String onBPsCalendarViewLoad();
    }
    // No-op default callbacks
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onSelectionOfDate(int pos){ }

        public String onBPsCalendarViewLoad(){
            return null;
        }
    };
    private LatLng memberLocation = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MemberTempCalendarFragment() {
    }

    /**
     * The activity saved here as mContext is used later for toasts, fonts and the device-details
     * intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    /**
     * Builds the screen and starts the first month request. All setup after inflation runs inside
     * one try, so an exception in any step skips the steps after it, but the inflated view is
     * still returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        tempsLayoutView  = inflater.inflate(R.layout.fragment_temp_monthly, container, false);
        mProgressView = (ProgressBar)tempsLayoutView.findViewById(R.id.progressbar);
        try {
            // The custom action bar view supplies the screen title and a device icon whose image
            // depends on the member's latest device model; tapping the icon opens
            // MemberDeviceDetailsActivity.
            ActionBar actionBar = getActivity().getActionBar();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            //-- Update the Title based on current view being displayed...
            TextView screenTitlesTV = (TextView)actionBar.getCustomView().findViewById(R.id.screenTitle);
            if (screenTitlesTV != null)
                screenTitlesTV.setText(R.string.temp_monthview_title);
            ImageView iconImage = (ImageView)actionBar.getCustomView().findViewById(R.id.generic_icon);
            if( iconImage != null){
                if(iconImage != null) {
                    iconImage.setImageResource(
                            Utilities.getDeviceIconResourceId(
                                    CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel")));
                    iconImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent deviceDetailsIntent = new Intent(mContext, MemberDeviceDetailsActivity.class);
                            startActivity(deviceDetailsIntent);
                        }
                    });
                }
            }
        tempsActivityCalendar = (MemberDetailsCalendarView) tempsLayoutView.findViewById(R.id.CcxCalendarView);
        // The week columns start on Monday.
        tempsActivityCalendar.setDayColumnNames(new String[] {"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"});
        calender_title = (TextView)tempsLayoutView.findViewById(R.id.calender_title);
        day_events_title = (TextView)tempsLayoutView.findViewById(R.id.day_events_title);
        member_photo = (ImageView)tempsLayoutView.findViewById(R.id.member_photo);
        member_name = (TextView)tempsLayoutView.findViewById(R.id.member_name);
        btn_previous_month = (ImageButton)tempsLayoutView.findViewById(R.id.btn_previous_month);
        btn_next_month = (ImageButton)tempsLayoutView.findViewById(R.id.btn_next_month);
        member_temp = (TextView)tempsLayoutView.findViewById(R.id.member_temp);

        if (day_events_title != null) {
            day_events_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }
            // The first month shown is the month of the member's latest recorded temperature, or
            // the current month when none is recorded; the calendar and the request below both use
            // this same choice.
            if (CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("latesttempRecordedTime") != null) {
                tempsActivityCalendar.setCurrentDate(
                        CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo(
                                "latesttempRecordedTime").getTime());
            } else {
                tempsActivityCalendar.setCurrentDate(Calendar.getInstance().getTime());
            }
            Calendar tempCalendar = CcxGlobals.getInstance()
                    .getSelectedMemberLatestDetailDateInfo("latesttempRecordedTime");
            if (tempCalendar == null) {
                tempCalendar = Calendar.getInstance();
            }
            // The query names the month and the member. A device id is used when one is set and is
            // not "XXX"; otherwise the user id is sent. For example, a device id of "XXX" yields
            // "userid=<memberid>&month=<MMMYYYY text>".
            tempsActivitiesForMonthParams = "month=" + Utilities.MMMYYYY.format(tempCalendar.getTime());
            String paramsStr = devise_id != null && !"XXX".equals(devise_id) ? "deviceid=" + devise_id : "userid=" + memberid;
            paramsStr += "&" + tempsActivitiesForMonthParams;
            tempsActitivitiesForMonthTask = new GetTemperatureActitivitiesForMonthTask(paramsStr);
            tempsActitivitiesForMonthTask.execute((Void) null);
            if (calender_title != null) {
                calender_title.setText(Utilities.dateFormatForFullMonth.format(tempCalendar.getTime()));
                calender_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
            }
            tempsActivityCalendar.setListener(new MemberDetailsCalendarView.CompactCalendarViewListener() {
                @Override
                public void onDayClick(Date dateClicked) {
                    try {
                        // eventsData is keyed by the day's millisecond timestamp, so the lookup
                        // finds data only when the clicked Date has exactly the timestamp that
                        // Utilities.getDate produced for that day.
                        long timeNow = dateClicked.getTime();
                        JSONObject jsonObject = new JSONObject(eventsData.get(timeNow));

                        // The temperature stored from the month list is shown straight away; the
                        // day task started below later replaces it with the average of that day's
                        // readings.
                        if(member_temp != null  &&  jsonObject.getString("temperature") != null)
                            member_temp.setText(jsonObject.getString("temperature"));
                        if (day_events_title != null) {
                            day_events_title.setText(Utilities.MMM_DD_YYYY.format(dateClicked));
                        }
                        // The day request uses the same device-or-user rule as the month request,
                        // a start date in day/month/year form and nods=1.
                        tempDetailsForTheDay = new GetTemperatureDetailsForTheDayTask((devise_id != null && !"XXX".equals(devise_id) ? "deviceid=" + devise_id : "userid=" + memberid)
                                + "&stdate=" + Utilities.DD_MM_YYYY_SLASH.format(dateClicked) + "&nods=1");
                        tempDetailsForTheDay.execute((Void)null);
                    } catch (Exception e) {}
                }

                @Override
                public void onMonthScroll(Date firstDayOfNewMonth) {
                    // Swiping the calendar to another month updates the title and starts a fresh
                    // month request for that month.
                    showProgress(true);
                    if (calender_title != null) {
                        calender_title.setText(Utilities.dateFormatForFullMonth.format(firstDayOfNewMonth));
                    }
                    tempsActivitiesForMonthParams = "month=" + Utilities.MMMYYYY.format(firstDayOfNewMonth);
                    String paramsStr = devise_id != null && !"XXX".equals(devise_id) ? "deviceid=" + devise_id : "userid=" + memberid;
                    paramsStr += "&" + tempsActivitiesForMonthParams;
                    tempsActitivitiesForMonthTask = new GetTemperatureActitivitiesForMonthTask(paramsStr);
                    tempsActitivitiesForMonthTask.execute((Void) null);
                }
            });
        // The photo URL is taken from the member icon list at the selected member's index and
        // loaded with rounded formatting.
        if (member_photo != null) {
            try {
                ImageFetcher mImageFetcher = CcxGlobals.getInstance().getImageFetcher();
                mImageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
                mImageFetcher.loadImage(
                        CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()],
                        member_photo);
                member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } catch (Exception xe1) {
                System.out.println(xe1.getMessage());
            }
        }
        if (member_name != null) {
            member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
            member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }
            if(btn_previous_month != null){
                btn_previous_month.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The shown month is known only from the title text, so the title written
                        // with dateFormatForFullMonth has to parse with MMMMYYYY; if parsing
                        // fails, cmpCal keeps the current time and the step is taken from the
                        // current month.
                        String dateSt = calender_title.getText().toString();
                        Calendar cmpCal = Calendar.getInstance();
                        try {
                            cmpCal.setTime(Utilities.MMMMYYYY.parse(dateSt));
                        } catch (ParseException e) {}
                        // The date is set to the 1st at midnight before stepping, so Calendar.add
                        // moves exactly one month without day overflow. Month 0 minus one becomes
                        // month 11 of the previous year, because add carries into the year.
                        cmpCal.set(cmpCal.get(Calendar.YEAR), cmpCal.get(Calendar.MONTH),
                                1, 0, 0, 0);
                        cmpCal.add(Calendar.MONTH,-1);
                        cmpCal.set(cmpCal.get(Calendar.YEAR), cmpCal.get(Calendar.MONTH),
                                1, 0, 0, 0);
                        showProgress(true);
                        // The calendar view is moved first and the title and request are then
                        // taken from its first day of the month, so all three agree.
                        tempsActivityCalendar.setCurrentDate(cmpCal.getTime());
                        if (calender_title != null) {
                            calender_title.setText(Utilities.dateFormatForFullMonth.format(
                                    tempsActivityCalendar.getFirstDayOfCurrentMonth()));
                        }
                        tempsActivitiesForMonthParams = "month="
                                + Utilities.MMMYYYY.format(tempsActivityCalendar.getFirstDayOfCurrentMonth());
                        String paramsStr = devise_id != null && !"XXX".equals(devise_id)
                                ? "deviceid=" + devise_id : "userid=" + memberid;
                        paramsStr += "&" + tempsActivitiesForMonthParams;
                        tempsActitivitiesForMonthTask = new GetTemperatureActitivitiesForMonthTask(paramsStr);
                        tempsActitivitiesForMonthTask.execute((Void) null);
                    }
                });
            }
            if(btn_next_month != null){
                btn_next_month.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same steps as the previous-month handler, but it moves one month
                        // forward; month 11 plus one becomes month 0 of the next year.
                        String dateSt = calender_title.getText().toString();
                        Calendar cmpCal = Calendar.getInstance();
                        try {
                            cmpCal.setTime(Utilities.MMMMYYYY.parse(dateSt));
                        } catch (ParseException e) {}
                        cmpCal.set(cmpCal.get(Calendar.YEAR), cmpCal.get(Calendar.MONTH),
                                1, 0, 0, 0);
                        cmpCal.add(Calendar.MONTH,1);
                        cmpCal.set(cmpCal.get(Calendar.YEAR), cmpCal.get(Calendar.MONTH),
                                1, 0, 0, 0);
                        showProgress(true);
                        tempsActivityCalendar.setCurrentDate(cmpCal.getTime());
                        if (calender_title != null) {
                            calender_title.setText(Utilities.dateFormatForFullMonth.format(
                                    tempsActivityCalendar.getFirstDayOfCurrentMonth()));
                        }
                        tempsActivitiesForMonthParams = "month="
                                + Utilities.MMMYYYY.format(tempsActivityCalendar.getFirstDayOfCurrentMonth());
                        String paramsStr = devise_id != null && !"XXX".equals(devise_id)
                                ? "deviceid=" + devise_id : "userid=" + memberid;
                        paramsStr += "&" + tempsActivitiesForMonthParams;
                        tempsActitivitiesForMonthTask = new GetTemperatureActitivitiesForMonthTask(paramsStr);
                        tempsActitivitiesForMonthTask.execute((Void) null);
                    }
                });
            }

            // Call the member's device

            member_call_btn =(Button)tempsLayoutView.findViewById(R.id.member_call_btn);
            if(member_call_btn != null){
                member_call_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The number dialled is the SIM number stored among the member's latest
                        // device details.
                        String memberPhone = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
                        CcxGlobals.getInstance().getPhoneCall().makeCall(getActivity(), memberPhone);
                    }
                });
            }

            ((TextView)tempsLayoutView.findViewById(R.id.day_events_title)).setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
            ((TextView)tempsLayoutView.findViewById(R.id.member_temp_title)).setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
            // If member_temp was not found, this throws and the catch below ends the setup.
            member_temp.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        } catch (Exception xe) {
            System.out.println(xe.getMessage());
        }
        // The view is returned even when setup stopped early inside the try.
        return tempsLayoutView;
    }

    /**
     * Turns every entry of events into a light grey CalendarDayEvent that carries the temperature
     * text, then invalidates the view so the new markers are drawn.
     */
    private void addEvents(MemberDetailsCalendarView cal) {
        Calendar currentCalender = Calendar.getInstance();
        Calendar calendar = Calendar.getInstance();

        for (Long eventKey : events.keySet()) {
            calendar.setTimeInMillis(eventKey);
            GregorianCalendar cal2 = new GregorianCalendar(1,2,5,0,0,0);
            CalendarDayEvent event = new CalendarDayEvent(calendar.getTimeInMillis(),
                    Color.argb(255, 226, 226, 226), events.get(eventKey));
            cal.addEvent(event);
        }
        cal.invalidate();
    }
    /**
     * A second reading for the same day timestamp replaces the first, so each day keeps the last
     * value given for it.
     */
    public void addEvents(Long date, String tempInfo) {
        this.events.put(date, tempInfo);
    }
    public String getEventsForTheDay(Long date){
        return events.get(date);
    }

    /**
     * Check if there are events which are corresponding to the given date
     */
    public boolean hasEventsForTheDay(Long date){
        return events.containsKey(date);
    }

    public boolean anyEventsToDisplay(){
        return !this.events.isEmpty();
    }

    @Override
    public void onDestroy() {
        // Unfinished tasks are cancelled with interruption before the monthly readings are
        // cleared.
        if(tempsActitivitiesForMonthTask != null){
            if(tempsActitivitiesForMonthTask.getStatus() != AsyncTask.Status.FINISHED){
                tempsActitivitiesForMonthTask.cancel(true);
            }
        }
        if(tempDetailsForTheDay != null){
            if(tempDetailsForTheDay.getStatus() != AsyncTask.Status.FINISHED){
                tempDetailsForTheDay.cancel(true);
            }
        }
        this.tempsForTheMonth.ITEMS.clear();
        super.onDestroy();
    }

    /**
     * Fetches the day-by-day readings for one month. onPreExecute builds the URL on the main
     * thread, doInBackground only calls the web service, and onPostExecute parses the result and
     * updates the calendar, maps and chart.
     */
    private class GetTemperatureActitivitiesForMonthTask extends AsyncTask<Void, Void, Boolean> {
        String param, result=null, urlStr;
        private Exception e = null;

        GetTemperatureActitivitiesForMonthTask(String param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
            // The endpoint comes from a string resource, with the month and member query appended
            // after "?".
            urlStr = getString(R.string.GetUserDayWiseTemperatureData) + "?" + this.param;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A network failure is kept in e rather than thrown, and onPostExecute shows it as
                // a toast.
                this.result = Utilities.executeWebService(urlStr, TAG);
            }catch(Exception xe) { this.e = xe; }
               // The result is true whether or not the call failed; onPostExecute decides by e and
               // result, not by this value.
               return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // handle the response from WebService
            if(e == null)
            try {
                // An empty or blank body changes nothing on screen, and only the progress bar is
                // hidden.
                if (result != null && !result.trim().isEmpty()) {
                // A body starting with "{" is treated as an error object. When it has both errorId
                // and message, a non-empty message is shown as a toast.
                if (result.startsWith("{")) {
                    JSONObject resultJSON = new JSONObject(result);
                    String exMessage = "";
                    if(resultJSON.has("errorId") && resultJSON.has("message")) {
                        resultJSON.getString("errorId");
                        String message = resultJSON.getString("message");
                        if (message != null && !message.isEmpty()) {
                            exMessage = message.trim();
                            Toast.makeText(mContext, exMessage, Toast.LENGTH_LONG).show();
                        } else if ( !message.startsWith("exceptions.managedexceptions")) {
                            Toast.makeText(mContext, "System Error. Getting User Day Wise Temp Failed...", Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Any other body is parsed as an array of daily records. The old month's
                    // events, day data and chart items are cleared first, so data from the
                    // previous month never mixes with the new one.
                    JSONArray tempsActivityArray = new JSONArray(result);
                    JSONObject jsonObject;
                    events.clear();
                    eventsData.clear();
                    tempsForTheMonth.ITEMS.clear();
                    if (tempsActivityArray.length() > 0) {
                        for (int i = 0; i < tempsActivityArray.length(); i++) {
                            jsonObject = tempsActivityArray.getJSONObject(i);
                            // Each record carries a tempRecordDay object; Utilities.getDate turns
                            // it into the day whose milliseconds key both maps.
                            JSONObject tempInfo = jsonObject.getJSONObject("tempRecordDay");
                                addEvents(Utilities.getDate(tempInfo).getTimeInMillis(),
                                        jsonObject.getString("temperature"));
                            eventsData.put(Utilities.getDate(tempInfo).getTimeInMillis(),
                                    jsonObject.toString());
                            Temperature temp = new Temperature();
                            temp.setTemperatureDate(jsonObject.getString("tempRecordDay"));
                            // The temperature is parsed from its text. Text that is not a number
                            // throws NumberFormatException, which lands in the general catch and
                            // shows the failure toast.
                            temp.setTemperature(Float.parseFloat(jsonObject.getString("temperature")));
                            tempsForTheMonth.addItem(temp);
                        }
                    }

                    // With an empty month the calendar is not re-populated and the chart is
                    // emptied.
                    if (anyEventsToDisplay())   addEvents(tempsActivityCalendar);

                    if( tempsForTheMonth.ITEMS.size() > 0 ) setChart();
                    else if (mChart != null) mChart.clear();

                }
                }
            } catch (JSONException jex) {
                    Toast.makeText(mContext, "System Error.  Getting User Day Wise Temp Failed...", Toast.LENGTH_LONG).show();
            } catch (Exception xe) {
                Toast.makeText(mContext, "System Error.  Getting User Day Wise Temp Failed...", Toast.LENGTH_LONG).show();
            }
            else
                 Toast.makeText(getActivity(), "Error Occurred: "+ e.getMessage(), Toast.LENGTH_LONG).show();
            // The progress bar is hidden on every path, including errors.
            showProgress(false);
        }

    }

    /**
     * Shows or hides the progress bar and also toggles whether it is enabled and focusable. When
     * shown, its background is the view's drawing-cache background colour; when hidden, it is
     * transparent.
     */
    private void showProgress(final boolean show) {
        if(mProgressView != null) {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }

    /**
     * Makes the chart section visible and configures the chart, feeds it the month's readings
     * through setData, then styles the legend and axes. The legend is read only after data is set.
     */
    private void setChart() {

        RelativeLayout rLayout = (RelativeLayout)tempsLayoutView.findViewById(R.id.chart_section);
        if(rLayout != null) rLayout.setVisibility(View.VISIBLE);

        // mChart is first assigned here, so before the first non-empty month it is null, and the
        // empty-month branch of the month task skips clearing it.
        mChart = (LineChart)tempsLayoutView.findViewById(R.id.chart1);
        mChart.setDescription("");
        mChart.setNoDataTextDescription("You need to provide data for the chart.");

        // enable value highlighting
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

        // set an alternative background color
        mChart.setBackgroundColor(Color.parseColor("#EDEDED"));

        // add data
        setData(tempsForTheMonth.ITEMS.size(), 200);

        // The x axis is animated over 2500 milliseconds.
        mChart.animateX(2500);

        // get the legend (only possible after setting data)
        Legend l = mChart.getLegend();

        // modify the legend ...
        l.setForm(Legend.LegendForm.LINE);
        l.setTextSize(11f);
        l.setTextColor(Color.WHITE);
        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.WHITE);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setSpaceBetweenLabels(1);

        // The readings are plotted against the left axis, whose maximum is fixed at 200.
        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        leftAxis.setAxisMaxValue(200f);
        leftAxis.setDrawGridLines(true);

        // The threshold line is plotted against the right axis, which is fixed to the range 0 to
        // 200.
        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setTextColor(Color.RED);
        rightAxis.setAxisMaxValue(200);
        rightAxis.setStartAtZero(false);
        rightAxis.setAxisMinValue(0);
        rightAxis.setDrawGridLines(false);
    }

    /**
     * Builds two line data sets with one point per reading. Both use x indexes 0 to count-1, and
     * the x labels are those index numbers, not dates.
     */
    private void setData(int count, float range) {
        ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            xVals.add("" + (i));
        }

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        for (int i = 0; i < count; i++) {
            float mult = tempsForTheMonth.ITEMS.get(i).getTemperature();
            // Each entry pairs the reading's value with its position in tempsForTheMonth as the x
            // index.
            yVals1.add(new Entry(mult, i));
        }

        // create a dataset and give it a type
        LineDataSet lineDataSet1 = new LineDataSet(yVals1, "CRR Rate");
        lineDataSet1.setAxisDependency(YAxis.AxisDependency.LEFT);
        lineDataSet1.setColor(ColorTemplate.getHoloBlue());
        lineDataSet1.setCircleColor(Color.WHITE);
        lineDataSet1.setLineWidth(2f);
        lineDataSet1.setCircleSize(3f);
        lineDataSet1.setFillAlpha(65);
        lineDataSet1.setFillColor(ColorTemplate.getHoloBlue());
        lineDataSet1.setHighLightColor(Color.rgb(244, 117, 117));
        lineDataSet1.setDrawCircleHole(false);

        ArrayList<Entry> yVals2 = new ArrayList<Entry>();
        for (int i = 0; i < count; i++) {
            // The second set is a flat line at 95 with the same number of points as the readings.
            float mult = 95;
            yVals2.add(new Entry(mult, i));
        }

        // create a dataset and give it a type
        LineDataSet lineDataSet2 = new LineDataSet(yVals2, "Max Threshold");
        lineDataSet2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        lineDataSet2.setColor(Color.RED);
        lineDataSet2.setCircleColor(Color.WHITE);
        lineDataSet2.setLineWidth(2f);
        lineDataSet2.setCircleSize(3f);
        lineDataSet2.setFillAlpha(65);
        lineDataSet2.setFillColor(Color.RED);
        lineDataSet2.setDrawCircleHole(false);
        lineDataSet2.setHighLightColor(Color.rgb(244, 117, 117));

        // The threshold set is added to the list before the readings set.
        ArrayList<LineDataSet> lineDataSets = new ArrayList<LineDataSet>();
        lineDataSets.add(lineDataSet2);
        lineDataSets.add(lineDataSet1);

        // create a data object with the datasets
        LineData data = new LineData(xVals, lineDataSets);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);

        // set data
        mChart.setData(data);
    }

    /**
     * Writes the bitmap as a PNG into the activity's cache directory under the fixed name
     * temp.png, deleting any earlier file of that name first. It returns the file, or null if
     * writing failed.
     */
    private File saveBitmap(Bitmap bitmap) {
        File path = this.getActivity().getBaseContext().getCacheDir();
        OutputStream fOutStream = null;
        File file = new File(path, "temp.png");
        if(file.exists()){
            file.delete();
            file = new File(path, "temp.png");
        }
        try {
            fOutStream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutStream);
            fOutStream.flush();
            fOutStream.close();
        } catch (Exception ex) {
            // The finally block still runs on this path and closes the stream if it was opened.
            return null;
        } finally {
            try {
                if(fOutStream != null){
                    fOutStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return file;
    }


    /**
     * Loads the readings of a single day and shows their average in the temperature field.
     */
    private class GetTemperatureDetailsForTheDayTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * param holds the query string; result holds the raw response body, or null if the call
         * failed.
         */
        String param, result= null;
        private Exception e = null;

        GetTemperatureDetailsForTheDayTask(String param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Unlike the month task, the URL is built here in the background step, from the
            // past-temperature endpoint resource plus the query.
            String urlStr = getString(R.string.GetUserPastTemperatureData) + "?" + this.param;
            try {
                this.result = Utilities.executeWebService(urlStr, TAG);
            }catch(Exception xe) { this.e = xe; }
            // As in the month task, failure is carried in e and the returned value is not used.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // handle the response from WebService
            if(e == null)
                try {
                    // A blank body, or an empty array, leaves the shown temperature as it was.
                    if (result != null && !result.trim().isEmpty()) {
                    if (result.startsWith("{")) {
                        JSONObject resultJSON = new JSONObject(result);
                        String exMessage = "";
                        // An error object is recognised by detailMessage; the toast text is then
                        // taken from the message field of its nested cause object. A missing cause
                        // throws JSONException and shows the generic failure toast.
                        if(resultJSON.has("detailMessage")) {
                            if(resultJSON.has("detailMessage")){
                                String detailMessage = resultJSON .getString("detailMessage");
                                if(detailMessage != null){
                                    JSONObject cause = resultJSON.getJSONObject("cause");
                                    exMessage = cause.getString("message");
                                    Toast.makeText(mContext, exMessage, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(mContext, "System Error.  Getting User Day Wise Temperature Failed...", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        // Each array element is one reading of the requested day, and the
                        // temperature field of each is summed for the average below.
                        JSONArray tempsActivityArray = new JSONArray(result);
                        JSONObject jsonObject;
                        if (tempsActivityArray.length() > 0) {
                            // The readings are averaged. For example, 36.5 and 37.0
                            // show as 36.75.
                            Double temp = 0.0;
                            Temperature tempForTheDay = new Temperature();
                            for (int i = 0; i < tempsActivityArray.length(); i++) {
                                jsonObject = tempsActivityArray.getJSONObject(i);
                                System.out.println(jsonObject.toString());
                                temp += jsonObject.getDouble("temperature");
                            }
                            tempForTheDay.setTemperature((float) (temp / tempsActivityArray.length()));
                            // The average is formatted by float-to-string concatenation, so 36.75
                            // shows as "36.75" and 37 shows as "37.0".
                            setTemperatureDetailsFortheDay(tempForTheDay);
                        }
                    }
                    }
                } catch (JSONException jex) {
                    Toast.makeText(mContext, "System Error.  Getting User Day Wise Temperature Failed...", Toast.LENGTH_LONG).show();
                } catch (Exception xe) {
                    Toast.makeText(mContext, "System Error.  Getting User Day Wise Temperature Failed...", Toast.LENGTH_LONG).show();
                }
            else
                Toast.makeText(getActivity(), "Error Occurred: "+ e.getMessage(), Toast.LENGTH_LONG).show();
            // The progress bar is hidden on every path here as well, including when the response
            // carried an error.
            showProgress(false);
        }

    }

    /**
     * Ignores a null temperature and does nothing when the temperature view was not found.
     */
    private void setTemperatureDetailsFortheDay(Temperature t) {
        if(t != null && member_temp != null)
            member_temp.setText(t.getTemperature()+"");
    }
}
