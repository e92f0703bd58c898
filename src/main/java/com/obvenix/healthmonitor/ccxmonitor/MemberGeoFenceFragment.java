/*
 * Shows the selected member's geofences as a list and on a Google map, and lets the user add,
 * edit, delete, enable or disable them. On view creation a GetGeoFenceTask fetches the member's
 * fences from a web service, parses each item's XML shape into GeoFence objects in the shared data
 * list, binds them through GeoListAdapter and draws them while growing the shared LatLngBounds
 * builder. Row buttons and the edit callback start a SetGeoFenceTask, which posts the fence's JSON
 * with a changed status, name or in/out flag and then updates data, the map and the adapter. Setup
 * and loading failures are posted as stack traces by LogErrorEventHandler, which then shows an
 * error toast.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.Activity;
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

import androidx.fragment.app.Fragment;

import com.obvenix.healthmonitor.ccxmonitor.entity.CcxLatLng;
import com.obvenix.healthmonitor.ccxmonitor.entity.GeoFence;
import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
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
 * @description: Setting the configuration and Getting the data from the server link
 * 
 */
public class MemberGeoFenceFragment extends Fragment implements EditGeofenceFragment.OnGeofenceEditListener  {
	/**
	 * Used as the log tag and passed along to every web service call and error report.
	 */
	private static final String TAG = MemberGeoFenceFragment.class.getSimpleName();

	/**
	 * The running list fetch; it is cancelled and replaced on refresh, cleared in onDestroyView,
	 * and set to null once its onPostExecute starts.
	 */
	private GetGeoFenceTask memberGeoFenceListTask = null;
	/**
	 * The most recent update task; its onPostExecute sets this back to null.
	 */
	private SetGeoFenceTask saveTask = null;
	private ListView member_geofence_list = null;
	private String selectedUserId;
	private Context mContext;
	private View mProgressView;
	private View viewActionBar;
	/**
	 * Shared by the adapter, the row click handler and both tasks, so list positions index it
	 * directly; each finished fetch replaces it with a new list.
	 */
	private List<GeoFence> data;
	private GeoListAdapter adaptor;
	private RecyclingImageView selectedmemberimageview = null;
	private TextView usernameview = null;
	private TextView textviewTitle = null;
	/**
	 * Collects every drawn point, since drawCircle and drawPolygon include into it; it must be
	 * created before either runs, so showGeoFence, the delete branch and the fetch each make a new
	 * one.
	 */
	private LatLngBounds.Builder builder;
	/**
	 * One MarkerOptions is reused for all markers; its position is overwritten just before each
	 * addMarker call.
	 */
	private MarkerOptions markerOptions;
	private PolylineOptions options;

	/**
	 * Set from each fence's in/out flag just before drawing; true selects the unsafe colour and
	 * false the safe colour.
	 */
	private int zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
	/**
	 * Used as the zoom for newLatLngZoom and zoomTo, and also passed as the pixel padding to
	 * newLatLngBounds after a delete.
	 */
	private int mapZoomLevel=15;

	/**
	 * Holds the last error report's response text, which is appended to the error toast.
	 */
	private String serverErrorId = "";
	private static final String IMAGE_CACHE_DIR = "images";
	/**
	 * Stays null until onCreateView reads it from the map fragment.
	 */
	private GoogleMap mMap = null;


