/*
 * Shows one selected family member's location trail on a map and refreshes it while the screen
 * stays open. onCreate draws the member's cached last position, then starts two single-thread
 * schedulers: one posts a fetch to the UI thread every 30 seconds, and the other advances an
 * on-screen elapsed-time clock every second. Each fetch runs a GetUserTrailsTask, which calls the
 * trail web service and parses the JSON reply. It then stores the newest point in CcxGlobals and
 * hands the batch to setMarkerPoints, which draws markers and a polyline. setMapWithMarkerPoints
 * then recentres the camera and clears initialLoad, which switches later fetches from a whole-day
 * query to an incremental "after=" query. onDestroy and onNavigateUp stop both schedulers.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.CcxJSONUtility;
import com.obvenix.healthmonitor.ccxmonitor.utility.DataChangeObserver;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTrailRealTimeActivity extends FragmentActivity {
	private static final String TAG = "UserTrailInRealTime";
	private static final String IMAGE_CACHE_DIR = "images";

	public static final String EXTRA_IMAGE = "extra_image";
	private GoogleMap map;
	private ArrayList<LatLng> points = null;
	/**
	 * Holds the trail points already drawn, appended once per batch after all of that batch's
	 * markers are placed, so its size is the point count of earlier batches only.
	 */
	private ArrayList<LatLng> markerPoints = new ArrayList<LatLng>();

	/**
	 * Every marker added to the map, in the order it was added, including the start, end and
	 * intermediate markers of all batches.
	 */
	private ArrayList<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
	/**
	 * A device id that is non-null and not equal to "XXX" is used to query the trail; otherwise
	 * memberid is used. Both values are read once, when the activity is constructed.
	 */
	private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
	private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();

	private RecyclingImageView selectedmemberimageview = null;
	private TextView usernameview = null;
	private TextView textviewTitle = null;
	/**
	 * True until a non-empty batch has been drawn; getLatestTripData reads it to choose between
	 * the whole-day query and the incremental query.
	 */
	private boolean initialLoad = true;
	/**
	 * Cached rotated arrow; getArrowheadBitmap rotates this cached bitmap when it is present
	 * instead of the undecoded drawable.
	 */
	private Bitmap arrowheadBitmap;
	private ProgressBar mProgressView;
	
	private TextView timeElapsed = null;
	private TextView lastKnownLocationTimeView = null;
	private String avgSpeed = "";
	private TextView avgSpeedView = null;
	private Calendar lastKnownLocationTime;
	private String timeElapsedTextPreFix = "Time Elapsed since Last Refresh : ";

	/**
	 * Running count that setMarkerPoints uses to tell the first drawn batch (value 0, gets the
	 * start flag) from later batches (value above 0, idx 0 gets a plain dot).
	 */
	private int wayPointIndex = 0;
	private final Calendar today = GregorianCalendar.getInstance();
	@SuppressWarnings("unused")
	private Calendar lastKnownLocationDay = GregorianCalendar.getInstance();

	/**
	 * Parsed records of the latest batch only; it is reset to null at the start of every
	 * onPostExecute and on any parse failure.
	 */
	private CcxJSONUtility userTrails;
	private CcxJSONUtility completeUserTrails;
	private GetUserTrailsTask getUserTrailsTask;

	public final Activity mContext = this;

	private ScheduledTaskService realtimeMapSyncService;
	private RealTimeTimeElapsedClock realtimeElapsedClock;
	/**
	 * The hook threads are kept so onDestroy can pass the same instances to removeShutdownHook,
	 * which only removes a hook registered with that exact Thread object.
	 */
	private Thread mapSyncShutdownHook, clockShutdownHook;

	private ImageView member_photo;
	private TextView member_address;
	private ImageView member_call_icon = null;
	private ImageButton btnDatePicker;
	private TextView selectedDateView;
	private DatePicker datePicker;
	private View viewActionBar;
	private Calendar datePickerSelectedDate;

	private LatLng startLocation;

	private LatLng sessionStartLocation;

	private LatLng endLocation;
	/**
	 * Last reply text from the issue-logging call, shown under the generic error toast.
	 */
	private String serverErrorId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_realtime_track);
		// Keeps the display awake so the live trail and the ticking clock stay visible without
		// user input.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		timeElapsed = (TextView)findViewById(R.id.time_elapsed_since_last_refresh);
		if (timeElapsed != null) {

			timeElapsed.setVisibility(View.VISIBLE);
			timeElapsed.setTypeface(Utilities.FONT_LCDPHONE(mContext));
			timeElapsed.setTextColor(getResources().getColor(R.color.ccx_realtime_timer_clock_text_color));

		}
		lastKnownLocationTimeView = (TextView)findViewById(R.id.last_known_location_time);
		if (lastKnownLocationTimeView != null) {

			lastKnownLocationTimeView.setVisibility(View.VISIBLE);
			lastKnownLocationTimeView.setTypeface(Utilities.FONT_LCDPHONE(mContext));
			lastKnownLocationTimeView.setTextColor(getResources().getColor(R.color.ccx_realtime_timer_clock_text_color));

		}
		mProgressView = (ProgressBar) findViewById(R.id.progressbar);
		// Seeds the "after=" time and the last-known-time label from the cached member details; it
		// may be null if nothing is cached.
		lastKnownLocationTime = CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("lastknownlocationtime");
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		lastKnownLocationDay = CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("lastknownlocationtime");
		if (lastKnownLocationDay != null) {
			lastKnownLocationDay.set(Calendar.HOUR_OF_DAY, 0);
			lastKnownLocationDay.set(Calendar.MINUTE, 0);
			lastKnownLocationDay.set(Calendar.SECOND, 0);
			lastKnownLocationDay.set(Calendar.MILLISECOND, 0);
		}
		avgSpeed = CcxGlobals.getInstance().getSelectedMemberLatestDetail("Speed");
		avgSpeedView = (TextView)findViewById(R.id.user_avg_speed);
		member_address = (TextView)findViewById(R.id.member_address);
		if (avgSpeedView != null) {

			avgSpeedView.setVisibility(View.VISIBLE);
			avgSpeedView.setTypeface(Utilities.FONT_LCDPHONE(mContext));
			avgSpeedView.setTextColor(getResources().getColor(R.color.ccx_realtime_timer_clock_text_color));
			// A missing cached speed shows "Unknown" until a batch supplies one.
			if (avgSpeed != null) {
				avgSpeedView.setText(avgSpeed);
			} else {
				avgSpeedView.setText("Unknown");
			}

		}
		if (lastKnownLocationTimeView != null && lastKnownLocationTime != null) {
			lastKnownLocationTimeView.setText(Utilities.MMM_DD_YYYY_HH_mm_ss.format(lastKnownLocationTime.getTime()));

		}


		DataChangeObserver<ArrayList<LatLng>> markerPointsDataObserver = new DataChangeObserver<ArrayList<LatLng>>();
		markerPointsDataObserver.setValue(markerPoints);
		// The map fragment must be in the layout; map is dereferenced at once and later used
		// without null checks in setMarkerPoints.
		map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();
		map.setMyLocationEnabled(true);

		// The sync service starts at once with an initial delay of 0, but its work is posted to
		// the UI thread, so the first fetch runs only after onCreate returns.
		realtimeMapSyncService = new ScheduledTaskService(devise_id != null && !"XXX".equals(devise_id) ? devise_id : memberid, lastKnownLocationTime);
		// Shutdown hooks stop the executor threads if the process exits without onDestroy running;
		// onDestroy unregisters them.
		Runtime.getRuntime().addShutdownHook(mapSyncShutdownHook = new Thread() {
			public void run() {
				realtimeMapSyncService.shutdown();
			}
		});
		realtimeMapSyncService.startScheduleTask();

		realtimeElapsedClock = new RealTimeTimeElapsedClock(devise_id != null && !"XXX".equals(devise_id) ? devise_id : memberid, lastKnownLocationTime);
		Runtime.getRuntime().addShutdownHook(clockShutdownHook = new Thread() {
			public void run() {
				realtimeElapsedClock.shutdown();
			}
		});
		// The clock ticker was zeroed in the constructor, so the display starts counting from
		// 00:00:00 of the current date.
		realtimeElapsedClock.startTimeElapsedClock();
		
		
		ActionBar actionBar = CcxActionBar.getActionBar(UserTrailRealTimeActivity.this, R.layout.application_ccxactionbar, "Real-Time Tracking");
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		
		ImageView img = (ImageView)actionBar.getCustomView().findViewById(R.id.generic_icon);
		if (img != null)  {
			// The action-bar icon reflects the cached device model, and tapping it opens the
			// member's device details screen.
			String devicemodel = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel");
			int iconid = Utilities.getDeviceIconResourceId(devicemodel);
			img.setImageResource(iconid);
			img.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					Intent memberdetailView = new Intent(mContext, MemberDeviceDetailsActivity.class);
					startActivity(memberdetailView);

				}
			});
		}

		// userTrails is still null here because the first fetch cannot complete before onCreate
		// returns, so this branch runs on every creation.
		if ( userTrails == null || userTrails.getRecords().size() == 0) {
			// No trail loaded yet: show the member's cached last position
			String selLatitude = CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude");			
			String selLongitude = CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude");
			// A null or blank cached coordinate falls back to 0.0, so a member with no cached
			// position is placed at latitude 0, longitude 0.
			double latitude = selLatitude != null && !selLatitude.trim().isEmpty() ? Double.parseDouble(selLatitude) : 0.0;
			double longitude = selLongitude != null && !selLongitude.trim().isEmpty() ? Double.parseDouble(selLongitude) : 0.0;

			LatLng cLoc = new LatLng(latitude,longitude);
			String currloclbl = CcxGlobals.getInstance().getSelectedMemberLatestDetail("username");
			if (map != null) {
				map.addMarker(new MarkerOptions().position(cLoc).title(currloclbl).snippet("Current Location").icon(BitmapDescriptorFactory
						.fromResource(R.drawable.dot)));
				
				// Jumps to zoom 14 centred on the marker, then animates the zoom over 4
				// milliseconds.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(cLoc, 14));
				map.animateCamera(CameraUpdateFactory.zoomTo(14), 4, null);
			}

		} 

		member_photo= (ImageView)this.findViewById(R.id.member_photo);
		float mm = 0;
		if(member_photo != null) {
			try {
				ImageFetcher imgFetcher = CcxGlobals.getInstance().getImageFetcher();
				imgFetcher.setImageFormat(ImageWorker.ImageFormat.REGULAR);
				mm = mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size);
				// The round radius is twice the image-size dimension in pixels; for example, a
				// 48-pixel size gives a radius of 96.
				double ii = 2.0 * mm;
				imgFetcher.setImageRoundRadius(Double.valueOf(ii).intValue());

				// Picks the icon URL by the selected member's index; an index out of range or a
				// loader failure is caught below and only printed.
				imgFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);
				member_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}

		member_address = (TextView) findViewById(R.id.member_address);
		if (member_address != null) {
			String currentAddress = CcxGlobals.getInstance().getSelectedMemberCurrentAddress(false);
			member_address.setText(currentAddress);
			// Selecting the view lets a marquee-style TextView scroll a long address.
			member_address.setSelected(true);

		}
		member_call_icon= (ImageView)this.findViewById(R.id.member_call_icon);
		if (member_call_icon != null) {
			member_call_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String deviceSIMNo = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");			
					CcxGlobals.getInstance().getPhoneCall().makeCall(mContext, deviceSIMNo);
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		// A fetch still running is cancelled so its onPostExecute does not touch the map after the
		// activity is gone.
		if (getUserTrailsTask != null && getUserTrailsTask.getStatus() != AsyncTask.Status.FINISHED ) {
			getUserTrailsTask.cancel(true);
		}
		
		if (realtimeMapSyncService != null) {
			realtimeMapSyncService.shutdown();
		}
		if (realtimeElapsedClock != null) {
			realtimeElapsedClock.shutdown();
		}
		if (clockShutdownHook != null) {
			Runtime.getRuntime().removeShutdownHook(mapSyncShutdownHook);
			Runtime.getRuntime().removeShutdownHook(clockShutdownHook);
		}
		super.onDestroy();
	}
	
	/**
	 * Fetches one batch of trail points and, back on the UI thread, either draws them or reacts to
	 * a server error. It must be executed from the UI thread, which is why the scheduler posts the
	 * call there.
	 */
	public class GetUserTrailsTask extends AsyncTask<Void, Void, Boolean> {
		String result = null;
		String param = null;
		private Exception e = null;

		GetUserTrailsTask(String param) {
			this.param = param;
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... unused) {
			
			String restURL = mContext.getString(R.string.GetUserTrail) ;
			// param carries the query built by getLatestTripData, either deviceid/userid with
			// stdate and endate, or with after and nods.
			String completeRestUrl = restURL + "?" + param + "";
			try {
				result = Utilities.executeWebService(completeRestUrl, TAG);
				Log.i("UserTrail ", result);
				// Zeroes the elapsed clock as soon as a reply arrives, so the display counts time
				// since the last successful call.
				realtimeElapsedClock.resetClockTicker();
			} catch (Exception ex) {
				this.e = ex;
			}
			// The return value is ignored; success or failure is signalled by whether e was set.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean unused) {
			userTrails = null;

			if (e == null) {
				JSONArray jArray = null;
				JSONObject jObject = null;
				try {
					// A reply wrapped in square brackets is parsed as a list of points; anything
					// else is parsed as a single object, which is expected to carry an errorId and
					// a message.
					if ( result.trim().startsWith("[") == true && result.trim().endsWith("]")) {
						jArray = new JSONArray(result);
					} else {
						jObject = new JSONObject(result);
					}
					
					
					if (jObject != null && jObject.has("errorId")) {
						
						if (jObject.has("errorId")) {
							
							// Error id ES0008 shows the server message and closes the screen
							// whether or not this is the first load; any other error id only shows
							// the message, and polling continues.
							if ( jObject.getString("errorId").trim().equals("ES0008") && initialLoad) {
								Toast.makeText(mContext, jObject.getString("message"), Toast.LENGTH_LONG).show();
								finish();
							} else if (jObject.getString("errorId").trim().equals("ES0008") && !initialLoad) {
								Toast.makeText(mContext, jObject.getString("message"), Toast.LENGTH_LONG).show();
								finish();
							} else if (!jObject.getString("errorId").trim().equals("ES0008")) {
								Toast.makeText(mContext, jObject.getString("message"), Toast.LENGTH_LONG).show();
							}
						} 
						else if (jObject.has("message")) {
							
							Toast.makeText(mContext, jObject.getString("message"), Toast.LENGTH_LONG).show();
						}
					} else if (jArray != null) {
						userTrails = new CcxJSONUtility();
						userTrails.setRecordKeyName("id");
						userTrails.setRecordsDetails(jArray);

						if (completeUserTrails == null) {
							completeUserTrails = new CcxJSONUtility();
							completeUserTrails.setRecordKeyName("id");
						}
						completeUserTrails.setRecordsDetails(jArray);
						// The last array element is stored as the member's latest details. An
						// empty array has none, and the latest details stay as they were.
						JSONObject lastLoc = jArray.optJSONObject(jArray.length() - 1);
						if (lastLoc != null) {
							// getString throws JSONException if the last point lacks any of these
							// keys; that aborts the rest of this block and drawing, and it sends
							// the error report below.
							CcxGlobals.getInstance().updateSelectedMemberLatestDetails("currentlocationid", lastLoc.getString("id"));
							CcxGlobals.getInstance().updateSelectedMemberLatestDetails("latitude", lastLoc.getString("latitude"));
							CcxGlobals.getInstance().updateSelectedMemberLatestDetails("longitude", lastLoc.getString("longitude"));
							CcxGlobals.getInstance().updateSelectedMemberLatestDetails("TripId", lastLoc.getString("TripId"));
							CcxGlobals.getInstance().updateSelectedMemberLatestDetails("Speed", lastLoc.getString("Speed"));
							CcxGlobals.getInstance().updateSelectedMemberLatestDetails("lastknownlocationtime", lastLoc.getJSONObject("updatetime"));
							// Re-reads the stored time so the next incremental query asks for
							// points after this newest one.
							lastKnownLocationTime = CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("lastknownlocationtime");
							if (lastKnownLocationTimeView != null) {
								lastKnownLocationTimeView.setText(Utilities.MMM_DD_YYYY_HH_mm_ss.format(lastKnownLocationTime.getTime()));
							}
							avgSpeed = CcxGlobals.getInstance().getSelectedMemberLatestDetail("Speed");							
							
						}
						if (userTrails != null) {
							setMarkerPoints();
						}

					} else {
						Toast.makeText(mContext, "Could not display User Trails . . .", Toast.LENGTH_LONG).show();
						finish();
					}
				} catch (JSONException e) {
					userTrails = null;
					StringWriter writer = new StringWriter();
					e.printStackTrace(new PrintWriter(writer));
					String stacktrace = writer.toString();
					stacktrace += "\n JSON Object = " + result;
					new LogErrorEventHandler(mContext.getString(R.string.LogIssue),
	                		   "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""), "POST", null, null, stacktrace, TAG
	                		   ).execute();
				} catch (Exception e) {
					userTrails = null;
					StringWriter writer = new StringWriter();
					e.printStackTrace(new PrintWriter(writer));
					String stacktrace = writer.toString();
					new LogErrorEventHandler(mContext.getString(R.string.LogIssue),
	                		   "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""), "POST", null, null, stacktrace, TAG
	                		   ).execute();
				}

			} else {
				// A network or service failure only shows its message; polling continues on the
				// next 30-second tick.
				Toast.makeText(mContext, "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			// The progress bar is hidden on every path, including the ones that finish the
			// activity.
			showProgress(false);
		}
	}

	/**
	 * Draws one batch from userTrails: a marker per record, chosen by position, then one red
	 * polyline through the batch, and then it recentres the map. It must run on the UI thread,
	 * because it calls the map directly.
	 */
	public void setMarkerPoints() {
		ArrayList<LatLng> locs = new ArrayList<LatLng>();

		int incLabel = userTrails.getRecordIds().length > 8 ? (userTrails
				.getRecordIds().length / 7) : 1;

		// The first record gets the trip start flag only while wayPointIndex is 0, meaning no
		// earlier batch was drawn. In a later batch, its first record gets a dot and marks the
		// session start instead.
		LatLng prevLatLong = new LatLng(0.0, 0.0);
		try {
			// idx + 1 is read only before the last record. An empty batch adds no points and
			// leaves initialLoad set.
			for (int idx = 0; idx < userTrails.getRecordIds().length; idx++) {
				Double startlat = 0.0;
				Double endlat = 0.0;

				Double startlng = 0.0;
				Double endlng = 0.0;

				// Coordinates are strings in the records; a non-numeric value throws
				// NumberFormatException and lands in the outer catch, which stops this batch
				// part-way.
				startlat = Double.parseDouble(userTrails.getRecordLatestDetail(idx,
						"latitude"));
				startlng = Double.parseDouble(userTrails.getRecordLatestDetail(idx,
						"longitude"));
				// On the last record, the "next" coordinates stay 0.0, because there is no
				// following point.
				if (idx < userTrails.getRecordIds().length - 1) {
					endlat = Double.parseDouble(userTrails.getRecordLatestDetail(
							idx + 1, "latitude"));
					endlng = Double.parseDouble(userTrails.getRecordLatestDetail(
							idx + 1, "longitude"));
				}

				LatLng stepPt = new LatLng(startlat, startlng);

				if (idx == 0 && wayPointIndex > 0) {
					MarkerOptions mo1 = new MarkerOptions();
					sessionStartLocation = stepPt;
					mo1.position(stepPt);

					mo1.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.dot));

					String markername = "EX";
					try {
						markername = Utilities.HHMMSS_COLON.format(Utilities.getDate(
								new JSONObject(userTrails.getRecordLatestDetail(idx, "updatetime"))).getTime());
					} catch (Exception labelEx) {

					}
					mo1.snippet(markername);

					if (map != null) {
						map.addMarker(mo1);
					}

					// Later-batch path: for a batch of 5 with wayPointIndex already 10, this sets
					// it to 5, and the else-if below then adds 5 more, giving 10. Any non-empty
					// batch leaves it above 0.
					wayPointIndex = userTrails.getRecordIds().length;

					markerOptions.add(mo1);
				}

				if (wayPointIndex == 0) {
					MarkerOptions mo1 = new MarkerOptions();
					sessionStartLocation = stepPt;
					startLocation = stepPt;
					mo1.position(stepPt);

					mo1.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.trip_start_flag_transparent));

					// Arrow rotated towards the next trail point
					arrowheadBitmap = getArrowheadBitmap(startlat, endlat,
							startlng, endlng);

					String markername = "EX";
					try {
						markername = Utilities.HHMMSS_COLON.format(Utilities.getDate(
								new JSONObject(userTrails.getRecordLatestDetail(idx, "updatetime"))).getTime());
					} catch (Exception labelEx) {

					}
					mo1.snippet(markername);

					if (map != null) {
						map.addMarker(mo1);
					}

					wayPointIndex = userTrails.getRecordIds().length;
					markerOptions.add(mo1);
				} else if (idx == 0) {
					wayPointIndex = wayPointIndex
							+ userTrails.getRecordIds().length;
				}

				// The last record gets a dot marker here and a trip-end flag marker in the next
				// block, both at the same position and with the same time snippet.
				if (idx == userTrails.getRecordIds().length - 1) {
					MarkerOptions mo1 = new MarkerOptions();
					endLocation = stepPt;
					mo1.position(stepPt);

					mo1.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.dot));

					String markername = "EX";
					try {
						markername = Utilities.HHMMSS_COLON.format(Utilities.getDate(
								new JSONObject(userTrails.getRecordLatestDetail(idx, "updatetime"))).getTime());
					} catch (Exception labelEx) {

					}
					mo1.snippet(markername);

					if (map != null) {
						map.addMarker(mo1);
					}

					markerOptions.add(mo1);
				}

				if (idx == userTrails.getRecordIds().length - 1) {
					MarkerOptions mo1 = new MarkerOptions();
					endLocation = stepPt;
					mo1.position(stepPt);
					mo1.icon(BitmapDescriptorFactory
							.fromResource(R.drawable.trip_end_flag_transparent));
					
					String markername = "EX";
					try {
						markername = Utilities.HHMMSS_COLON.format(Utilities.getDate(
								new JSONObject(userTrails.getRecordLatestDetail(idx, "updatetime"))).getTime());
					} catch (Exception labelEx) {

					}
					mo1.snippet(markername);

					if (map != null) {
						map.addMarker(mo1);
					}

					markerOptions.add(mo1);

					try {
						
						// markerPoints here still holds only earlier batches' points. On the first
						// batch the index is -1, the lookup throws, and the empty catch skips this
						// re-styling of an earlier marker as a dot.
						MarkerOptions mOpts = markerOptions.get(markerPoints.size() - 1);
						if (mOpts != null) {
							mOpts.icon(BitmapDescriptorFactory.fromResource(R.drawable.dot));
							map.addMarker(mOpts);
						}
						
					} catch (Exception stripex) {

					}
				}
				// Records strictly between the first and the last get plain dot markers with their
				// time as the snippet, so a 2-record batch has none.
				if (idx > 0 && idx < userTrails.getRecordIds().length - 1) {
					MarkerOptions mo1 = new MarkerOptions();
					mo1.position(stepPt);

					String markername = "EX";
					try {
						markername = Utilities.HHMMSS_COLON.format(Utilities.getDate(
								new JSONObject(userTrails.getRecordLatestDetail(idx, "updatetime"))).getTime());
					} catch (Exception labelEx) {

					}
					mo1.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.dot)));
					mo1.snippet(markername);
					if (map != null) {
						map.addMarker(mo1);
					}

					markerOptions.add(mo1);
				}
							
				locs.add(stepPt);
			}

			if (locs.size() > 0) {
				markerPoints.addAll(locs);
				// The polyline covers only this batch's points, drawn geodesic, 8 pixels wide and
				// above other map items because of its z-index of 100.
				PolylineOptions a = new PolylineOptions()
						.geodesic(true)
						.addAll(locs)
						.width(8)
						.zIndex(100f)
						.color(Color.RED);


				map.addPolyline(a);

				LatLngBounds.Builder b = new LatLngBounds.Builder();
				for (LatLng loc : locs)
					b.include(loc);

				LatLngBounds bounds = b.build();

				// Reached only when the batch had at least one point, so an empty reply never
				// clears initialLoad.
				setMapWithMarkerPoints();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Centres the camera on the newest point and refreshes the speed and last-time labels, then
	 * marks the first load as done.
	 */
	private void setMapWithMarkerPoints() {

		if (endLocation != null) {
 			float zoomlevel =  map.getCameraPosition().zoom;
			// Keeps the user's zoom but never goes below 10; for example, a current zoom of 4
			// becomes 10, and 15 stays 15.
			zoomlevel = zoomlevel <= 0 ? 10 : zoomlevel < 10 ? 10 : zoomlevel;
 			map.moveCamera(CameraUpdateFactory.newLatLngZoom(endLocation, zoomlevel));
 			map.animateCamera(CameraUpdateFactory.zoomTo(zoomlevel), 4, null);
		}
		
		if (avgSpeed == null) {
			avgSpeed = "Unknown.";
		}
		
		if (avgSpeedView != null) {
			// This method runs from onPostExecute on the UI thread, so runOnUiThread executes
			// these updates at once rather than queuing them.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					avgSpeedView.setText(avgSpeed);
				}
			});
		}
		if (lastKnownLocationTimeView != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					lastKnownLocationTimeView.setText(Utilities.MMM_DD_YYYY_HH_mm_ss.format(lastKnownLocationTime.getTime()));
				}
			});
		}
		// initialLoad is cleared only here, after a batch with at least one record has been
		// drawn. Until then every 30-second poll re-requests the whole current day, and after that
		// polls switch to the "after=" form.
		initialLoad = false;
	}
	
	@Override
	public boolean onNavigateUp() {
		finish();
		if (realtimeMapSyncService != null) {
			realtimeMapSyncService.shutdown();
		}
		if (realtimeElapsedClock != null) {
			realtimeElapsedClock.shutdown();
		}
		return true;
	}
	
	private void showProgress(final boolean show) {

		if (mProgressView == null) {
			return;
		}
		mProgressView.setEnabled(show);
		mProgressView.setFocusable(show);
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		// When shown, the bar takes the view's drawing-cache background colour; when hidden, its
		// background is cleared to transparent.
		mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
		
	}
	/**
	 * Rotates the arrow by the angle whose tangent is (x1 - x2) over (y1 - y2), where the callers
	 * pass latitudes as x and longitudes as y. For example, start (0,0) and next (1,0) give
	 * atan2(-1, 0), which is -90 degrees. Each call rotates the previously cached result when
	 * present, so rotations build on one another.
	 */
	private Bitmap getArrowheadBitmap(double x1, double x2, double y1,
			double y2) {
		Matrix matrix = new Matrix();
		float bearingAngle = (float) Math.toDegrees(Math.atan2((x1 - x2),
				(y1 - y2)));
		matrix.postRotate(bearingAngle);
		Bitmap arrow = arrowheadBitmap == null ? BitmapFactory
				.decodeResource(getResources(), R.drawable.up_arrow)
				: arrowheadBitmap;

		// The filter flag smooths the pixels of the rotated copy; createBitmap returns a new
		// bitmap and leaves the source unchanged.
		arrow = Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(),
				arrow.getHeight(), matrix, true);

		return arrow;
	}

	// Ticks every second to show the time elapsed since the last trail refresh
	private final class RealTimeTimeElapsedClock {
		private final ScheduledExecutorService clockScheduler = Executors.newScheduledThreadPool(1);
		private Calendar lastKnownLocationSyncTime = null;
		@SuppressWarnings("unused")
		private String device_id = null;
		/**
		 * Only the hour, minute and second fields are used; the calendar's date part is ignored by
		 * the display.
		 */
		private GregorianCalendar timeObject = (GregorianCalendar) Calendar.getInstance();

		private RealTimeTimeElapsedClock(String device_id, Calendar lastKnownLocationSyncTime) {
			this.device_id = device_id;
			if (lastKnownLocationSyncTime != null) {
				this.lastKnownLocationSyncTime = lastKnownLocationSyncTime;
			} else {
				this.lastKnownLocationSyncTime = Calendar.getInstance();
			}
			// Zeroing at construction makes the first tick show one second past midnight on the
			// clock face.
			resetClockTicker();
		}

		public void startTimeElapsedClock() {
			// A fixed delay of 1 second after each run, with no initial delay; each tick posts to
			// the UI thread, because the TextView can only be changed there.
			clockScheduler.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							try {
								// Adds one second per tick; for example, 75 ticks after a reset
								// show 1 minute 15 seconds, formatted with HHMMSS_COLON.
								timeObject.add(Calendar.SECOND, 1);
								timeElapsed.setText(Utilities.HHMMSS_COLON.format(timeObject.getTime()));

							} catch(Exception timerEx) {
								timerEx.printStackTrace();
								throw timerEx;
							}

						}
					});
				}
			}, 0, 1, TimeUnit.SECONDS);
		}


		public void shutdown() {		
			System.out.println("shutdown...");
			if (clockScheduler != null) {
				// shutdown stops future ticks but does not interrupt one already posted to the UI
				// thread.
				clockScheduler.shutdown();
			}
		}
		/**
		 * Milliseconds are left as they were; they never reach the displayed hours, minutes and
		 * seconds.
		 */
		public void resetClockTicker() {
			timeObject.set(Calendar.HOUR_OF_DAY, 00);
			timeObject.set(Calendar.MINUTE, 00);
			timeObject.set(Calendar.SECOND, 00);
		}
	}

	private final class ScheduledTaskService {
		private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
		private Calendar lastKnownLocationTime = null;
		private String device_id = null;

		private ScheduledTaskService(String device_id, Calendar lastKnownLocationTime) {
			this.device_id = device_id;
			this.lastKnownLocationTime = lastKnownLocationTime;
		}

		public void startScheduleTask() {
			/**
			 * not using the taskHandle returned here, but it can be used to cancel
			 * the task, or check if it's done (for recurring tasks, that would be if
			 * it's going to be done again).
			 */
			scheduler.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							try {
								getLatestTripData();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					});
				}
			}, 0, 30, TimeUnit.SECONDS);
		}

		/**
		 * Builds the trail query for the current state and starts a new GetUserTrailsTask,
		 * replacing the field's reference to any earlier task.
		 */
		private void getLatestTripData() {
			Calendar cl = Calendar.getInstance();
			  
			try {
				if (lastKnownLocationTime == null) {
					lastKnownLocationTime = Calendar.getInstance();
				}
				StringBuffer queryParamBuffer = null;
				// First load asks for the whole current day: stdate and endate are both today in
				// DD_MM_YYYY_SLASH format. Later loads send only "after=" (the HHMMSS_COLON time
				// of the last point fetched, the activity's lastKnownLocationTime) and nods=1.
				if ( initialLoad) {
					// Only the date part of cl is sent, so clearing seconds and milliseconds does
					// not change the query; stdate and endate both name today.
					cl.set(Calendar.MILLISECOND, 0);
					cl.set(Calendar.SECOND, 0);
					queryParamBuffer = new StringBuffer("");
					queryParamBuffer.append(devise_id != null && !"XXX".equals(devise_id) ? "deviceid="+devise_id : "userid="+memberid).append("&")
					.append("stdate=").append(Utilities.DD_MM_YYYY_SLASH.format(cl.getTime())).append("&")
					.append("endate=").append(Utilities.DD_MM_YYYY_SLASH.format(cl.getTime()));
					
				} else {
					queryParamBuffer = new StringBuffer("");
					queryParamBuffer.append(devise_id != null && !"XXX".equals(devise_id) ? "deviceid="+devise_id : "userid="+memberid).append("&")
					.append("after=").append(Utilities.HHMMSS_COLON.format(UserTrailRealTimeActivity.this.lastKnownLocationTime.getTime())).append("&")
					.append("nods=1");
				}
				getUserTrailsTask = new GetUserTrailsTask(queryParamBuffer.toString());
				getUserTrailsTask.execute((Void) null);
			} catch(Exception serviceErrEx) {
				System.out.println("Error while getting SystemData "+serviceErrEx.getMessage());
			}
			System.out.println("getting data...");

		}

		public void shutdown() {		
			System.out.println("shutdown...");
			if (scheduler != null) {
				scheduler.shutdown();
			}
		}
	}
	/**
	 * Posts an error report to a web service and then shows the user a generic error toast, with
	 * the service's reply text appended.
	 */
	private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> {
	    private String result = null;
	    private String webServiceUrl = "";
	    private String param;
	    private Exception e = null;
	    private String webMethod = "GET";
	    private String contentType = null;
	    private String acceptType = null;
	    private String TAG = null;
	    private byte[] bodyData = null;

	    public LogErrorEventHandler() {
	    	
	    }
	    
	    public LogErrorEventHandler(String webServiceUrl, String params, String logTag) {
	        this.webServiceUrl = webServiceUrl;
	        this.param = params;
	        this.TAG = logTag;
	    }
	    public LogErrorEventHandler(String webServiceUrl, String params, 
	    		String webMethod, String contentType, String acceptType, String doOutputString, String logTag) {
	        this.webServiceUrl = webServiceUrl;
	        this.param = params;
	        this.TAG = logTag;
	        this.webMethod = webMethod;
	        this.contentType = contentType;
	        this.acceptType = acceptType;
	        // The report text becomes the request body, encoded with the platform default charset.
	        bodyData = doOutputString.getBytes();
	    }

	    @Override
	    protected void onPreExecute() {
	    	
	    }
	    
	    @Override
	    protected Boolean doInBackground(Void... unused) {
	        // The query-string parameters are appended after "?", and the body goes separately as
	        // bodyData. A failure is stored in e rather than thrown.
	        String completeRestUrl = webServiceUrl + "?" + param;
	        try {
	        	result = Utilities.executeWebServiceCall(completeRestUrl, webMethod, contentType, acceptType, bodyData, TAG);
	        } catch (Exception ex) {
	            this.e = ex;
	        }
	        return true;
	    }

	    @Override
	    protected void onPostExecute(Boolean unused) {
	    	serverErrorId = getResult();
	    	// A null reply is shown as an empty string under the generic message.
	    	serverErrorId = serverErrorId != null && serverErrorId != "" ? serverErrorId : "";
	    	Toast.makeText(mContext, getString(R.string.generic_system_error_message)+"\n"+serverErrorId, Toast.LENGTH_LONG).show();

	    }

		
		public String getResult() {
			return result;
		}
		public String getError() {
			return e.getMessage();
		}
	}

}
