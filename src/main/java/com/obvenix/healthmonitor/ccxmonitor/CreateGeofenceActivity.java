/*
 * Lets the user draw a circular or polygonal geofence on a map and save it to a web service,
 * either from scratch or starting from a fence passed in the launching intent. onCreate finds the
 * views and builds the listeners. Map taps then either set a circle centre or add polygon
 * vertices. The shape lives in shared fields (points, firstPoint, radiusVal, zoneFillColor,
 * isCircle, isDrawing) and each redraw clears and repaints the map from them. Saving runs
 * SetGeoFenceTask, which copies the points, builds a JSON request off the UI thread and finishes
 * the activity with RESULT_OK when no error object comes back. Failures go through
 * LogErrorEventHandler, which posts a stack trace and shows a toast.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.entity.GeoFence;
import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.GeoPointsSortor;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGeofenceActivity extends FragmentActivity {
	private GoogleMap map;
	private double latitude;
	private double longitude;
	/**
	 * Circle radius in metres as typed. It is divided by 1000 when saved and multiplied by 1000
	 * when a saved fence is loaded, so the server value is in kilometres.
	 */
	private double radiusVal;
	private List<PolylineOptions> geoFencePolylineOptions;
	private List<PolygonOptions> geoFencePolygonOptions;
	private RadioGroup polygon_or_circle;
	private EditText radius;
	private EditText name;
	private ImageButton clear;
	private ImageButton saveBtn;
	private String geoName;
	/**
	 * Chooses which path map taps, saving and the in/out toggle take: circle when true, polygon
	 * when false.
	 */
	protected boolean isCircle;
	private ImageButton done;
	/**
	 * When true, a map tap asks whether to reset instead of drawing. Only reset paths and onCreate
	 * assign it here.
	 */
	protected boolean isDone;
	private EditText searchTxt;
	private ImageButton search;
	private ProgressBar mProgressView;
	private SetGeoFenceTask saveTask = null;
	private MarkerOptions markerOptions;
	private List<Marker> geoFenceMarker;
	private View viewActionBar;
	private RecyclingImageView selectedmemberimageview = null;
	private TextView usernameview = null;
	private TextView textviewTitle = null;
	private RadioButton circle;
	private RadioButton polygon;
	private View geofence_definition_frame;
	private int mapZoomLevel = 15;
	private ToggleButton in_out_button;
	private TextView in_out_text;
	/**
	 * Mirrors the in/out toggle and is sent as "geofenceinout" in the save request.
	 */
	protected boolean isIn;
	protected GeoFence selectedGeoFence = null;
	/**
	 * Stroke and fill colour for every shape drawn. It switches to the unsafe-zone colour when the
	 * toggle is checked or the loaded fence is an "in" fence.
	 */
	private int zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
	private Context mContext;
	private Polyline fence;
	/**
	 * Polyline being built while polygon vertices are tapped. It is created on the first tap, so
	 * it must exist before drawPolygon(LatLng) runs with fewer than three points.
	 */
	private PolylineOptions options;
	/**
	 * Set together with firstPoint on the first circle or polygon tap and when a saved fence is
	 * loaded. The radius listener relies on this pairing to know a centre exists.
	 */
	protected boolean isDrawing;
	/**
	 * Guard for the radio listener. It is set just before the "No" button re-checks the previous
	 * shape, so the callback that follows only clears it and does not prompt again.
	 */
	protected boolean isUserChecked;
	/**
	 * Polygon vertices in drawing order until there are three, after which GeoPointsSortor
	 * reorders them on each redraw. Circle drawing empties the list.
	 */
	private ArrayList<LatLng> points = new ArrayList<LatLng>();
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	/**
	 * Circle centre, or the first polygon vertex. Null means nothing has been drawn since the last
	 * reset.
	 */
	private LatLng firstPoint;
	private LatLngBounds.Builder builder;
	private String selectedUserId;
	
	private RadioGroup.OnCheckedChangeListener polygon_or_circle_onCheckedChangeListener = null;
	private TextView.OnEditorActionListener radius_onEditorActionListener = null;
	private OnClickListener clear_onClickListener = null;
	private OnClickListener saveBtn_onClickListener = null;
	private CompoundButton.OnCheckedChangeListener in_out_button_setOnCheckedChangeListener = null;
	private OnClickListener search_onClickListener = null;
	
	private static final String TAG = CreateGeofenceActivity.class.getSimpleName();
	private String serverErrorId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_geofence);
		mContext = this;
		
		// Any exception during setup is turned into a stack-trace string and reported through
		// LogErrorEventHandler, not rethrown.
		try {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				if (bundle.containsKey("SelectedGeoFence")) {
					Object obj = bundle.get("SelectedGeoFence");
					selectedGeoFence = (GeoFence) obj;
				}
			}

			isDone = false;
			polygon_or_circle = (RadioGroup) findViewById(R.id.polygon_or_circle);
			clear = (ImageButton) findViewById(R.id.clear);
			saveBtn = (ImageButton) findViewById(R.id.saveBtn);
			search = (ImageButton)findViewById(R.id.searchBtn);
			radius = (EditText) findViewById(R.id.radiusText);
			name = (EditText) findViewById(R.id.fenceName);
			searchTxt = (EditText)findViewById(R.id.searchTxt);
			mProgressView = (ProgressBar) findViewById(R.id.progressbar);
			selectedUserId = CcxGlobals.getInstance().getSelectedMemberUserId();
			
			geofence_definition_frame = (View)findViewById(R.id.geofence_definition_frame);
			circle = (RadioButton) findViewById(R.id.circle);
			polygon = (RadioButton) findViewById(R.id.polygon);
			
			ImageView memberPhoto = (ImageView) this.findViewById(R.id.member_photo);
			in_out_button = (ToggleButton) findViewById(R.id.in_out_button);
			in_out_text = (TextView) findViewById(R.id.in_out_text);

			markerOptions = new MarkerOptions();
			builder = new LatLngBounds.Builder();
			
			// The map comes from the MapFragment declared in the layout. Everything below that
			// touches map assumes this lookup succeeded.
			map = ((MapFragment) getFragmentManager().findFragmentById(
					R.id.map1)).getMap();

			map.getUiSettings().setZoomControlsEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);
			map.setMyLocationEnabled(true);
			
			
			map.setOnMapClickListener(new OnMapClickListener() {
				public void onMapClick(LatLng point) {
					
					// A tap on a finished shape offers a reset rather than adding to it. Declining
					// leaves the shape untouched.
					if(isDone)
					{
						new AlertDialog.Builder(CreateGeofenceActivity.this)
						.setTitle("Reset GeoFence?")
						.setMessage("Do you want to discard unsaved changes?")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										reset();
									}
									
								}).setNegativeButton(android.R.string.no, null).show();
					
					}
					else {
						if (isCircle){ 
							drawCircle(point);
						}

						else {
							
							// The first polygon tap starts a fresh PolylineOptions and records
							// firstPoint. Later taps remove the fence polyline if one is set and
							// add a vertex.
							if (!isDrawing) {
								options = new PolylineOptions();
								isDrawing = true;
								firstPoint = point;
							} else if (fence != null) {
								fence.remove();
							}
							drawPolygon(point);
						}
						
						// The last tapped position is kept in the latitude and longitude fields
						// whichever shape mode is active.
						longitude = point.longitude;
						latitude = point.latitude;
					}
					
				}
			});

			// Switching shape while something is drawn asks first. For example, with two polygon
			// vertices placed, choosing circle shows "Polygon To Circle ?". "Yes" clears the map
			// and flips the mode. "No" sets isUserChecked and re-checks polygon, whose callback
			// then only resets the flag.
			polygon_or_circle_onCheckedChangeListener = new OnCheckedChangeListener() {
				public void onCheckedChanged(RadioGroup radioGroup, final int i) {
					if (!isUserChecked) {
						if (isDrawing || isDone) {
							new AlertDialog.Builder(CreateGeofenceActivity.this)
									.setTitle(isCircle ? "Circle To Polygon ?" : "Polygon To Circle ?")
									.setMessage(
											"Do you want to discard unsaved changes to "
													+ (isCircle ? "Circle ?"
															: "Polygon ?"))
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.setPositiveButton(
											android.R.string.yes,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// The map and points are cleared before the mode
													// flips, so a half-drawn polygon never survives into
													// circle mode.
													resetMapAndPoints();

													if (i == R.id.circle) {
														isCircle = true;
														radius.setVisibility(View.VISIBLE);
													} else {
														isCircle = false;
														radius.setVisibility(View.INVISIBLE);
													}

													
												
												}
											})
									.setNegativeButton(android.R.string.no,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													isUserChecked = true;
													if (i == R.id.circle) {
														polygon.setChecked(true);
													} else {
														circle.setChecked(true);
													}

												}
												
											}).show();
						} else {
							if (i == R.id.circle) {
								isCircle = true;
								radius.setVisibility(View.VISIBLE);
							} else {
								isCircle = false;
								radius.setVisibility(View.INVISIBLE);
							}

						}
					} else {
						isUserChecked = false;
					}

				};


			};
			
			radius_onEditorActionListener = new OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Empty or non-numeric text is ignored, since parseDouble throws on it. The
					// value is in metres, which is the unit CircleOptions.radius takes.
					try {
						radiusVal = Double.parseDouble(radius.getText().toString());
					} catch (NumberFormatException nfe) {
						return false;
					}
					// Redraws only when the value is positive and a centre exists. For example,
					// typing 250 redraws a 250 m circle around firstPoint, while 0 or a negative
					// value leaves the current drawing as it is.
					if (radiusVal > 0 && isDrawing) {
						drawCircle();
					}
					
					return false;
				}
			};
			clear_onClickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// A prompt is needed only when something is drawn. Otherwise reset() runs at
					// once, which reloads the selected fence if there is one.
					if (isDrawing || isDone) {
						new AlertDialog.Builder(CreateGeofenceActivity.this)
								.setTitle("Discard Changes?")
								.setMessage(
										"Do you want to discard unsaved changes?")
								.setIcon(
										android.R.drawable.ic_dialog_alert)
								.setPositiveButton(
										android.R.string.yes,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												reset();

											}
										})
								.setNegativeButton(android.R.string.no, null)
								.show();
					} else {
						reset();
					}

					
				}
			};
			
			saveBtn_onClickListener = new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(name.getText().toString().isEmpty()){
						new AlertDialog.Builder(CreateGeofenceActivity.this)
						.setTitle("Blank GeoFence Name")
						.setMessage("Please enter GeofenceName")
						.setPositiveButton(android.R.string.yes,null)
						.show();
						name.requestFocus();
					}
					else {
						
						 // In the demo app the save button does nothing once a name is present.
						 if(CcxGlobals.getInstance().isDemoApp())
						 {
		                      return;
						 }
					    
						if (isCircle) {
							// radiusVal is read from the radius text here, so the shown value is what
							// gets checked and saved.
							try {
								// Non-numeric text is treated as 0, which fails the
								// positive-radius test below.
								radiusVal = Double.parseDouble(radius.getText().toString().trim());
							} catch (NumberFormatException nfe) {
								radiusVal = 0;
							}
							// A circle needs a centre, non-blank radius text and a parsed radius
							// above zero. For example, a centre tapped and "500" typed passes with
							// 500 m, while "abc" parses to 0 and shows the incomplete-information
							// dialog.
							if (((firstPoint != null) && (radius != null && !radius.getText().toString().trim().isEmpty()) && (!(radius.getText().toString().trim().contains("^[0-9]")))) && (radiusVal > 0)) {

								
								geoName = name.getText().toString();
								saveTask = new SetGeoFenceTask();
								saveTask.execute((Void) null);
								// The progress bar is shown and the save button hidden until
								// onPostExecute makes the button visible again.
								mProgressView.setVisibility(View.VISIBLE);
								saveBtn.setVisibility(View.GONE);	

							} else {
								new AlertDialog.Builder(mContext)
										.setTitle("Incomplete Information")
										.setMessage(
												"Circle GeoFence cannot be saved due to incomplete information."
														+ "Please check the Name, Radius,"
														+ " and the Center of Circle to be complete.")
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setPositiveButton(
												android.R.string.yes,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														
													}
												})
										.setNegativeButton(android.R.string.no,
												null).show();

							}
						}

						else {
							// A polygon needs at least three vertices, which also excludes the
							// empty list.
							if ((points != null && !points.isEmpty()) && (points.size() >= 3)) {
								
								
								geoName = name.getText().toString();
								saveTask = new SetGeoFenceTask();
								saveTask.execute((Void) null);
								mProgressView.setVisibility(View.VISIBLE);
								saveBtn.setVisibility(View.GONE);	

							} else {

								new AlertDialog.Builder(
										CreateGeofenceActivity.this)
										.setTitle("Incomplete Information")
										.setMessage(
												"Polygon GeoFence cannot be saved due to incomplete information."
														+ "Please check the Name, and at least 3 points for Polygon to be complete.")
										.setIcon(
												android.R.drawable.ic_dialog_alert)
										.setPositiveButton(
												android.R.string.yes,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														

													}
												})
										.setNegativeButton(android.R.string.no,
												null).show();

							}
						}
					}

					
				}
			};
			
			// Switching the toggle changes zoneFillColor and redraws the current shape in the new
			// colour. A circle is redrawn only if it has a centre. drawPolygon() runs even with no
			// points, in which case it just clears the map, including the member marker.
			in_out_button_setOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(
						CompoundButton buttonView, boolean isChecked) {
					
					isIn = isChecked;
					
					if(isChecked)
					{
						zoneFillColor = Utilities.GEOFENCE_UNSAFE_ZONE_COLOR;
					}
					else
					{
						zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
					}
					
					
					if(isCircle){
						if (firstPoint != null) {
							drawCircle();
						}
					}
					else{
						drawPolygon();
					}
					
				}
			};
			
			search_onClickListener =  new OnClickListener()
			{

				@Override
				public void onClick(View v) {
					if(searchTxt.getText().toString().isEmpty()){
						new AlertDialog.Builder(CreateGeofenceActivity.this)
						.setMessage("Please enter Search term")
						.setPositiveButton(android.R.string.yes, null)
						.setTitle("Invalid Search")
						.show();
						searchTxt.requestFocus();
					}
					else {
						// The lookup runs synchronously and asks for one result. An IOException
						// leaves addresses null, which ends in the "Location not found" dialog.
						Geocoder gc = new Geocoder(getBaseContext());
						List<Address> addresses = null;
						try {
							addresses = gc.getFromLocationName(searchTxt.getText().toString(), 1);
						} catch (IOException e) {
						
							e.printStackTrace();
						}

						if(addresses != null && addresses.size() > 0) {
						    Address address = addresses.get(0);
						    LatLng latlng = new LatLng(address.getLatitude(), address.getLongitude());
						    
						    int maxLines = address.getMaxAddressLineIndex();
						    String addressSnippet = (maxLines>0? address.getAddressLine(0): "");
						    String markerTitle = String.format("%s, %s", addressSnippet, address.getCountryName());
						    
							int markerColor = 210;
							// The search marker is not part of the fence. The next map.clear()
							// from any drawing or reset removes it.
							map.addMarker(new MarkerOptions().position(latlng).draggable(true)
							.icon(BitmapDescriptorFactory.defaultMarker(markerColor)).title(markerTitle));
							
							// The camera jumps to the result at mapZoomLevel, 15 unless changed,
							// and the search box is emptied for the next query.
							CameraPosition cameraPosition = new CameraPosition.Builder().target(
									latlng).zoom(mapZoomLevel).build();
							CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
							map.moveCamera(cameraUpdate);
							searchTxt.setText("");

						}else {
							AlertDialog.Builder imgDialog = new AlertDialog.Builder(CreateGeofenceActivity.this);
							imgDialog.setTitle("Map Search");
							imgDialog.setMessage("Location not found");
							imgDialog.setPositiveButton("Close", null);
							imgDialog.show();
						}
					}
					
				}
			};
			
			search.setOnClickListener(search_onClickListener);
		
			if (selectedGeoFence != null) {
				CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, "Edit Geo Fence");
			} else {
				CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, "Create Geo Fence");
			}
						
			if(memberPhoto!=null){
				try
				{
					ImageFetcher imgfetcher = CcxGlobals.getInstance().getImageFetcher();
					imgfetcher.setImageFormat(ImageWorker.ImageFormat.REGULAR);
					// The photo URL is taken from the icon array at the selected member's index.
					// Any failure, including a bad index, is printed and the photo is left unset.
					imgfetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], memberPhoto);
					memberPhoto.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				catch(Exception ex){
					System.out.println(ex.getMessage());
				}
			}

			// Registering a click listener makes the frame clickable, so taps on it are handled
			// here and not passed to views beneath it.
			geofence_definition_frame.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v) {
					return;
				}

			});
			
				//create circle & polygon button action + interaction
			
			if (selectedGeoFence != null) {
				// In edit mode setSelectedGeoFence loads the shape and attaches the editing
				// listeners itself.
				setSelectedGeoFence();
			} else {
				// These defaults are set before the listeners are attached, so checking polygon
				// and clearing the toggle trigger no dialogs or redraws.
				polygon_or_circle.check(R.id.polygon);
				isCircle = false;
				in_out_button.setChecked(false);
				isIn = in_out_button.isChecked();
				options = null;
				
		    	LatLng latlong;
		    	String latitude1 = CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude");
		    	String longitude1 = CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude");
		    	double latitude = 0.0000;
		    	double longitude = 0.0000;
		    	// A missing or blank coordinate falls back to 0.0, so a member with no known
		    	// location is placed at latitude 0, longitude 0.
		    	if (latitude1 != null && !latitude1.trim().isEmpty()){
		    		latitude = Double.parseDouble(latitude1);
		    	}
		    	if (longitude1 != null && !longitude1.trim().isEmpty()){
		    		longitude = Double.parseDouble(longitude1);
		    	}

		    	latlong = new LatLng(latitude, longitude);

		    	
		    	String selectedMemberUserID = CcxGlobals.getInstance().getSelectedMemberUserId();
		    	
				//add current location marker to the map
				map.addMarker(new MarkerOptions().position(latlong).title(
						(selectedMemberUserID == null) ? "Unknown Member" : selectedMemberUserID).snippet(
						"Current Location")
						.icon(BitmapDescriptorFactory.fromResource(
								R.drawable.man)));
				
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlong, mapZoomLevel));
				// The second call is a zoom animation lasting 4 ms to the same level the move
				// already set.
				map.animateCamera(CameraUpdateFactory.zoomTo(mapZoomLevel), 4, null);
				
				// The listeners are attached only now, after the initial state is in place.
				polygon_or_circle.setOnCheckedChangeListener(polygon_or_circle_onCheckedChangeListener);
				radius.setOnEditorActionListener(radius_onEditorActionListener);
				clear.setOnClickListener(clear_onClickListener);
				saveBtn.setOnClickListener(saveBtn_onClickListener);
				in_out_button.setOnCheckedChangeListener(in_out_button_setOnCheckedChangeListener);
			}

			
		} catch (Exception e) {
			    StringWriter sw = new StringWriter();
			    PrintWriter pw = new PrintWriter(sw);
			    e.printStackTrace(pw);
			    String sStackTrace = sw.toString();
				// The user number is stripped of runs of CR, LF and tab before it becomes the "mn"
				// query parameter.
				new LogErrorEventHandler(
						mContext.getString(R.string.LogIssue), 
						"mn=" + Utilities.getUserNumber(mContext)
								.replaceAll("(\\r|\\n|\\r\\n|\\t)+",""),
						"POST", null, null, sStackTrace, TAG)
						.execute((Void) null);	
		}
		

	}

	private void reset() {
		
		// With a fence being edited, reset restores its saved shape instead of leaving an empty
		// map.
		if(selectedGeoFence != null){
			
			setSelectedGeoFence();
		}
		else {
			resetMapAndPoints();
		}
		
	}

	private void resetMapAndPoints() {
		isDrawing = false;
		// map.clear() also removes the member location marker and any search marker. The radius
		// text and the current shape mode are kept.
		map.clear();
		points.clear();
		firstPoint = null;
		isDone = false;
		
	}

	/**
	 * Returns true only when the response parses as a JSON object with both "errorId" and
	 * "message". For example, {"errorId":"E1","message":"x"} gives true, while plain text or an
	 * object without those keys gives false and counts as success in onPostExecute.
	 */
	private boolean isErrorResponse(String response) {
		try {
			JSONObject obj = new JSONObject(response);
			return obj.has("errorId") && obj.has("message");
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Shows or hides the progress bar and sets its enabled, focusable and background state to
	 * match.
	 */
	private void showProgress(boolean show) {

		if (mProgressView != null) {

			mProgressView.setEnabled(show);
			mProgressView.setFocusable(show);

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

			mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);

		}
	}

	/**
	 * Adds a tapped vertex. At three or more points it clears the map, sorts all points and
	 * redraws markers plus one polyline per prefix of the sorted list, then a filled polygon at
	 * zIndex 1. For example, the fourth tap draws polylines through 1, 2, 3 and 4 points with four
	 * markers, then the polygon.
	 */
	private void drawPolygon(LatLng point) {
		Marker marker1;
		points.add(point);

		if (points.size() > 2) {
			map.clear();
			markers.clear();
			// Sorting replaces the list, so vertex order after the third tap no longer follows tap
			// order.
			points = GeoPointsSortor.sortLocationPoints(points);

			ArrayList<LatLng> edge = new ArrayList<LatLng>();
			for (int i = 0; points.size() > 2 && i < points.size(); i++) {
				options = new PolylineOptions();
				edge.add(points.get(i));
				marker1 = map.addMarker(markerOptions.position(points.get(i)));
				markers.add(marker1);
				options.addAll(edge);
				map.addPolyline(options).setColor(zoneFillColor);
			}

			PolygonOptions poylgonOptions =  new PolygonOptions().addAll(points).strokeColor(zoneFillColor).fillColor(
					zoneFillColor).zIndex(1);

			map.addPolygon(poylgonOptions);
		} else {

			// With fewer than three points the map is not cleared. The marker is added and the
			// polyline started on the first tap grows by one point.
			marker1 = map.addMarker(markerOptions.position(point));
			options.add(point);
			map.addPolyline(options).setColor(zoneFillColor);

		}

	}
	
	/**
	 * Redraws the existing vertices without adding any. It is used after a colour change and when
	 * loading a saved fence. With fewer than three points only the markers and the open polyline
	 * are drawn.
	 */
	private void drawPolygon() {
		Marker marker;
		// Same redraw as the three-or-more branch of drawPolygon(LatLng), but with one polyline
		// that grows as each vertex is added.
		if (points.size() > 2) {
			map.clear();
			markers.clear();
			points = GeoPointsSortor.sortLocationPoints(points);
			
			options = new PolylineOptions();
			for (int i = 0; points.size() > 2 && i < points.size(); i++) {
				
				marker = map.addMarker(markerOptions.position(points.get(i)));
				options.add(points.get(i));
				map.addPolyline(options).setColor(zoneFillColor);
				markers.add(marker);
			}

			map.addPolygon(new PolygonOptions().addAll(points).strokeColor(zoneFillColor).fillColor(
					zoneFillColor).zIndex(1));
			
		} 
		else {

			// For zero, one or two points only markers and the open path are redrawn. With zero
			// points this just empties the map.
			map.clear();
			markers.clear();
			options = new PolylineOptions();
			for (int i = 0; i < points.size(); i++) {
				
				marker = map.addMarker(markerOptions.position(points.get(i)));
				options.add(points.get(i));
				map.addPolyline(options).setColor(zoneFillColor);
				markers.add(marker);
			}

		}

	}

	/**
	 * A tapped centre discards any polygon points and uses the current radiusVal. A circle tapped
	 * before any radius is entered therefore has radius 0 m, showing only the marker.
	 */
	private void drawCircle(LatLng point) {

		map.clear();
		points.clear();
		firstPoint = point;
		map.addMarker(markerOptions.position(firstPoint));
		isDrawing = true;

		map.addCircle(new CircleOptions().center(firstPoint).radius(radiusVal).strokeColor(
				zoneFillColor)
				.fillColor(zoneFillColor));

	}

	/**
	 * Redraws around the existing centre, so firstPoint must be non-null. Every caller checks that
	 * first.
	 */
	private void drawCircle() {

		map.clear();
		points.clear();
		map.addMarker(markerOptions.position(firstPoint));

		map.addCircle(new CircleOptions().center(firstPoint).radius(radiusVal).strokeColor(
				zoneFillColor)
				.fillColor(zoneFillColor));

	}

	/**
	 * Saves the current fence. onPreExecute copies the points on the UI thread, doInBackground
	 * builds and posts the JSON, and onPostExecute finishes the activity or reports the error.
	 */
	public class SetGeoFenceTask extends AsyncTask<Void, Void, Boolean> {
		private String result = "";
		private Exception e = null;
		private ArrayList<LatLng> savePoints;
		private LatLng saveFirstPoint;
		
			@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The list is copied so later changes to points during the request do not alter what
			// is serialised.
			savePoints = new ArrayList<LatLng>(points);
			saveFirstPoint = firstPoint;
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			int idx = 0;
			result = "";
			
			try {
				JSONObject request = new JSONObject();
				request.put("userid", selectedUserId);
				request.put("name", geoName);
				request.put("CircleOrPolygon", (isCircle ? 0 : 1));
				String geoFenceXML = "", lat = "", lon = "";
				// The fence text is comma-separated. A circle is "lat,lon,radiusKm,K"; for
				// example, a centre of 12.5,77.6 with 500 m gives "12.5,77.6,0.5,K". A polygon is
				// "lat1,lon1,lat2,lon2,..." with no trailing comma.
				if (isCircle) {
					lat = saveFirstPoint.latitude + "";
					lon = saveFirstPoint.longitude + "";
					geoFenceXML = lat + "," + lon + "," + radiusVal / 1000
							+ ",K";
				} else {
					for (idx = 0; idx < savePoints.size(); idx++) {
						geoFenceXML += (savePoints.get(idx).latitude + "");
						geoFenceXML += ",";
						geoFenceXML += (savePoints.get(idx).longitude + "");
						if (idx != savePoints.size() - 1) {
							geoFenceXML += ",";
						}
					}
				}

				request.put("geofenceXML", geoFenceXML);
				// An edited fence keeps its stored status and id, so the server can match it to
				// the existing record. A new fence is sent with status 1.
				if(selectedGeoFence != null){
					request.put("status", selectedGeoFence.getStatus());
					request.put("id", selectedGeoFence.getGeoFenceId());
				}
				else{
					//new geofence
					request.put("status", 1);
				}
				
				
				JSONObject timeObject = new JSONObject();
				// The update time uses the device's local calendar fields, with the month
				// zero-based as noted.
				Calendar now = Calendar.getInstance();
				int year = now.get(Calendar.YEAR);
				int month = now.get(Calendar.MONTH); // Note: zero based!
				int day = now.get(Calendar.DAY_OF_MONTH);
				int hour = now.get(Calendar.HOUR_OF_DAY);
				int min = now.get(Calendar.MINUTE);
				int sec = now.get(Calendar.SECOND);
				timeObject.put("year", year);
				timeObject.put("month", month);
				timeObject.put("dayOfMonth", day);
				timeObject.put("hourOfDay", hour);
				timeObject.put("minute", min);
				timeObject.put("second", sec);
				
				request.put("updatetime", timeObject);
				request.put("geofenceinout", isIn);
				
				String requestBody = request.toString();
				Log.d(TAG, requestBody);
				result = Utilities.executeWebService(
						getString(R.string.SetUserGeoFence),
						"POST", "application/json", "application/json", requestBody, TAG);
			} 
			catch (Exception ee) {
			
				// The exception is kept for onPostExecute. The method returns true in every case,
				// so success is judged from e and result, not from the return value.
				e = ee;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			JSONObject responseObj;
			String errorId = null;
			saveTask = null;
			try {
				// With no exception and no error object in the response, the save counts as
				// successful.
				if(e == null && !isErrorResponse(result)){
					showProgress(false);
							
					Intent returnIntent = new Intent();
					CreateGeofenceActivity.this.setResult(RESULT_OK,returnIntent);
					finish();
				}
				else {
					// Reached when the call threw or the server sent an error object. If result is
					// not a JSON object, parsing throws here and the JSONException handler below
					// reports it.
					responseObj = new JSONObject(result);
					// A server error is shown as a toast when its message is non-blank. The
					// activity stays open and the save button reappears so the user can try again.
					if (responseObj.has("errorId") && responseObj.has("message")) {
						errorId = responseObj.getString("errorId");
						String message = responseObj.getString("message");
						if (message != null && !message.isEmpty()) {
							message = message.trim();
							if(!message.equals("")){
								Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
							}
						}
						else
						if (!message.startsWith("exceptions.managedexceptions")) {
							Toast.makeText(mContext, "System Error.  Update Failed...", Toast.LENGTH_LONG).show();
						}
					} else {
						// Reached when the call threw but result still parses as a JSON object
						// without error fields. This is treated as a successful save.
						showProgress(false);
							Intent returnIntent = new Intent();
							CreateGeofenceActivity.this.setResult(RESULT_OK,returnIntent);
							finish();
					}
				}
				
			} catch (JSONException jse) {

			    StringWriter sw = new StringWriter();
			    PrintWriter pw = new PrintWriter(sw);
			    jse.printStackTrace(pw);
			    String sStackTrace = sw.toString();
			    // The raw response is appended to the stack trace so the report shows what failed
			    // to parse.
			    sStackTrace += ("\n JSON Object = " + result);
				new LogErrorEventHandler(
						mContext.getString(R.string.LogIssue), 
						"mn=" + Utilities.getUserNumber(mContext)
								.replaceAll("(\\r|\\n|\\r\\n|\\t)+",""),
						"POST", null, null, sStackTrace, TAG)
						.execute((Void) null);	

			} 
			catch (Exception s) {
				
			    StringWriter sw = new StringWriter();
			    PrintWriter pw = new PrintWriter(sw);
			    s.printStackTrace(pw);
			    String sStackTrace = sw.toString(); // stack trace as a string
				new LogErrorEventHandler(
						mContext.getString(R.string.LogIssue), 
						"mn=" + Utilities.getUserNumber(mContext)
								.replaceAll("(\\r|\\n|\\r\\n|\\t)+",""),
						"POST", null, null, sStackTrace, TAG)
						.execute((Void) null);	
				
			}
			// Runs after every branch, including after finish(), so the save button comes back
			// whenever the activity stays open.
			showProgress(false);
			saveBtn.setVisibility(View.VISIBLE);
			
		}

	}

	/**
	 * Posts error reports to a web service and shows a generic error toast with whatever the
	 * server returned.
	 */
	private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> {
		private String result = null;
		private String webServiceUrl = "";
		private Exception e = null;
		private String webMethod = "GET";
		private String contentType = null;
		private String acceptType = null;
		private byte[] bodyData = null;
		private String param;
		private String TAG;
		
		public String getResult(){
			return result;
		}
		
		public String getError(){
			return e.getMessage();
		}
		

		public LogErrorEventHandler() {
		}
		
		public LogErrorEventHandler(String url,String parameters, String tag) {
			webServiceUrl = url;
			param = parameters;
			TAG = tag;

		}

		/**
		 * The body is taken from parameters1, so it must be non-null. It is encoded with the
		 * platform default charset.
		 */
		public LogErrorEventHandler(String url,String parameters, String method, String contentType, String respContentType, String parameters1, String tag) {
			webServiceUrl = url;
			param = parameters;
			TAG = tag;
			webMethod = method;
			//web service consumption parameters
			this.contentType = contentType;
			this.acceptType = respContentType;
			this.bodyData = parameters1.getBytes();
			

		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The query string is appended as given. Callers must pass it already in "key=value"
			// form.
			String url = webServiceUrl + "?" + param;
			try {
				result = Utilities.executeWebServiceCall(url, webMethod, contentType, acceptType, bodyData, TAG);
			} catch (Exception ee) {
				e = ee;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			
			serverErrorId = getResult();
			// A null response becomes an empty string, so the toast shows the generic message
			// followed by an empty line.
			serverErrorId = (serverErrorId != null && serverErrorId != "")?serverErrorId : "";
		    
			Toast.makeText(mContext, mContext.getString(R.string.generic_system_error_message) + "\n" + serverErrorId, Toast.LENGTH_LONG).show();
		}

	}
	
	/**
	 * Loads the fence being edited into the UI. The editing listeners are detached first so that
	 * checking the radio button and setting the toggle do not prompt or redraw, and they are
	 * reattached at the end.
	 */
	private final void setSelectedGeoFence() {
		
		isCircle = selectedGeoFence.getCircleOrPolygon() == 0;
		
		name.setText(selectedGeoFence.getName());
		isDrawing = true;
		
		polygon_or_circle.setOnCheckedChangeListener(null);
		radius.setOnEditorActionListener(null);
		clear.setOnClickListener(null);
		saveBtn.setOnClickListener(null);
		in_out_button.setOnCheckedChangeListener(null);
		
		if(selectedGeoFence.isGeofenceinout())
		{
			zoneFillColor = Utilities.GEOFENCE_UNSAFE_ZONE_COLOR;
		}
		else
		{
			zoneFillColor = Utilities.GEOFENCE_SAFE_ZONE_COLOR;
		}
		
		if (isCircle) {
			polygon_or_circle.check(R.id.circle);
			points = new ArrayList<LatLng>();
			firstPoint = Utilities.getGeoLatLng(selectedGeoFence.getCenter());
			// The stored radius is in kilometres. For example, 0.5 becomes 500.0 m, shown in the
			// radius box as "500.0".
			radiusVal = selectedGeoFence.getRadius()*1000;
			radius.setText((new Double(radiusVal).toString()));
			radius.setVisibility(View.VISIBLE);
			in_out_button.setChecked(selectedGeoFence.isGeofenceinout());
			drawCircle();
			
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(firstPoint, mapZoomLevel));
			map.animateCamera(CameraUpdateFactory.zoomTo(mapZoomLevel), 4, null);
			
			
		} 
		else {
			options = new PolylineOptions();
			polygon_or_circle.check(R.id.polygon);
			// The polygon points are parsed from the stored fence text. points.get(0) below needs
			// at least one point.
			points = Utilities.getGeoLatLngs(selectedGeoFence.getGeofenceXML());
			
					
			firstPoint = points.get(0);
			in_out_button.setChecked(selectedGeoFence.isGeofenceinout());
			drawPolygon();
			
			options.addAll(points);
			map.addPolyline(options).setColor(zoneFillColor);
			
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(firstPoint, mapZoomLevel));
			map.animateCamera(CameraUpdateFactory.zoomTo(mapZoomLevel), 4, null);
			
		}
		// isIn is read from the toggle here because its listener was detached when setChecked ran
		// above.
		isIn = in_out_button.isChecked();
		
		polygon_or_circle.setOnCheckedChangeListener(polygon_or_circle_onCheckedChangeListener);
		radius.setOnEditorActionListener(radius_onEditorActionListener);
		clear.setOnClickListener(clear_onClickListener);
		saveBtn.setOnClickListener(saveBtn_onClickListener);
		in_out_button.setOnCheckedChangeListener(in_out_button_setOnCheckedChangeListener);
		
		
		
		
	}
}
