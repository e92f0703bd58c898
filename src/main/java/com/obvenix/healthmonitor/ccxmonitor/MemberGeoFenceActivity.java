/*
 * Shows the selected member's geofences as a list and as map overlays, loading them from a web
 * service and posting edits, deletions and enable/disable changes back. onCreate starts
 * GetGeoFenceTask, whose onPostExecute parses a JSON array whose entries hold XML boundary
 * descriptions, fills the shared data list, binds GeoListAdapter, draws every fence and moves the
 * camera. Row buttons and EditGeofenceFragment start SetGeoFenceTask, which sends the fence's JSON
 * and, on success, updates data in place and redraws. Drawing relies on shared state: builder must
 * be fresh before drawGeoFence runs, and zoneFillColor is set from the fence just before each
 * shape is added. Unexpected failures are posted with their stack trace through
 * LogErrorEventHandler, which then shows a generic error toast.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.entity.CcxLatLng;
import com.obvenix.healthmonitor.ccxmonitor.entity.GeoFence;
import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements OnGeofenceEditListener so edits made in EditGeofenceFragment arrive at onGeofenceEdit
 * and are posted as an "edit" SetGeoFenceTask.
 */
public class MemberGeoFenceActivity extends FragmentActivity implements
		EditGeofenceFragment.OnGeofenceEditListener {

	private static final String TAG = MemberGeoFenceActivity.class
			.getSimpleName();

	private static final String IMAGE_CACHE_DIR = "images";
	
	private Context mContext;
	/**
	 * Each task field holds only the most recently started task and is set back to null in that
	 * task's onPostExecute.
	 */
	private GetGeoFenceTask memberGeoFenceListTask = null;
	private SetGeoFenceTask saveTask = null;

	private ListView member_geofence_list = null;
	/**
	 * Replaced by a fresh list on every fetch, and the adapter is built on that same list, so
	 * in-place changes followed by notifyDataSetChanged show up in the rows; row positions index
	 * this list.
	 */
	private List<GeoFence> data = new ArrayList<GeoFence>();
	private GeoListAdapter adaptor;
	/**
	 * Collects the points that drawCircle and drawPolygon include, so it must be recreated before
	 * any batch of drawGeoFence calls or they fail on null.
	 */
	private LatLngBounds.Builder builder;
	private GoogleMap mMap;
	private View mProgressView;
	/**
	 * One MarkerOptions is reused for every marker; only its position is changed before each
	 * addMarker call.
	 */
	private MarkerOptions markerOptions;
	private PolylineOptions options;
	private String selectedUserId;
	private View viewActionBar;
	private RecyclingImageView selectedmemberimageview = null;
	private TextView usernameview = null;
	private TextView textviewTitle = null;

	/**
	 * Shared colour read by drawCircle and drawPolygon; callers set it from the fence's
	 * geofenceinout flag (true gives the unsafe colour) right before drawing.
	 */
	private int zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
	/**
	 * Used as the zoom level for newLatLngZoom and zoomTo, and as the pixel padding for
	 * newLatLngBounds after a delete.
	 */
	private int mapZoomLevel = 15;
	/**
	 * Filled from the log service's reply and appended to the generic error toast.
	 */
	private String serverErrorId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_geo_fence);
		mContext = this;
		// The whole setup runs in one try; any exception is reported through LogErrorEventHandler
		// instead of stopping the activity.
		try{
		member_geofence_list = (ListView) findViewById(R.id.geoList);
		mProgressView = findViewById(R.id.progressbar);
		registerForContextMenu(member_geofence_list);
		
		member_geofence_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Clicking a row removes all overlays and draws only that fence; the
						// position matches data because the adapter wraps the same list.
						mMap.clear();
						GeoFence fence = data.get(position);
						showGeoFence(fence);
					}
				});

		selectedUserId = CcxGlobals.getInstance().getSelectedMemberUserId();
		// The map and marker options are assigned before the fetch starts, because the task's
		// onPostExecute draws with both.
		mMap = ((MapFragment) getFragmentManager().findFragmentById(
				R.id.geoFenceMap)).getMap();
		markerOptions = new MarkerOptions();
		memberGeoFenceListTask = new GetGeoFenceTask("");
		memberGeoFenceListTask.execute((Void) null);

		ActionBar actionBar = CcxActionBar.getActionBar(this,
				R.layout.application_ccxactionbar, "Geo Fence");

		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			ImageView genericIcon = (ImageView) actionBar.getCustomView()
					.findViewById(R.id.generic_icon);

			if (genericIcon != null) {
				genericIcon.setImageResource(R.drawable.add);
				genericIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MemberGeoFenceActivity.this,
								CreateGeofenceActivity.class);
						// Request code 0 makes onActivityResult reload the list when the child
						// activity returns RESULT_OK.
						startActivityForResult(intent, 0);
					}

				});
			}

		}

		ImageView image_view = (ImageView) findViewById(R.id.member_photo);
		if (image_view != null) {
			try {

				// Has its own catch, so a failure loading the member photo is only printed and
				// does not reach the outer error reporting.
				ImageFetcher imageFetcher = CcxGlobals.getInstance()
						.getImageFetcher();
				imageFetcher.setImageFormat(ImageWorker.ImageFormat.REGULAR);

				// The icon URL is taken from the members' URL array at the selected member's
				// index.
				String imgURL = CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals
						.getInstance().getSelectedMemberIdx()];
				imageFetcher.loadImage(imgURL, image_view);

				image_view.setScaleType(ImageView.ScaleType.FIT_XY);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
	}
	catch(Exception ex){
		String errorText = ""; 
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		errorText = sw.toString();
		
		// Posts the stack trace as the body, with the user number (carriage returns, line feeds
		// and tabs stripped) as the "mn" query parameter.
		new LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+",""),"POST", null,null,errorText,TAG).execute();
	}
		
	}

	@Override
	protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request code 0 is used both for creating a fence (action bar icon) and for editing one
	    // (row edit button). Either way the map is cleared and the whole list is fetched again,
	    // but only when the child activity returned RESULT_OK.
	    if (requestCode == 0) {
	    	if (resultCode == RESULT_OK) {
	    		mMap.clear();
	    		memberGeoFenceListTask = new GetGeoFenceTask("");
	    		memberGeoFenceListTask.execute((Void) null);
	    	}
	    }
	}

	/**
	 * Shows or hides the progress UI.
	 */
	private void showProgress(final boolean show) {

		// The progress view may be absent from the layout, so every change is guarded; when hidden
		// its background is made transparent.
		if (mProgressView != null) {
			mProgressView.setEnabled(show);
			mProgressView.setFocusable(show);
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView
					.setBackgroundColor(show ? mProgressView
							.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
		}
	}

	@Override
	public void onGeofenceEdit(int position, boolean inOut, String name,
			boolean geofenceInOut) {
		try{
		// Only geofenceInOut is forwarded as the new geofenceinout flag; position indexes data and
		// the task looks the fence up there when it runs.
		saveTask = new SetGeoFenceTask(position, "edit", name, geofenceInOut);
		saveTask.execute((Void) null);
		}
		catch(Exception ex){
			String errorText = ""; 
			
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			errorText = sw.toString();
			
			new LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+",""),"POST", null,null,errorText,TAG).execute();
		}
	}

	/**
	 * Posts one fence's JSON back with an action: "edit" sets name and geofenceinout, "delete",
	 * "disable" and "enable" set status to -1, 0 and 1, and any other action sends only the new
	 * timestamp and geometry. Built by position, the fence is read from data when the task runs;
	 * built from a GeoFence, it is found later with indexOf, so a list reloaded in between does
	 * not move the change to another row.
	 */
	public class SetGeoFenceTask extends AsyncTask<Void, Void, Boolean> {
		int position = -1;
		String result = null;
		private Exception e = null;
		private JSONObject geoItem = null;
		private GeoFence geoFence = null;
		String action;
		String name;
		boolean inOut;
		int status;

		SetGeoFenceTask(int position, String action) {
			this.position = position;
			this.action = action;
		}

		SetGeoFenceTask(int position, String action, String name, boolean inOut) {
			this.position = position;
			this.action = action;
			this.name = name;
			this.inOut = inOut;
		}

		SetGeoFenceTask(GeoFence geoFence, String action) {
			this.geoFence = geoFence;
			if (geoFence != null)
				this.geoItem = geoFence.getOriginal();
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			String webServiceUrl = getString(R.string.SetUserGeoFence)
					+ "?userid=" + selectedUserId;
			// Fallbacks for the position-based constructors, which supply neither the JSON nor the
			// fence.
			if (this.geoItem == null)
				this.geoItem = data.get(position).getOriginal();
			if (this.geoFence == null) {
				this.geoFence = data.get(position);
			}
			try {
				if (action.equals("edit")) {
					geoItem.put("name", this.name);
					geoItem.put("geofenceinout", this.inOut);
				} else if (action.equals("delete")) {
					geoItem.put("status", -1);
				} else if (action.equals("disable")) {
					geoItem.put("status", 0);
				} else if (action.equals("enable")) {
					geoItem.put("status", 1);
				}
				// Calendar.MONTH is zero-based (March gives 2); GetGeoFenceTask passes the same
				// value to GregorianCalendar, which also counts months from 0, so the round trip
				// keeps the date.
				JSONObject updateTime = new JSONObject();
				Calendar cal = Calendar.getInstance();
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
				int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
				int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
				int minutes = cal.get(Calendar.MINUTE);
				int seconds = cal.get(Calendar.SECOND);
				updateTime.put("year", year);
				updateTime.put("month", month);
				updateTime.put("dayOfMonth", dayOfMonth);
				updateTime.put("hourOfDay", hourOfDay);
				updateTime.put("minute", minutes);
				updateTime.put("second", seconds);
				geoItem.put("updatetime", updateTime);
				int CircleOrPolygon = geoFence.getCircleOrPolygon();
				String geoFenceXML = "";

				// A circle is sent as "lat,lng,radius,uom", e.g. centre 12.5,77.6 with radius 2.0
				// in K gives "12.5,77.6,2.0,K"; a polygon as a flat "lat,lng,lat,lng,..." list
				// with no trailing comma, so three vertices give six numbers and five commas.
				if (CircleOrPolygon == 0) {
					LatLng geoCenter = Utilities.getGeoLatLng(geoFence
							.getCenter());
					double geoRadius = geoFence.getRadius();
					String uom = geoFence.getUoM();
					geoFenceXML = String.valueOf(geoCenter.latitude)
							+ ","
							+ String.valueOf(geoCenter.longitude)
							+ ",";
					geoFenceXML += String.valueOf(geoRadius)+","+uom;

				} else {
					ArrayList<LatLng> geopoints = Utilities
							.getGeoLatLngs(geoFence.getGeofenceXML());
					for (int i = 0; i < geopoints.size(); i++) {

						geoFenceXML += String.valueOf(geopoints.get(i).latitude)
								+ "," + String.valueOf(geopoints.get(i).longitude);
						if (i != geopoints.size() - 1)
							geoFenceXML += ",";
					}

				}
				geoItem.put("geofenceXML", geoFenceXML);
				Log.d(TAG, geoFenceXML);
				result = Utilities.executeWebService(webServiceUrl, "POST",
						"application/json", "application/json",
						geoItem.toString(), TAG);
				// A JSON reply carrying both errorId and message becomes an exception so
				// onPostExecute shows it; replies that are not JSON objects count as success.
				if (result != null && result.trim().startsWith("{")) {
					JSONObject resultObj = new JSONObject(result.trim());
					if (resultObj.has("errorId") && resultObj.has("message"))
						throw new Exception(resultObj.getString("message"));
				}
			} catch (Exception ex) {
				this.e = ex;
			}
			// Always true; success or failure is carried by the stored exception instead.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			showProgress(false);
			saveTask = null;

			// On success the local list is updated in place instead of being fetched again.
			if (this.e == null) {
				if (action.equals("edit")) {
					mMap.clear();
					data.get(position).setName(name);
					data.get(position).setGeofenceinout(inOut);
					showGeoFence(data.get(position));

				} else if (action.equals("delete")) {
					mMap.clear();
					// Removal goes by object identity when the task was built from a fence;
					// afterwards every remaining fence is redrawn and the camera fits their
					// bounds, and an empty list leaves the map cleared.
					if (geoFence != null) {
						int index = data.indexOf(geoFence);
						if (index >= 0)
							data.remove(index);
					} else
						data.remove(position);
					if (!data.isEmpty()) {
						builder = new LatLngBounds.Builder();
						for (GeoFence fence : data) {
							drawGeoFence(fence);
						}

						CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(
								builder.build(), mapZoomLevel);
						mMap.moveCamera(cu);
					}

				} else if (action.equals("disable")) {
					// indexOf returns -1 when the fence is no longer in data (for example after a
					// reload), and then nothing is changed or drawn.
					int newposition = position;
					if (geoFence != null)
						newposition = data.indexOf(geoFence);
					if (newposition >= 0) {
						data.get(newposition).setStatus(0);
						mMap.clear();
						showGeoFence(data.get(newposition));
					}
				} else if (action.equals("enable")) {
					int newposition = position;
					if (geoFence != null)
						newposition = data.indexOf(geoFence);
					if (newposition >= 0) {
						data.get(newposition).setStatus(1);
						mMap.clear();
						showGeoFence(data.get(newposition));
					}
				}

				// Refreshes the rows, which read the same list object that was just changed.
				adaptor.notifyDataSetChanged();

			} else {
				Toast.makeText(MemberGeoFenceActivity.this,
						"Error Occurred: " + this.e.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Fetches all geofences of the selected user with a GET and rebuilds the list and map from the
	 * reply.
	 */
	public class GetGeoFenceTask extends AsyncTask<Void, Void, Boolean> {

		String result = null;
		String param;
		private Exception e = null;

		GetGeoFenceTask(String param) {
			this.param = param;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String webServiceUrl = "";

			webServiceUrl = getString(R.string.GetUserGeoFence) + "?userid="
					+ selectedUserId;

			try {
				result = Utilities.executeWebService(webServiceUrl, "GET",
						null, null, null, TAG);
			} catch (Exception ex) {
				this.e = ex;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// The list and adapter are emptied before parsing, so stale rows disappear even when
			// the request fails.
			data = new ArrayList<GeoFence>();
			adaptor = new GeoListAdapter(MemberGeoFenceActivity.this, data);
			member_geofence_list.setAdapter(adaptor);
			memberGeoFenceListTask = null;
			// Expected XML: for a circle, Center (with PointX and PointY) and Radius (with Value
			// and UoM) below the root element; for a polygon, Point elements each holding PointX
			// and PointY.
			String centerXMLTag = "Center";
			String radiusXMLTag = "Radius";
			String pointXMLTag = "Point";
			String pointXXMLTag = "PointX";
			String pointYXMLTag = "PointY";
			String scalarXMLTag = "Value";
			String unitOfXMLTag = "UoM";
			try {
				// Rethrows a network failure so it is reported by the catch blocks below rather
				// than by the "Service Not Available" toast.
				if (this.e != null) {
					throw this.e;
				}
				// No reply: the member's location is shown and progress is hidden here, because
				// the early return skips the call at the end.
				if (this.result == null)

				{
					Toast.makeText(mContext,
							"Service Not Available...",
							Toast.LENGTH_LONG).show();
					setMapToCurrentLocation();
					showProgress(false);
					return;
				} else {
					this.result = this.result.trim();
				}

				// Spaces are removed first, so "[ ]" and "{ }" also count as an empty result.
				if (this.result.replaceAll(" ", "").equals("[]")
						|| this.result.replaceAll(" ", "").equals("{}")) {
					setMapToCurrentLocation();
					Toast.makeText(
							mContext,
							"No Geofence(s) found for user...",
							Toast.LENGTH_LONG).show();
				} else if (this.result.trim().charAt(0) == '[') {
					JSONArray json_data = new JSONArray(this.result);
					// Declared outside the loop and not reset per entry, so every GeoFence
					// receives the latest circle values and the latest point list seen so far,
					// whichever type it is.
					ArrayList<CcxLatLng> ccxLatLngs = null;
					CcxLatLng ccxLatLng = null;
					double radius = 0;
					String uom="";
					for (int i = 0; i < json_data.length(); i++) {
						// Each entry has its own catch: a missing key or unparsable number skips
						// only that entry and the rest still load.
						try {
							JSONObject geo_info = json_data.getJSONObject(i);
							int Id = geo_info.getInt("id");
							String Userid = geo_info.getString("userid");
							String Name = geo_info.getString("name");
							int CircleOrPolygon = geo_info
									.getInt("CircleOrPolygon");
							String geoFenceXML = geo_info.getString("geofenceXML");
							int Status = geo_info.getInt("status");
							JSONObject updatetime = geo_info
									.getJSONObject("updatetime");

							boolean geofenceinout = geo_info
									.getBoolean("geofenceinout");
							// The timestamp is read before the XML checks, so an entry without
							// updatetime fails into the catch and is skipped.
							int year = updatetime.getInt("year");
							int month = updatetime.getInt("month");
							int dayOfMonth = updatetime.getInt("dayOfMonth");
							int hourOfDay = updatetime.getInt("hourOfDay");
							int minute = updatetime.getInt("minute");
							int second = updatetime.getInt("second");
							// Fences without a boundary description are skipped
							if (geoFenceXML == null) {
								continue;
							}
							geoFenceXML = geoFenceXML.trim();
							if (geoFenceXML.isEmpty()) {
								continue;
							}

							Document doc = Utilities
									.getDomElement(geoFenceXML);
							NodeList nl;

							// 0 means circle; any other value is parsed as a polygon.
							if (CircleOrPolygon == 0) {
								// The first child of the document is cast to Element, and the
								// first Center and first Radius found below it are used.
								Element e = (Element) doc.getFirstChild();
								NodeList centerNodeList = e.getElementsByTagName(centerXMLTag);
								
								Element centerElement = (Element) centerNodeList
										.item(0);
								double xCenter = Double
										.parseDouble(Utilities.getValue(
												centerElement, pointXXMLTag));
								double yCenter = Double
										.parseDouble(Utilities.getValue(
												centerElement, pointYXMLTag));

								
								ccxLatLng = new CcxLatLng(xCenter, yCenter);
								
								NodeList nl2 = e
										.getElementsByTagName(radiusXMLTag);
								Element radiusElement = (Element) nl2.item(0);

								radius = Double.parseDouble(Utilities
										.getValue(radiusElement, scalarXMLTag));
								uom = Utilities.getValue(radiusElement,
										unitOfXMLTag);
								
								
							} else {
								/**
								 * Points exist as Point elements and within
								 * each Point element exists the latitude
								 * (PointX) and longitude (PointY)
								 **/

								nl = doc.getElementsByTagName(pointXMLTag);

								ccxLatLngs = new ArrayList<CcxLatLng>();
								for (int j = 0; j < nl.getLength(); j++) {
									Element e = (Element) nl.item(j);

									double xCenter = Double
											.parseDouble(Utilities.getValue(e,
													pointXXMLTag));
									double yCenter = Double
											.parseDouble(Utilities.getValue(e,
													pointYXMLTag));

									ccxLatLngs
											.add(new CcxLatLng(xCenter, yCenter));

								}
							}
							// geo_info is kept in the GeoFence so SetGeoFenceTask can later modify
							// and send that same JSON.
							data.add(new GeoFence(Id, Userid, Name,
									CircleOrPolygon, ccxLatLngs, Status,
									new GregorianCalendar(year, month,
											dayOfMonth, hourOfDay, minute,
											second), geofenceinout,
											ccxLatLng,uom,geo_info,radius,true));

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					// Drawing and camera moves happen only when at least one entry parsed;
					// otherwise the member's location is shown.
					if (!data.isEmpty()) {

						adaptor = new GeoListAdapter(MemberGeoFenceActivity.this,data);
						member_geofence_list.setAdapter(adaptor);
						builder = new LatLngBounds.Builder();

						for (GeoFence fence : data) {
							drawGeoFence(fence);
						}
						// The camera goes to the last fence in the list: a circle's centre or a
						// polygon's first vertex, as in showGeoFence.
						GeoFence selectedGeoFenceForCamera = null;
						if (!data.isEmpty())
							selectedGeoFenceForCamera = data.get(data.size() - 1);
						if (selectedGeoFenceForCamera != null) {
							
							if (selectedGeoFenceForCamera.isGeofenceinout()) {
								zoneFillColor = Utilities.GEOFENCE_UNSAFE_ZONE_COLOR;
							} else {
								zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
							}
							LatLng centerLatLng = null;
							if (selectedGeoFenceForCamera.getCircleOrPolygon() == 0) { // circle
								selectedGeoFenceForCamera.getRadius();
								centerLatLng = Utilities
										.getGeoLatLng(selectedGeoFenceForCamera
												.getCenter());

							} else { // polygon
								ArrayList<LatLng> latlngs = new ArrayList<LatLng>();
								if (selectedGeoFenceForCamera.getGeofenceXML() != null) {

									latlngs = Utilities
											.getGeoLatLngs(selectedGeoFenceForCamera
													.getGeofenceXML());
								}
								if (!latlngs.isEmpty()) {

									centerLatLng = latlngs.get(0);
								}

							}

							if (centerLatLng != null && mMap != null) {

								// Jumps to the point, then animates zoomTo over 4 milliseconds.
								mMap.moveCamera(CameraUpdateFactory
										.newLatLngZoom(centerLatLng, mapZoomLevel));
								mMap.animateCamera(
										CameraUpdateFactory.zoomTo(mapZoomLevel),
										4, null);

							}
						}
					} else {
						setMapToCurrentLocation();
					}

				} else {
					// The map is centred on the member before the error object is read, so it is
					// set even when the JSON parse throws.
					setMapToCurrentLocation();
					JSONObject resultObj = new JSONObject(this.result);
					if (resultObj.has("errorId") && resultObj.has("message")) {
						resultObj.getString("errorId");
						String serverErrorMsg = resultObj.getString("message");
						// A non-empty message is trimmed and shown as sent by the server.
						if (serverErrorMsg != null &&
								!serverErrorMsg.isEmpty()) {
							serverErrorMsg = serverErrorMsg.trim();

							Toast.makeText(mContext,
									serverErrorMsg,
									Toast.LENGTH_LONG).show();
						} else if (!serverErrorMsg
								.startsWith("exceptions.managedexceptions")) {
							Toast.makeText(mContext,
									"System Error. Get User GeoFence Failed...",
									Toast.LENGTH_LONG).show();
						}
					}
				}

			} catch (JSONException e1) {
				String errorText = ""; 
				
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e1.printStackTrace(pw);
				// The raw reply is appended to the logged stack trace so the unparsable JSON can
				// be inspected.
				errorText = sw.toString()+"\n JSON Object = "+this.result;
				
				new LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+",""),"POST", null,null,errorText,TAG).execute();
				
			} catch (Exception e2) {
				String errorText = ""; 
				
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e2.printStackTrace(pw);
				errorText = sw.toString();
				
				new LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+",""),"POST", null,null,errorText,TAG).execute();
				
			}
			// Reached on every path except the null-reply early return, which hides progress
			// itself.
			showProgress(false);
		}
	}

	private void drawGeoFence(GeoFence fence) {
		if (fence.isGeofenceinout()) {
			zoneFillColor = Utilities.GEOFENCE_UNSAFE_ZONE_COLOR;
		} else {
			zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
		}

		
		
		if (fence.getCircleOrPolygon() == 0) { // circle
			double radius = fence.getRadius();
			// Radius unit "K" (any case) is scaled by 1000, since CircleOptions takes metres: 2.5
			// K becomes 2500; any other unit is used unchanged.
			if (fence.getUoM().equalsIgnoreCase("K")){
				radius *=1000;
			}
			LatLng fenceLatLng = Utilities.getGeoLatLng(fence
					.getCenter());
			drawCircle(fenceLatLng, radius);

		} else {
			ArrayList<LatLng> latlngs = Utilities.getGeoLatLngs(fence
					.getGeofenceXML());

			drawPolygon(latlngs);
		}
	}

	/**
	 * Adds a marker at the centre and includes only the centre in the bounds, so a large circle
	 * can extend past a camera fitted to those bounds; stroke and fill share zoneFillColor.
	 */
	private void drawCircle(LatLng latLng, double radius) {
		markerOptions.position(latLng);
		mMap.addMarker(markerOptions);
		builder.include(latLng);
		CircleOptions circleOptions = new CircleOptions().center(latLng)
				.radius(radius).strokeColor(zoneFillColor)
				.fillColor(zoneFillColor);
		mMap.addCircle(circleOptions);
	}

	/**
	 * Adds a marker at each vertex and includes every vertex in the bounds; the map closes the
	 * polygon between the last and first points.
	 */
	private void drawPolygon(ArrayList<LatLng> latlngs) {
		options = new PolylineOptions();
		for (LatLng latLng : latlngs) {
			builder.include(latLng);
			markerOptions.position(latLng);
			mMap.addMarker(markerOptions);
		}
		options.addAll(latlngs);

		PolygonOptions polyOptions = new PolygonOptions().addAll(latlngs)
				.strokeColor(zoneFillColor).fillColor(zoneFillColor);
		mMap.addPolygon(polyOptions);

	}

	/**
	 * Draws one fence and centres the camera on the circle's centre or the polygon's first vertex,
	 * not on its bounds; callers clear the map first. Any exception is only printed.
	 */
	private void showGeoFence(GeoFence fence) {
		try {

			// drawGeoFence includes points in builder, so it must exist before the call below.
			builder = new LatLngBounds.Builder();

			if (fence.isGeofenceinout()) {
				zoneFillColor = Utilities.GEOFENCE_UNSAFE_ZONE_COLOR;
			} else {
				zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
			}
			LatLng centerLatLng = null;
			
			if (fence.getCircleOrPolygon() == 0) { // circle
				double radius = fence.getRadius();
				
				centerLatLng = Utilities.getGeoLatLng(fence
						.getCenter());
				
			} else { //polygon
				ArrayList<LatLng> latlngs = new ArrayList<LatLng>();
				if (fence.getGeofenceXML() != null) {
					
					latlngs = Utilities.getGeoLatLngs(fence
							.getGeofenceXML());
				}
				if (!latlngs.isEmpty()) {
					
					centerLatLng = latlngs.get(0);
				}

			}
			drawGeoFence(fence);
			if (centerLatLng != null && mMap != null) {
				
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						centerLatLng, mapZoomLevel));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoomLevel),
						4, null);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
	@Override
	public boolean onNavigateUp(){
	    finish();
	    return true;
	}
	
	
	/**
	 * Centres the map on the selected member's latest position with a "man" marker; a null or
	 * blank coordinate becomes 0, and a non-numeric string throws NumberFormatException to the
	 * caller.
	 */
	private void setMapToCurrentLocation() {
		
		String strLatitude = CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude");
		String strLongitude = CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude");		
		double latitude =  strLatitude == null || strLatitude.trim().isEmpty() ? 0:Double.parseDouble(strLatitude);
		double longitude =  strLongitude == null || strLongitude.trim().isEmpty() ? 0:Double.parseDouble(strLongitude);
		
		LatLng cLocation = new LatLng(latitude, longitude);
		
		mMap.addMarker(new MarkerOptions().position(cLocation).title(CcxGlobals.getInstance().getSelectedMemberUserId())
				.snippet("Current Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.man)));

		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cLocation, mapZoomLevel));
		mMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoomLevel),
				4, null);
	}
	
	/**
	 * Sends an error report to the log service and then shows the generic error toast. The full
	 * constructor turns the body string into bytes with getBytes; the other constructors leave the
	 * body null and the method GET.
	 */
	private class LogErrorEventHandler extends AsyncTask<Void,Void,Boolean> {
		private String result = null;
		private String webServiceUrl = "";
		private Exception e = null;
		String webMethod = "GET";
		String contentType = null;
		String acceptType = null;
		String param;
		String TAG;
		byte[] bodyData = null;
		public LogErrorEventHandler(){
			
		}		
		
		public LogErrorEventHandler(String webServiceUrl,String param,String TAG){
			this.webServiceUrl = webServiceUrl;
			this.param = param;
			this.TAG = TAG;
		}
		
		public LogErrorEventHandler(String webServiceUrl,String param,String webMethod,String contentType,String acceptType,String bodyData, String TAG){
			this.webServiceUrl = webServiceUrl;
			this.param = param;
			this.TAG = TAG;
			this.webMethod =webMethod;
			this.contentType = contentType;
			this.acceptType = acceptType;
			this.bodyData = bodyData.getBytes();
		}
		
		@Override
		protected void onPreExecute() {
			
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// The request URL is the service URL followed by "?" and the already encoded parameter
			// string.
			String url = webServiceUrl + "?" + param;
			try{
				result = Utilities.executeWebServiceCall(url,webMethod,contentType,acceptType,bodyData, TAG);
			}
			catch(Exception ex){
				e = ex;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			
			// Runs whether or not the request succeeded; the server reply, or an empty string when
			// there is none, is appended below the generic message.
			serverErrorId = getResult();
			if(serverErrorId == null || serverErrorId == ""){
				serverErrorId = "";
			}
			
			Toast.makeText(mContext, mContext.getString(R.string.generic_system_error_message) + "\n"+serverErrorId, Toast.LENGTH_LONG).show();
				
		}
		
		public String getResult(){
			return result;
		}
		
		public String getError(){
			return e.getMessage();
		}
		
	}

	/**
	 * Builds one row per fence with name, update time, an icon for shape, status and
	 * geofenceinout, and edit, delete and enable/disable buttons. action_geofence and
	 * action_geofence_position are overwritten on every getView and end up holding the last row
	 * bound; the listeners use the captured fence instead.
	 */
	class GeoListAdapter extends BaseAdapter {
		protected int action_geofence_position = 0;
		private ImageView deleteBtn;
		private ImageView editBtn;
		private ImageView enable_disable_btn;
		protected GeoFence action_geofence = null;
		/** The inflater used to inflate the XML layout */
		private LayoutInflater inflater = null;
		List<GeoFence> data;
		Context context;

		public GeoListAdapter(Context context, List<GeoFence> elements) {

			this.context = context;
			data = elements;

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {

			return data.size();
		}

		@Override
		public Object getItem(int position) {

			return data.get(position);
		}

		@Override
		public long getItemId(int position) {

			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflate the item layout if needed
			View itemLayout = convertView;
			// Recycled rows are reused; every listener is set again on each bind so a reused view
			// acts on the fence it now shows.
			if (itemLayout == null) {
				itemLayout = inflater.inflate(R.layout.geofence_item, null);
			}
			TextView geoFenceNameTV = (TextView) itemLayout
					.findViewById(R.id.geoFenceName);
			TextView datetime = (TextView) itemLayout
					.findViewById(R.id.dateTime);
			ImageView geoFenceImage = (ImageView) itemLayout
					.findViewById(R.id.geoFenceImage);
			editBtn = (ImageView) itemLayout.findViewById(R.id.editBtn);
			deleteBtn = (ImageView) itemLayout.findViewById(R.id.deleteBtn);
			enable_disable_btn = (ImageView) itemLayout
					.findViewById(R.id.enable_disable_btn);
			action_geofence = data.get(position);
			final GeoFence fence = data.get(position);
			action_geofence_position = position;
			if (editBtn != null) {
				editBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context,
								CreateGeofenceActivity.class);
						// The whole fence goes to CreateGeofenceActivity; request code 0 makes
						// onActivityResult reload the list on RESULT_OK.
						intent.putExtra("SelectedGeoFence", fence);
						startActivityForResult(intent, 0);
					}
				});
			}

			if (deleteBtn != null) {
				deleteBtn.setOnClickListener(new View.OnClickListener() {

					public void onClick(View imageView) {

						// Deletion runs only after confirmation, and the task is built from the
						// fence so it is found by identity when the reply arrives.
						new AlertDialog.Builder(MemberGeoFenceActivity.this)
								.setTitle("Remove Geo-Fence")
								.setMessage(
										"Are you sure you want to remove this geo-fence? You will not get notifications for this geo-fence anymore!")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												saveTask = new SetGeoFenceTask(
														fence, "delete");
												saveTask.execute((Void) null);
											}
										}).setNegativeButton(android.R.string.no, null).show();

					}

				});

			}

			if (enable_disable_btn != null) {
				enable_disable_btn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View imageView) {
						
						// Status 1 asks for confirmation before disabling, status 0 enables at
						// once, and any other status does nothing.
						if(fence.getStatus() == 1) {
							
							new AlertDialog.Builder(MemberGeoFenceActivity.this)
							.setTitle("Disable Geo-Fence")
							.setMessage("Are you sure you want to disable this geo-fence? You will not get notifications for this geo-fence anymore!")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes , new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int which) {
									saveTask = new SetGeoFenceTask(fence,"disable");
									saveTask.execute((Void)null);
								}
							}).setNegativeButton(android.R.string.no, null).show();
						}
						else if(fence.getStatus() == 0){
							saveTask = new SetGeoFenceTask(fence,"enable");
							saveTask.execute((Void)null);
						}
					}
				});
			}

			geoFenceNameTV.setText(fence.getName());
			// The update time is formatted with the Utilities formatter and upper-cased.
			datetime.setText(Utilities.HHMMAP__DDMMMYYYY_DASH.format(
					fence.getDate().getTime()).toUpperCase());
			// This also changes the shared zoneFillColor used by later map drawing.
			if (fence.isGeofenceinout()) {
				zoneFillColor = Utilities.GEOFENCE_UNSAFE_ZONE_COLOR;
			} else {
				zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
			}

			// Here only value 1 counts as polygon; an active fence shows red when geofenceinout is
			// true and green otherwise, and any other status shows grey.
			if (fence.getCircleOrPolygon() == 1) {
				if (fence.getStatus() == 1) {
					if (fence.isGeofenceinout()) {
						geoFenceImage.setImageResource(R.drawable.polygon_pin_red);
					} else {
						geoFenceImage.setImageResource(R.drawable.polygon_pin_green);
					}

				} else {
					geoFenceImage.setImageResource(R.drawable.polygon_pin_grey);
				}
			} else {
				if (fence.getStatus() == 1) {
					if (fence.isGeofenceinout()) {
						geoFenceImage.setImageResource(R.drawable.circle_pin_red);
					} else {
						geoFenceImage.setImageResource(R.drawable.circle_pin_green);
					}

				} else {
					geoFenceImage.setImageResource(R.drawable.circle_pin_grey);
				}
			}
			// An active fence shows the "clear" icon on the toggle button; any other status shows
			// the "enable" icon.
			if (fence.getStatus() == 1) {
				enable_disable_btn.setImageResource(R.drawable.clear);
			} else {
				enable_disable_btn.setImageResource(R.drawable.enable);
			}

			return itemLayout;
		}
	}

}
