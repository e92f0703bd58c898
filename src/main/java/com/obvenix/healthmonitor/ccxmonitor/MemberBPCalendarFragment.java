/*
 * Shows one member's blood pressure readings for a month as a calendar with day markers, a line
 * chart, and panels for the tapped day's values. On view creation it picks the month of the latest
 * recorded reading, or the current month, and starts GetBPsActitivitiesForMonthTask in the
 * background. The task's onPostExecute runs on the main thread, parses the JSON reply and fills
 * three shared collections: events, eventsData and bpsForTheMonth. It then adds the calendar
 * markers and draws the chart. Tapping a day reads eventsData, while a swipe or the previous/next
 * buttons cancel the stored task and start a new one for the new month.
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

import com.obvenix.healthmonitor.ccxmonitor.entity.BP;
import com.obvenix.healthmonitor.ccxmonitor.entity.BPsList;
import com.obvenix.healthmonitor.ccxmonitor.entity.CalendarDayEvent;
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

public class MemberBPCalendarFragment extends Fragment {

	// region Variables 
	private static final String TAG = MemberBPCalendarFragment.class.getSimpleName();	
 	/**
 	 * Set in onCreate from the hosting activity, then used for toasts, fonts and the
 	 * device-details intent.
 	 */
 	private Context mContext;
 	private View bpsLayoutView;
 	private int position;
	private TextView calender_title;
	private TextView day_events_title;
	private TextView member_pp;
	private TextView member_bp;
	private TextView member_name;
	private Button member_call_btn;
	private ImageView viewSwitch;
	private ImageView member_photo;
	
	private ImageButton btn_previous_month;
	private ImageButton btn_next_month;

	private Calendar currentCalender = Calendar.getInstance(Locale.getDefault());
	protected MemberDetailsCalendarView  bpsActivityCalendar = null;
	/**
	 * Holds the most recent month request; each month change replaces it, so only this one is
	 * cancelled in onDestroy.
	 */
	private GetBPsActitivitiesForMonthTask bpsActivitiesForMonth;
	private GetBPDetailsForTheDayTask getBPDetailsForTheDay;
	
	/**
	 * Holds "month=" plus the month formatted by Utilities.MMMYYYY; it always goes after the id
	 * parameter and an ampersand in the query.
	 */
	private String bpsActivitiesForMonthParams;
	
	private boolean mProgressShow;
	private ProgressBar mProgressView;
	
	/**
	 * Maps the millisecond time that Utilities.getDate gives for a record's bpRecordDay to that
	 * record's mean arterial pressure text, which becomes the calendar marker label.
	 */
	private HashMap<Long, String> events = new HashMap<Long, String>();
	/**
	 * Uses the same keys as events but stores the whole record as JSON text; onDayClick finds a
	 * record only when the clicked date's millis equal the key exactly.
	 */
	private HashMap<Long, String> eventsData = new HashMap<Long, String>();
	
	/**
	 * Keeps the month's readings in the order of the reply array, because setData uses each item's
	 * list index as its chart x position.
	 */
	private BPsList bpsForTheMonth= new BPsList();
	
	private LineChart mChart;
	/**
	 * Both ids are read from CcxGlobals once, when the fragment instance is built, and every month
	 * query reuses them.
	 */
	private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
	private String memberid =  CcxGlobals.getInstance().getSelectedMemberUserId();
	private TextView textviewTitle = null;
	private LatLng memberLocation = null;
	private GoogleMap map;
	private SupportMapFragment mapView;
	
	/**
	 * A no-op Callbacks whose load method returns null.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onSelectionOfDate(int selecteditemno) {
		}
		@Override
		public String onBPsCalendarViewLoad() {
			return null;
		}
	};
	// endregion
	
	public interface Callbacks {

		/**
		 * Receives the number of the selected item when a date is picked; the dummy implementation
		 * ignores it.
		 */
		void onSelectionOfDate(int selecteditemno);
		String onBPsCalendarViewLoad();

	}
	
	// region Overriding Fragment class life cycle methods
 	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// getActivity is non-null here because onCreate runs after the fragment is attached.
		mContext=getActivity();
		
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Passes false for attachToRoot because the fragment manager adds the returned view to the
		// container itself.
		bpsLayoutView = inflater.inflate(R.layout.fragment_bp_monthly,
				container, false);
		mProgressView = (ProgressBar) bpsLayoutView.findViewById(R.id.progressbar);
		// All setup shares this one try: any exception is printed, the remaining steps are
		// skipped, and the partly set up view is still returned.
		try {

			// Assumes the activity's action bar has a custom view; the title and device icon are
			// set only when their child views exist.
			ActionBar actionBar = getActivity().getActionBar();
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			TextView textviewTitle = (TextView) actionBar.getCustomView()
					.findViewById(R.id.screenTitle);
			if (textviewTitle != null) {
				textviewTitle.setText(R.string.bp_monthview_title);
			}

			ImageView imageViewGenericDevice = (ImageView) actionBar
					.getCustomView().findViewById(R.id.generic_icon);
			if (imageViewGenericDevice != null) {
				// Picks the icon from the member's deviceModel detail; tapping it opens
				// MemberDeviceDetailsActivity.
				imageViewGenericDevice
						.setImageResource(Utilities.getDeviceIconResourceId(CcxGlobals
								.getInstance()
								.getSelectedMemberLatestDetail(
										"deviceModel")));

				imageViewGenericDevice.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								MemberDeviceDetailsActivity.class);
						startActivity(intent);
					}
				});
			}
			bpsActivityCalendar = (MemberDetailsCalendarView) bpsLayoutView
					.findViewById(R.id.CcxCalendarView);
			// Sets the column headers starting on Monday.
			bpsActivityCalendar
					.setDayColumnNames(new String[] { "Mo", "Tu", "We", "Th",
							"Fr", "Sa", "Su" });
			calender_title = (TextView) bpsLayoutView
					.findViewById(R.id.calender_title);
			day_events_title = (TextView) bpsLayoutView
					.findViewById(R.id.day_events_title);
			member_photo =  (ImageView)bpsLayoutView.findViewById(R.id.member_photo);
			member_name = (TextView)bpsLayoutView.findViewById(R.id.member_name);
			btn_previous_month =  (ImageButton)bpsLayoutView.findViewById(R.id.btn_previous_month);
			btn_next_month =  (ImageButton)bpsLayoutView.findViewById(R.id.btn_next_month);
			member_bp = (TextView)bpsLayoutView.findViewById(R.id.member_bp);
			member_pp = (TextView)bpsLayoutView.findViewById(R.id.member_pp);
			Calendar calendar = null;
			// Opens the calendar on the latest recorded reading when there is one, and otherwise
			// on today.
			if (CcxGlobals
					.getInstance()
					.getSelectedMemberLatestDetailDateInfo(
							"latestbpRecordedTime") != null) {
				bpsActivityCalendar
						.setCurrentDate(CcxGlobals
								.getInstance()
								.getSelectedMemberLatestDetailDateInfo(
										"latestbpRecordedTime").getTime());
			} else {
				bpsActivityCalendar.setCurrentDate(Calendar.getInstance()
						.getTime());
			}
			// Reads the same detail again so the first query and the title use the same month as
			// the calendar, falling back to now when it is absent.
			calendar = CcxGlobals.getInstance()
					.getSelectedMemberLatestDetailDateInfo(
							"latestbpRecordedTime");
			if (calendar == null)
				calendar = Calendar.getInstance();
			bpsActivitiesForMonthParams = "month="
					+ Utilities.MMMYYYY.format(calendar.getTime());
			// Queries by device when the device id is non-null and not "XXX", and by user
			// otherwise; for example, a device id "D7" gives "deviceid=D7&" followed by the month
			// parameter.
			bpsActivitiesForMonth = new GetBPsActitivitiesForMonthTask((((devise_id != null && !"XXX".equals(devise_id))?("deviceid="+ devise_id):("userid=" + memberid)) + "&" + bpsActivitiesForMonthParams));
			bpsActivitiesForMonth.execute((Void) null);
				
			
			if(calender_title != null){
				
				// The previous/next handlers parse this title back with Utilities.MMMMYYYY, so
				// that pattern and dateFormatForFullMonth must produce and read the same text.
				calender_title.setText(Utilities.dateFormatForFullMonth.format(calendar.getTime()));
				calender_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
							}
			

			bpsActivityCalendar.setListener(new MemberDetailsCalendarView.CompactCalendarViewListener() {
				@Override
				public void onDayClick(Date dateClicked) {
                  try {
                	     // If the clicked day has no record, the lookup returns null and parsing
                	     // it throws, so the catch leaves both panels as they were.
                	     JSONObject obj= new JSONObject(eventsData.get(dateClicked.getTime()));
                	    
                	     if (member_bp != null){
                	    	 // getString throws JSONException when a key is absent, which also
                	    	 // ends in the catch; for example, systolic "120 " and diastolic "80"
                	    	 // are shown as "120 / 80" after trimming.
                	    	 if(obj.getString("meanArterialPressure") != null) {
                	    		 String systolic = obj.getString("systolic");
                	    		 if(systolic == null) systolic = "--"; else systolic = systolic.trim();
                	    		 String diastolic = obj.getString("diastolic");
                	    		 if(diastolic == null) diastolic = "--"; else diastolic = diastolic.trim();
                	    		     String bpData =  String.format("%s / %s", systolic, diastolic);
         	              	        member_bp.setText(bpData);
        	                   }
                		 }
                	     if (member_pp != null){
                	    	 // Shows the pulse pressure text exactly as stored in the record.
                	    	 if(obj.getString("pulsePressure") != null)
                	              member_pp.setText(obj.getString("pulsePressure"));
                		 }
                	                    
                	     if (day_events_title != null){
             	        	// The heading shows the clicked date in the Utilities.MMM_DD_YYYY
             	        	// format.
             	        	day_events_title.setText(Utilities.MMM_DD_YYYY.format(dateClicked));
             	        	
             	             }
                	    
                	} catch (Exception e) {
                		
                	}

				}

				@Override
				public void onMonthScroll(Date firstDayOfNewMonth) {
					// Reached when the user swipes the calendar; the progress bar stays up until
					// the new task's onPostExecute hides it.
					showProgress(true);
					if(calender_title != null){
						
					calender_title.setText(Utilities.dateFormatForFullMonth.format(firstDayOfNewMonth));
					}
					bpsActivitiesForMonthParams = "month="
												+ Utilities.MMMYYYY
														.format(firstDayOfNewMonth);
					// Each scroll cancels and replaces the stored task, so only the latest
					// request fills the maps and onDestroy cancels that one.
					if (bpsActivitiesForMonth != null) bpsActivitiesForMonth.cancel(true);
					// Chooses between the device id and the user id in the same way as the first
					// query.
					bpsActivitiesForMonth = new GetBPsActitivitiesForMonthTask(
							(devise_id != null && !"XXX".equals(devise_id)?("deviceid="+ devise_id):("userid=" + memberid))
							+ "&" + bpsActivitiesForMonthParams);
					bpsActivitiesForMonth.execute((Void) null);
					
				}
			});

			if(member_photo != null){
			  try {
				   	ImageFetcher mImageFetcher = CcxGlobals.getInstance().getImageFetcher();
					mImageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
					mImageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);
					member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
			    } catch (Exception e) {
				     System.out.println(e.getMessage());
			      }
			}
			if(member_name != null){
				member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
				member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			}
			
			if(btn_previous_month != null){
				btn_previous_month.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Starts from the month shown in the title; if parsing fails, the calendar
						// keeps the current time and the step is taken from today's month.
						String title = calender_title.getText().toString();
						Calendar calendar =  Calendar.getInstance();
						try {
							 calendar.setTime(Utilities.MMMMYYYY.parse(title) ); 
						} catch (ParseException e) {
							
						}
					
						
						// Moves to day 1 at midnight before and after the month step; for example,
						// a January title of year Y becomes December 1 of year Y-1. Milliseconds
						// are not reset by this set call.
						calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),1,0,0,0); 
						
						calendar.add(Calendar.MONTH, -1);
						calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),1,0,0,0); 
						
						
					
						showProgress(true);
						// After moving the calendar, the title and query are taken from
						// getFirstDayOfCurrentMonth, so all three agree on the month.
						bpsActivityCalendar.setCurrentDate(calendar.getTime());
						
						if(calender_title != null){
							calender_title.setText(Utilities.dateFormatForFullMonth.format(bpsActivityCalendar.getFirstDayOfCurrentMonth()));
							}
						 bpsActivitiesForMonthParams = "month="
								+ Utilities.MMMYYYY
										.format(bpsActivityCalendar.getFirstDayOfCurrentMonth());
						 // A cancelled AsyncTask skips onPostExecute, so a slower reply for the
						 // month being left cannot overwrite the new month's data.
						 if (bpsActivitiesForMonth != null) bpsActivitiesForMonth.cancel(true);
						 bpsActivitiesForMonth = new GetBPsActitivitiesForMonthTask(
								(devise_id != null && !"XXX".equals(devise_id)?("deviceid="+ devise_id):("userid=" + memberid))
								+ "&" + bpsActivitiesForMonthParams);
						bpsActivitiesForMonth.execute((Void) null);
						
						
					}
				});
			}
			
			if(btn_next_month != null){
				btn_next_month.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Works like the previous-month handler but steps forward; a December
						// title of year Y moves to January 1 of year Y+1.
						String title = calender_title.getText().toString();
						Calendar calendar =  Calendar.getInstance();
						try {
							 calendar.setTime(Utilities.MMMMYYYY.parse(title) ); 
						} catch (ParseException e) {
							
						}
					
						
						calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),1,0,0,0); 
						
						calendar.add(Calendar.MONTH, 1);
						calendar.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),1,0,0,0); 
						
						
					
						showProgress(true);
						bpsActivityCalendar.setCurrentDate(calendar.getTime());
						if(calender_title != null){
							
							calender_title.setText(Utilities.dateFormatForFullMonth.format(bpsActivityCalendar.getFirstDayOfCurrentMonth()));
							}
						 bpsActivitiesForMonthParams = "month="
								+ Utilities.MMMYYYY
										.format(bpsActivityCalendar.getFirstDayOfCurrentMonth());
						 // Cancels the stored request before replacing it, for the same reason as
						 // in the previous-month handler.
						 if (bpsActivitiesForMonth != null) bpsActivitiesForMonth.cancel(true);
						 bpsActivitiesForMonth = new GetBPsActitivitiesForMonthTask(
								(devise_id != null && !"XXX".equals(devise_id)?("deviceid="+ devise_id):("userid=" + memberid))
								+ "&" + bpsActivitiesForMonthParams);
						bpsActivitiesForMonth.execute((Void) null);
						
						
					}
				});
			}
			
			
			member_call_btn = (Button)bpsLayoutView.findViewById(R.id.member_call_btn);
			if(member_call_btn != null){
				member_call_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						
						// Dials the SIM number stored in the member's latest details through the
						// shared phone-call helper, passing the hosting activity.
						String deviceSIMNo = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
						CcxGlobals.getInstance().getPhoneCall().makeCall(getActivity(), deviceSIMNo);
						
					}
				});
			}
			
		
			// Applies the same regular font to the static headings and to the two value fields.
			TextView dayEventstitle = (TextView)bpsLayoutView.findViewById(R.id.day_events_title);
			dayEventstitle.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			
			TextView memberbptitle =  (TextView)bpsLayoutView.findViewById(R.id.member_bp_title);
			memberbptitle.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			
			TextView memberpptitle =  (TextView)bpsLayoutView.findViewById(R.id.member_pp_title);
			memberpptitle.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			
			
			member_pp.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			member_bp.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			
			

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return bpsLayoutView;

	}

	// endregion

	// region Calender 
	private void addEvents(MemberDetailsCalendarView  compactCalendarView) {
		// Turns every entry in events into a light grey calendar marker labelled with its stored
		// text. HashMap iteration order is unspecified, so markers are added in no set order.
		Calendar cal = Calendar.getInstance();
		cal = Calendar.getInstance();
		for (Long date : events.keySet()) {
			cal.setTimeInMillis(date);
			Calendar cal1 = new GregorianCalendar(1, 2, 5, 0, 0, 0);
			CalendarDayEvent event = new CalendarDayEvent(cal.getTimeInMillis(),
							Color.argb(255, 226, 226, 226),
							events.get(date));
			compactCalendarView.addEvent(event);
		}
		// Invalidates the view so it redraws with the new markers.
		compactCalendarView.invalidate();
	}
	
	/**
	 * A second put for the same day replaces the first, so only one record per day key survives;
	 * eventsData follows the same rule.
	 */
	public void addEvents(Long selectedDate,
			String getEventsForTheDay) {
		events.put(selectedDate, getEventsForTheDay);
	}

	
	/**
	 * Returns null when no record exists for that day's key.
	 */
	public String getEventsForTheDay(Long selectDate) {

		return events.get(selectDate);
	}
	  
	/**
	 * Reports whether a record is stored under that exact millisecond key.
	 */
	public boolean hasEventsForTheDay(Long selectDate) {
		return events.containsKey(selectDate) ? true : false;
	}
	
	/**
	 * True as soon as any day holds a record; the month task uses this to decide whether to add
	 * markers.
	 */
	public boolean anyEventsToDisplay() {
		return (events.isEmpty()) ? false : true;
	}
	// endregion
	
	// region Override Methods

	@Override
	public void onDestroy() {
		// Only tasks that are still pending or running are cancelled, so their onPostExecute never
		// touches views after the fragment is gone.
		if (bpsActivitiesForMonth != null && bpsActivitiesForMonth.getStatus() != AsyncTask.Status.FINISHED) {

			bpsActivitiesForMonth.cancel(true);
		}

		if (getBPDetailsForTheDay  != null && getBPDetailsForTheDay.getStatus() != AsyncTask.Status.FINISHED) {
			getBPDetailsForTheDay.cancel(true);
		}
		// Empties the month's readings along with the fragment.
		bpsForTheMonth.ITEMS.clear();
		super.onDestroy();
	}

	 
	
	// endregion
	
	// region Progress indicator
	/**
	 * Shows or hides the progress indicator.
	 */
	private void showProgress(final boolean show) {
		// Returns early when the progress bar was not found, for example because view creation has
		// not run.
		if(mProgressView == null) return;

		mProgressView.setEnabled(show);
		mProgressView.setFocusable(show);
		
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		// Uses the bar's drawing-cache background colour while shown and a transparent one when
		// hidden.
		mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
	}
	// endregion
	
	// region Chart of the month's BP readings
	
	private void setChart (){
		
		// The chart section becomes visible only once a month with readings has arrived.
		RelativeLayout sectionLayout = (RelativeLayout)bpsLayoutView.findViewById(R.id.chart_section);
		if(sectionLayout != null){
			sectionLayout.setVisibility(View.VISIBLE);
		}
		
		
		
		// Looks up the chart on every call, so mChart stays null until the first month with data
		// and later calls reuse the same view.
		mChart =   (LineChart) bpsLayoutView.findViewById(R.id.chart1);
		 mChart.setDescription("");
		 mChart.setNoDataTextDescription("You need to provide data for the chart.");
	        
	        // enable value highlighting
	        mChart.setHighlightEnabled(true);

	        // enable touch gestures
	        mChart.setTouchEnabled(true);

	        // enable scaling and dragging
	        mChart.setDragDecelerationFrictionCoef(0.9f);
	        mChart.setDragEnabled(true);
	        mChart.setScaleEnabled(true);
	        mChart.setDrawGridBackground(false);
	        mChart.setHighlightPerDragEnabled(true);

	        // if disabled, scaling can be done on x- and y-axis separately
	        mChart.setPinchZoom(true);
	        
	        // set an alternative background color
	        mChart.setBackgroundColor(Color.parseColor("#EDEDED"));
	        
	        // Passes the number of the month's readings as the point count, so the chart has one x
	        // position per record.
	        setData(bpsForTheMonth.ITEMS.size(), 200);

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
	        
	        YAxis leftAxis = mChart.getAxisLeft();
	        
	        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
	      
	        // Both axes top out at 200, and the right one starts at 0, so the threshold line and
	        // the readings can be read against a similar scale.
	        leftAxis.setAxisMaxValue(200f);
	        leftAxis.setDrawGridLines(true);
	        
	        
	        YAxis rightAxis = mChart.getAxisRight();
	        rightAxis.setTextColor(Color.RED);
	        rightAxis.setAxisMaxValue(200f);
	        rightAxis.setStartAtZero(false);
	        rightAxis.setAxisMinValue(0f);
	        rightAxis.setDrawGridLines(false);

	}

	/**
	 * Builds the x labels "0", "1", and so on, and one entry per reading. For example, mean
	 * arterial pressures 90, 100 and 95 become labels "0", "1", "2" and entries (90,0), (100,1),
	 * (95,2). count must not exceed the list size, or get(i) throws.
	 */
	private void setData(int count, float range) {
		
		ArrayList<String> xVals = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
		       xVals.add((i) + "");
			}
		 
		
		
		
		
	        ArrayList<Entry> yVals = new ArrayList<Entry>();
	        for (int i = 0; i < count; i++) {
	           
	            BP bp = bpsForTheMonth.ITEMS.get(i);
	            Integer meanArterialPressure = bp.getMeanArterialPressure();
	            float valf =  meanArterialPressure.intValue();
	            yVals.add(new Entry(valf, i));
	            
	        }

	        // create a dataset and give it a type
	        LineDataSet set1 = new LineDataSet(yVals, "CRR Rate");
	        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
	        
	        set1.setColor(ColorTemplate.getHoloBlue());
	        set1.setCircleColor(Color.WHITE);
	        set1.setLineWidth(2f);
	        set1.setCircleSize(3f);
	        set1.setFillAlpha(65);
	        set1.setFillColor(ColorTemplate.getHoloBlue());
	        set1.setHighLightColor(Color.rgb(244, 117, 117));
	        set1.setDrawCircleHole(false);
	        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
	      
	        for (int i = 0; i < count; i++) {
	            // Fills the threshold series with the same value, 95, at every x position, which
	            // draws a flat line on the right axis.
	            float valf = 95f;
	            yVals1.add(new Entry(valf, i));
	            
	        }

	        
	      // create a dataset and give it a type
	        LineDataSet set2 = new LineDataSet(yVals1, "Max Threshold");
	        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
	        
	        set2.setColor(Color.RED);
	        set2.setCircleColor(Color.WHITE);
	        set2.setLineWidth(2f);
	        set2.setCircleSize(3f);
	        set2.setFillAlpha(65);
	        set2.setFillColor(Color.RED);
	        set2.setDrawCircleHole(false);
	        set2.setHighLightColor(Color.rgb(244, 117, 117));
	        
	        // Both series share the x labels in xVals, so their entries line up by index.
	        ArrayList<LineDataSet> dataSets = new ArrayList<LineDataSet>();
	        dataSets.add(set2);
	        dataSets.add(set1); // add the datasets
	        
	        // create a data object with the datasets
	        LineData data = new LineData( xVals,dataSets);
	        data.setValueTextColor(Color.WHITE);
	        data.setValueTextSize(9f);

	        // set data
	        mChart.setData(data);
	}

	/**
	 * Writes the bitmap as temp.png in the cache directory, deleting any earlier file first. It
	 * returns the file, or null when writing fails. PNG compression ignores the quality argument
	 * of 100.
	 */
	private File saveBitmap(Bitmap bitmap) {
		
	    File directory = getActivity().getBaseContext().getCacheDir();	    
	    File f = new File(directory, "temp.png");	 
	     if (f.exists ())
	    	 f.delete();
	    
	    f = new File(directory, "temp.png");
	  
	    OutputStream fOut = null;
	    try {
	        fOut = new FileOutputStream(f);
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	        fOut.flush();
	        fOut.close();
	    } catch (Exception e) {
	
	        try {
	           if(fOut != null)
	            fOut.close();
	        } catch (Exception e1) {
	            e1.printStackTrace();
	        }
	        f = null;
	    }
	    finally {           
	          // Closing a FileOutputStream that is already closed has no effect, so this extra
	          // close is harmless after the normal path.
	          if(fOut != null)
	            try {
				fOut.close();
			} catch (Exception e) {
				
				e.printStackTrace();
			}       
	    }
	    return f;
	}

	
	private void setBPDetailsFortheDay(BP bp){
		if ( bp != null) {
			if(member_bp != null){
				// Joins the values with no spaces, for example "120/80", unlike the "120 / 80"
				// form used by the day-click handler.
				member_bp.setText(bp.getSystolic()  + "/" + bp.getDiastolic());
				}
			if(member_pp != null){
				member_pp.setText(bp.getPulsePressure() +"");
				}
			
			}
	}
	
	/**
	 * Fetches a month's daily readings. The query passed in is appended to the
	 * GetUserDayWiseBPData URL, and the background step always returns true, so onPostExecute
	 * tests the stored exception rather than success.
	 */
	private class GetBPsActitivitiesForMonthTask extends
	AsyncTask<Void, Void, Boolean> {

private String result = null;
private Exception e = null;
String param;

GetBPsActitivitiesForMonthTask(String  param) {
   this.param = param;
  }

@Override
protected void onPreExecute() {
  showProgress(true);
 }

@Override
protected Boolean doInBackground(Void... params) {
// Builds the request URL as the resource string, '?', and the param, for example
// "...?deviceid=D7&month=...".
String url = getString(R.string.GetUserDayWiseBPData) + '?' + param;

try {
     result = Utilities.executeWebService(url, TAG); 
} catch (Exception e) {
	// Records the failure instead of throwing, so onPostExecute can show its message on the main
	// thread.
	this.e = e;
}

return true;
}

  @Override
  protected void onPostExecute(final Boolean success) {
	if ( e == null ) {
		 
		 
		try {
			// An empty or blank reply changes nothing and only hides the progress bar.
			if (result != null && !result.trim().isEmpty()) {
				
				// A reply that starts with "{" is treated as an error object. A non-empty message
				// is shown as-is; an empty message does not start with the managed-exception
				// prefix, so the generic toast is shown instead.
				if(result.startsWith("{")){
					JSONObject obj1 = new JSONObject(result);
					 if (obj1.has("errorId") && obj1.has("message")) {
						String errorId = obj1.getString("errorId");
						String     message = obj1.getString("message");
						if(message != null && message.isEmpty() != true){
							message = message.trim();
							Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
						}
						else if(!message.startsWith("exceptions.managedexceptions")){
							Toast.makeText(mContext, "System Error.  Getting User Day Wise BP Failed...", Toast.LENGTH_LONG).show();
						}
					}
				}
				else{
					// Clears all three collections before filling them, so each reply replaces the
					// previous month's data instead of adding to it.
					JSONArray jArray = new JSONArray(result);
					events.clear();
					eventsData.clear();
					bpsForTheMonth.ITEMS.clear();
					if(jArray.length() >0) {
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject obj= jArray.getJSONObject(i);
							JSONObject objdate = obj.getJSONObject("bpRecordDay");
							
							// Keys both maps by the same millisecond time from Utilities.getDate,
							// so a day tap and a calendar marker refer to the same record.
							addEvents( Utilities.getDate(objdate).getTimeInMillis() , obj.getString("meanArterialPressure"));
							eventsData.put(Utilities.getDate(objdate).getTimeInMillis(), obj.toString());
							
							BP bp = new BP();
							// bpRecordDay holds a JSON object, so getString stores that object's
							// JSON text as the date.
							bp.setBPDate( obj.getString("bpRecordDay"));
							// getInt throws when a field is missing or not numeric; the catch
							// shows the generic toast, and the collections keep the records added
							// before that point.
							bp.setMeanArterialPressure( obj.getInt("meanArterialPressure") );
							bp.setPulsePressure(obj.getInt("pulsePressure"));
							bpsForTheMonth.addItem(bp);
						}
					}
					if (anyEventsToDisplay()) {
						addEvents(bpsActivityCalendar);
						
					}
					// Clears an existing chart when the new month has no readings, so the previous
					// month's line does not stay on screen.
					if(bpsForTheMonth.ITEMS.size() >0 )
						setChart();
					else if (mChart != null)
						mChart.clear();
				
				}
			}
		}		
		
		catch (JSONException e) {
			Toast.makeText(mContext, "System Error.  Getting User Day Wise BP Failed...", Toast.LENGTH_LONG).show();
			 
		} 
		catch (Exception e) {
			Toast.makeText(mContext, "System Error.  Getting User Day Wise BP Failed...", Toast.LENGTH_LONG).show();
		} 
	} else {
		Toast.makeText(getActivity(), "Error Occurred: " + e.getMessage()
				, Toast.LENGTH_LONG).show();
	}	
	// Every path reaches this line, because the catches above absorb parse failures.
	showProgress(false);
}

}
	
	
	
	/**
	 * Fetches past readings from the GetUserPastBPData URL, averages four fields over all returned
	 * records, and shows the result through setBPDetailsFortheDay. Error replies are handled in
	 * the same way as in the month task.
	 */
	private class GetBPDetailsForTheDayTask extends
	AsyncTask<Void, Void, Boolean> {

private String result = null;
private Exception e = null;
String param;

GetBPDetailsForTheDayTask(String  param) {
   this.param = param;
  }

@Override
protected void onPreExecute() {
  showProgress(true);
 }

@Override
protected Boolean doInBackground(Void... params) {
String url = getString(R.string.GetUserPastBPData) + '?' + param;

try {
     result = Utilities.executeWebService(url, TAG); 
} catch (Exception e) {
	this.e = e;
}

return true;
}

  @Override
  protected void onPostExecute(final Boolean success) {
	if ( e == null ) {
		 
		 
		try {
			if (result != null && !result.trim().isEmpty()) {
				
				if(result.startsWith("{")){
					JSONObject obj1 = new JSONObject(result);
					 if (obj1.has("errorId") && obj1.has("message")) {
						String errorId = obj1.getString("errorId");
						String     message = obj1.getString("message");
						if(message != null && message.isEmpty() != true){
							message = message.trim();
							Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
						}
						else if(!message.startsWith("exceptions.managedexceptions")){
							Toast.makeText(mContext, "System Error.  Getting User Day Wise BP Failed...", Toast.LENGTH_LONG).show();
						}
					}
				}
				else{
					JSONArray jArray = new JSONArray(result);
					
					// An empty array skips the averaging, so the divisions below never divide by
					// zero.
					if(jArray.length() >0) {
						int meanArterialPressure_sum = 0;
						int pulsePressure_sum = 0;
						int systolic_sum = 0;
						int diastolic_sum = 0;
						
						for (int i = 0; i < jArray.length(); i++) {
							JSONObject obj= jArray.getJSONObject(i);
							
							meanArterialPressure_sum += obj.getInt("meanArterialPressure") ;
							pulsePressure_sum += obj.getInt("pulsePressure") ;
							systolic_sum += obj.getInt("systolic") ;
							diastolic_sum += obj.getInt("diastolic") ;
							
						}
						
						 // Integer division truncates each average; for example, systolic readings
						 // 121 and 124 sum to 245, and 245 / 2 gives 122.
						 int avg_meanArterialPressure = (int)meanArterialPressure_sum / jArray.length() ;
						 int avg_pulsePressure  = (int)pulsePressure_sum / jArray.length() ;
						 int avg_systolic  = (int)systolic_sum / jArray.length() ;
						 int avg_diastolic  = (int)diastolic_sum / jArray.length() ;
						 BP bp = new BP();
						 bp.setMeanArterialPressure( avg_meanArterialPressure );
						 bp.setPulsePressure(avg_pulsePressure);
						 bp.setSystolic(avg_systolic);
						 bp.setDiastolic(avg_diastolic);
						 
						 setBPDetailsFortheDay(bp);
						
					}
									
				
				}
			}
		}		
		
		catch (JSONException e) {
			Toast.makeText(mContext, "System Error.  Getting User Day Wise BP Failed...", Toast.LENGTH_LONG).show();
			 
		} 
		catch (Exception e) {
			Toast.makeText(mContext, "System Error.  Getting User Day Wise BP Failed...", Toast.LENGTH_LONG).show();
		} 
	} else {
		Toast.makeText(getActivity(), "Error Occurred: " + e.getMessage()
				, Toast.LENGTH_LONG).show();
	}	
	// The progress bar is hidden whether the fetch succeeded, failed, or returned an empty reply.
	showProgress(false);
}

}
	// endregion

}
