/*
 * Shows a selected member's emergencies for one month, as per-day counts on a calendar and as
 * markers on a Google map. onCreateView builds a query, either deviceid or userid plus the
 * calendar's month, and starts GetEmergenciesActitivitiesForMonthTask, which fetches the day-wise
 * counts. Its onPostExecute fills the events map, pushes it to the calendar, then calls
 * locateMonthEventsOnMap, which fetches the full emergency list and draws markers through
 * locateOnMap. Changing the calendar month starts a new task. The map reference arrives
 * asynchronously and stays null until the map is ready.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.CcxCalendarUtil;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.CcxCalendarView;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.calendar.onCcxCalendarViewListener;
import com.obvenix.healthmonitor.ccxmonitor.entity.EmergenciesList;
import com.obvenix.healthmonitor.ccxmonitor.entity.Emergency;
import com.obvenix.healthmonitor.ccxmonitor.entity.ccxdatatypes.EMERGENCY_TYPE;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberEmergenciesCalendarFragment extends Fragment {

	/**
	 * Passed with every request URL to Utilities.executeWebService.
	 */
	private static final String TAG = MemberEmergenciesCalendarFragment.class
			.getSimpleName();

	private Calendar currentCalender = Calendar.getInstance(Locale
			.getDefault());

	/**
	 * When true, locateOnMap skips the "no emergencies" toast.
	 */
	private boolean mProgressShow;
	private ProgressBar mProgressView;
	/**
	 * Its selected date, formatted as MMMyyyy, supplies both the month request parameter and the
	 * title text.
	 */
	protected CcxCalendarView emergenciesActivityCalendar = null;

	// ************** GOOGLE MAPS ********************
	private SupportMapFragment mapView;
	/**
	 * Set only in the getMapAsync callback; until then locateOnMap draws nothing.
	 */
	private GoogleMap map;
	private int position;
	private ImageView viewSwitch;
	private Context mContext;

	/**
	 * Maps a timestamp in millis, taken from each record's emergencyDate, to that day's
	 * emergenciesCount string as returned by the service; a repeated timestamp overwrites the
	 * earlier count.
	 */
	private HashMap<Long, String> events = new HashMap<Long, String>();
	/**
	 * Replaced by a new list on each GetListForTheMonthTask call and cleared in onDestroy.
	 */
	private EmergenciesList emergenciesForTheMonth = new EmergenciesList();

	/**
	 * Read at construction and read again in onCreateView, so each new view uses the member
	 * selected at that moment.
	 */
	private String devise_id = CcxGlobals.getInstance()
			.getSelectedMemberDeviceId();

	private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();

	/**
	 * Holds only the most recently started task, so onDestroy can cancel only that one.
	 */
	private GetEmergenciesActitivitiesForMonthTask emergenciesActivitiesForMonth;

	private TextView textviewTitle = null;
	private String emergenciesActivitiesForMonthParams;

	private LatLng memberLocation = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cached for the Toasts raised later from task callbacks.
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.ccxcalendarview_layout,
				container, false);
		devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
		memberid = CcxGlobals.getInstance().getSelectedMemberUserId();
		view.setBackground(getResources().getDrawable(
				R.drawable.rounded_rectangular_border));
		view.setPadding(10, 10, 10, 10);
		mProgressView = (ProgressBar) view.findViewById(R.id.progressbar);
		this.textviewTitle = (TextView) view.findViewById(R.id.selected_date);

		// ********************* GOOGLE MAPS ******************************
		mapView = (SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.locate_on_map);
		// The map fragment may be missing from the layout; map then stays null and no markers are
		// ever drawn.
		if (mapView != null) {
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					map = googleMap;
					map.clear();
				}
			});
		}
		if (textviewTitle != null) {
			textviewTitle.setTypeface(Utilities.FONT_LCDPHONE(getActivity()));
			textviewTitle.setTextColor(Color.WHITE);
			textviewTitle.setTextSize(30);
			textviewTitle.setSingleLine();

		}
		// Any exception during setup is printed, and the view is still returned.
		try {

			emergenciesActivityCalendar = ((CcxCalendarView) view
					.findViewById(R.id.CcxCalendarView));
			emergenciesActivityCalendar.setTitlePrefix("Emergencies ");

			// When the member has a latest emergency time, the calendar opens on that date instead
			// of its default.
			if (CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo(
					"latestemergencyTime") != null) {
				emergenciesActivityCalendar.setDate(CcxCalendarUtil
						.getDateString(CcxGlobals.getInstance()
								.getSelectedMemberLatestDetailDateInfo(
										"latestemergencyTime")));

			}

			emergenciesActivitiesForMonthParams = ("month=" + emergenciesActivityCalendar
					.getFormattedSelectedDate("MMMyyyy"));

			// Uses the device id unless it is null or equals "XXX", otherwise the user id; for
			// example memberid "7" with no device id gives "userid=7&month=" plus the MMMyyyy
			// text.
			String param = (devise_id != null && !"XXX".equals(devise_id) ? "deviceid="
					+ devise_id
					: "userid=" + memberid)
					+ "&"
					+ emergenciesActivitiesForMonthParams;

			emergenciesActivitiesForMonth = new GetEmergenciesActitivitiesForMonthTask(
					param);

			// An AsyncTask can run only once, so each month change below creates a new instance.
			emergenciesActivitiesForMonth.execute((Void) null);

			emergenciesActivityCalendar
					.setOnCalendarViewListener(new onCcxCalendarViewListener() {

						@Override
						public void onDateChanged(String date) {
							Toast.makeText(getActivity(),
									"onDateChanged:" + date, Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onDisplayedMonthChanged(int month, int day,
								String yearStr) {

						}

						@Override
						public void onMonthChanged(int month, int oldMonth) {

							// Recomputed here because the calendar now shows a different month.
							emergenciesActivitiesForMonthParams = ("month=" + emergenciesActivityCalendar
									.getFormattedSelectedDate("MMMyyyy"));

							String param = (devise_id != null
									&& !"XXX".equals(devise_id) ? "deviceid="
									+ devise_id : "userid=" + memberid)
									+ "&" + emergenciesActivitiesForMonthParams;
							emergenciesActivitiesForMonth = new GetEmergenciesActitivitiesForMonthTask(
									param);
							emergenciesActivitiesForMonth.execute((Void) null);

						}
					});

			// The list is normally still empty here, so locateOnMap shows the no-emergencies toast
			// unless mProgressShow is set; markers come later from the task.
			emergenciesActivityCalendar.refreshCalendar();
			this.locateOnMap(this.emergenciesForTheMonth);

		} catch (Exception e) {
			System.out.println(e.getMessage());
		}

		return view;
	}

	/**
	 * No-op default so mCallbacks is never null.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {

		@Override
		public void onSelectionOfDate(int position) {

		}

		@Override
		public String onEmergenciesCalendarViewLoad() {
			return null;
		}

	};

	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * A callback interface for the activity containing this fragment.
	 */
	public interface Callbacks {
		/**
		 * Callback for when a date has been selected.
		 */
		void onSelectionOfDate(int position);

		/**
		 * The default implementation returns null.
		 */
		String onEmergenciesCalendarViewLoad();
	}

	/**
	 * Hands the whole events map to the calendar and redraws it.
	 */
	private void addEventsToCalendar() {
		final Calendar startTime = Calendar.getInstance();
		Calendar endTime = Calendar.getInstance();

		this.emergenciesActivityCalendar.setDayEventValues(events);
		this.emergenciesActivityCalendar.refreshCalendar();

	}

	/**
	 * Overwrites any count already stored for the same timestamp.
	 */
	public void addEvents(Long timeInMillis, String myCount) {
		events.put(timeInMillis, myCount);
	}

	/**
	 * Returns null when that timestamp has no entry.
	 */
	public String getEventsForTheDay(Long dateInMilli) {
		return events.get(dateInMilli);
	}

	public boolean hasEventsForTheDay(Long dateInMilli) {
		return this.events.containsKey(dateInMilli);

	}

	public boolean anyEventsToDisplay() {
		return !this.events.isEmpty();
	}

	@Override
	public void onDestroy() {
		// Interrupts a running fetch so that its result is not applied after the fragment is gone.
		if (emergenciesActivitiesForMonth != null
				&& emergenciesActivitiesForMonth.getStatus() != AsyncTask.Status.FINISHED) {
			emergenciesActivitiesForMonth.cancel(true);
		}
		this.emergenciesForTheMonth.ITEMS.clear();
		super.onDestroy();
	}

	/**
	 * Shows or hides the progress UI.
	 * */
	private void showProgress(final boolean show) {

		// Before onCreateView has run there is no progress view, and the call does nothing.
		if (mProgressView != null) {
			mProgressView.setEnabled(show);
			mProgressView.setFocusable(show);
			mProgressView
					.setVisibility(show ? View.VISIBLE : View.GONE);
			// When hiding, the background is set to 0, a fully transparent colour.
			mProgressView
					.setBackgroundColor(show ? mProgressView
							.getDrawingCacheBackgroundColor() : 0);

		}
	}

	/**
	 * Builds the same deviceid-or-userid query as the calendar task, but for the full emergency
	 * list, and fetches it directly.
	 */
	private void locateMonthEventsOnMap(String monthyear) {

		try {
			StringBuffer params = new StringBuffer("");

			params.append(devise_id != null && !"XXX".equals(devise_id) ? "deviceid="
					+ devise_id : "userid=" + memberid);
			params.append("&month=" + monthyear);

			GetListForTheMonthTask(params.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs the request on the calling thread rather than as an AsyncTask, then parses the result
	 * into emergenciesForTheMonth and draws it.
	 */
	protected void GetListForTheMonthTask(String params) {
		emergenciesForTheMonth = new EmergenciesList();

		String url = getString(R.string.GetUserEmergencies) + "?" + params;

		String emrresult = null;
		Exception ex = null;
		JSONArray arr = null;

		showProgress(true);
		try {
			emrresult = Utilities.executeWebService(url, TAG);

		} catch (Exception e) {
			ex = e;
		}
		if (ex == null) {
			try {

				emrresult = emrresult.trim();
				JSONObject objerr = null;

				// A bracketed reply is parsed as an array; any other reply is parsed as an object,
				// and one with detailMessage clears the markers through locateOnMap(null) and
				// returns early.
				if (emrresult.startsWith("[") && emrresult.endsWith("]"))
					arr = new JSONArray(emrresult);
				else {
					objerr = new JSONObject(emrresult);
					if (objerr.has("detailMessage")) {
						locateOnMap(null);
						showProgress(false);
						return;
					}
				}

				// A first element that carries detailMessage is an error record, and its toast
				// text comes from cause.message.
				JSONObject obj = arr.getJSONObject(0);
				if (obj.has("detailMessage")) {
					obj = arr.getJSONObject(0);
					if (obj.has("detailMessage")) {
						String errid = obj.getString("detailMessage");

						JSONObject causeobj = obj.getJSONObject("cause");
						String msg = causeobj.getString("message");
						Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(
								mContext,
								"System Error.  "
										+ "Getting User Emergencies Failed...",
								Toast.LENGTH_LONG).show();
					}

				} else {
					// Each element needs emergencyTime, eventid, emergencytype, Latitude and
					// Longitude; a missing key or unparsable number jumps to the catch, leaving
					// earlier items in the list but the map not redrawn.
					int arrsize = arr.length();
					if (arrsize > 0) {
						for (int i = 0; i < arrsize; i++) {
							JSONObject emergencyJSON = arr.getJSONObject(i);

							Emergency emr = new Emergency();
							emr.setJson(emergencyJSON.toString());
							emr.setEmergencyDateTime(Utilities
									.getDate(emergencyJSON
											.getJSONObject("emergencyTime")));
							emr.setEventId(Long.parseLong(emergencyJSON
									.getString("eventid")));
							emr.setEmergencyType(EMERGENCY_TYPE
									.getEmergencyType(Integer.parseInt(emergencyJSON
											.getString("emergencytype"))));
							emr.setLatititude(Double.parseDouble(emergencyJSON
									.getString("Latitude")));
							emr.setLongitude(Double.parseDouble(emergencyJSON
									.getString("Longitude")));

							emergenciesForTheMonth.addItem(emr);
						}

					}

					// An empty array reaches locateOnMap with no items and shows the
					// no-emergencies toast.
					locateOnMap(emergenciesForTheMonth);

				}
			} catch (JSONException ex2) {
				Toast.makeText(
						mContext,
						"System Error.  " 
								+ "Getting User Emergencies Failed...",
						Toast.LENGTH_LONG).show();

			} catch (Exception ex3) {

				Toast.makeText(
						mContext,
						"System Error.  "
								+ "Getting User Emergencies Failed...",
						Toast.LENGTH_LONG).show();
			}

		} else {
			// Network or request failures land here with the exception's message.
			Toast.makeText(getActivity(), "Error Occurred: " + ex.getMessage(),
					Toast.LENGTH_LONG).show();
		}

		// Reached on every path except the detailMessage early return, which hides the progress
		// bar itself.
		showProgress(false);

	}

	private class GetEmergenciesActitivitiesForMonthTask extends
			AsyncTask<Void, Void, Boolean> {
		String result = null;
		private Exception e = null;
		String param = null;
		String url = null;

		GetEmergenciesActitivitiesForMonthTask(String param) {
			this.param = param;
			// Full request URL: the day-wise endpoint string resource, "?", then the query.
			this.url = getString(R.string.GetUserDayWiseEmergenciesData)
					+ "?" + param;
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			String url = this.url;

			try {
				// Exceptions are stored rather than thrown, and true is always returned, so
				// onPostExecute checks e instead of success.
				result = Utilities.executeWebService(url, TAG);

			} catch (Exception e) {
				this.e = e;
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			JSONObject errObj = null;

			if (this.e == null) {
				try {

					// A reply that is not a JSON array throws here and ends in the generic error
					// toast.
					JSONArray arr = new JSONArray(result);

					String errId = null;
					String message = null;
					JSONObject obj = arr.getJSONObject(0);
					// A first element with errorId is treated as an error record, not as data; its
					// non-empty message is shown trimmed.
					if (obj.has("errorId")) {
						errObj = obj;
						if (errObj.has("errorId") && errObj.has("message")) {
							errId = errObj.getString("errorId");
							message = errObj.getString("message");

							if (message != null && !message.isEmpty()) {
								message = message.trim();
								Toast.makeText(mContext, message,
										Toast.LENGTH_LONG).show();
							} else {
								if (!message
										.startsWith("exceptions.managedexceptions")) {
									Toast.makeText(
											mContext,
											"System Error. "
													+ "Getting User Emergencies Failed...",
											Toast.LENGTH_LONG).show();
								}
							}
						}

					} else {

						// Cleared before refilling so that days from the previous month do not
						// remain.
						events.clear();

						int arrsize = arr.length();
						if (arrsize > 0) {
							for (int i = 0; i < arrsize; i++) {
								JSONObject tmpObj = arr.getJSONObject(i);
								JSONObject maonthObj = tmpObj
										.getJSONObject("emergencyDate");
								// Key is the millis of the parsed emergencyDate; value is the
								// count string.
								addEvents(Utilities.getDate(maonthObj)
										.getTimeInMillis(), tmpObj
										.getString("emergenciesCount"));

							}
						}

						// With an empty array neither the calendar nor the map is refreshed.
						if (anyEventsToDisplay()) {
							addEventsToCalendar();
							emergenciesActivityCalendar.refreshCalendar();
							// Follow-up fetch of the individual emergencies so they can be placed
							// on the map.
							locateMonthEventsOnMap(emergenciesActivityCalendar
									.getFormattedSelectedDate("MMMyyyy"));
						}

					}

				} catch (JSONException ex2) {
					Toast.makeText(
							mContext,
							"System Error.  "
									+ "Getting User Emergencies Failed...",
							Toast.LENGTH_LONG).show();

				} catch (Exception ex3) {

					Toast.makeText(
							mContext,
							"System Error.  "
									+ "Getting User Emergencies Failed...",
							Toast.LENGTH_LONG).show();
				}

			} else {

				Toast.makeText(getActivity(),
						"Error Occurred: " + this.e.getMessage(),
						Toast.LENGTH_LONG).show();
			}

			showProgress(false);
		}
	}

	/**
	 * Redraws all markers for the given list once the map is ready, or toasts when there is
	 * nothing to show.
	 */
	private void locateOnMap(EmergenciesList Emergencies) {
		float zoomLevel = 0f;

		if (Emergencies != null && Emergencies.ITEMS.size() != 0) {
			if ((mapView != null && map != null) && Emergencies != null
					&& Emergencies.ITEMS.size() != 0) {
				// Keeps the user's zoom but never below 10; for example 3.5 becomes 10 and 14
				// stays 14.
				zoomLevel = map.getCameraPosition().zoom;
				if (zoomLevel <= 0f)
					zoomLevel = 10f;
				else if (zoomLevel < 10f)
					zoomLevel = 10f;
				// Removes the previous month's markers before adding the new ones.
				map.clear();
				this.showProgress(false);

				// One marker per emergency, titled with its date in Utilities.DD_MM_YYYY_SLASH
				// format, with the event id as its snippet; the camera moves to each in turn and
				// ends on the last one.
				for (int pos = 0; pos < Emergencies.ITEMS.size(); pos++) {
					Emergency emer = Emergencies.ITEMS.get(pos);
					memberLocation = new LatLng(emer.getLatititude(),
							emer.getLongitude());
					String ddmmm = Utilities.DD_MM_YYYY_SLASH.format(emer
							.getEmergencyDateTime().getTime());

					map.addMarker(new MarkerOptions()
							.position(memberLocation)
							.title(ddmmm)
							.snippet(emer.getEventId().toString())
							.icon(BitmapDescriptorFactory.fromResource(emer
									.getEntityDrawableResourceId())));

					map.moveCamera(CameraUpdateFactory.newLatLngZoom(
							memberLocation, zoomLevel));
				}
				// The zoom animation lasts 4 milliseconds.
				map.animateCamera(CameraUpdateFactory.zoomTo(zoomLevel), 4, null);

				// SET UP THE MONTH AND YEAR TITLE

				if (textviewTitle != null) {
					// Splits the MMMyyyy text after its third character, so a seven-character
					// value becomes its first three characters, " - ", then the last four.
					textviewTitle.setText(""
							+ emergenciesActivityCalendar.getFormattedSelectedDate(
									"MMMyyyy").substring(0, 3)
							+ " - "
							+ emergenciesActivityCalendar.getFormattedSelectedDate(
									"MMMyyyy").substring(3, 7));

				}
			}

		} else {
			// Reached for a null or empty list, including the detailMessage reply.
			if (!mProgressShow) {
				Toast.makeText(getActivity(),
						"Sorry, No Emergencies to show on the Map. ",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
