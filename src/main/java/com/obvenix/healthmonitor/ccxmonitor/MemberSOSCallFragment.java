/*
 * Runs the SOS screen for the member currently selected in CcxGlobals. It shows that member's
 * photo and name, then puts a placeholder marker on the map. Two background tasks then run side by
 * side. GetLocationTask reads the best last-known fix and its address, draws it on the map and,
 * when a fix exists, posts a need-help notification with the coordinates. GetSosNumbersTask
 * fetches the member's SOS numbers, shows them in the child list fragment and passes them to the
 * shared phone-call helper. currentLocation, sosLocationAddress, sosNumbers and map are shared
 * between these paths, and onDestroy cancels any task still running.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker.CcxFromNToDatesPicker;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker.CcxMonthPicker;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.grids.CcxEntityGridAdapter;
import com.obvenix.healthmonitor.ccxmonitor.entity.EmergenciesList;
import com.obvenix.healthmonitor.ccxmonitor.entity.Emergency;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for location-provider callbacks itself. Several fields are written by getLocationInfo on
 * a task's background thread and read later in onPostExecute on the UI thread.
 */
public class MemberSOSCallFragment extends Fragment implements LocationListener {

	private static final String TAG = "MemberEmergenciesActy";

	private static final String SELECT_ACTION = "android.test.leanback.widget.SELECT";

	private static final int NUM_ITEMS = 100;
	private static final boolean STAGGERED = true;
	private static final boolean DEBUG = true;

	/**
	 * Static, so a single Calendar instance is shared by every instance of this fragment.
	 */
	private static Calendar selectedDate = Calendar.getInstance();
	private Context mContext;
	/**
	 * Read once here at construction and again in onCreate. In onActivityResult, a null value or
	 * the literal "XXX" makes the query use userid instead of deviceid.
	 */
	private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();

	private boolean mProgressShow;

	private ProgressBar mProgressView;

	private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();
	private Button member_call_btn;

	private TextView member_name;

	private ImageView member_photo;

	private View sosCallView;

	private int position;

	private Button refresh_btn;

	private CcxEntityGridAdapter<Emergency> emergenciesListAdapter;

	private ImageView monthPickerButton;

	private ImageView datePickerButton;
	private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;
	private EmergenciesList emergenciesList = new EmergenciesList();
	private SupportMapFragment mapView;
	private GoogleMap map;
	private TextView emergenciesListAsOfDate;
	/**
	 * Starts as (0,0) when the map is ready and is replaced by each locateOnMap overload that
	 * draws a point.
	 */
	private LatLng memberLocation = null;
	private boolean getEmergenciesForTodayOnly = false;

	// flag for GPS status
	boolean isGPS = false;

	// flag for network status
	boolean isNetwork = false;

	// flag for whether location may be read
	boolean canGetLocation = true;

	/**
	 * Set by getLocation, usually on GetLocationTask's worker thread, and read afterwards in that
	 * task's onPostExecute.
	 */
	Location currentLocation; // location

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meter

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

	// Declaring a Location Manager
	LocationManager locationManager;

	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	private static final int ALL_PERMISSIONS_RESULT = 101;

	/**
	 * Filled in onCreateView before GetLocationTask starts, because getLocationInfo reads it on
	 * that task's thread.
	 */
	ArrayList<String> permissionsToRequest;
	ArrayList<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
	/**
	 * Collects requested permissions that are still not granted after a result arrives. Only its
	 * first entry decides whether the rationale dialog appears.
	 */
	ArrayList<String> permissionsRejected = new ArrayList<>();