	/**
	 * Inflates the list layout, wires list clicks and the add button, loads the member photo and
	 * starts the first geofence fetch.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_geo_fence_list,
				container, false);
		mContext = getActivity();

		// Any exception during setup is posted as a stack trace to the LogIssue endpoint, and the
		// root view is still returned.
		try {
			member_geofence_list = (ListView)rootView.findViewById(R.id.geoList);
			mProgressView = rootView.findViewById(R.id.progressbar);
			registerForContextMenu(member_geofence_list);
			member_geofence_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
					// Clears the map so only the tapped fence is shown; showGeoFence then redraws
					// it with a fresh bounds builder.
					mMap.clear();

					GeoFence fence = data.get(position);
					showGeoFence(fence);

	            }
	        });

			// The selected member id is read once here, and both tasks build their request URLs
			// from it.
			selectedUserId = CcxGlobals.getInstance().getSelectedMemberUserId();

			// The map fragment is looked up through the activity's fragment manager, so it belongs
			// to the activity layout rather than to this fragment.
			SupportMapFragment fm = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.geoFenceMap);
			mMap = fm.getMap();

			markerOptions = new MarkerOptions();

			// The empty parameter does not affect the URL, which is built only from
			// selectedUserId.
			memberGeoFenceListTask = new GetGeoFenceTask("");
			memberGeoFenceListTask.execute((Void)null);

	    	ActionBar bar = CcxActionBar.getActionBar(getActivity(), 
	    			R.layout.application_ccxactionbar, "F-Geo Fence");
	    	
	    	if(bar != null){
	    		bar.setDisplayUseLogoEnabled(false);
	    		bar.setDisplayHomeAsUpEnabled(false);
	    		
	    		ImageView refresh = (ImageView)bar.getCustomView()
						.findViewById(R.id.generic_icon);
				if(refresh != null){
					// The action bar's generic icon is turned into an add button.
					refresh.setImageResource(R.drawable.add);
					refresh.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Request code 0 matches onActivityResult, which reloads the list when
							// the new fence is saved.
							Intent addNewGeoFence = new Intent(mContext, CreateGeofenceActivity.class);
							startActivityForResult(addNewGeoFence, 0);
						}
					});			
				}
	    	}

			// Load member icon
			ImageView memberPhoto = (ImageView)rootView.findViewById(R.id.member_photo);
			if(memberPhoto != null){
				try {
					ImageFetcher mImageFetcher = CcxGlobals.getInstance()
							.getImageFetcher();
					mImageFetcher
							.setImageFormat(ImageWorker.ImageFormat.REGULAR);

					// The icon URL is chosen by the selected member index from the global URL
					// array; any failure is only printed, so the rest of setup continues.
					mImageFetcher.loadImage(
							CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals
									.getInstance().getSelectedMemberIdx()],
							memberPhoto);
					memberPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
				} catch (Exception ex) {
					System.out.println(ex.getMessage());
				}

			}
		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			new LogErrorEventHandler(this.getActivity().getString(R.string.LogIssue), 
					"mn=" + CcxGlobals.getInstance().getContactMobileNumber(), "POST", null, null, exceptionAsString, TAG).execute();
		}

		
		return rootView;
	}

	/**
	 * Both the add button and a row's edit button launch with code 0; on RESULT_OK any running
	 * fetch is cancelled, the map cleared and the list fetched again, but only when the map
	 * exists.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 0 && resultCode == Activity.RESULT_OK && mMap != null) {
			if (memberGeoFenceListTask != null) {
				memberGeoFenceListTask.cancel(true);
			}
			mMap.clear();
			memberGeoFenceListTask = new GetGeoFenceTask("");
			memberGeoFenceListTask.execute((Void)null);
		}
	}

	@Override
	public void onDestroyView() {
		// Cancelling the task means AsyncTask skips onPostExecute, so the task does not touch
		// views after they are gone.
		if (memberGeoFenceListTask != null) {
			memberGeoFenceListTask.cancel(true);
			memberGeoFenceListTask = null;
		}
		super.onDestroyView();
	}

	/**
	 * Shows or hides the progress UI.
	 */
	private void showProgress(final boolean show) {

		// When shown, the view is enabled, focusable and given its drawing cache background
		// colour; when hidden it is gone, disabled and transparent.
		if(mProgressView != null){
			mProgressView.setEnabled(show);
			mProgressView.setFocusable(show);
			mProgressView.setVisibility(show? View.VISIBLE : View.GONE);
			mProgressView.setBackgroundColor(show? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);

		}
	}
	
	/**
	 * Receives an edit from EditGeofenceFragment and starts an "edit" save for the fence at that
	 * position in data; the new name and in/out flag are applied locally only after the server
	 * accepts them.
	 */
	@Override
	public void onGeofenceEdit(int position, boolean inProgress, String name, boolean inOut) {
		try{

			saveTask = new SetGeoFenceTask(position, "edit", name, inOut);
			saveTask.execute((Void) null);
		}catch (Exception ex) {
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			new LogErrorEventHandler(this.getActivity().getString(R.string.LogIssue), 
					"mn=" + CcxGlobals.getInstance().getContactMobileNumber(), "POST", null, null, exceptionAsString, TAG).execute();
		}
	}
	
