/*
 * Shows a month calendar of per-day heart-rate values ("crrrate") for the member selected in
 * CcxGlobals, with the member's photo, name and a call button. onCreateView builds the view and
 * starts a GetEcgsActitivitiesForMonthTask for the first month. Swiping the calendar or pressing
 * the previous/next buttons rebuilds the query and starts a new task. Each task fetches JSON from
 * a web service and either toasts an error or refills the events maps and pushes them into the
 * calendar. The events and eventsData maps are shared between the task callbacks and the public
 * query methods, and onDestroy cancels the latest task.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obvenix.healthmonitor.ccxmonitor.entity.CalendarDayEvent;
import com.obvenix.healthmonitor.ccxmonitor.entity.EcgsList;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.obvenix.healthmonitor.ccxmonitor.views.MemberDetailsCalendarView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberHRCalendarFragment extends Fragment {
	private static final String TAG = MemberHRCalendarFragment.class.getSimpleName();
	private Calendar currentCalender = Calendar.getInstance(Locale.getDefault());
	protected MemberDetailsCalendarView ecgsActivityCalendar = null;
	private ImageView member_photo;
	private TextView member_name;
	private Button member_call_btn;
	private int position;
	private boolean mProgressShow;
	private Context mContext;
	private ProgressBar mProgressView;
	private GoogleMap map;
	private TextView calender_title;
	/**
	 * Keys are day timestamps in milliseconds from Utilities.getDate; values are the crrrate
	 * strings drawn as calendar events.
	 */
	private HashMap<Long, String> events = new HashMap<Long, String>();
	/**
	 * Same keys as events, but each value is the whole JSON row for that day as text.
	 */
	private HashMap<Long, String> eventsData= new HashMap<Long, String>();
	private EcgsList ecgsForTheMonth = new EcgsList();
	/**
	 * Read once when the fragment object is constructed, so a later change of selected member in
	 * CcxGlobals does not reach this instance.
	 */
	private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId(), memberid = CcxGlobals.getInstance().getSelectedMemberUserId();
	private ImageButton btn_previous_month,btn_next_month;
	/**
	 * Only the most recently started request is kept, and this is the one onDestroy cancels.
	 */
	private GetEcgsActitivitiesForMonthTask ecgsActivitiesForMonth;
	private String ecgsActivitiesForMonthParams ;
	private TextView textviewTitle = null;
	private LatLng memberLocation = null;
	private ImageView viewSwitch;
	private SupportMapFragment mapView;
	/**
	 * A Callbacks implementation that does nothing: it returns null and ignores date selections.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {

		@Override
		public String onEcgsCalendarViewLoad() {
			return null;
		}

		@Override
		public void onSelectionOfDate(int position) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity(); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_hr_monthly,
				container, false);
		mProgressView = (ProgressBar)rootView.findViewById(R.id.progressbar);
		// Any exception during setup is printed, and the partly wired view is still returned.
		try{
			// Expects the host activity's action bar to carry the custom view with screenTitle and
			// generic_icon; a missing action bar throws and lands in the outer catch.
			ActionBar ccxActionbar = getActivity().getActionBar();
			ccxActionbar.setDisplayUseLogoEnabled(false);
			ccxActionbar.setDisplayHomeAsUpEnabled(false);
			TextView title = (TextView) ccxActionbar.getCustomView().findViewById(R.id.screenTitle);
			if(title != null)
			{
				title.setText(R.string.heartrate_monthview_title);			
			}
			ImageView mActionbarLogo = (ImageView)ccxActionbar.getCustomView().findViewById(R.id.generic_icon);

			if(mActionbarLogo != null)
			{
			    // The icon is picked from the selected member's deviceModel, and tapping it opens
			    // MemberDeviceDetailsActivity.
			    mActionbarLogo.setImageResource(Utilities.getDeviceIconResourceId(CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel")));
			    mActionbarLogo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 	Intent intent = new Intent(mContext, MemberDeviceDetailsActivity.class);
						 	startActivity(intent);
					}
				});
			}
			
			
	        ecgsActivityCalendar = (MemberDetailsCalendarView) rootView.findViewById(R.id.CcxCalendarView);
	        // Seven labels, one for each column, starting on Monday.
	        String[] ecgsActivityCalendarDayNames = new String[] { "Mo", "Tu", "We", "Th", "Fr", "Sa", "Su" };
			ecgsActivityCalendar.setDayColumnNames(ecgsActivityCalendarDayNames);
			
			calender_title =(TextView)rootView.findViewById(R.id.calender_title);
			member_photo = (ImageView)rootView.findViewById(R.id.member_photo);
			member_name= (TextView)rootView.findViewById(R.id.member_name);
			btn_previous_month=(ImageButton)rootView.findViewById(R.id.btn_previous_month);
			btn_next_month=(ImageButton)rootView.findViewById(R.id.btn_next_month);
			
			Calendar calender;
			
			if(CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("latestecgrecordedtime") !=null) ecgsActivityCalendar.setCurrentDate(CcxGlobals.getInstance()
					.getSelectedMemberLatestDetailDateInfo("latestecgrecordedtime").getTime());
			
			calender=CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("latestecgrecordedtime");
			if(calender==null) calender=Calendar.getInstance();

			ecgsActivitiesForMonthParams="month="+Utilities.MMMYYYY.format(calender.getTime());
			
			StringBuilder sb = new StringBuilder();
			// Example: device id "D7" gives "deviceid=D7&month=..."; a null device id or the
			// literal "XXX" switches to "userid=" plus the member id.
			sb.append((devise_id!=null && !"XXX".equals(devise_id))?"deviceid="+devise_id:"userid="+memberid);
			sb.append("&").append(ecgsActivitiesForMonthParams);
			String param = sb.toString();
			// An AsyncTask can run only once, so every fetch creates a new task object.
			ecgsActivitiesForMonth = new GetEcgsActitivitiesForMonthTask(param);
			ecgsActivitiesForMonth.execute((Void)null);
	
			if(calender_title!=null){
				calender_title.setText(Utilities.dateFormatForFullMonth.format(calender.getTime()));
				calender_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			}
			
			 ecgsActivityCalendar.setListener(new MemberDetailsCalendarView.CompactCalendarViewListener() {
		            @Override
		            public void onMonthScroll(Date firstDayOfNewMonth) {
		            	showProgress(true);
		            	if(calender_title!=null) calender_title.setText(Utilities.dateFormatForFullMonth.format(firstDayOfNewMonth));
		            	ecgsActivitiesForMonthParams="month="+Utilities.MMMYYYY.format(firstDayOfNewMonth);
		            	StringBuilder sb = new StringBuilder();
						sb.append((devise_id!=null && !"XXX".equals(devise_id))?"deviceid="+devise_id:"userid="+memberid);
						sb.append("&").append(ecgsActivitiesForMonthParams);
						String param = sb.toString();
		            	ecgsActivitiesForMonth = new GetEcgsActitivitiesForMonthTask(param);
		    			ecgsActivitiesForMonth.execute((Void)null);
		            }

		            @Override
		            public void onDayClick(Date dateClicked) {}
		        });
			 
			 if(member_photo!=null){
				 try
				 {
					 ImageFetcher imageFetcher = CcxGlobals.getInstance().getImageFetcher();
					 imageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
					 float dimension = mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size);
					 // The radius is twice the dimension value, truncated to int; for example 40.5
					 // becomes 81.
					 imageFetcher.setImageRoundRadius( ((Double)(dimension * 2.0)).intValue());
					 // The URL is indexed by the selected member position; an index outside the
					 // array throws, the exception is caught here, and the photo stays unset.
					 imageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);
					 member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} catch(Exception e)
				{
					System.out.println(e.getMessage());
				}
			 }
	        
	        if(member_name!=null){
	        	member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
		        member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
	        }
	        
	        if(btn_previous_month!=null){
	        	btn_previous_month.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The current month is read back from the title text, not from the
						// calendar; if parsing fails, cal keeps the current time and the step
						// starts from today's month.
						String month=calender_title.getText().toString();
						Calendar cal=Calendar.getInstance();						
						try
						{
							cal.setTime(Utilities.MMMMYYYY.parse(month));
						}catch(ParseException e){}
						// Moving to day 1 before the add prevents day clamping, and the second set
						// zeroes the time again; for example, 1 March 2024 becomes 1 February
						// 2024.
						cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), 1, 0, 0, 0);
						cal.add(Calendar.MONTH, -1);
						cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), 1, 0, 0, 0);
						showProgress(true);
						ecgsActivityCalendar.setCurrentDate(cal.getTime());
						// The title and query are taken from the calendar's first day after
						// setCurrentDate, so they match the month the calendar actually shows.
						if(calender_title!=null) calender_title.setText(Utilities.dateFormatForFullMonth.format(ecgsActivityCalendar.getFirstDayOfCurrentMonth()));
		            	ecgsActivitiesForMonthParams="month="+Utilities.MMMYYYY.format(ecgsActivityCalendar.getFirstDayOfCurrentMonth());
		            	StringBuilder sb = new StringBuilder();
		            	sb.append((devise_id!=null && !"XXX".equals(devise_id))?"deviceid="+devise_id:"userid="+memberid);
						sb.append("&").append(ecgsActivitiesForMonthParams);
						String param = sb.toString();
		            	ecgsActivitiesForMonth = new GetEcgsActitivitiesForMonthTask(param);
		    			ecgsActivitiesForMonth.execute((Void)null);
					}
				});
	        }
	        
	        if(btn_next_month!=null){
	        	btn_next_month.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String month=calender_title.getText().toString();
						Calendar cal=Calendar.getInstance();						
						try
						{
							cal.setTime(Utilities.MMMMYYYY.parse(month));
						}catch(ParseException e){}
						cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), 1, 0, 0, 0);
						// The same steps as the previous button, but forward; December rolls into
						// January of the next year through Calendar.add.
						cal.add(Calendar.MONTH, +1);
						cal.set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), 1, 0, 0, 0);
						showProgress(true);
						ecgsActivityCalendar.setCurrentDate(cal.getTime());
						if(calender_title!=null) calender_title.setText(Utilities.dateFormatForFullMonth.format(ecgsActivityCalendar.getFirstDayOfCurrentMonth()));
		            	ecgsActivitiesForMonthParams="month="+Utilities.MMMYYYY.format(ecgsActivityCalendar.getFirstDayOfCurrentMonth());
		            	StringBuilder sb = new StringBuilder();
		            	sb.append((devise_id!=null && !"XXX".equals(devise_id))?"deviceid="+devise_id:"userid="+memberid);
						sb.append("&").append(ecgsActivitiesForMonthParams);
						String param = sb.toString();
		            	ecgsActivitiesForMonth = new GetEcgsActitivitiesForMonthTask(param);
		    			ecgsActivitiesForMonth.execute((Void)null);
					}
				});
	        } 
	        
			 member_call_btn=(Button)rootView.findViewById(R.id.member_call_btn);
	        if (member_call_btn!=null) {
	        	member_call_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Dials the SIM number from the member's latest details through the shared
						// phone-call helper.
						String phnnum = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
						CcxGlobals.getInstance().getPhoneCall().makeCall(getActivity(),phnnum);					
					}
				});
	        }
	        
		} catch(Exception e){
			System.out.println(e.getMessage());
		}
        
		return rootView;
	} 

	/**
	 * Turns every entry in events into a light-grey CalendarDayEvent that shows the rate text,
	 * then calls invalidate so the calendar redraws.
	 */
	private void addEvents(MemberDetailsCalendarView ecgsActivityCalendar) {
		Calendar calen = Calendar.getInstance();
		 Calendar currentCalenTemp = Calendar.getInstance();

         for(Long millisInDay : events.keySet()){
        	 // The shared Calendar is only a carrier here, because its millis are read straight
        	 // back, so each event time equals its map key.
        	 calen.setTimeInMillis(millisInDay);
        	 Calendar currentCalen = new GregorianCalendar(1,2,5,0,0,0);
        	
         	 ecgsActivityCalendar.addEvent(new CalendarDayEvent( calen.getTimeInMillis(),
                         Color.argb(255, 226, 226, 226),events.get(millisInDay)));
        
         }
         ecgsActivityCalendar.invalidate();
	}
	
	  /**
	   * Records one day's value; a second call for the same timestamp replaces the earlier value.
	   */
	  public void addEvents(Long millisInDay, String value){
		  	events.put(millisInDay, value);
      }
	
	/**
	 * Lookups need the exact millisecond key used when storing, such as a value produced by
	 * Utilities.getDate.
	 */
	public String getEventsForTheDay(Long timeInMillis){
		return events.get(timeInMillis);
	}
	
	public boolean hasEventsForTheDay(Long timeInMillis){
		return events.containsKey(timeInMillis);
	}
	
	 public boolean anyEventsToDisplay(){
		 return !events.isEmpty();
	 }
	
	@Override
	public void onDestroy() {		
		// A cancelled AsyncTask skips onPostExecute, so no toasts or calendar updates arrive after
		// the fragment is destroyed.
		if((ecgsActivitiesForMonth != null) && (ecgsActivitiesForMonth.getStatus() != AsyncTask.Status.FINISHED))
			ecgsActivitiesForMonth.cancel(true);
		ecgsForTheMonth.ITEMS.clear();
		super.onDestroy();
	}
	   
	public interface Callbacks {
		public String onEcgsCalendarViewLoad();
		public void onSelectionOfDate(int position);
	}
	
	    /**
	     * Shows or hides the progress bar, restoring its cache background colour when shown and
	     * making it transparent when hidden.
	     */
	    private void showProgress(final boolean show) {
	         if(mProgressView!=null){
                 mProgressView.setEnabled(show);
	             mProgressView.setFocusable(show);
	             mProgressView.setVisibility(show ? View.VISIBLE : View.GONE); 
	             mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
	         }
	     }
	    
	    /**
	     * One request per month. The URL is built on the UI thread, the call runs in the
	     * background, and the JSON is parsed back on the UI thread.
	     */
	    private class GetEcgsActitivitiesForMonthTask extends AsyncTask<Void, Void, Boolean> {
			String result = null;
			String param;
			String url;
			private Exception e = null;

			GetEcgsActitivitiesForMonthTask(String param){
				this.param = param;
			}
			
			@Override
			protected void onPreExecute() {
				showProgress(true);
				// The URL is the service address from resources, then "?", then the query passed
				// to the constructor.
				url = getString(R.string.GetUserDayWiseCrrRateData) + "?" + this.param;
			}

			@Override
			protected Boolean doInBackground(Void... params) {

    		    String url = this.url;
				try
				{
					// A failure is stored and reported in onPostExecute; the method returns true
					// either way, so the success flag carries no meaning.
					result = Utilities.executeWebService(url, TAG);
				}catch(Exception e)
				{
					this.e = e;
				}
				return true;
			}

			@Override
			protected void onPostExecute(final Boolean success) {
				if(this.e == null)
				{
					try {
						// A response starting with "{" is handled only as an error object. A null
						// result makes startsWith throw, which the generic catch turns into a
						// toast.
						if(result.startsWith("{"))
						{
							JSONObject jsonObject=new JSONObject(result);
							// A non-empty message is trimmed and shown as-is.
							if(jsonObject.has("errorId") && jsonObject.has("message"))
							{
								jsonObject.getString("errorId");
								String errorMessage=jsonObject.getString("message");
								if(errorMessage!=null && !errorMessage.isEmpty())
								{
									Toast.makeText(mContext, errorMessage.trim(), Toast.LENGTH_LONG).show();
								}else{
									if(!errorMessage.startsWith("exceptions.managedexceptions")){
										Toast.makeText(mContext, "System Error. Getting User Day Wise CRR Failed...", Toast.LENGTH_LONG).show();
									}
								}	
							}
						}
						else if(result.startsWith("["))
						{
							
						    JSONArray jsonarr=new JSONArray(result);
						    // An array counts as an error when its first element has errorId;
						    // otherwise it is treated as data rows.
						    if(jsonarr.length()>0 && jsonarr.getJSONObject(0).has("errorId"))
							{
								if(jsonarr.getJSONObject(0).has("errorId") && jsonarr.getJSONObject(0).has("message"))
								{
										jsonarr.getJSONObject(0).getString("errorId");
										String errorMessage=jsonarr.getJSONObject(0).getString("message");
										if(errorMessage!=null && !errorMessage.isEmpty())
										{
											Toast.makeText(mContext, errorMessage.trim(), Toast.LENGTH_LONG).show();
										}else{
											if(!errorMessage.startsWith("exceptions.managedexceptions")){
												Toast.makeText(mContext, "System Error. Getting User Day Wise CRR Failed...", Toast.LENGTH_LONG).show();
											}
										}	
									}	
							}else{
								// Both maps are emptied before refilling, so days from the
								// previously shown month disappear; an empty array leaves them
								// empty and the calendar gets no new events.
								events.clear();
								eventsData.clear();
								if(jsonarr.length()>0){
							    for(int i=0;i<jsonarr.length();i++){
							    	JSONObject crrdayRateObj=jsonarr.getJSONObject(i);
							    	// Each row needs a crrRateDay object and a crrrate value; a
							    	// missing key throws, a generic error toast is shown, and rows
							    	// already added stay in the maps.
							    	JSONObject crrRateDayObj=crrdayRateObj.getJSONObject("crrRateDay");
							    	addEvents(Utilities.getDate(crrRateDayObj).getTimeInMillis(),crrdayRateObj.getString("crrrate"));
							    	eventsData.put(Utilities.getDate(crrRateDayObj).getTimeInMillis(),crrdayRateObj.toString());
							    }
								}
							    if(anyEventsToDisplay()){
							    	addEvents(ecgsActivityCalendar);
							    }
							}
							
						}
					}catch (JSONException e){
						Toast.makeText(mContext, "System Error.  Getting User Day Wise CRR Failed...", Toast.LENGTH_LONG).show();
					}catch (Exception e){
						Toast.makeText(mContext, "System Error.  Getting User Day Wise CRR Failed...", Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// Shows the exception captured by doInBackground.
					Toast.makeText(getActivity(), "Error Occurred: " + this.e.getMessage(), Toast.LENGTH_LONG).show();
				}
				// Reached after every outcome, because both catches handle the error locally, so
				// the progress bar is always hidden.
				showProgress(false);
			}
			

		}

	  
}