	/**
	 * markerOptions and circleOptions are replaced with new objects in onMapReady and then changed
	 * in place by locateOnMap(Location) before each re-add. builder gathers every point it
	 * includes.
	 */
	MarkerOptions markerOptions = new MarkerOptions();
	LatLngBounds.Builder builder = new LatLngBounds.Builder();
	CircleOptions circleOptions = new CircleOptions();
	/**
	 * 1 means the from-to date picker returned and 2 means the month picker did. Any other value
	 * makes onActivityResult ignore the result.
	 */
	private int calendarChoice = 0;
	private SosListFragment sosNumbersListFragment;
	/**
	 * Comma-separated numbers taken from the "sos" field of the service response, or empty when
	 * that field is missing.
	 */
	String sosNumbers = "";
	/**
	 * Filled by getLocation. It becomes the marker snippet in locateOnMap and the location line of
	 * the SOS text in sendSMS.
	 */
	private String sosLocationAddress = "";
	/**
	 * The three task references are kept so onDestroy can cancel whichever ones are unfinished.
	 */
	private GetSosNumbersTask listTask = null;
	private GetLocationTask getLocationTask = null;
	private SendSosNotificationTask sendSosNotificationTask = null;

	/**
	 * Records the latest RecyclerView scroll state in mScrollState and logs it by name.
	 */
	private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// Indexes 0 to 2 map to names. Example: newState 1 logs "DRAGGING", while newState 5
			// would fall past the array, so the ternary logs the number instead.
			String[] stateNames = {"IDLE", "DRAGGING", "SETTLING"};
			Log.v("MemberEmergenciesAct", "onScrollStateChanged "
					+ (newState < 3 ? (Object) stateNames[newState] : (Object) Integer.valueOf(newState)));
			mScrollState = newState;
		}
	};

	/**
	 * Highlights a focused item in yellow and returns it to transparent when focus leaves.
	 */
	private View.OnFocusChangeListener mItemFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				v.setBackgroundColor(Color.YELLOW);
			} else {
				v.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		}
	};

	private View.OnClickListener mItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
		memberid = CcxGlobals.getInstance().getSelectedMemberUserId();
	}


 	/**
 	 * Steps run in this order: inflate the layout, find the two child fragments, register the
 	 * asynchronous map callback, set up the action bar, load photo and name, snapshot provider
 	 * status and missing permissions, then start both tasks. The snapshot has to come before
 	 * GetLocationTask, because getLocationInfo reads isGPS, isNetwork and permissionsToRequest.
 	 */
 	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

 		mContext = getActivity();
 		// Inflate the layout for this fragment
 		sosCallView = inflater.inflate(R.layout.fragment_sos_call, null, false);
 		mProgressView = (ProgressBar)sosCallView.findViewById(R.id.progressbar);

 		mProgressShow = false;

 		mapView = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.memberemergencylocationonmap_location);
		// The list fragment gets the context before any content can reach it through
		// setListContent in GetSosNumbersTask.
		sosNumbersListFragment = (SosListFragment)(getChildFragmentManager().findFragmentById(R.id.sos_list));
		sosNumbersListFragment.setContext(mContext);
		// The map arrives asynchronously, so map stays null until this callback runs. The
		// locateOnMap overloads then fall back to mapView.getMap().
		mapView.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(GoogleMap gmap) {
				map = gmap;

				map.clear();
				// The placeholder marker at (0,0) and its transparent 500 m circle sit there until
				// locateOnMap clears the map and draws the real fix.
				memberLocation  = new LatLng(0,0);

				markerOptions = new MarkerOptions().position(memberLocation).title("Initial").snippet("Default")
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.emergency_red_small));
				map.addMarker(markerOptions);
				builder.include(memberLocation);

				circleOptions = new CircleOptions()
						.center(memberLocation)
						.radius(500) // In meters
						// Border color of the circle
						.strokeColor(Color.TRANSPARENT)
						// Fill color of the circle
						.fillColor(Color.TRANSPARENT);
				map.addCircle(circleOptions);

				try {
					// Need to call MapsInitializer before doing any CameraUpdateFactory
					// calls
					MapsInitializer.initialize(mContext);
				} catch (Exception e) {
					e.printStackTrace();
				}


				// Returning null from getInfoWindow keeps the default frame. getInfoContents
				// builds a vertical stack holding the marker's title and snippet on the SOS zone
				// color, which locateOnMap fills with a report time and address.
				map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

					// Use default InfoWindow frame
					@Override
					public View getInfoWindow(Marker marker) {
						return null;
					}

					// Defines the contents of the InfoWindow
					@Override
					public View getInfoContents(Marker marker) {

						LinearLayout ll = new LinearLayout(mContext);
						ll.setOrientation(LinearLayout.VERTICAL);

						TextView tvTitle = new TextView(mContext);
						tvTitle.setBackgroundColor(Utilities.SOS_ZONE_COLOR);
						tvTitle.setTextColor(Color.WHITE);
						tvTitle.setGravity(Gravity.CENTER);
						tvTitle.setTypeface(null, Typeface.BOLD);
						tvTitle.setText(marker.getTitle());

						TextView tvSnippet = new TextView(mContext);
						tvSnippet.setTextColor(Color.WHITE);
						tvSnippet.setBackgroundColor(Utilities.SOS_ZONE_COLOR);
						tvSnippet.setText(marker.getSnippet());

						// Returning the view containing InfoWindow contents
						ll.addView(tvTitle);
						ll.addView(tvSnippet);

						return ll;
					}
				});

				// The camera centers on the placeholder at zoom 10, then the zoom is animated over
				// 4 ms.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(memberLocation,10.0f));
				map.animateCamera(CameraUpdateFactory.zoomTo(10.0f),4,null);
			}
		});


 		// Re-commits the same fragments found in these containers, each in its own transaction.
 		getChildFragmentManager().beginTransaction().replace(R.id.memberemergencylocationonmap_location, mapView).commit();
 		getChildFragmentManager().beginTransaction().replace(R.id.sos_list, sosNumbersListFragment).commit();

 	    // Uses the framework ActionBar's custom view, expected to contain screenTitle. The title
 	    // is set only when that view is found.
 	    final android.app.ActionBar actionBar = getActivity().getActionBar();
 	    actionBar.setDisplayUseLogoEnabled(false);
 	    
 	    actionBar.setDisplayHomeAsUpEnabled(false);

 	    ImageView genericIconView = (ImageView)actionBar.getCustomView().findViewById(R.id.generic_icon);

 	    TextView titleView = (TextView)actionBar.getCustomView().findViewById(R.id.screenTitle);
 	    if(titleView != null) {
 	    	titleView.setText(R.string.sos_call_title);
 	    }
 	    ImageView genericIconViewNo = (ImageView)actionBar.getCustomView().findViewById(R.id.generic_icon);

		member_photo = (ImageView) sosCallView.findViewById(R.id.member_photo);
		member_name = (TextView) sosCallView.findViewById(R.id.member_name);
		
		// The photo is loaded only when the layout has the view. Any exception is printed and
		// swallowed, which leaves the image empty.
		if(member_photo != null) {

			// Load the member's image, rounded
			try {
				final ImageFetcher imageFetcher = CcxGlobals.getInstance().getImageFetcher();
				  imageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
				  // The round radius is twice the dimension. Example: a 48 px dimension gives 96.
				  // This setting goes on the fetcher from the globals before loading.
				  float dimension = mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size);
				  double d = dimension;
				  d *= 2;
				  imageFetcher.setImageRoundRadius(Double.valueOf(d).intValue());
				  // The URL is chosen by indexing the members' icon array with the selected member
				  // index.
				  imageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);
				  member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}catch(Exception ex) {
				System.out.println(ex.getMessage());
			}
		}

		if (member_name != null) {

			member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
			member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

		}

 		// Provider status is read once here. getLocationInfo decides on these snapshot values and
 		// does not re-query the manager.
 		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

 		// getting GPS status
 		isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

 		// getting network status
 		isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

 		permissionsToRequest = findUnAskedPermissions(permissions);
 		getLocationTask = new GetLocationTask();
 		getLocationTask.execute((Void)null);
 		// SOS numbers are always requested by userid here. The date-based queries in
 		// onActivityResult may use deviceid instead.
 		listTask =
				new GetSosNumbersTask("userid="+memberid);
 		listTask.execute((Void) null);

 		return sosCallView;
 	}

	/**
	 * Returns the wanted permissions that hasPermission reports as not granted. Below API 23 the
	 * result is always empty.
	 */
	private ArrayList findUnAskedPermissions(ArrayList<String> wanted) {
		ArrayList result = new ArrayList();

		for (String perm : wanted) {
			if (!hasPermission(perm)) {
				result.add(perm);
			}
		}

		return result;
	}

	/**
	 * Reports true below API 23, since both version checks need at least M. Example: on API 22
	 * canAskPermission is false, so the method returns true without checking.
	 */
	private boolean hasPermission(String permission) {
		if (canAskPermission()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return (mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
			}
		}
		return true;
	}

	private boolean canAskPermission() {
		return(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	/**
	 * When both providers were off at view creation, it only logs a fallback fix and leaves
	 * currentLocation unchanged. Otherwise, if permissions are missing, it asks for them and sets
	 * canGetLocation to false, so getLocation skips reading until onRequestPermissionsResult sets
	 * it back to true.
	 */
	private void getLocationInfo() {
		if (!isGPS && !isNetwork) {
			Log.d(TAG, "Connection off");
			getLastLocation();
		} else {
			Log.d(TAG, "Connection on");
			// check permissions
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (permissionsToRequest.size() > 0) {
					requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
							ALL_PERMISSIONS_RESULT);
					Log.d(TAG, "Permission requests");
					canGetLocation = false;
				}
			}

			// get location
			getLocation();
		}
	}

	/**
	 * Rechecks each requested permission with hasPermission and does not read grantResults.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		switch (requestCode) {
		case ALL_PERMISSIONS_RESULT:
			Log.d(TAG, "onRequestPermissionsResult");

			for (String perms : permissionsToRequest) {
				if (!hasPermission(perms)) {
					permissionsRejected.add(perms);
				}
			}

			// If any permission is rejected and a rationale is due, a dialog offers to ask again
			// and the method returns. If one is rejected and no rationale is due, nothing further
			// happens and canGetLocation stays false.
			if (permissionsRejected.size() > 0) {

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (shouldShowRequestPermissionRationale(permissionsRejected.get(0))) {
						showMessageOKCancel("These permissions are mandatory for the application. Please allow access.",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									requestPermissions(permissionsRejected.toArray(
											new String[permissionsRejected.size()]), ALL_PERMISSIONS_RESULT);
								}
							}
						});
						return;
					}
				}

			} else {

				Log.d(TAG, "No rejected permissions.");
				// With everything granted, location reading is re-enabled, and currentLocation and
				// sosLocationAddress are refreshed here on the UI thread.
				canGetLocation = true;
				getLocation();
			}
			break;
		}

	}

	/**
	 * Reads the last known location and resolves its address
	 * */
	private void getLocation() {
		try {
			if (canGetLocation) {
				Log.d(TAG, "Can get location");

				currentLocation = getLastKnownLocation();

				if (currentLocation != null) {
					sosLocationAddress = Utilities.AddressOf(currentLocation.getLatitude(), currentLocation.getLongitude());

				} else {
					sosLocationAddress = "Unable to determine Location. . .";
				}
			} else {
				Log.d(TAG, "Can't get location");
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Re-reads the last-known fix and address whenever a provider is enabled.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		getLocation();

	}

	@Override
	public void onProviderDisabled(String provider) {
		// Unregisters this listener from the manager when a provider is disabled, guarded against
		// a manager already cleared by onDestroy.
		if (locationManager != null)
			locationManager.removeUpdates(this);
	}
	/**
	 * Asks every enabled provider for its last fix and keeps the one with the smallest accuracy
	 * radius. Example: GPS at 20 m beats network at 50 m. The while loop makes up to four passes
	 * (tries 0 to 3) until some provider returns a fix, and returns null if none does.
	 */
	@SuppressLint("MissingPermission")
	private Location getLastKnownLocation() {
		List<String> providers = locationManager.getProviders(true);
		Location bestLocation = null;

		int tries = 0;

		while (bestLocation == null && tries <=3) {
			tries++;
			try {
				for (String provider : providers) {

					try {
						Location l = locationManager.getLastKnownLocation(provider);
						if (l == null) {
							continue;
						}
						// keep the most accurate location
						if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
							bestLocation = l;
						}
					} catch (SecurityException se) {
						throw se;
					} catch (Exception ex) {
						throw ex;
					}
				}
			} catch (SecurityException se) {
				// Also reached from GetLocationTask's background thread, so each toast is shown on
				// the UI thread.
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "No permission to access current location. Cannot determine location...", Toast.LENGTH_LONG).show();
					}
				});
				break;
			} catch (Exception ex) {
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, "Failed to determine location...", Toast.LENGTH_LONG).show();
					}
				});
				break;
			}
		}
		return bestLocation;
	}

	@SuppressLint("MissingPermission")
	private void getLastLocation() {
		try {
			Criteria criteria = new Criteria();
			String provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager.getLastKnownLocation(provider);
			Log.d(TAG, provider);
			Log.d(TAG, location == null ? "NO LastLocation" : location.toString());
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Function to show settings alert dialog. On pressing the Yes button
	 * the location settings are launched
	 * */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

		// Setting Dialog Title
		alertDialog.setTitle("GPS is not Enabled!");

		// Setting Dialog Message
		alertDialog.setMessage("Do you want to turn on GPS?");

		// On pressing Yes button
		alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivity(intent);
			}
		});

		// on pressing cancel button
		alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		// Showing Alert Message
		alertDialog.show();
	}

	/**
	 * The Cancel button has no listener, so it only dismisses the dialog.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(mContext)
		.setMessage(message)
		.setPositiveButton("OK", okListener)
		.setNegativeButton("Cancel", null)
		.create()
		.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (calendarChoice == 1) {
			if (resultCode == Activity.RESULT_OK) {

				// Example with devise_id "D1": "deviceid=D1&stdate=<from>&endate=<to>&nods=1".
				// Both dates are formatted day/month/year with slashes from the picker's static
				// fields.
				String url = new StringBuilder().append(
						devise_id != null && !"XXX".equals(devise_id) ? "deviceid=" + devise_id
								: "userid=" + memberid)
						.append("&stdate="
								+ Utilities.DD_MM_YYYY_SLASH.format(CcxFromNToDatesPicker.selectedFromDate.getTime()))
						.append("&endate="
								+ Utilities.DD_MM_YYYY_SLASH.format(CcxFromNToDatesPicker.selectedToDate.getTime()))
						.append("&nods=1").toString();

				listTask = new GetSosNumbersTask(
						url);
				listTask.execute((Void) null);
			}
		} else if (calendarChoice == 2) {
			if (resultCode == Activity.RESULT_OK) {
				// Example for a null device id: "userid=<memberid>&month=<MMMYYYY>&nods=1".
				String url = new StringBuffer().append(
						devise_id != null && !"XXX".equals(devise_id) ? "deviceid=" + devise_id
								: "userid=" + memberid)
						.append("&month="
								+ Utilities.MMMYYYY.format(CcxMonthPicker.selectedDate.getTime()))
						.append("&nods=1").toString();
				listTask = new GetSosNumbersTask(
						url);
				listTask.execute((Void) null);
			}
		}

	}

	@Override
	public void onDestroy() {

		if(listTask != null && listTask.getStatus() != AsyncTask.Status.FINISHED ) {
			listTask.cancel(true);
		}
		if(getLocationTask != null && getLocationTask.getStatus() != AsyncTask.Status.FINISHED ) {
			getLocationTask.cancel(true);
		}
		if(sendSosNotificationTask != null && sendSosNotificationTask.getStatus() != AsyncTask.Status.FINISHED ) {
			sendSosNotificationTask.cancel(true);
		}

		if(locationManager != null) {

			locationManager.removeUpdates(this);
			locationManager = null;
		}

		super.onDestroy();
	}


	/**
	 * Appends param after "?" to the GetUserSosNumbers address. A failure is stored in e and not
	 * thrown. doInBackground always returns true, so onPostExecute decides the outcome from e.
	 */
	private class GetSosNumbersTask extends AsyncTask<Void, Void, Boolean> {

		String result = null;
		private Exception e = null;
		String param;

		GetSosNumbersTask(String _param) {
			param = _param;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			String url = getString(R.string.GetUserSosNumbers)+"?"+this.param;
			try {
				result = Utilities.executeWebService(url, TAG);

			} catch (Exception e) {
				this.e = e;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// The emergency list is emptied first, so it stays empty on every outcome below.
			emergenciesList.ITEMS.clear();
			if (e != null) {
				Toast.makeText(mContext, "System Error.  Getting User Emergencies Failed 3...", Toast.LENGTH_LONG).show();
			} else {
				try {
					result = result.trim();

					JSONObject o = null;
					// A JSON array is only parsed, and a malformed one throws JSONException. After
					// that it causes no further action, because o stays null.
					if (result.startsWith("[") && result.endsWith("]")) {
						JSONArray array = new JSONArray(result);
					} else if (result.startsWith("{") && result.endsWith("}")) {
						o = new JSONObject(result);
					}
					// An error object carrying both errorId and message shows the trimmed message
					// when it is not empty.
					if (o != null && o.has("errorId")) {
						if (o.has("errorId") && o.has("message")) {

							String errId =  o.getString("errorId");

							String errMsg = o.getString("message");

							if(errMsg != null && !errMsg.isEmpty()) {
								String msg = errMsg.trim();
								Toast.makeText(mContext,msg,Toast.LENGTH_LONG).show();
							}else if(!errMsg.startsWith("exceptions.managedexceptions")){
								Toast.makeText(mContext, "System Error. Getting User Emergencies Failed...", Toast.LENGTH_LONG).show();
							}
						}


					}
					else if (o != null) {
						// When "sos" is present, the numbers are stored, shown in the list
						// fragment and then dialed right away through callSOSNumbers. When it is
						// missing, sosNumbers is reset to empty.
						if (o.has("sos"))
						{
							sosNumbers = o.get("sos").toString();
							sosNumbersListFragment.setListContent(sosNumbers);
							callSOSNumbers();
						}
						else
						{
							sosNumbers ="";

						}

					}
				} catch (JSONException e) {
					Toast.makeText(mContext, "System Error.  Getting User Emergencies Failed 1...", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(mContext, "System Error.  Getting User Emergencies Failed 2...", Toast.LENGTH_LONG).show();
				}
			}
			// The progress bar is hidden on every path, including failures.
			showProgress(false);
		}
	}

	/**
	 * doInBackground runs getLocationInfo off the UI thread. onPostExecute draws the result and,
	 * only when a fix exists, starts SendSosNotificationTask.
	 */
	private class GetLocationTask extends AsyncTask<Void, Void, Boolean> {

		GetLocationTask() {}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			getLocationInfo();


			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			locateOnMap(currentLocation);

			if (currentLocation == null) {
				return;
			}

			// Uses the user id read from the globals at this moment. Example query:
			// "userid=42&type=1&latitude=12.5&longitude=77.25".
			String url = new StringBuffer().append(
					"userid=" + CcxGlobals.getInstance().getSelectedMemberUserId())
					.append("&type=1")
					.append("&latitude=" + currentLocation.getLatitude())
					.append("&longitude=" + currentLocation.getLongitude())
					.toString();


			sendSosNotificationTask =
					new SendSosNotificationTask(url);
			sendSosNotificationTask.execute((Void) null);
		}
	}

	/**
	 * Appends param after "?" to the SetUserNeedHelp address and stores any failure in e. A
	 * response with no detailMessage object raises no toast.
	 */
	private class SendSosNotificationTask extends AsyncTask<Void, Void, Boolean> {

		String result = null;
		private Exception e = null;
		String param;

		SendSosNotificationTask(String _param) {
			param = _param;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			String url = getString(R.string.SetUserNeedHelp)+"?"+this.param;
			try {
				result = Utilities.executeWebService(url, TAG);

			} catch (Exception e) {
				this.e = e;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			if (e != null) {
				Toast.makeText(mContext, "System Error.  Setting User Emergency Failed...", Toast.LENGTH_LONG).show();
			} else {
				try {
					result = result.trim();

					JSONObject o = null;
					if (result.startsWith("[") && result.endsWith("]")) {
						JSONArray array = new JSONArray(result);
					} else if (result.startsWith("{") && result.endsWith("}")) {
						o = new JSONObject(result);
					}
					if (o != null && o.has("detailMessage")) {
						if(o.has("detailMessage")){
							String errMsg = o.getString("detailMessage");

							// getJSONObject throws JSONException when "cause" is missing, which
							// lands in the "Failed 2" handler. Otherwise the toast shows
							// cause.message, not detailMessage.
							JSONObject cs = o.getJSONObject("cause");

							errMsg = cs.getString("message");
							Toast.makeText(mContext,errMsg,Toast.LENGTH_LONG).show();

						}else{
							Toast.makeText(mContext, "System Error.  Setting User Emergencies Failed 1...", Toast.LENGTH_LONG).show();

						}


					}
				} catch (JSONException e) {
					Toast.makeText(mContext, "System Error.  Setting User Emergency Failed 2...", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Toast.makeText(mContext, "System Error.  Setting User Emergency Failed 3...", Toast.LENGTH_LONG).show();
				}
			}
			showProgress(false);
		}
	}



	/**
	 * Shows or hides the progress UI.
	 */
	private void showProgress(final boolean show) {

		// Toggles visibility, enabled and focusable together. When shown, the background takes the
		// drawing-cache background color. When hidden, it is set to 0, which is transparent.
		if(mProgressView != null) {

			mProgressView.setEnabled(show);
			mProgressView.setFocusable(show);
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

			int color = 0;
			if (show) {
				color = mProgressView.getDrawingCacheBackgroundColor();


			}
			mProgressView.setBackgroundColor(color);
		}
	}
	/**
	 * With a null fix, it retries the lookup and reports the outcome in a toast. Drawing happens
	 * only in the non-null branch.
	 */
	private void locateOnMap(Location loc) {

		if(loc == null) {
			getLocationInfo();
			if (currentLocation == null) {
				Toast.makeText(mContext, "Location cannot be read. ", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, String.format("Location : %s,%s", currentLocation.getLatitude(), currentLocation.getLongitude()), Toast.LENGTH_LONG).show();

			}

		}
		else {
			if (map == null) {
				map = mapView.getMap();
			}

			if (mapView != null && map != null) {

				// Any zoom outside (10, 15] is reset to 15. Example: the placeholder's 10 becomes
				// 15, 12 is kept, and 17 becomes 15.
				float currentzoom = map.getCameraPosition().zoom;
				if (currentzoom <= 10 || currentzoom > 15) {
					currentzoom = 15;
				}


				// Clearing removes the placeholder marker and circle. The reused options are then
				// pointed at the fix, titled with the current time and given the address as
				// snippet, and the circle is drawn 500 m wide in the SOS zone color.
				map.clear();

				memberLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
				String title = "SOS reported at : " + Utilities.MMM_DD_YYYY_HH_mm_ss.format(Calendar.getInstance().getTime());
				String address = sosLocationAddress;

				markerOptions.position(memberLocation).title(title).snippet(address).icon(BitmapDescriptorFactory.fromResource(R.drawable.emergency_red_small));

				circleOptions.center(memberLocation)
						.radius(500) // In meters
						// Border color of the circle
						.strokeColor(Utilities.SOS_ZONE_COLOR)
						// Fill color of the circle
						.fillColor(Utilities.SOS_ZONE_COLOR);

				map.addMarker(markerOptions);
				builder.include(memberLocation);

				map.addCircle(circleOptions);

				map.moveCamera(CameraUpdateFactory.newLatLngZoom(memberLocation, currentzoom));
				// As in onMapReady, the zoom animation lasts 4 ms.
				map.animateCamera(CameraUpdateFactory.zoomTo(currentzoom),4,null);
			}
		}

		showProgress(false);
	}

	/**
	 * Centers the camera without adding a marker. A zoom outside (10, 15] becomes 6 here, and the
	 * animation runs 2000 ms.
	 */
	private void locateOnMap(Double latitude, Double longitude) {
		if (map == null) {
			map = mapView.getMap();
		}

		if (mapView != null && map != null) {

			float currentzoom = map.getCameraPosition().zoom;
			if (currentzoom <= 10 || currentzoom > 15) {
				currentzoom = 6;
			}


			map.clear();

			memberLocation = new LatLng(latitude, longitude);

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(memberLocation, currentzoom));
			map.animateCamera(CameraUpdateFactory.zoomTo(currentzoom),2000,null);

		}

		showProgress(false);
	}

	private void locateOnMap(Emergency selected) {
		// The toast appears only when there is no emergency and mProgressShow is false. The single
		// & evaluates both sides, which has no side effects here.
		if(selected == null & ! mProgressShow) {
			Toast.makeText(mContext, "Sorry, No Emergencies to show on the Map. ", Toast.LENGTH_LONG).show();
		}
		if (map == null) {
			map = mapView.getMap();
		}

		if (mapView != null && map != null) {

			float currentzoom = map.getCameraPosition().zoom;
			// Any zoom below 10 is raised to 10, and the <= 0 test is already covered by < 10.
			// Example: 5 becomes 10, while 14 is kept.
			if (currentzoom <= 0 || currentzoom < 10 ) {
				currentzoom = 10;
			}


			map.clear();

			String memberTitle = "";
			String memberLoc = "";
			int iconResource = R.drawable.man;

			if(selected != null) {
				memberLocation = new LatLng(selected.getLatititude(), selected.getLongitude());
				memberTitle = CcxGlobals.getInstance().getSelectedMemberLatestDetail("username");
				memberLoc = selected.getEventId().toString();
				iconResource = selected.getEmergencyIconDrawableId();
			}
			else {
				String lat = CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude");
				String lon = CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude");
				// A null or blank stored coordinate becomes 0. Example: lat "12.9" with an empty
				// lon gives (12.9, 0). A non-numeric value makes parseDouble throw
				// NumberFormatException.
				memberLocation = new LatLng(lat!= null && ! lat.trim().isEmpty() ?Double.parseDouble(lat):0, lon!= null && ! lon.trim().isEmpty()?Double.parseDouble(lon):0);
				memberTitle = CcxGlobals.getInstance().getSelectedMemberLatestDetail("username");
				memberLoc = "Current Location";
				Toast.makeText(mContext, "Sorry, No Emergencies to show on the Map. ", Toast.LENGTH_LONG).show();
				iconResource = R.drawable.man;
			}
			map.addMarker(new MarkerOptions().position(memberLocation).title(memberTitle).snippet(memberLoc).icon(BitmapDescriptorFactory.fromResource(iconResource)));

			map.moveCamera(CameraUpdateFactory.newLatLngZoom(memberLocation, currentzoom));
			map.animateCamera(CameraUpdateFactory.zoomTo(currentzoom),2000,null);

		}

		showProgress(false);
	}

	/**
	 * Splits sosNumbers on commas. For each entry it builds a pending intent and an SOS text made
	 * of the member name, the current time and sosLocationAddress, then shows a toast. Any
	 * exception is swallowed. Example: "111,222" gives two iterations, and an empty string still
	 * gives one.
	 */
	private void sendSMS() {

		if(sosNumbers != null)
		{
			String[] numbers = sosNumbers.split(",");
			try {
				for(int ii=0;ii < numbers.length; ii++) {

					Intent intent = new Intent(mContext, MemberSOSCallFragment.class);
					PendingIntent pi = PendingIntent.getActivity(mContext, 0, intent, 0);

					String sosMessage = String.format("SOS- %s \n%s \nfrom : %s", 	    						CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"),
							Utilities.HHMMSS_COLON.format(Calendar.getInstance().getTime()),
							sosLocationAddress);
					Toast.makeText(mContext, "Message Sent successfully!", Toast.LENGTH_LONG).show();
				}

			} catch (Exception ex) {
			}
		}
	}


	private void callSOSNumbers() {

		if(sosNumbers != null)
		{
			// Example: "111,222" becomes {"111", "222"}, and an empty string becomes one empty
			// entry. The array and the host activity go to the global phone-call helper.
			String[] phoneNumbers = sosNumbers.split(",");
			CcxGlobals.getInstance().getPhoneCall().makeCall(getActivity(),phoneNumbers);
		} else {

			Toast.makeText(mContext, "Contact number not set for "+ CcxGlobals.getInstance().getSelectedMemberUserId(), Toast.LENGTH_LONG).show();
		}
	}


}
