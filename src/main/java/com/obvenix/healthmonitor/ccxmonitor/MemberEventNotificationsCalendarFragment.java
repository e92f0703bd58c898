/*
 * Shows per-day event-notification counts for the selected member on a month calendar.
 * onCreateView inflates the calendar and moves it to the member's latest event date if one is
 * known. It then builds a query of either deviceid or userid plus the selected month, and starts
 * GetEventNotificationsActitivitiesForMonthTask. The calendar listener repeats this whenever the
 * month changes. The task fetches JSON. Its onPostExecute keys each day's count string by the
 * eventDate converted to milliseconds in the events map, then hands the map to the calendar and
 * refreshes it. Only the newest task is referenced, and onDestroy cancels it if it is still
 * running.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.CcxCalendarUtil;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.CcxCalendarView;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.onCcxCalendarViewListener;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment showing a member's event notifications in a calendar.
 */
public class MemberEventNotificationsCalendarFragment extends Fragment
{
    /**
     * Passed as the log tag to Utilities.executeWebService.
     */
    private static final String TAG = "MbrEvtNotifiCalndr";
    private ProgressBar mProgressView;
    private String eventNotificationsActivitiesForMonthParams;
    /**
     * Holds only the most recently started request. Starting a new month replaces it without
     * cancelling the older one.
     */
    private GetEventNotificationsActitivitiesForMonthTask eventNotificationsActivitiesForMonth;
    private Calendar currentCalender = Calendar.getInstance(Locale
            .getDefault());
    private Context mContext;
    protected CcxCalendarView eventNotificationsActivityCalendar = null;
    /**
     * Maps midnight-style day keys, which are milliseconds from Utilities.getDate, to count
     * strings exactly as the server sent them. This map object is what setDayEventValues receives.
     */
    private HashMap<Long, String> events = new HashMap<>();
    /**
     * Both ids are read once when the fragment is constructed, so a later change of selected
     * member in CcxGlobals is not seen by this instance.
     */
    private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
    private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();
    private TextView textviewTitle = null;

    /**
     * The fragment's current callback object.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * A callback interface for activities containing this fragment.
     */
    public interface Callbacks
    {
        void onSelectionOfDate(int id);

        String onEventNotificationsCalendarViewLoad();
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing.
     */
    private static Callbacks sDummyCallbacks = new Callbacks()
    {
        @Override
        public void onSelectionOfDate(int id)
        {
        }

        @Override
        public String onEventNotificationsCalendarViewLoad()
        {
            return  null;
        }

    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MemberEventNotificationsCalendarFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Captured here for the error toasts shown later from onPostExecute.
        mContext = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.ccxcalendarview_layout, container, false);
        mProgressView = (ProgressBar)rootView.findViewById(R.id.progressbar);