	/**
	 * Picks the zone colour, then draws a circle for shape 0 and a polygon for any other value.
	 */
	private void drawGeoFence(GeoFence fence){
		
		if(fence.isGeofenceinout()){
			zoneFillColor = Utilities.GEOFENCE_UNSAFE_ZONE_COLOR; 
		}
		else{
			zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR; 
		}
		
		if(fence.getCircleOrPolygon() == 0){
			double radius = fence.getRadius();
			// A "K" unit, in any case, is read as kilometres and converted to the metres
			// CircleOptions expects: radius 2.5 with unit K becomes 2500; any other unit is used
			// as it stands.
			if (fence.getUoM().equalsIgnoreCase("K"))
				radius = radius * 1000;

			drawCircle(Utilities.getGeoLatLng(fence.getCenter()),
					radius);
		} else {
			drawPolygon(Utilities.getGeoLatLngs(fence.getGeofenceXML()));
		}
	}
	
	/**
	 * Adds a marker at the centre and includes only the centre in the bounds, not the circle's
	 * extent; stroke and fill share the zone colour.
	 */
	private void drawCircle(LatLng point, double radius){
		
		mMap.addMarker(markerOptions.position(point));
		builder.include(point);
		
		CircleOptions circleOptions = new CircleOptions()
	    .center(point)   // set center
	    .radius(radius)   // set radius in meters
	    .strokeColor(zoneFillColor)
	    .fillColor(zoneFillColor);
		
		mMap.addCircle(circleOptions);
		
	}
	
	/**
	 * Every vertex gets a marker and is added to the bounds, then a polygon with the zone colour
	 * is drawn through the same points.
	 */
	private void drawPolygon(ArrayList<LatLng> points){
		
		options = new PolylineOptions();
		
		for (LatLng point : points){
			builder.include(point);
			this.mMap.addMarker(markerOptions.position(point));
		}
		
		options.addAll(points);

		PolygonOptions polygonOptions = new PolygonOptions().addAll(points)
				.strokeColor(zoneFillColor)
				.fillColor(zoneFillColor);

		mMap.addPolygon(polygonOptions);
	}
	
