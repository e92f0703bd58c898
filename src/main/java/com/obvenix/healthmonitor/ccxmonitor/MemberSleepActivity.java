/*
 * Shows a month calendar of one member's sleep records and the totals for a tapped day. The first
 * load, a calendar swipe and the previous/next buttons each build a query of deviceid or userid
 * plus month. Each then runs a GetSleepActitivitiesForMonthTask that calls the day-wise sleep web
 * service off the UI thread. Its reply is parsed on the UI thread into two maps keyed by a day's
 * epoch milliseconds: events holds total sleep minutes and eventsData the full JSON record. The
 * events are then drawn as calendar markers, and a day tap reads eventsData back into the sleep
 * fields.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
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

public class MemberSleepActivity extends FragmentActivity {

	private static final String TAG = MemberSleepActivity.class.getSimpleName();

	private FragmentActivity mContext;
	private ImageFetcher mImageFetcher;
	
	private ImageView member_photo;
	private TextView member_name;
	private ImageButton btn_previous_month;
	private TextView calender_title;
	private ImageButton btn_next_month;
	private TextView day_events_title;
	private TextView member_sleep;
	private TextView member_deep_sleep;
	private Button member_call_btn;
	private Calendar currentCalender = Calendar.getInstance(Locale.getDefault());
	protected MemberDetailsCalendarView calendarView = null;
	/**
	 * Day in epoch milliseconds to that day's totalMinutesOfSleep string; these become the
	 * calendar markers.
	 */
	private HashMap<Long, String> events = new HashMap<Long, String>();
	/**
	 * Same keys as events, mapped to the whole JSON record so a day tap can show every total.
	 */
	private HashMap<Long, String> eventsData = new HashMap<Long, String>();

	private View mProgressView;
	private GetSleepActitivitiesForMonthTask sleepActivitiesForMonth;
	private String sleepActivitiesForMonthParams;
	
	/**
	 * Read once from the member selected in CcxGlobals; every query uses the device id unless it
	 * is null or "XXX", and otherwise falls back to the user id.
	 */
	private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
	private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();
	

	private TextView textviewTitle=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_sleep);
		mContext = this;
		mProgressView = (ProgressBar) findViewById(R.id.progressbar);
		calendarView = (MemberDetailsCalendarView) findViewById(R.id.compactcalendar_view);
		calendarView.setTextSize(R.dimen.compactCalendarTextSize);
		// When a latest sleep session time is known the calendar opens on it, so the first request
		// asks for that session's month instead of the current one.
		if (CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("latestsleepSessionRecordedTime") != null ) {
			calendarView.setCurrentDate(CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("latestsleepSessionRecordedTime").getTime());
		}
		
		sleepActivitiesForMonthParams = "month="+Utilities.MMMYYYY.format(calendarView.getFirstDayOfCurrentMonth());
		String url = (((devise_id != null) && (!"XXX".equals(devise_id))) ? "deviceid="+devise_id : 
			"userid="+memberid)+"&"+
				sleepActivitiesForMonthParams;
		sleepActivitiesForMonth = new GetSleepActitivitiesForMonthTask(url);
		// onCreate runs on the UI thread, so the task's result is handled only after it returns,
		// when the views and listeners set up below already exist.
		sleepActivitiesForMonth.execute((Void) null);

		String[] weekDays =  { "Mo",  "Tu",  "We", "Th",  "Fr", "Sa",  "Su"};
		calendarView.setDayColumnNames(weekDays);
		// 1 - Remove Logo 
		final ActionBar actionBar = CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, "Sleep Activity");
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		// 2 - Set the Generic Icon based on the Device Model
		final ImageView device_image = (ImageView) actionBar.getCustomView().findViewById(R.id.generic_icon);
		if (device_image != null) {
			device_image.setImageResource(Utilities.getDeviceIconResourceId(CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel")));
		    /*
			 *  Generic icon Click on the Actionbar --> Open the device details of this member
			 */
			device_image.setOnClickListener(new View.OnClickListener() {   
		        @Override
				public void onClick(View v) {
		        	Intent springActivity = new Intent(getApplicationContext(),MemberDeviceDetailsActivity.class);
	        		startActivity(springActivity);
		        }            
			});
		}

		/* 
		 * Activity Specific - Member Information
		 */
		member_photo = (ImageView) findViewById(R.id.member_photo);
		member_name = (TextView) findViewById(R.id.member_name);
		calender_title = (TextView) findViewById(R.id.calender_title);
		day_events_title = (TextView) findViewById(R.id.day_events_title);
		member_sleep = (TextView) findViewById(R.id.member_total_sleep);		
		member_deep_sleep = (TextView) findViewById(R.id.member_deep_sleep);		
		btn_previous_month = (ImageButton) findViewById(R.id.btn_previous_month);
		btn_next_month=(ImageButton) findViewById(R.id.btn_next_month);
		// 3 - Prepare the Member Info
		if (member_photo != null) {
            try {
            	mImageFetcher = CcxGlobals.getInstance().getImageFetcher();
            	mImageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
            	double imgSize = getResources().getDimension(R.dimen.member_info_bar_member_image_size);
                // The rounding radius is twice the member image dimension in pixels, e.g. a 48 px
                // dimension gives 96.
                int mImageSize = Double.valueOf(2.0 * imgSize).intValue(); 
                mImageFetcher.setImageRoundRadius(mImageSize);
                // Any failure here, such as a selected index outside the icon URL array, is
                // swallowed and the photo keeps its layout image.
                mImageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()],member_photo);
                member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} catch (Exception e) {
			}
		}
		if ( member_name != null ) {
			member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
			member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(this));
		}
		if ( member_sleep != null) {
			member_sleep.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(this));
		}
		if ( member_deep_sleep != null) {
			member_deep_sleep.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(this));
		}
		if ( day_events_title != null) {
			day_events_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(this));
		}
		calendarView.setListener(new MemberDetailsCalendarView.CompactCalendarViewListener() {
            @Override
            public void onDayClick(Date dateClicked) {
            	try {
            		// The lookup needs the clicked Date's milliseconds to equal a stored key
            		// exactly. For a day with no record, or any parse failure, the empty catch
            		// leaves the fields showing their previous values.
            		String data = eventsData.get(dateClicked.getTime());
            		JSONObject jObject  = new JSONObject(data);
            		if ( member_sleep != null && jObject.getString("totalMinutesOfSleep")!=null) {
						member_sleep.setText(jObject.getString("totalMinutesOfSleep"));
            		}
            		if (member_deep_sleep != null && jObject.getString("totalMinutesOfDeepSleep")!=null) {
            			member_deep_sleep.setText(jObject.getString("totalMinutesOfDeepSleep"));
            		}
            		if (day_events_title != null) {
					    day_events_title.setText(Utilities.MMM_DD_YYYY.format(dateClicked));	
            		}
				} catch (Exception e) {}         	
            }

            @Override
            public void onMonthScroll(Date firstDayOfNewMonth) {
            	// The spinner is shown at once; the task's onPreExecute shows it again and
            	// onPostExecute hides it.
            	showProgress(true);
            	if ( calender_title != null ) {
					calender_title.setText(Utilities.dateFormatForFullMonth.format(calendarView.getFirstDayOfCurrentMonth()));
					calender_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(getApplicationContext()));
            	}
        		// The title comes from the calendar, but the month parameter comes from the new
        		// month's first day passed in.
        		sleepActivitiesForMonthParams = "month="+Utilities.MMMYYYY.format(firstDayOfNewMonth);
        		String url = "";
        		if ((devise_id != null) && (!"XXX".equals(devise_id))) {
        			url = "deviceid="+devise_id;
        		} else {
        			url="userid="+memberid;
        		}
        		url += "&"+sleepActivitiesForMonthParams;
        		sleepActivitiesForMonth = new GetSleepActitivitiesForMonthTask(url);
        		sleepActivitiesForMonth.execute((Void) null);
            }
        });
		if ( calender_title != null ) {
			calender_title.setText(Utilities.dateFormatForFullMonth.format(calendarView.getFirstDayOfCurrentMonth()));
			calender_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
		}
		if ( btn_previous_month != null ) {
			btn_previous_month.setOnClickListener(new View.OnClickListener() {   
		        @Override
				public void onClick(View v) {
		        	// The target month is derived from the title text. It is parsed with
		        	// Utilities.MMMMYYYY, pinned to day 1 at midnight and moved back one month, so
		        	// a January title rolls to December of the prior year. If parsing fails, cal
		        	// keeps the current time and the step starts from today's month.
		        	String cur_month = calender_title.getText().toString();
		        	Calendar cal = Calendar.getInstance();
		        	try {
						cal.setTime(Utilities.MMMMYYYY.parse(cur_month));
					} catch (ParseException e) {}
		        	cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),1,0,0,0);
		        	cal.add(Calendar.MONTH, -1);
		        	cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),1,0,0,0);
		        	calendarView.setCurrentDate(cal.getTime());
		        	if ( calender_title != null) {
			        	calender_title.setText(Utilities.dateFormatForFullMonth.format(calendarView.getFirstDayOfCurrentMonth()));
		        	}		
	        		sleepActivitiesForMonthParams = "month="+Utilities.MMMYYYY.format(cal.getTime());
	        		String url = "";
	        		if ((devise_id != null) && (!"XXX".equals(devise_id))) {
	        			url = "deviceid="+devise_id;
	        		} else {
	        			url="userid="+memberid;
	        		}
	        		url += "&"+sleepActivitiesForMonthParams;
	        		sleepActivitiesForMonth = new GetSleepActitivitiesForMonthTask(url);
	        		sleepActivitiesForMonth.execute((Void) null);
		        }            
			});
			if (btn_next_month != null) {
	        	btn_next_month.setOnClickListener(new View.OnClickListener() {   
			        @Override
					public void onClick(View v) {
			        	// Same derivation as the previous-month button, one month forward;
			        	// December rolls to January of the next year.
			        	String cur_month = calender_title.getText().toString();
			        	Calendar cal = Calendar.getInstance();
			        	try {
							cal.setTime(Utilities.MMMMYYYY.parse(cur_month));
						} catch (ParseException e) {}
			        	cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),1,0,0,0);
			        	cal.add(Calendar.MONTH, 1);
			        	cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),1,0,0,0);
			        	calendarView.setCurrentDate(cal.getTime());
			        	if ( calender_title != null) {
				        	calender_title.setText(Utilities.dateFormatForFullMonth.format(calendarView.getFirstDayOfCurrentMonth()));
			        	}		

		        		sleepActivitiesForMonthParams = "month="+Utilities.MMMYYYY.format(cal.getTime());
		        		String url = "";
		        		if ((devise_id != null) && (!"XXX".equals(devise_id))) {
		        			url = "deviceid="+devise_id;
		        		} else {
		        			url="userid="+memberid;
		        		}
		        		url += "&"+sleepActivitiesForMonthParams;
		        		sleepActivitiesForMonth = new GetSleepActitivitiesForMonthTask(url);
		        		sleepActivitiesForMonth.execute((Void) null);
			        }            
				});
			}
			// Only wired when the previous-month button exists, because it sits inside that check.
			member_call_btn = (Button)findViewById(R.id.member_call_btn);
			if ( member_call_btn != null ) {
				member_call_btn.setOnClickListener(new View.OnClickListener() {   
			        @Override
					public void onClick(View v) {
			        	// The SIM number from the member's latest details is handed to the shared
			        	// phone helper.
			        	String mobileNo = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
			        	CcxGlobals.getInstance().getPhoneCall().makeCall(mContext, mobileNo);
			        }            
				});
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onNavigateUp() {
	  finish();
	  return true;
	}

    /**
     * Pushes every entry in events to the calendar as a light grey marker labelled with its sleep
     * minutes, then invalidates the view so it redraws.
     */
    private void addEvents(MemberDetailsCalendarView calendarView) {

        Calendar currentCalender = Calendar.getInstance();
        Calendar cCal = Calendar.getInstance();
        for ( Long timeDt : events.keySet() ) {
        	currentCalender.setTimeInMillis(timeDt);
            GregorianCalendar calendar = new GregorianCalendar(1, 2, 5, 0, 0, 0);

            CalendarDayEvent event1 = new CalendarDayEvent(currentCalender.getTimeInMillis(),Color.argb(255, 226, 226, 226),  events.get(timeDt));
            calendarView.addEvent(event1);
        }
        calendarView.invalidate();
    }


	/**
	 * Records one day's minutes; a second call with the same millisecond key replaces the earlier
	 * value.
	 */
	public void addEvents(Long time, String minsaSleep) {
		events.put(time, minsaSleep);
	}
	
	/**
	 * Returns null when no record exists for that exact key.
	 */
	public String getEventsForTheDay(Long time) {
		return events.get(time);
	}
	
	public boolean hasEventsForTheDay(Long time) {
		return events.containsKey(time);
	}

	public boolean anyEventsToDisplay() {
		return !events.isEmpty();
	}

	@Override
	protected void onDestroy() {
		// onPostExecute clears this field, so only a request that has not completed is cancelled
		// here.
		if ((sleepActivitiesForMonth != null) && (sleepActivitiesForMonth.getStatus() != AsyncTask.Status.FINISHED)) {
			sleepActivitiesForMonth.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * When shown, the bar is enabled, focusable and gets its drawing-cache background colour; when
	 * hidden, it is gone and its background turns transparent.
	 */
	private void showProgress(final boolean show) {
		if ( mProgressView != null ) {
			mProgressView.setEnabled(show);
			mProgressView.setFocusable(show);
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
		}
	}
    
	/**
	 * Synchronous form of the task's work: it calls the web service on the calling thread and
	 * parses the reply by the same rules. A single-object reply is added here without clearing the
	 * maps or redrawing the calendar, and the spinner is shown only after the call returns.
	 */
	protected void getData(String params) {
		String url = getString(R.string.GetUserDayWiseSleepData) + "?" + params;
		String result = null;
		Exception e = null;
		try {
			result = Utilities.executeWebService(url, TAG);
		} catch (Exception ex) {
			e = ex;
		}
		sleepActivitiesForMonth = null;
		showProgress(true);
		if (e == null) {
			try {
				JSONObject jObject = null;
				JSONArray jArray = null;
				// A reply starting with { is either an error object or one day's record; anything
				// else is parsed as an array of day records.
				if ( result.startsWith("{") ) {
					jObject = new JSONObject(result);
					if (jObject.has("errorId") && jObject.has("message")) {
						jObject.getString("errorId");
						String message = jObject.getString("message");
						// A non-empty message is shown trimmed. An empty one does not start with
						// the managed-exception prefix, so it gets the generic text.
						if ( ( message != null ) && ( !message.isEmpty() ) ) {
							message = message.trim();
							CharSequence text = message;
							int duration = Toast.LENGTH_LONG;
							Toast.makeText(mContext, text, duration).show();
						} else if ( !message.startsWith("exceptions.managedexceptions")) {
							CharSequence text = "System Error. OTP Registration Failed...";
							int duration = Toast.LENGTH_LONG;
							Toast.makeText(mContext, text, duration).show();
						}
					} else {
						JSONObject dObj = jObject.getJSONObject("sleepRecordDay");
						addEvents(Utilities.getDate(dObj).getTimeInMillis(), jObject.getString("totalMinutesOfSleep"));
						eventsData.put(Utilities.getDate(dObj).getTimeInMillis(), jObject.toString());
					}
				} else {
					// An array reply replaces the stored month: both maps are cleared first, and
					// an empty array leaves them empty with no markers added.
					jArray = new JSONArray(result);
					events.clear();
					eventsData.clear();
					if ( jArray.length() > 0 ) {
						for (int i = 0; i < jArray.length(); i++) {
							jObject = jArray.getJSONObject(i);
							JSONObject dObj = jObject.getJSONObject("sleepRecordDay");
							addEvents(Utilities.getDate(dObj).getTimeInMillis(), jObject.getString("totalMinutesOfSleep"));
							eventsData.put(Utilities.getDate(dObj).getTimeInMillis(), jObject.toString());
						}
					}
					if ((events != null) && ( anyEventsToDisplay()) ) {
						addEvents(calendarView);
					}				
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch(Exception ex) {}
		} else {
			Toast.makeText(this, "Error Occurred: "+e.getMessage(), Toast.LENGTH_LONG).show();
		}
		showProgress(false);
	}

	/**
	 * Fetches one month of day-wise sleep records for the query given to the constructor and
	 * applies them to the activity's maps and calendar.
	 */
	public class GetSleepActitivitiesForMonthTask extends AsyncTask<Void, Void, Boolean> {
		
    	String param = null;
    	String result = null;
    	private Exception e = null;
    	GetSleepActitivitiesForMonthTask(String param) {
    		this.param = param;
    	}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// param follows the ?, e.g. deviceid=<id>&month=<formatted month>.
			String url = getString(R.string.GetUserDayWiseSleepData) + "?" + param;
			try {
				result = Utilities.executeWebService(url, TAG);
			} catch (Exception ex) {
				e = ex;
			}
			// Always returns true; a failed call is reported through the field e instead, which
			// onPostExecute checks.
			return true;
		}
	
		@Override
		protected void onPostExecute(final Boolean success) {
			// Runs on the UI thread after the call; clearing the field tells onDestroy there is
			// nothing left to cancel.
			sleepActivitiesForMonth = null;
    		if ( e == null) {
        		try {
        			JSONObject jObject = null;
        			JSONArray jArray = null;
					if ( result.startsWith("{") ) {
					    jObject = new JSONObject(result);
					    if (jObject.has("errorId") && jObject.has("message")) {
					    	jObject.getString("errorId");
					    	String message = jObject.getString("message");
					    	if ( ( message != null ) && ( !message.isEmpty() ) ) {
					    		message = message.trim();
					    		CharSequence text = message;
					    		int duration = Toast.LENGTH_LONG;
					    		Toast.makeText(mContext, text, duration).show();
					    	} else if ( !message.startsWith("exceptions.managedexceptions")) {
					    		CharSequence text = "System Error. OTP Registration Failed...";
					    		int duration = Toast.LENGTH_LONG;
					    		Toast.makeText(mContext, text, duration).show();
					    	}
					    } else {
						    // Unlike getData, a single-day reply first empties both maps, so they
						    // hold just that day before it is drawn.
						    events.clear();
						    eventsData.clear();
						    jObject = new JSONObject(result);
						    JSONObject dObj = jObject.getJSONObject("sleepRecordDay");
							addEvents(Utilities.getDate(dObj).getTimeInMillis(), jObject.getString("totalMinutesOfSleep"));
							eventsData.put(Utilities.getDate(dObj).getTimeInMillis(), jObject.toString());
							if ( anyEventsToDisplay() ) {
								addEvents(calendarView);
							}
					    }
					} else {
						// Clear, store each day under its record's date, and draw only when at
						// least one day came back.
						jArray = new JSONArray(result);
						events.clear();
						eventsData.clear();
						if ( jArray.length() > 0 ) {
							for (int i = 0; i < jArray.length(); i++) {
							    jObject = jArray.getJSONObject(i);
							    // Utilities.getDate turns the sleepRecordDay object into a value
							    // whose getTimeInMillis() is the key shared by both maps.
							    JSONObject dObj = jObject.getJSONObject("sleepRecordDay");
								addEvents(Utilities.getDate(dObj).getTimeInMillis(), jObject.getString("totalMinutesOfSleep"));
								eventsData.put(Utilities.getDate(dObj).getTimeInMillis(), jObject.toString());
							}
						}
						if (  anyEventsToDisplay() ) {
							addEvents(calendarView);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch(Exception ex) {}
    		} else {
    			// The exception caught in doInBackground is shown in a long toast.
    			Toast.makeText(MemberSleepActivity.this, "Error Occurred: "+this.e.getMessage(), Toast.LENGTH_LONG).show();
    		}
    		showProgress(false);
		}
	}

}