        try
        {
            eventNotificationsActivityCalendar = (CcxCalendarView)rootView.findViewById(R.id.CcxCalendarView);
            eventNotificationsActivityCalendar.setTitlePrefix("Event Notifications");

            // Positioning the calendar before the month parameter is built makes the first request
            // ask for the month of the latest event, not the current month.
            if(CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("DateOfEvents") != null)
                eventNotificationsActivityCalendar.setDate(CcxCalendarUtil.getDateString(CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("DateOfEvents")));

            // Uses the "MMMyyyy" pattern, a short month name followed by a four-digit year, taken
            // from the calendar's selected date.
            eventNotificationsActivitiesForMonthParams = "month=" + eventNotificationsActivityCalendar.getFormattedSelectedDate("MMMyyyy");

            StringBuilder sb = new StringBuilder();
            // A device id of null or "XXX" falls back to the member id. For example, device D1
            // gives "deviceid=D1&month=…", while no device gives "userid=<memberid>&month=…".
            sb.append(devise_id != null && !"XXX".equals(devise_id) ?  "deviceid=" + devise_id : "userid=" + memberid).append("&")
                    .append(eventNotificationsActivitiesForMonthParams);
            String params = sb.toString();

            eventNotificationsActivitiesForMonth = new GetEventNotificationsActitivitiesForMonthTask(params);
            eventNotificationsActivitiesForMonth.execute((Void) null);

            eventNotificationsActivityCalendar.setOnCalendarViewListener(new onCcxCalendarViewListener()
            {
                @Override
                public void onMonthChanged(int month, int year)
                {
                    // Rebuilds the query from the newly selected month and starts a fresh task.
                    // The immediate refreshCalendar redraws with the current map, and the task's
                    // result refreshes it again once it arrives.
                    eventNotificationsActivitiesForMonthParams = "month=" + eventNotificationsActivityCalendar.getFormattedSelectedDate("MMMyyyy");

                    StringBuilder sb = new StringBuilder();
                    sb.append(devise_id != null && !"XXX".equals(devise_id) ?  "deviceid=" + devise_id : "userid=" + memberid).append("&")
                            .append(eventNotificationsActivitiesForMonthParams);
                    String params = sb.toString();

                    eventNotificationsActivitiesForMonth = new GetEventNotificationsActitivitiesForMonthTask(params);
                    eventNotificationsActivitiesForMonth.execute((Void) null);
                    eventNotificationsActivityCalendar.refreshCalendar();
                }

                @Override
                public void onDateChanged(String date)
                {
                    // Only shows a debug toast of the selected date. No data is loaded per day.
                    Toast.makeText(getActivity(), "onDateChanged" + ":" + date,
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onDisplayedMonthChanged(int month, int year, String monthText)
                {

                }
            });

        }
        catch (Exception ex)
        {
            // Setup failures are only printed. The calendar is still refreshed and the view is
            // returned.
            System.out.println(ex.getMessage());
        }
        eventNotificationsActivityCalendar.refreshCalendar();
        return rootView;
    }

    /**
     * Hands the whole events map to the calendar and redraws it. It is called after each
     * successful parse that produced events.
     */
    private void addEventsToCalendar()
    {
        Calendar minTime = Calendar.getInstance();

        Calendar maxTime = Calendar.getInstance();
        eventNotificationsActivityCalendar.setDayEventValues(events);
        eventNotificationsActivityCalendar.refreshCalendar();
    }

    /**
     * A second count for the same day key replaces the first.
     */
    public void addEvents(Long date, String eventCount)
    {
        events.put(date, eventCount);
    }

    public String getEventsForTheDay(Long date)
    {
        return events.get(date);
    }

    public boolean hasEventsForTheDay(Long date)
    {
        return  events.containsKey(date);
    }

    public boolean anyEventsToDisplay()
    {
        return  !events.isEmpty();
    }

    /**
     * Like the activity-level tasks, it always returns true and reports its outcome through e and
     * result.
     */
    public class GetEventNotificationsActitivitiesForMonthTask extends AsyncTask<Void, Void, Boolean>
    {
        String param;
        private Exception e = null;
        String result = null;

        GetEventNotificationsActitivitiesForMonthTask(String param)
        {
            this.param = param;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Appends the prebuilt query unchanged, e.g. the GetUserDayWiseEventNotificationsData
            // resource followed by "?deviceid=D1&month=…".
            StringBuilder sb = new StringBuilder().append(getString(R.string.GetUserDayWiseEventNotificationsData)).append("?").append(param);
            try
            {
                result = Utilities.executeWebService(sb.toString(), TAG);
            }
            catch(Exception ex)
            {
                e = ex;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            JSONObject responseObject = null;
            JSONArray responseArray = null;

            // Clears the field only if this task is still the newest one, so a slower, older
            // request finishing late does not drop the reference to a newer one.
            if (eventNotificationsActivitiesForMonth == this)
                eventNotificationsActivitiesForMonth = null;
            if(e == null)
            {
                try
                {
                    // A null result throws here, and the empty generic catch swallows it, so
                    // nothing is shown except the progress bar being hidden.
                    if(result.startsWith("{"))
                    {
                        responseObject = new JSONObject(result);
                        if(responseObject.has("errorId") && responseObject.has("message"))
                        {
                            responseObject.getString("errorId");
                            String errorMessage = responseObject.getString("message");
                            try
                            {
                                if (errorMessage!=null && !errorMessage.isEmpty())
                                {
                                    errorMessage = errorMessage.trim();
                                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    if (!errorMessage.startsWith("exceptions.managedexceptions"))
                                        Toast.makeText(mContext, "System Error. Getting Event Notifications Failed...", Toast.LENGTH_LONG).show();
                                }
                            }
                            catch (Exception gx)
                            {

                            }
                        }
                        else
                        {
                            // A single object adds to the existing map without clearing it, and
                            // then redraws the calendar.
                            JSONObject eventdate = responseObject.getJSONObject("eventDate");
                            addEvents(Utilities.getDate(eventdate).getTimeInMillis(), responseObject.getString("eventNotificationsCount"));
                            addEventsToCalendar();
                        }
                    }
                    else if(result.startsWith("["))
                    {
                        responseArray = new JSONArray(result);
                        // An array whose first element has detailMessage is treated as an error,
                        // and that element's message is shown. An empty array throws JSONException
                        // at getJSONObject(0), which is printed, and the calendar is left
                        // unchanged.
                        if (responseArray.getJSONObject(0).has("detailMessage"))
                        {
                            Toast.makeText(getActivity(), responseArray.getJSONObject(0).getString("message"), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Clearing first means days from the previously viewed month do not
                            // linger in the map when a new month is loaded.
                            events.clear();

                            int len = responseArray.length();
                            if (len > 0)
                            {
                                for (int i = 0; i < responseArray.length(); i++)
                                {
                                    JSONObject dayevent = responseArray.getJSONObject(i);
                                    JSONObject eventdate = dayevent.getJSONObject("eventDate");
                                    addEvents(Utilities.getDate(eventdate).getTimeInMillis(), dayevent.getString("eventNotificationsCount"));
                                }
                            }
                            // When the month has no events, addEventsToCalendar is skipped, so
                            // neither setDayEventValues nor refreshCalendar is called from this
                            // path.
                            if (anyEventsToDisplay())
                            {
                                addEventsToCalendar();
                            }
                        }
                    }
                }
                catch (org.json.JSONException jx)
                {
                    jx.printStackTrace();
                }
                catch (Exception ex)
                {

                }
            }
            else
            {
                // Shows the exception message from the failed web-service call.
                Toast.makeText(getActivity(), "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            // Runs after every outcome so the spinner is always removed.
            showProgress(false);
        }

    }

    @Override
    public void onDestroy()
    {
        // Only the newest task can be cancelled here. Older ones that were replaced on a month
        // change are not tracked.
        if(eventNotificationsActivitiesForMonth != null && eventNotificationsActivitiesForMonth.getStatus() != AsyncTask.Status.FINISHED)
            eventNotificationsActivitiesForMonth.cancel(true);
        super.onDestroy();
    }

    /**
     * Same behaviour as the activity's version: visible, enabled and focusable with the cache
     * background colour when shown, and removed with a transparent background when hidden. Does
     * nothing if the progress view was not found.
     */
    private void showProgress(final boolean show)
    {
        if(mProgressView != null)
        {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }
}
