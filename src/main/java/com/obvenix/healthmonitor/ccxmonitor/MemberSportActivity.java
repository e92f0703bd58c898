/*
 * Shows a selected member's daily sport activity on a month calendar.
 * `GetSportActitivitiesForMonthTask` fetches one month of day-wise sport records from a web
 * service. It parses the JSON array into two maps keyed by the millis of each record's day:
 * `events` holds total steps drawn as calendar markers, and `eventsData` holds the whole record
 * shown in the stat fields when a day is tapped. Scrolling the calendar or pressing the previous
 * or next month button rebuilds the month query and starts a new task, which replaces the one held
 * in `sportActivitiesForMonth`; `onDestroy` cancels it if unfinished. `getData` repeats the same
 * fetch and parsing synchronously on the calling thread.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.entity.CalendarDayEvent;
import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.obvenix.healthmonitor.ccxmonitor.views.MemberDetailsCalendarView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberSportActivity extends FragmentActivity {

	private static final String TAG = MemberSportActivity.class.getSimpleName() ;
	
    private Activity 			mContext;
    private View				mProgressView;
	/**
	 * Holds the most recently started fetch task. `onPostExecute` sets it back to null only while
	 * it still points to that same task, so an older task finishing late leaves a newer task's
	 * reference alone.
	 */
	private GetSportActitivitiesForMonthTask sportActivitiesForMonth = null;

    private Calendar currentCalender = Calendar.getInstance(Locale.getDefault());

    protected MemberDetailsCalendarView calendarView = null;
    private ImageFetcher mImageFetcher;
    /**
     * Maps a day's millis, as produced by `Utilities.getDate`, to that day's `totalSteps` string;
     * the steps become the text of the calendar markers, and a later record for the same day
     * overwrites an earlier one.
     */
    private HashMap<Long, String> events = new HashMap<Long, String>();// getting all the events in this array
    /**
     * Same keys as `events`, but the value is the full JSON record string. `onDayClick` finds a
     * record only when the clicked date's millis equal a key exactly.
     */
    private HashMap<Long, String> eventsData = new HashMap<Long, String>();// getting all the events in this array
    /**
     * The `month=` part of the query, rebuilt on every month change from the first day of the
     * target month.
     */
    private String sportActivitiesForMonthParams  ;
    /**
     * Both ids are read once when the activity object is built, so they follow the member selected
     * at that moment.
     */
    private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
	private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();

	
    private ImageView member_photo = null;
    private TextView member_name = null;
    private TextView calender_title = null;
    private TextView day_events_title = null;
    private TextView member_steps = null;
    private TextView member_distance = null;
    private TextView member_calorie = null;
    private TextView member_duration = null;

    private ImageButton btn_previous_month = null;
    private ImageButton btn_next_month = null;

	private TextView textviewTitle = null;
    private Button      member_call_btn;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_member_sport);
		
    	mContext = this;

		// Must be assigned before the first `execute` below, because `onPreExecute` runs inside
		// `execute` and shows this view.
		mProgressView = (ProgressBar) findViewById(R.id.progressbar);

		calendarView = (MemberDetailsCalendarView) this.findViewById(R.id.compactcalendar_view);
		calendarView.setTextSize(R.dimen.compactCalendarTextSize);

		// When a latest sport session time is known, the calendar opens on that month rather than
		// today's. It has to be set before the month query is built from the calendar's first day.
		if(CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("latestsportSessionRecordedTime") != null){
			calendarView.setCurrentDate(CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("latestsportSessionRecordedTime").getTime());
		}
		// pre-load latest one month data
    	sportActivitiesForMonthParams = "month="+ Utilities.MMMYYYY.format(calendarView.getFirstDayOfCurrentMonth()) ; 
    	// The query uses `deviceid` when the device id is non-null and not `"XXX"`; otherwise it
    	// falls back to `userid`. The result is, for example, `deviceid=<id>&month=<formatted
    	// month>`.
    	String param = ((devise_id != null && !"XXX".equals(devise_id) )? ("deviceid="+devise_id) : ("userid="+memberid)) + "&" + sportActivitiesForMonthParams;
    	
    	sportActivitiesForMonth = new GetSportActitivitiesForMonthTask(param);
        sportActivitiesForMonth.execute((Void) null);
	        
        // Seven labels beginning with Monday.
        String[] dayColumnNames = {"Mo", "Tu", "We", "Th", "Fr", "Sa", "Su"};
        calendarView.setDayColumnNames(dayColumnNames);
        
        final ActionBar actionBar = CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar,"Sports Activity");
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        // The custom action bar layout may lack this icon, hence the null check; tapping the icon
        // opens the member's device details.
        ImageView btnDeviceImageView = (ImageView) actionBar.getCustomView().findViewById(R.id.generic_icon);
        if(btnDeviceImageView != null){
        	btnDeviceImageView.setImageResource(Utilities.getDeviceIconResourceId(CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel")));
        	btnDeviceImageView.setOnClickListener(new OnClickListener(){
                @Override
				public void onClick(View view){              							
					Intent intent =new Intent(mContext, MemberDeviceDetailsActivity.class);
					startActivity(intent);
                }            	
            }) ;
        }
        member_photo = (ImageView) findViewById(R.id.member_photo);
        member_name = (TextView) findViewById(R.id.member_name);
        calender_title = (TextView) findViewById(R.id.calender_title);
        day_events_title = (TextView) findViewById(R.id.day_events_title); 
        member_steps = (TextView) findViewById(R.id.member_steps);
        member_distance = (TextView) findViewById(R.id.member_distance);
        member_calorie = (TextView) findViewById(R.id.member_calorie);
        member_duration = (TextView) findViewById(R.id.member_duration);        
        btn_previous_month = (ImageButton) findViewById(R.id.btn_previous_month);
        btn_next_month = (ImageButton) findViewById(R.id.btn_next_month);
                
        if(member_photo != null){
	        // Any exception while loading the photo, such as a bad member index into the icon URL
	        // array, is swallowed and leaves the layout's default image.
	        try{
				mImageFetcher = CcxGlobals.getInstance().getImageFetcher() ;
				mImageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
				
				float dimen = mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size);
				// `getDimension` returns pixels, and the radius is twice that value, truncated by
				// `intValue`; a 48.5 px dimension gives a radius of 97.
				dimen = dimen*2;
				mImageFetcher.setImageRoundRadius(Double.valueOf(dimen).intValue());
				mImageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);
				member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
	        }catch(Exception e){
	        	
		    }
        }
	    if(member_name != null){
	        member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
	        member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
	    }
	    if(member_calorie != null){
	        member_calorie.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
	    }
	    if(member_duration != null){
	        member_duration.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
	    }
	    if(member_distance != null){
	        member_distance.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
	    }
	    if(member_steps != null){
	        member_steps.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
	    }
	    if(day_events_title != null){
	        day_events_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
	    }
                
        // define a listener to receive callbacks when certain events happen.
        calendarView.setListener(new MemberDetailsCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) { //Set clicked day's sport data
            	JSONObject sportDayRecord;
                try {
                	sportDayRecord = new JSONObject(eventsData.get(dateClicked.getTime()));

         	        if(member_steps != null && sportDayRecord.getString("totalSteps") != null ){
         	        	member_steps.setText(sportDayRecord.getString("totalSteps"));
         	        }
         	        if(member_calorie != null && sportDayRecord.getString("totalCalorieExpensed") != null ){
         	        	member_calorie.setText(sportDayRecord.getString("totalCalorieExpensed"));
         	        }
         	        if(member_distance != null && sportDayRecord.getString("totalDistance") != null ){
         	        	member_distance.setText(sportDayRecord.getString("totalDistance"));
         	        }
         	        if(member_duration != null && sportDayRecord.getString("totalDuration") != null ){
         	        	member_duration.setText(sportDayRecord.getString("totalDuration"));
         	        }
         	        if(day_events_title != null){
         	        	day_events_title.setText(Utilities.MMM_DD_YYYY.format(dateClicked));
         	        }
                } catch (Exception e) 
                {}
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
            	//Will load trackable day data for the new month then add events to the calender view 
            	showProgress(true);
                if(calender_title != null){
                    calender_title.setText(Utilities.dateFormatForFullMonth.format(calendarView.getFirstDayOfCurrentMonth()));
                    calender_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                }                

                // The query is built from `firstDayOfNewMonth` passed by the callback, while the
                // title above is read from the calendar view.
                sportActivitiesForMonthParams = "month="+ Utilities.MMMYYYY.format(firstDayOfNewMonth) ; 
                // The previous task is replaced here but not cancelled, so it keeps running; each
                // task clears and refills both maps, so whichever finishes last decides what they
                // hold.
                sportActivitiesForMonth = new GetSportActitivitiesForMonthTask(((devise_id != null && !"XXX".equals(devise_id) )? ("deviceid="+devise_id) : ("userid="+memberid)) + "&" + sportActivitiesForMonthParams);
                showProgress(false);                
                sportActivitiesForMonth.execute((Void) null);
            }
        });
        
		if(calender_title != null){
	        calender_title.setText(Utilities.dateFormatForFullMonth.format(calendarView.getFirstDayOfCurrentMonth()));
	        calender_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
		}

		if(btn_previous_month != null){
			btn_previous_month.setOnClickListener(new OnClickListener() {
                @Override
				public void onClick(View v) {

            		// The month comes from the title text. If parsing fails, the exception is
            		// ignored and `quaterMonth` keeps the current time, so the step starts from
            		// today's month.
            		String monthAndYear = calender_title.getText().toString();
                    Calendar quaterMonth = Calendar.getInstance();
                    try {
                    	quaterMonth.setTime(Utilities.MMMMYYYY.parse(monthAndYear));
                    } catch (ParseException e) {
                    }
                    // Moving to day 1 at midnight before adding a month avoids day-of-month
                    // clamping (31 March minus one month would land on 28 or 29 February). Going
                    // back from January rolls the year to the previous December. `set` leaves
                    // milliseconds untouched; they are 0 after a successful parse.
                    quaterMonth.set(quaterMonth.get(Calendar.YEAR), quaterMonth.get(Calendar.MONTH), 1, 0, 0, 0);                
                    quaterMonth.add(Calendar.MONTH, -1);
                    quaterMonth.set(quaterMonth.get(Calendar.YEAR), quaterMonth.get(Calendar.MONTH), 1, 0, 0, 0);
            		showProgress(true);
                    calendarView.setCurrentDate(quaterMonth.getTime());
                    if(calender_title != null){
                        calender_title.setText(Utilities.dateFormatForFullMonth.format(calendarView.getFirstDayOfCurrentMonth()));
                    }                

                    sportActivitiesForMonthParams = "month="+ Utilities.MMMYYYY.format(quaterMonth.getTime()) ; 
                    sportActivitiesForMonth = new GetSportActitivitiesForMonthTask(((devise_id != null && !"XXX".equals(devise_id) )? ("deviceid="+devise_id) : ("userid="+memberid))  + "&" + sportActivitiesForMonthParams);
                    showProgress(false);                
                    sportActivitiesForMonth.execute((Void) null);
    	                
                }
            });
			// The next-month listener and the call button are set up only inside the
			// previous-button null check. If the previous button is absent from the layout,
			// neither gets a listener.
			if(btn_next_month != null){
				btn_next_month.setOnClickListener(new OnClickListener() {

	                @Override
					public void onClick(View v) {
	                	 
	                	String monthAndYear = calender_title.getText().toString();
	                     Calendar quaterMonth = Calendar.getInstance();
	                     try {
	                    	 quaterMonth.setTime(Utilities.MMMMYYYY.parse(monthAndYear));
	                     } catch (ParseException e) {
	                     }
	                     quaterMonth.set(quaterMonth.get(Calendar.YEAR), quaterMonth.get(Calendar.MONTH), 1, 0, 0, 0);                
	                     // Same normalisation as the previous button, but one month forward;
	                     // December rolls to January of the next year.
	                     quaterMonth.add(Calendar.MONTH, 1);
	                     quaterMonth.set(quaterMonth.get(Calendar.YEAR), quaterMonth.get(Calendar.MONTH), 1, 0, 0, 0);
	             		showProgress(true);
	                     calendarView.setCurrentDate(quaterMonth.getTime());
	                     if(calender_title != null){
	                         calender_title.setText(Utilities.dateFormatForFullMonth.format(calendarView.getFirstDayOfCurrentMonth()));
	                     }                

	                     sportActivitiesForMonthParams = "month="+ Utilities.MMMYYYY.format(quaterMonth.getTime()) ; 
	                     sportActivitiesForMonth = new GetSportActitivitiesForMonthTask(((devise_id != null && !"XXX".equals(devise_id) )? ("deviceid="+devise_id) : ("userid="+memberid)) + "&" + sportActivitiesForMonthParams);
	                     showProgress(false);                
	                     sportActivitiesForMonth.execute((Void) null);
	     	                
	                }
	            });
			}

			member_call_btn = (Button)findViewById(R.id.member_call_btn);
			if(member_call_btn != null){
				member_call_btn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
					    // The number dialled is the `deviceSIMNo` value of the member's latest
					    // details, passed to the shared phone-call helper.
					    String phoneNumber = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
					    CcxGlobals.getInstance().getPhoneCall().makeCall(mContext, phoneNumber);
					}
				});
			}
		}
    }
    
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	public boolean onNavigateUp() { 
		finish(); 
		return true;
	}
	/**
	 * Adds one opaque light-grey `CalendarDayEvent` per entry in `events`, reusing a single
	 * `Calendar` to turn each key into millis. It then invalidates the view so the markers are
	 * redrawn.
	 */
	private void addEvents(MemberDetailsCalendarView cal) {
		Calendar currentCalender = Calendar.getInstance();
		Calendar.getInstance();

		for (Long day : events.keySet()){
			currentCalender.setTimeInMillis(day);
			new GregorianCalendar(1, 2, 5, 0, 0, 0);
			cal.addEvent(new CalendarDayEvent(currentCalender.getTimeInMillis(), Color.argb(255,226,226,226), events.get(day)));
		}

		cal.invalidate();
    }
	/**
	 * Adds or replaces the steps for one day key; a duplicate day overwrites the earlier value.
	 */
	public void addEvents(Long date, String event) { //Add event for the day
		events.put(date,event);
    }
	public String getEventsForTheDay(Long date) { //Return steps of the day
		return events.get(date);
    }
	public boolean hasEventsForTheDay(Long date) {
		 return events.containsKey(date);
	}
	public boolean anyEventsToDisplay() {
		 return !events.isEmpty();
	}
    @Override
    protected void onDestroy() {
        // `cancel(true)` interrupts the background request; a cancelled task skips
        // `onPostExecute`, so no UI work happens after the activity is gone.
        if (sportActivitiesForMonth != null && sportActivitiesForMonth.getStatus() !=  AsyncTask.Status.FINISHED ) {
        	sportActivitiesForMonth.cancel(true);
        }
        super.onDestroy();
    }
    /**
     * Each instance carries its own query string and can run once; every month change creates a
     * new instance.
     */
    public class GetSportActitivitiesForMonthTask extends AsyncTask<Void, Void, Boolean> {
    	
    	/**
    	 * Set by `doInBackground` when the web call throws. `onPostExecute` uses it instead of the
    	 * returned flag to choose between parsing and the error toast.
    	 */
    	private Exception e = null;
        String result = null;
    	String param = null;
    	
    	GetSportActitivitiesForMonthTask(String params){
    		this.param = params;
    	}
			
        @Override
        protected void onPreExecute(){
        	mProgressView.setVisibility(View.VISIBLE);
        	mProgressView.setEnabled(true);
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {        	
	        // The URL is the service address from a string resource, then `?`, then the query
	        // built by the caller.
	        String url = getString(R.string.GetUserDayWiseSportData)+"?"+this.param ;
	        try{
	        	result = Utilities.executeWebService(url, TAG);
	        } catch (Exception e) {
	        	this.e = e;
	        }
            // Returns true even on failure; the outcome travels through `e` and `result`.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	if (sportActivitiesForMonth == this) {
        		sportActivitiesForMonth = null;
        	}
        	if (e == null) {
    			try {				            
					// A response starting with `{` is treated as an error object. A non-empty
					// message is trimmed and shown. An empty message fails the `startsWith` test,
					// so the generic system error toast appears instead.
					if(result.startsWith("{")) {
						JSONObject json = new JSONObject(result);
						if(json.has("errorId") && json.has("message")){
							String errorId = json.getString("errorId");
							String error = json.getString("message");
							if(error != null && !error.isEmpty()){
								error = error.trim();
								Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
							}
							else if(!error.startsWith("exceptions.managedexceptions")){
								Toast.makeText(mContext, "System Error. Get Sports data Failed...", Toast.LENGTH_LONG).show();
							}
						}
					}else {
						// For an array, only element 0 is checked for `errorId`. An empty array
						// makes `getJSONObject(0)` throw a `JSONException`, which is printed, and
						// both maps keep the previous month's data.
						JSONArray jsonArray = new JSONArray(result);
						JSONObject  jsonObj = jsonArray.getJSONObject(0);
						if(jsonObj.has("errorId") ){
						
							JSONObject json = jsonArray.getJSONObject(0);
							if(json.has("errorId") && json.has("message")){
								String errorId = json.getString("errorId");
								String error = json.getString("message");
								if(error != null && !error.isEmpty()){
									error = error.trim();
									Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
								}
								else if(!error.startsWith("exceptions.managedexceptions")){
									Toast.makeText(mContext, "System Error. Get Sports data Failed...", Toast.LENGTH_LONG).show();
								}
							}
						
						}else {
							// Both maps are cleared before refilling, so they hold only this
							// response's days.
							events.clear();
							eventsData.clear();
							if(jsonArray.length() > 0 ) {	
								for(int i=0;i<jsonArray.length();i++){
									jsonObj = jsonArray.getJSONObject(i);
									JSONObject  sportRecordDayObj = jsonObj.getJSONObject("sportRecordDay");
									// Each record's `sportRecordDay` object is turned into a
									// calendar date by `Utilities.getDate`. Its millis key both
									// maps, so `events` and `eventsData` always share the same
									// keys.
									addEvents(Utilities.getDate(sportRecordDayObj).getTimeInMillis(), jsonObj.getString("totalSteps"));
									eventsData.put(Utilities.getDate(sportRecordDayObj).getTimeInMillis(), jsonObj.toString());
								}
							}
							
							// The calendar is redrawn only when at least one day was parsed.
							if(anyEventsToDisplay()){
								addEvents(calendarView);
						    }
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch(Exception e){}
            } else {
            	// Shown on the UI thread with the message of the exception caught in the
            	// background.
            	Toast.makeText(MemberSportActivity.this, "Error Occurred: "+e.getMessage(), Toast.LENGTH_LONG).show();
            }
	        // Runs after every outcome, so the progress bar is always hidden when the task ends.
	        mProgressView.setEnabled(false);
	        mProgressView.setVisibility(View.GONE);
        }
    };

	
    private void showProgress(final boolean show) {
        if(mProgressView != null) {
	        mProgressView.setEnabled(show);
	        mProgressView.setFocusable(show);
	        mProgressView.setVisibility(show?View.VISIBLE:View.GONE);
	        // When shown, the background takes the view's drawing-cache background colour; when
	        // hidden, it is set to 0, which is fully transparent.
	        mProgressView.setBackgroundColor(show?mProgressView.getDrawingCacheBackgroundColor():0);
        }
    }

    /**
     * Runs the request and parsing on the calling thread, so the caller blocks until the response
     * arrives. It fills the maps and calendar exactly as the task's `onPostExecute` does.
     */
    protected void getData(String param) {

        String url = getString(R.string.GetUserDayWiseSportData)+"?"+param;
        String result = null;
        Exception e = null;

        try{
        	result = Utilities.executeWebService(url, TAG);
        } catch (Exception exception) {   
        	e = exception;
        }

        // Clears the task reference without cancelling it, so `onDestroy` no longer cancels a task
        // that was started earlier.
        sportActivitiesForMonth = null;
         // Progress is shown only after the request has already finished, and it is hidden at the
         // end whatever the outcome.
         showProgress(true);
        if (e == null) {
			try {				            
				if(result.startsWith("{")) {
					JSONObject json = new JSONObject(result);
					if(json.has("errorId") && json.has("message")){
						String errorId = json.getString("errorId");
						String error = json.getString("message");
						if(error != null && !error.isEmpty()){
							error = error.trim();
							Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
						}
						else if(!error.startsWith("exceptions.managedexceptions")){
							Toast.makeText(mContext, "System Error. Get Sports data Failed...", Toast.LENGTH_LONG).show();
						}
					}
				}else {
					// As in the task, an empty array throws at `getJSONObject(0)` and leaves both
					// maps unchanged.
					JSONArray jsonArray = new JSONArray(result);
					JSONObject  jsonObj = jsonArray.getJSONObject(0);
					if(jsonObj.has("errorId") ){
					
						JSONObject json = jsonArray.getJSONObject(0);
						if(json.has("errorId") && json.has("message")){
							String errorId = json.getString("errorId");
							String error = json.getString("message");
							if(error != null && !error.isEmpty()){
								error = error.trim();
								Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
							}
							else if(!error.startsWith("exceptions.managedexceptions")){
								Toast.makeText(mContext, "System Error. Get Sports data Failed...", Toast.LENGTH_LONG).show();
							}
						}
					
					}else {
						// Clearing before refilling keeps only the days from this response.
						events.clear();
						eventsData.clear();
						if(jsonArray.length() > 0 ) {	
							for(int i=0;i<jsonArray.length();i++){
								jsonObj = jsonArray.getJSONObject(i);
								JSONObject  sportRecordDayObj = jsonObj.getJSONObject("sportRecordDay");
								addEvents(Utilities.getDate(sportRecordDayObj).getTimeInMillis(), jsonObj.getString("totalSteps"));
								eventsData.put(Utilities.getDate(sportRecordDayObj).getTimeInMillis(), jsonObj.toString());
							}
						}
						
						if(anyEventsToDisplay()){
							addEvents(calendarView);
					    }
					}
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			} catch(Exception ex){
				
			}
        } 
        else {
        	Toast.makeText(this, "Error Occurred: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
	     showProgress(false);
    }
}