	/**
	 * Starts a fresh bounds builder, draws the fence and moves the camera to a focus point: the
	 * centre for a circle, the first vertex for a polygon.
	 */
	private void showGeoFence(GeoFence fence){
		
		try{
			LatLng center = null;
			double radius = 0.0;
			
			this.builder = new LatLngBounds.Builder();

			if(fence.isGeofenceinout()){
				zoneFillColor = Utilities.GEOFENCE_UNSAFE_ZONE_COLOR; 
			}
			else{
				zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR; 
			}
			
			if(fence.getCircleOrPolygon() == 0){
				radius = fence.getRadius();
				center = Utilities.getGeoLatLng(fence.getCenter());
			}
			else{

				ArrayList<LatLng> points = new ArrayList<LatLng>();
				// With null XML the list stays empty, so no focus point is found and the camera
				// does not move.
				if(fence.getGeofenceXML() != null){
					points = Utilities.getGeoLatLngs(fence.getGeofenceXML());
				}
				
				if(!points.isEmpty()){
					center = points.get(0);
				}
			}
			
			drawGeoFence(fence);
			
			// Jumps to the focus at the set zoom, then animates the zoom again over 4
			// milliseconds.
			if(center != null && mMap != null){
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, mapZoomLevel));
				mMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoomLevel), 4, null);
			}
		}
		catch(Exception ex){
			// Errors are only printed, so the map may be left partly drawn.
			ex.printStackTrace();
		}
	}
	

    /**
     * Posts an error report: the URL gets "?" plus the parameter, and the call uses the given
     * method, content types and body; its onPostExecute shows the generic error toast whether or
     * not the call worked.
     */
    private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> {

		private String result = null;
		private String param;
		private String webServiceUrl = "";
		private Exception e = null;
		private String TAG;
		private String webMethod = "GET";
		private String contentType = null;
		private String acceptType = null;
		private byte[] bodyData = null;

		public LogErrorEventHandler (){
		}
		
		public LogErrorEventHandler(String url, String param, String tag) {
			this.webServiceUrl = url;
			this.param = param;
			this.TAG = tag;
		}

		public LogErrorEventHandler(String url, String param, String webMethod, String contentType, String acceptType, 
				String payloadAsString, String tag) {
			this.webServiceUrl = url;
			this.param = param;
			this.TAG = tag;
			
			this.webMethod = webMethod;
			this.contentType = contentType;
			this.acceptType = acceptType;
			// The stack trace text becomes the request body, encoded with the platform default
			// charset.
			this.bodyData = payloadAsString.getBytes();
			
		}

		@Override
		protected void onPreExecute() {
			// Nothing will be done.
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// For reports from this fragment the query is "mn=" followed by the contact mobile
			// number from the globals.
			String url = this.webServiceUrl + "?" + param;

			try {
				result = Utilities.executeWebServiceCall(url, this.webMethod,
						this.contentType, this.acceptType, bodyData, this.TAG);

			} catch (Exception ex) {
				// A failed call is only stored; result stays null and the toast still appears.
				e = ex;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			
			// The response body is treated as the server error id; a null response becomes an
			// empty string, so the toast shows only the generic message.
			serverErrorId = this.getResult();

			serverErrorId = (serverErrorId != null && serverErrorId != ""?serverErrorId:"");
			Toast.makeText(mContext, mContext.getString(R.string.generic_system_error_message) + "\n" + serverErrorId, Toast.LENGTH_LONG).show();

		}

		public String getResult() {
			return result;
		}

		public String getError() {
			return e.getMessage();
		}
	}

    /**
     * Builds one row per fence with a shape icon, name, update time and edit, delete and
     * enable/disable buttons, each acting on that row's fence.
     */
    class GeoListAdapter extends BaseAdapter
	{
		private LayoutInflater inflater=null;
		Context context;
		List<GeoFence> data;
		private ImageView editBtn;
		private ImageView deleteBtn;
		private ImageView enable_disable_btn;

		/**
		 * These are overwritten on every getView, so they hold whichever row was bound last; the
		 * click handlers use their own captured fence instead.
		 */
		protected GeoFence action_geofence = null;
		protected int action_geofence_position = 0;
		
		public GeoListAdapter(Context ctx, List<GeoFence> data){
			this.context = ctx;
			this.data = data;
			inflater = (LayoutInflater)context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return this.data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the row position itself.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View vi = convertView;
			// A recycled row view is reused; a new one is inflated with no parent.
			if(vi == null)
				vi = inflater.inflate(R.layout.geofence_item, null);
			
			TextView nameText = (TextView)vi.findViewById(R.id.geoFenceName);
			TextView datetimeText = (TextView)vi.findViewById(R.id.dateTime);
			ImageView imageView = (ImageView) vi.findViewById(R.id.geoFenceImage);
			editBtn = (ImageView) vi.findViewById(R.id.editBtn);
			deleteBtn = (ImageView) vi.findViewById(R.id.deleteBtn);
			enable_disable_btn = (ImageView) vi.findViewById(R.id.enable_disable_btn);

			action_geofence = this.data.get(position);
			// Captured as final so each row's listeners act on that row's fence, even though the
			// button fields are rewritten for every row.
			final GeoFence fence = this.data.get(position);

			action_geofence_position = position;
			
			if(editBtn != null){
				editBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						Intent addNewGeoFence = new Intent(context, CreateGeofenceActivity.class);
						// The fence travels as the "SelectedGeoFence" extra, and request code 0
						// makes a successful save reload the list.
						addNewGeoFence.putExtra("SelectedGeoFence", fence);
						startActivityForResult(addNewGeoFence, 0);					
						
					}
				});				
			}
			
			if(deleteBtn != null){
				deleteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

				        new AlertDialog.Builder(getActivity())
				        .setTitle("Remove Geo-Fence")
				        .setMessage("Are you sure you want to remove this geo-fence? You will not get notifications for this geo-fence anymore!")
				        .setIcon(android.R.drawable.ic_dialog_alert)
				        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {

								// Once confirmed, the task posts the fence with status -1 and
								// removes it locally when the server accepts.
								saveTask = new SetGeoFenceTask(fence, "delete");
								saveTask.execute((Void) null);			        	
				            }
				        })
				        .setNegativeButton(android.R.string.no, null).show();

					}
				});				
			}

			if(enable_disable_btn != null){
				enable_disable_btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// Status 1 means active: disabling asks for confirmation, status 0 is
						// enabled at once without a dialog, and any other status does nothing.
						if(fence.getStatus()== 1){
							new AlertDialog.Builder(getActivity())
					        .setTitle("Disable Geo-Fence")
					        .setMessage("Are you sure you want to disable this geo-fence? You will not get notifications for this geo-fence anymore!")
					        .setIcon(android.R.drawable.ic_dialog_alert)
					        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int whichButton) {

									saveTask = new SetGeoFenceTask(fence, "disable");
									saveTask.execute((Void) null);			        	
					            }
					        })
					        .setNegativeButton(android.R.string.no, null).show();
						}
						else if(fence.getStatus() == 0){

							saveTask = new SetGeoFenceTask(fence, "enable");
							saveTask.execute((Void) null);			        	
						}
					}
				});				
			}
			
			nameText.setText(fence.getName());
			// The update time is formatted with the shared dash format and upper-cased.
			datetimeText.setText(Utilities.HHMMAP__DDMMMYYYY_DASH.format( fence.getDate().getTime()).toUpperCase());
			
			// This rewrites the shared zone colour as well, but every draw sets it again first.
			if(fence.isGeofenceinout()){
				zoneFillColor = Utilities.GEOFENCE_UNSAFE_ZONE_COLOR; 
			}
			else{
				zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR; 
			}
			
			int markerColorId = 0;
			
			// Shape 1 uses polygon pins and any other value circle pins; an active fence is red
			// when its in/out flag is true and green when false, and any status other than 1 is
			// grey.
			if(fence.getCircleOrPolygon() == 1){
				if(fence.getStatus()== 1){
					markerColorId = (fence.isGeofenceinout() ? R.drawable.polygon_pin_red : R.drawable.polygon_pin_green);
				} else {
					markerColorId = R.drawable.polygon_pin_grey;
				}		
				imageView.setImageResource(markerColorId);

			} else {
				if(fence.getStatus()== 1){
					markerColorId = (fence.isGeofenceinout() ? R.drawable.circle_pin_red : R.drawable.circle_pin_green);
				} else {
					markerColorId = R.drawable.circle_pin_grey;
				}		
				imageView.setImageResource(markerColorId);
			}
			
			// Active rows show the clear icon as the disable action, and all others show the
			// enable icon.
			if(fence.getStatus()== 1){
				enable_disable_btn.setImageResource(R.drawable.clear);
			} else {
				enable_disable_btn.setImageResource(R.drawable.enable);
			}
			
            return vi;
		}

	}

    /**
     * Sends one change to the server: the position constructors resolve the fence and its JSON
     * from data in doInBackground, while the fence constructor takes the JSON from getOriginal.
     */
    public class SetGeoFenceTask extends AsyncTask<Void, Void, Boolean> {

		int position = -1;
		int status;
		String action;
		String name;
		boolean inOut;
		
		String result = null;
		private Exception e = null;

		private JSONObject geoItem = null;
		private GeoFence geoFence = null;

		SetGeoFenceTask(int position, String geoFenceAction) {
			this.position = position;
			this.action = geoFenceAction;
		}

		SetGeoFenceTask(int position, String geoFenceAction, String name, boolean inOut) {
			this.position = position;
			this.action = geoFenceAction;
			this.name = name;
			this.inOut = inOut;
		}
		
		SetGeoFenceTask(GeoFence geoFence, String geoFenceAction) {
			this.geoFence = geoFence;
			if (this.geoFence != null) {
				this.geoItem = geoFence.getOriginal();
			}

			this.action = geoFenceAction;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			String url = getString(R.string.SetUserGeoFence) +
					"?userid=" + selectedUserId;

			// The fallback needs a valid position into data, which is why edits always pass one.
			if (this.geoItem == null)
				this.geoItem = data.get(position).getOriginal();

			if (this.geoFence == null)
				this.geoFence = data.get(position);

			try {
				// edit sets name and geofenceinout, delete sets status -1, disable 0 and enable 1;
				// any other action string changes no field but still posts.
				if(this.action.equals("edit")){
					this.geoItem.put("name",name);
					this.geoItem.put("geofenceinout",inOut);
				}
				else if(this.action.equals("delete")){
					this.geoItem.put("status",-1);
					
				}
				else if(this.action.equals("disable")){
					this.geoItem.put("status",0);
				}
				else if(this.action.equals("enable")){
					this.geoItem.put("status",1);
				}
				
				// The update time comes from the device clock, with Calendar's zero-based month
				// (March is sent as 2), the same value the fetch later passes to
				// GregorianCalendar.
				JSONObject update = new JSONObject();
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				int yearHour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				int second = calendar.get(Calendar.SECOND);

				update.put("year", year);
				update.put("month", month);
				update.put("dayOfMonth", day);
				update.put("hourOfDay", yearHour);
				update.put("minute", minute);
				update.put("second", second);
				
				this.geoItem.put("updatetime", update);
				
				// The shape is sent as flat comma text, not XML: a circle gives
				// "lat,lng,radius,UoM", e.g. "10.0,20.0,2.5,K", and a polygon gives its pairs
				// joined, e.g. two points give "1.0,2.0,3.0,4.0".
				String xml = null;

				if(this.geoFence.getCircleOrPolygon() == 0)
				{
					LatLng center = Utilities.getGeoLatLng(this.geoFence.getCenter());
					
					xml = center.latitude + "," + center.longitude + ","
							+ this.geoFence.getRadius() + ","
							+ this.geoFence.getUoM();
				}
				else
				{
					xml = "";
					ArrayList<LatLng> points = Utilities.getGeoLatLngs(this.geoFence.getGeofenceXML()); 
				    for (int i = 0; i < points.size(); i++) {
				    	xml += points.get(i).latitude + ","+ points.get(i).longitude;
						if (i != points.size() - 1)
							xml = xml + ",";
				    }
				}

				this.geoItem.put("geofenceXML", xml);
				Log.d(TAG, xml);
				
				result = Utilities.executeWebService(url, "POST", "application/json",
						"application/json", this.geoItem.toString(), TAG);
				// A reply starting with "{" that has both errorId and message becomes an error
				// with that message; any other reply counts as success.
				if (result != null && result.trim().startsWith("{")) {
					JSONObject isError = new JSONObject(result.trim());
					if (isError.has("errorId") && isError.has("message")) {
						e = new Exception(isError.getString("message"));
					}
				}
			} catch (Exception ex) {
				e = ex;
			}
			// Always true; onPostExecute decides between success and failure from e alone.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			saveTask = null;
			showProgress(false);

			if (e == null) {
				if (this.action.equals("edit")) {
					// Edit relies on this.position, which the edit callback always supplies.
					data.get(this.position).setName(name);
					data.get(this.position).setGeofenceinout(inOut);
					showGeoFence(data.get(this.position));
				} else if (this.action.equals("delete")) {
					// A fence-based delete finds its fence with indexOf; if it is no longer in the
					// list, nothing is removed but the map is still redrawn.
					if (this.geoFence != null) {
						int position = data.indexOf(this.geoFence);
						if (position >= 0)
							data.remove(position);
					} else {
						data.remove(this.position);
					}
					
					// All remaining fences are redrawn into a fresh builder so the camera can fit
					// them all.
					mMap.clear();
					builder = new LatLngBounds.Builder();

					for (GeoFence fence : data)
						drawGeoFence(fence);
					
					// Bounds can only be built when at least one geofence is left.
					if (!data.isEmpty()) {
						CameraUpdate cu = CameraUpdateFactory
								.newLatLngBounds(builder.build(), mapZoomLevel);
						mMap.moveCamera(cu);
					}

				} else if (this.action.equals("disable")) {
					// The position comes from the fence when one was given; only the local status
					// changes, and just that fence is redrawn and focused.
					int position = this.position;
					if (this.geoFence != null) {
						position = data.indexOf(this.geoFence);
					}

					if (position >= 0) {
						data.get(position).setStatus(0);
						mMap.clear();
						showGeoFence(data.get(position));
					}
				} else if (this.action.equals("enable")) {
					int position = this.position;
					if (this.geoFence != null) {
						position = data.indexOf(this.geoFence);
					}

					if (position >= 0) {
						data.get(position).setStatus(1);
						mMap.clear();
						showGeoFence(data.get(position));
					}
				}

				// Refreshes the rows so icons and buttons reflect the new status, name or removal.
				adaptor.notifyDataSetChanged();
			} else {
				Toast.makeText(mContext, "Error Occurred: " + e.getMessage(),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Fetches the member's geofences, rebuilds data and the adapter, draws every fence and focuses
	 * the camera on the last one.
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
			String url = getString(R.string.GetUserGeoFence) +
					"?userid=" + selectedUserId;
			try {
				result = Utilities.executeWebService(url, "GET", null, null,
						null, TAG);
			} catch (Exception ex) {
				// A failure is only stored here and is re-thrown in onPostExecute so it reaches
				// the error report.
				e = ex;

			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			JSONArray jsonArray;
			String uom = "";

			// A new empty list and adapter are bound before parsing, so the list shows nothing
			// even when the fetch fails.
			data = new ArrayList<GeoFence>();
			adaptor = new GeoListAdapter(getActivity(), data);
			member_geofence_list.setAdapter(adaptor);
			memberGeoFenceListTask = null;

			try {
				if (e != null) { // Checking for exception first.
					// Re-throws the stored exception so it is reported through the catch blocks
					// below.
					throw e;
				}

				// Checking the server error.
				if (result == null) {
					Toast.makeText(mContext, "Service Not Available...",
							Toast.LENGTH_LONG).show();
					showProgress(false);
					return;
				} else
					result = result.trim();

				double radius = 0.0;

				// An empty array or object, spaces removed so "[ ]" also matches, means no fences;
				// the member's latest location is then shown with the man icon.
				if (result.replaceAll(" ", "").equals("[]")
						|| result.replaceAll(" ", "").equals("{}")) {

					// Add location pin
					String latStr = CcxGlobals.getInstance()
							.getSelectedMemberLatestDetail("latitude");
					String lonStr = CcxGlobals.getInstance()
							.getSelectedMemberLatestDetail("longitude");

					// A missing or blank coordinate becomes 0; a non-numeric one throws and is
					// reported by the catch blocks below.
					double latitude = ((latStr == null
							|| latStr.trim().isEmpty()) ? 0
							: Double.parseDouble(latStr));
					double longitude = ((lonStr == null
							|| lonStr.trim().isEmpty()) ? 0
							: Double.parseDouble(lonStr));

					LatLng location = new LatLng(latitude, longitude);

					Toast.makeText(mContext, "No Geofence(s) found for user...",
							Toast.LENGTH_LONG).show();

					mMap.addMarker(new MarkerOptions().position(location)
							.title(CcxGlobals.getInstance()
									.getSelectedMemberUserId())
							.snippet("Current Location")
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.man)));

					// Move to current location
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, mapZoomLevel));

					// Zoom in, animating the camera.
					mMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoomLevel), 4, null);

				} else if (result.trim().charAt(0) != '[') {
					// 1-active,0-disable,-1-delete
					JSONObject isError = new JSONObject(result);
					// Only an object with both errorId and message shows a toast; any other object
					// is ignored.
					if (isError.has("errorId") && isError.has("message")) {
						isError.getString("errorId");
						String message = isError.getString("message");
						// A non-empty message is shown trimmed; an empty one is replaced by a
						// generic failure text.
						if (message != null && !message.isEmpty()) {
							message = message.trim();

							Toast.makeText(mContext, message, Toast.LENGTH_LONG)
									.show();

						} else {
							if (!message.startsWith("exceptions.managedexceptions")) {
								message = "System Error. Get User GeoFence Failed...";

								Toast.makeText(mContext, message,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				} else {
					jsonArray = new JSONArray(result);

					// Shape values are kept between items; each geofence type only sets its own.
					ArrayList<CcxLatLng> value = null;
					CcxLatLng center = null;

					for (int i = 0; i < jsonArray.length(); i++) {
						try {

							// A missing key throws JSONException, which is caught per item, so
							// only that item is skipped.
							JSONObject obj = jsonArray.getJSONObject(i);
							int Id = obj.getInt("id");
							String user = obj.getString("userid");
							String Name = obj.getString("name");
							int CircleOrPolygon = obj.getInt("CircleOrPolygon");
							String geofencexml = obj.getString("geofenceXML");
							int Status = obj.getInt("status");
							JSONObject updatetime = obj.getJSONObject("updatetime");
							boolean geofenceinout = obj.getBoolean("geofenceinout");
							int yearUpdate = updatetime.getInt("year");
							int month = updatetime.getInt("month");
							int day = updatetime.getInt("dayOfMonth");
							int hour = updatetime.getInt("hourOfDay");
							int minute = updatetime.getInt("minute");
							int second = updatetime.getInt("second");

							// Items with blank XML are skipped and never added to data.
							if (geofencexml != null) {
								String geofenceXml = geofencexml.trim();
								if (!geofenceXml.isEmpty()) {
									try {
										Document doc = Utilities.getDomElement(geofenceXml);
										
										// A circle uses the first Center element's PointX and
										// PointY and the first Radius element's Value and UoM.
										if(CircleOrPolygon == 0){
											Element rootNode = (Element) doc.getFirstChild();
											Element e = (Element) rootNode.getElementsByTagName("Center").item(0);
											double pointX  = Double.parseDouble(Utilities.getValue(e, "PointX")); 
											double pointY  = Double.parseDouble(Utilities.getValue(e, "PointY")); 
											center = new CcxLatLng(pointX, pointY);
											
											e = (Element) rootNode.getElementsByTagName("Radius").item(0);
											radius  = Double.parseDouble(Utilities.getValue(e, "Value")); 
											uom  = Utilities.getValue(e, "UoM"); 

										}
										else{
											// A polygon takes every Point element in document
											// order into a new list, so earlier fences keep their
											// own points.
											NodeList nodes = doc.getElementsByTagName("Point");
											value = new ArrayList<CcxLatLng>();
											
											for (int j = 0; j < nodes.getLength(); j++) {
												Element e = (Element) nodes.item(j);
											    
												double pointX  = Double.parseDouble(Utilities.getValue(e, "PointX")); 
												double pointY  = Double.parseDouble(Utilities.getValue(e, "PointY")); 

												value.add(new CcxLatLng(pointX, pointY));
											}								
										}

										// The raw item JSON is kept in the GeoFence and is what
										// SetGeoFenceTask later edits and posts back.
										data.add(new GeoFence(Id, user, Name, CircleOrPolygon,
												value, Status, new GregorianCalendar(yearUpdate,
														month, day, hour, minute, second),
												geofenceinout, center, uom, obj, radius, true));

									} catch (Exception ex){
										ex.printStackTrace();
									}
								}
							}				
												
						} catch (Exception ex){
							ex.printStackTrace();
						}
					}

					// The adapter is rebuilt over the filled list so the rows appear.
					adaptor = new GeoListAdapter(getActivity(), data);

					member_geofence_list.setAdapter(adaptor);

					// A fresh builder is used, and every parsed fence is drawn into it.
					builder = new LatLngBounds.Builder();
					
					for (GeoFence fence : data)
						drawGeoFence(fence);
					
					// The camera focuses on the last fence: its centre for a circle, or the first
					// vertex for a polygon with points.
					GeoFence fence = data.isEmpty() ? null : data.get(data.size() - 1);
					if (fence != null) {
						LatLng focus = null;
						double fenceRadius = 0.0;

						if (fence.isGeofenceinout()) {
							zoneFillColor = Utilities.GEOFENCE_UNSAFE_ZONE_COLOR;
						} else {
							zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
						}

						if (fence.getCircleOrPolygon() == 0) {
							fenceRadius = fence.getRadius();
							focus = Utilities.getGeoLatLng(fence.getCenter());
						} else {

							ArrayList<LatLng> points = new ArrayList<LatLng>();
							if (fence.getGeofenceXML() != null) {
								points = Utilities.getGeoLatLngs(fence.getGeofenceXML());
							}

							if (!points.isEmpty()) {
								focus = points.get(0);
							}
						}

						if (focus != null && mMap != null) {
							mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(focus,
									mapZoomLevel));
							mMap.animateCamera(CameraUpdateFactory.zoomTo(mapZoomLevel), 4,
									null);
						}
					}
				}
			} catch (JSONException e) {
				// Both parse errors and other failures post the stack trace as an error report,
				// which also shows the generic error toast.
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				new LogErrorEventHandler(getActivity().getString(R.string.LogIssue), 
						"mn=" + CcxGlobals.getInstance().getContactMobileNumber(), "POST", null, null, exceptionAsString, TAG).execute();
			} catch (Exception ex) {
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				new LogErrorEventHandler(getActivity().getString(R.string.LogIssue), 
						"mn=" + CcxGlobals.getInstance().getContactMobileNumber(), "POST", null, null, exceptionAsString, TAG).execute();
			}

			// The progress view is hidden on every path except the null-result return, which hides
			// it before returning.
			showProgress(false);
		}

	}

}
