/*
 * Shows a selected member's live position on a Google map and keeps it current from a WebSocket
 * feed. onCreate reads the member's last-known latitude, longitude, speed, time and trip id from
 * the CcxGlobals singleton, builds a one-record trail from them and draws it through
 * setMarkerPoints. connectWebSocket opens a client whose onOpen sends a READEXISTINGKEYS request
 * and whose onMessage, on the UI thread, turns each message into the same one-record shape, writes
 * it back to CcxGlobals and calls setMarkerPoints again. setMarkerPoints adds markers and a
 * polyline for the records in userTrails, then hands camera and text updates to
 * setMapWithMarkerPoints. wayPointIndex, markerOptions, markerPoints, the coordinate fields and
 * lastKnownLocationTime persist across messages, so each update builds on what earlier ones left;
 * the socket is closed in onDestroy and onNavigateUp.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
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
import com.obvenix.healthmonitor.ccxmonitor.utility.Distance;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the map, the trail records and the WebSocket client for one selected member; the member
 * and device ids below are read from CcxGlobals when the instance is constructed, so a later
 * change of selection does not reach this instance.
 */
public class UserRealTimeTrackActivity extends FragmentActivity {
    private final static String TAG = "UserTrailInRealTime";
    /**
     * Gives the anonymous listeners and runnables a reference to the activity as Context, where a
     * bare this would mean the inner class.
     */
    public final FragmentActivity mContext = this;
    private WebSocketClient mWebSocketClient;
    /**
     * Read once at construction; onOpen appends it to the request only when it is non-null and not
     * equal to "XXX".
     */
    private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
    private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();
    private ArrayList<LatLng> points = null;
    /**
     * Field list that collects points across calls; setMarkerPoints declares a local list of the
     * same name and appends it here, so inside that method the field needs this. to be reached.
     */
    private ArrayList<LatLng> markerPoints = new ArrayList<LatLng>();
    /**
     * Every MarkerOptions added to the map, in insertion order; setMarkerPoints reads an earlier
     * entry back by index when it redraws the end marker as a dot.
     */
    private ArrayList<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();

    private Calendar datePickerSelectedDate;
    private DatePicker datePicker;

    private ImageButton btnDatePicker;
    private TextView selectedDateView;
    private LatLng startLocation;
    private LatLng endLocation;
    private GoogleMap map;
    private static final int REQUEST_FINE_LOCATION = 0;
    private RecyclingImageView selectedmemberimageview = null;
    private TextView usernameview = null;
    private TextView textviewTitle = null;
    private ProgressBar mProgressView;
    private boolean initialLoad = true;
    private TextView timeElapsed = null;
    private TextView lastKnownLocationTimeView = null;
    private View viewActionBar;

    /**
     * Start of the interval used for the speed figure in onMessage and the time shown in
     * lastKnownLocationTimeView; it must be non-null by the time setMapWithMarkerPoints formats
     * it, which the fallback in onCreate ensures.
     */
    private Calendar lastKnownLocationTime;
    private LatLng sessionStartLocation;
    private String avgSpeed = "";
    private TextView avgSpeedView = null;
    /**
     * Records that setMarkerPoints draws; each update replaces them with a one-element array
     * through setRecordsDetails, keyed on "id".
     */
    private CcxJSONUtility userTrails;
    private String timeElapsedTextPreFix = "Time Elapsed since Last Refresh : ";

    private static final String IMAGE_CACHE_DIR = "images";
    public static final String EXTRA_IMAGE = "extra_image";
    /**
     * Default trip id, replaced in onCreate by the stored TripId when one exists and restored to
     * this value when it is null or empty.
     */
    String tripId = "1489966061";
    private ImageView member_photo;
    private TextView member_address;
    private Bitmap arrowheadBitmap;
    private static int PHONE_CALL_PERMISSION = 0;

    /**
     * Zero until the first drawing; setMarkerPoints treats zero as the start of the session and
     * places the start marker, and on later calls resets it to the record count and then adds the
     * count again at index 0.
     */
    private int wayPointIndex = 0;

    private CcxJSONUtility completeUserTrails;
    /**
     * Truncated to local midnight in onCreate so it holds a day rather than an instant.
     */
    private final Calendar today = Calendar.getInstance();
    private Calendar lastKnownLocationDay = Calendar.getInstance();

    private static final int PHONE_CALL_REQUEST = 0;
    private ImageView member_call_icon = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_user_realtime_track);

        // Keeps the display on while the map is being updated live.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        timeElapsed = (TextView) findViewById(R.id.time_elapsed_since_last_refresh);
        if (timeElapsed != null) {
            timeElapsed.setVisibility(View.VISIBLE);
            timeElapsed.setTypeface(Utilities.FONT_LCDPHONE(mContext));
            timeElapsed.setTextColor(getResources().getColor(R.color.ccx_realtime_timer_clock_text_color));
        }

        lastKnownLocationTimeView = (TextView) findViewById(R.id.last_known_location_time);
        if (lastKnownLocationTimeView != null) {
            lastKnownLocationTimeView.setVisibility(View.VISIBLE);
            lastKnownLocationTimeView.setTypeface(Utilities.FONT_LCDPHONE(mContext));
            lastKnownLocationTimeView.setTextColor(getResources().getColor(R.color.ccx_realtime_timer_clock_text_color));
        }

        mProgressView = (ProgressBar) findViewById(R.id.progressbar);

        // Null when no time is stored for the member; the try block further down replaces null
        // with the current time.
        lastKnownLocationTime = CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("lastknownlocationtime");

        today.set(Calendar.HOUR_OF_DAY,0);
        today.set(Calendar.MINUTE,0);
        today.set(Calendar.SECOND,0);
        today.set(Calendar.MILLISECOND,0);

        // Falls back to now when nothing is stored, then is cut to midnight in the same way as
        // today.
        lastKnownLocationDay = CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("lastknownlocationtime");
        if(lastKnownLocationDay == null){
            lastKnownLocationDay = Calendar.getInstance();
        }
        lastKnownLocationDay.set(Calendar.HOUR_OF_DAY,0);
        lastKnownLocationDay.set(Calendar.MINUTE,0);
        lastKnownLocationDay.set(Calendar.SECOND,0);
        lastKnownLocationDay.set(Calendar.MILLISECOND,0);

        avgSpeed = CcxGlobals.getInstance().getSelectedMemberLatestDetail("Speed");

        avgSpeedView = (TextView) findViewById(R.id.user_avg_speed);
        member_address = (TextView) findViewById(R.id.member_address);

        if (avgSpeedView != null) {
            avgSpeedView.setVisibility(View.VISIBLE);
            avgSpeedView.setTypeface(Utilities.FONT_LCDPHONE(mContext));
            avgSpeedView.setTextColor(getResources().getColor(R.color.ccx_realtime_timer_clock_text_color));

            // The stored speed text is shown as-is; a missing value shows "Unknown" until a
            // message or the seeding step replaces it.
            if (avgSpeed != null) {
                avgSpeedView.setText(avgSpeed);
            } else {
                avgSpeedView.setText("Unknown");
            }
        }

        if (lastKnownLocationTimeView != null && lastKnownLocationTime != null) {
            lastKnownLocationTimeView.setText(Utilities.MMM_DD_YYYY_HH_mm_ss.format(lastKnownLocationTime.getTime()));
        }

        // Socket callbacks run on the client's own thread, and onMessage posts its work to the UI
        // thread, so any message is handled only after onCreate has returned and map has been
        // assigned.
        this.connectWebSocket();

        try {
            // Guarantees a non-null start time for the speed computation in onMessage and for the
            // formatting in setMapWithMarkerPoints.
            if (lastKnownLocationTime == null) {
                lastKnownLocationTime = Calendar.getInstance();
            }

            Calendar time = Calendar.getInstance();
            time.set(Calendar.MILLISECOND, 0);
            time.set(Calendar.SECOND, 0);
        } catch (Exception ex) {
            System.out.println("Error while getting SystemData " + ex.getMessage());
        }

        DataChangeObserver<ArrayList<LatLng>> markerPointsDataObserver = new DataChangeObserver<ArrayList<LatLng>>();
        markerPointsDataObserver.setValue(markerPoints);

        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        map = fm.getMap();
        // Turns on the map's own-device location layer alongside the member's trail.
        map.setMyLocationEnabled(true);

        String actionBarTitle = "Real-Time Tracking";

        // Builds the custom action bar from the given layout and title; the icon inside it is
        // looked up from that custom view.
        ActionBar actionBar = CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, actionBarTitle);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        ImageView generic_icon = (ImageView) actionBar.getCustomView().findViewById(R.id.generic_icon);
        if (generic_icon != null) {
            // The icon is chosen from the stored device model string; clicking it opens the
            // member's device details screen.
            int modelIconResId = Utilities.getDeviceIconResourceId(CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel"));
            generic_icon.setImageResource(modelIconResId);

            generic_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent memberDeviceDetailsIntent =
                            new Intent(mContext, MemberDeviceDetailsActivity.class);
                    startActivity(memberDeviceDetailsIntent);
                }
            });
        }

        String latitude = CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude");
        String longitude = CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude");
        Calendar date = CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("lastknownlocationtime");
        String speed = CcxGlobals.getInstance().getSelectedMemberLatestDetail("Speed");
        // Read before the seeding block so the record built there carries the member's trip id
        // rather than the default.
        tripId = CcxGlobals.getInstance().getSelectedMemberLatestDetail("TripId");
        if (tripId == null || tripId.isEmpty()) {
            tripId = "1489966061";
        }

        // A missing or blank coordinate becomes 0, and the check below treats a zero latitude or
        // longitude as no known position, so nothing is seeded. Example: latitude "12.5" and
        // longitude "" give (12.5, 0), which is skipped.
        Double mlatitude = (latitude != null && !latitude.trim().isEmpty()) ? Double.parseDouble(latitude) : 0;
        Double mlongitude = (longitude != null && !longitude.trim().isEmpty()) ? Double.parseDouble(longitude) : 0;
        LatLng membersLastKnownLocation = null;
        membersLastKnownLocation = new LatLng(mlatitude, mlongitude);

        String membersName = CcxGlobals.getInstance().getSelectedMemberLatestDetail("username");
        if ((membersLastKnownLocation != null) && (membersLastKnownLocation.latitude != 0 && membersLastKnownLocation.longitude != 0)) {
            JSONObject recordDetails = new JSONObject();
            JSONObject geolocation = new JSONObject();
            JSONArray currentLocationDetails = new JSONArray();
            JSONObject time = new JSONObject();

            try {
                // Seeds the coordinate fields so that the first socket message takes this position
                // as its previous one and can compute a distance and speed from it.
                currentLatitude = membersLastKnownLocation.latitude;
                currentLongitude = membersLastKnownLocation.longitude;
                avgSpeed = speed;
                // The stored speed is shown unchanged here; only onMessage computes a new figure.
                avgSpeedView.setText(avgSpeed);

                // Every record built here and in onMessage carries this same id, which is also the
                // record key name set on the trail utilities.
                recordDetails.put("id", 990);
                recordDetails.put("userid", CcxGlobals.getInstance().getSelectedMemberUserId());

                // Calendar months are zero-based, so January is stored as 0; if no time was
                // stored, date is null, the call throws and the empty catch skips the rest of the
                // seeding, including the drawing.
                time.put("year", date.get(Calendar.YEAR));
                time.put("month", date.get(Calendar.MONTH));
                time.put("dayOfMonth", date.get(Calendar.DAY_OF_MONTH));
                time.put("hourOfDay", date.get(Calendar.HOUR_OF_DAY));
                time.put("minute", date.get(Calendar.MINUTE));
                time.put("second", date.get(Calendar.SECOND));

                recordDetails.put("updatetime", time);
                recordDetails.put("longitude", currentLongitude);
                recordDetails.put("latitude", currentLatitude);
                recordDetails.put("TripId", tripId);
                recordDetails.put("Speed", avgSpeed);


                // Writes the seeded record back to the shared member details; the time goes in as
                // a JSON object, and the next line reads it back as a Calendar for display.
                CcxGlobals.getInstance().updateSelectedMemberLatestDetails("currentlocationid", recordDetails.getString("id"));
                CcxGlobals.getInstance().updateSelectedMemberLatestDetails("latitude", recordDetails.getString("latitude"));
                CcxGlobals.getInstance().updateSelectedMemberLatestDetails("longitude", recordDetails.getString("longitude"));
                CcxGlobals.getInstance().updateSelectedMemberLatestDetails("TripId", recordDetails.getString("TripId"));
                CcxGlobals.getInstance().updateSelectedMemberLatestDetails("Speed", recordDetails.getString("Speed"));
                CcxGlobals.getInstance().updateSelectedMemberLatestDetails("lastknownlocationtime", recordDetails.getJSONObject("updatetime"));


                lastKnownLocationTime = CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("lastknownlocationtime");
                if (lastKnownLocationTimeView != null) {
                    lastKnownLocationTimeView.setText(Utilities.MMM_DD_YYYY_HH_mm_ss.format(lastKnownLocationTime.getTime()));
                }


                // A one-element array, so userTrails holds just this position after the call
                // below.
                currentLocationDetails.put(0, recordDetails);

                if (userTrails == null) {
                    userTrails = new CcxJSONUtility();
                    userTrails.setRecordKeyName("id");
                }

                if (completeUserTrails == null) {
                    completeUserTrails = new CcxJSONUtility();
                    completeUserTrails.setRecordKeyName("id");
                }

                // With more than one record, completeUserTrails becomes the same object as
                // userTrails, not a copy, so later changes to userTrails show through it.
                if (userTrails.getRecordIds() != null && userTrails.getRecordIds().length > 1) {
                    completeUserTrails = userTrails;
                }

                userTrails.setRecordsDetails(currentLocationDetails);
                if (member_address != null) {
                    member_address.setText(Utilities.getAddress(currentLatitude, currentLongitude, false));
                    member_address.setSelected(true);
                }

                // setMarkerPoints reads userTrails.getRecordIds() without a null check, so it is
                // called only after userTrails has been created above.
                setMarkerPoints();

            } catch (Exception e) {
            }
        }

        member_photo = (ImageView) findViewById(R.id.member_photo);
        if (member_photo != null) {
            try {
                ImageFetcher mImageFetcher = CcxGlobals.getInstance().getImageFetcher();
                mImageFetcher.setImageFormat(ImageWorker.ImageFormat.REGULAR);
                // The round radius is twice the dimension; for example a 48 px dimension gives a
                // radius of 96.
                double iconSize = Double.valueOf(mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size));
                iconSize = iconSize * 2;
                mImageFetcher.setImageRoundRadius((Double.valueOf(iconSize).intValue()));

                // The icon URL is taken from the members' URL array at the selected member's
                // index; an index outside the array throws and is logged by the catch below.
                mImageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);

                member_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        // Runs after the seeding block, so the address stored in CcxGlobals replaces the one
        // computed there; later socket messages overwrite it again.
        member_address = (TextView) findViewById(R.id.member_address);
        if (member_address != null) {
            member_address.setText(CcxGlobals.getInstance().getSelectedMemberCurrentAddress(false));
            member_address.setSelected(true);
        }

        member_call_icon = (ImageView) this.findViewById(R.id.member_call_icon);
        if (member_call_icon != null) {
            member_call_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The number is read when the icon is clicked, so a value updated after
                    // onCreate is the one dialled.
                    String phoneNumber = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
                    CcxGlobals.getInstance().getPhoneCall().makeCall(mContext, phoneNumber);
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        // Closing and dropping the client here ends the connection when the activity goes away;
        // the null check covers a failed URI in connectWebSocket, which leaves the client unset.
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
            mWebSocketClient = null;
        }
        super.onDestroy();
    }

    /**
     * Walks the records in userTrails and, for each index, adds markers by role: a start marker on
     * the first drawing, a repeated marker at index 0 on later calls, an arrowhead end marker at
     * the last index, and dots for interior indexes. After each record it extends a red geodesic
     * polyline and calls setMapWithMarkerPoints; any exception stops the loop and is printed.
     */
    public void setMarkerPoints() {
        ArrayList<LatLng> markerPoints = new ArrayList<LatLng>();
        int filterCount = 0;
        Double latitude1 = 0.0, longitude1 = 0.0, latitude2, longitude2;
        // More than 8 records give a count of length / 7 with integer division, for example 20
        // records give 2; 8 or fewer give 0.
        if (userTrails.getRecordIds().length > 8) {
            filterCount = userTrails.getRecordIds().length / 7;
        } else {
            filterCount = 0;
        }

        LatLng bigCircleMarker = new LatLng(0.0, 0.0);
        try {
            for (int i = 0; i < userTrails.getRecordIds().length; i++) {
                latitude1 = Double.parseDouble(userTrails.getRecordLatestDetail(i, "latitude"));
                longitude1 = Double.parseDouble(userTrails.getRecordLatestDetail(i, "longitude"));
                latitude2 = 0.0;
                longitude2 = 0.0;
                // The next point is read only when one exists; for the last record both stay 0.0.
                if (i < userTrails.getRecordIds().length - 1) {
                    latitude2 = Double.parseDouble(userTrails.getRecordLatestDetail(i + 1, "latitude"));
                    longitude2 = Double.parseDouble(userTrails.getRecordLatestDetail(i + 1, "longitude"));
                }
                LatLng stopLocation = new LatLng(latitude1, longitude1);
                // Taken only on calls after the first drawing, when wayPointIndex is already
                // positive; it marks the first record again and resets wayPointIndex to the record
                // count.
                if (i == 0 && wayPointIndex > 0) {
                    MarkerOptions markerOption = new MarkerOptions();
                    sessionStartLocation = stopLocation;

                    markerOption.position(stopLocation);

                    if (i == 0) {
                        // This branch runs only for i == 0, so the same point is passed twice;
                        // atan2(0, 0) is 0 in Java, which leaves the icon unrotated.
                        arrowheadBitmap = getArrowheadBitmap(latitude1, latitude1, longitude1, longitude1);
                    } else {
                        arrowheadBitmap = getArrowheadBitmap(latitude1, latitude2, longitude1, longitude2);
                    }

                    markerOption.icon(BitmapDescriptorFactory.fromBitmap(arrowheadBitmap));

                    String timeStamp = "EX";
                    try {
                        JSONObject jtime = new JSONObject(userTrails.getRecordLatestDetail(i, "updatetime"));
                        Calendar date = Utilities.getDate(jtime);
                        // The marker snippet shows the record's time as hours, minutes and
                        // seconds; any parse failure leaves "EX" as the snippet.
                        timeStamp = Utilities.HHMMSS_COLON.format(date.getTime());
                    } catch (Exception e) {
                    }
                    markerOption.snippet(timeStamp);

                    if (map != null) {
                        map.addMarker(markerOption);
                    }
                    wayPointIndex = userTrails.getRecordIds().length;
                    markerOptions.add(markerOption);
                }

                // Only the first drawing reaches this branch, which also fixes startLocation;
                // later calls fall to the else branch.
                if (wayPointIndex == 0) {
                    MarkerOptions markerOption = new MarkerOptions();
                    sessionStartLocation = stopLocation;
                    startLocation = stopLocation;
                    markerOption.position(stopLocation);

                    if (i == 0) {
                        arrowheadBitmap = getArrowheadBitmap(latitude1, latitude1, longitude1, longitude1);
                    } else {
                        arrowheadBitmap = getArrowheadBitmap(latitude1, latitude2, longitude1, longitude2);
                    }

                    markerOption.icon(BitmapDescriptorFactory.fromBitmap(arrowheadBitmap));
                    String timeStamp = "EX";
                    try {
                        JSONObject jtime = new JSONObject(userTrails.getRecordLatestDetail(i, "updatetime"));
                        Calendar date = Utilities.getDate(jtime);
                        timeStamp = Utilities.HHMMSS_COLON.format(date.getTime());
                    } catch (Exception e) {
                    }

                    markerOption.snippet(timeStamp);

                    if (map != null) {
                        map.addMarker(markerOption);
                    }
                    wayPointIndex = userTrails.getRecordIds().length;
                    markerOptions.add(markerOption);
                } else {
                    if (i == 0) {
                        // With one record per update, the first drawing leaves wayPointIndex at 1,
                        // and each later call sets it to 1 in the branch above and then adds 1
                        // here, giving 2.
                        wayPointIndex = wayPointIndex + userTrails.getRecordIds().length;
                    }
                }

                if (i == userTrails.getRecordIds().length) {
                    MarkerOptions markerOption = new MarkerOptions();
                    endLocation = stopLocation;
                    markerOption.position(stopLocation);

                    if (i == 0) {
                        arrowheadBitmap = getArrowheadBitmap(latitude1, latitude1, longitude1, longitude1);
                    } else {
                        arrowheadBitmap = getArrowheadBitmap(latitude1, latitude2, longitude1, longitude2);
                    }

                    markerOption.icon(BitmapDescriptorFactory.fromBitmap(arrowheadBitmap));
                    String timeStamp = "EX";
                    try {
                        JSONObject jtime = new JSONObject(userTrails.getRecordLatestDetail(i, "updatetime"));
                        Calendar date = Utilities.getDate(jtime);
                        timeStamp = Utilities.HHMMSS_COLON.format(date.getTime());
                    } catch (Exception e) {
                    }

                    markerOption.snippet(timeStamp);

                    if (map != null) {
                        map.addMarker(markerOption);
                    }
                    markerOptions.add(markerOption);
                }

                // The last record becomes endLocation, which setMapWithMarkerPoints centres on;
                // with a single record, i is also 0, so the arrowhead is unrotated.
                if (i == userTrails.getRecordIds().length - 1) {
                    MarkerOptions markerOption = new MarkerOptions();
                    endLocation = stopLocation;
                    markerOption.position(stopLocation);

                    if (i == 0) {
                        arrowheadBitmap = getArrowheadBitmap(latitude1, latitude1, longitude1, longitude1);
                    } else {
                        arrowheadBitmap = getArrowheadBitmap(latitude1, latitude2, longitude1, longitude2);
                    }

                    markerOption.icon(BitmapDescriptorFactory.fromBitmap(arrowheadBitmap));
                    String timeStamp = "EX";
                    try {
                        JSONObject jtime = new JSONObject(userTrails.getRecordLatestDetail(i, "updatetime"));
                        Calendar date = Utilities.getDate(jtime);
                        timeStamp = Utilities.HHMMSS_COLON.format(date.getTime());
                    } catch (Exception e) {
                    }

                    markerOption.snippet(timeStamp);

                    if (map != null) {
                        map.addMarker(markerOption);
                    }
                    markerOptions.add(markerOption);

                    try {
                        // The index comes from the field markerPoints, which here holds only
                        // points appended by earlier iterations and calls; an out-of-range index,
                        // such as -1 when that list is empty, is swallowed by the catch.
                        markerOption = markerOptions.get(this.markerPoints.size() - 1);
                        if (markerOption != null) {
                            markerOption.icon(BitmapDescriptorFactory.fromResource(R.drawable.dot));
                            map.addMarker(markerOption);
                        }
                    } catch (Exception ex) {
                    }
                }

                // Only records strictly between the first and the last get a plain dot, so a trail
                // needs at least 3 records to show any.
                if (i > 0 && i < userTrails.getRecordIds().length - 1) {
                    MarkerOptions markerOption = new MarkerOptions();
                    markerOption.position(stopLocation);
                    markerOption.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.dot)));
					/*
					 * Exposing time stamp details here
					 * */
                    String timeStamp = "EX";
                    try {
                        JSONObject jtime = new JSONObject(userTrails.getRecordLatestDetail(i, "updatetime"));
                        Calendar date = Utilities.getDate(jtime);
                        timeStamp = Utilities.HHMMSS_COLON.format(date.getTime());
                    } catch (Exception e) {
                    }

                    markerOption.snippet(timeStamp);

                    if (map != null) {
                        map.addMarker(markerOption);
                    }
                    markerOptions.add(markerOption);
                }

                // This is the local list, so the polyline covers only the records of this call;
                // with one record per update it holds a single point.
                markerPoints.add(stopLocation);
                if (markerPoints.size() > 0) {
                    this.markerPoints.addAll(markerPoints);

                    PolylineOptions polylineOptions = new PolylineOptions();

                    polylineOptions.geodesic(true);
                    polylineOptions.addAll(markerPoints);
                    polylineOptions.width(8);
                    polylineOptions.zIndex(100);
                    polylineOptions.color(Color.RED);

                    Polyline polyline = map.addPolyline(polylineOptions);

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (LatLng loc : markerPoints) {
                        builder.include(loc);
                    }
                    LatLngBounds bounds = builder.build();
                    setMapWithMarkerPoints();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Centres the camera on endLocation at a zoom of at least 10, then refreshes the speed and
     * time text. For example a current zoom of 4 becomes 10, while 15 is kept. Does nothing to the
     * camera while endLocation is unset.
     */
    private void setMapWithMarkerPoints() {
        if (endLocation != null) {
            float currentZoom = map.getCameraPosition().zoom;
            if (currentZoom <= 0 || currentZoom < 10) {
                currentZoom = 10;
            }
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(endLocation, currentZoom));
            // The duration argument is in milliseconds, so this is a 4 ms animation to the zoom
            // already set by moveCamera.
            map.animateCamera(CameraUpdateFactory.zoomTo(currentZoom), 4, null);
        }

        // A missing speed is shown as "Unknown.", with a trailing period unlike the "Unknown" set
        // in onCreate.
        if (avgSpeed == null) {
            avgSpeed = "Unknown.";
        }

        if (avgSpeedView != null) {
            // runOnUiThread runs the block at once when called on the UI thread, which is where
            // both callers run.
            runOnUiThread(new Runnable() {
                public void run() {
                    avgSpeedView.setText(avgSpeed);
                }
            });
        }
        if (lastKnownLocationTimeView != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    lastKnownLocationTimeView.setText(Utilities.MMM_DD_YYYY_HH_mm_ss.format(lastKnownLocationTime.getTime()));
                }
            });
        }

        initialLoad = false;

    }

    /**
     * Closes the socket before finishing, as onDestroy does; the null check keeps a second close
     * from running after mWebSocketClient has been cleared.
     */
    @Override
    public boolean onNavigateUp() {
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
            mWebSocketClient = null;
        }
        finish();
        return true;
    }

    /**
     * Shows or hides the progress bar.
     */
    private void showProgress(final boolean show) {
        // Besides visibility, it toggles enabled and focusable state and swaps the background
        // between the drawing-cache colour and transparent.
        if (mProgressView != null) {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setBackgroundColor((show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT));
        }
    }

    /**
     * The angle is atan2(pointX1 - pointX2, pointY1 - pointY2) in degrees; callers pass latitudes
     * as X and longitudes as Y. For example a next point due north, with a higher latitude and the
     * same longitude, gives atan2(negative, 0) = -90 degrees. The car icon is decoded only when no
     * bitmap exists yet; otherwise the bitmap from the previous call is rotated, and the result is
     * stored back in arrowheadBitmap.
     */
    private Bitmap getArrowheadBitmap(double pointX1, double pointX2, double pointY1, double pointY2) {
        //Create a new matrix for transformation
        Matrix matrix = new Matrix();
        Double degrees = Math.atan2(pointX1 - pointX2, pointY1 - pointY2);
        degrees = Math.toDegrees(degrees);

        matrix.postRotate(degrees.floatValue());
        //Rotate the bitmap
        Bitmap mArrowheadBitmap = arrowheadBitmap;
        if (mArrowheadBitmap == null) {
            mArrowheadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.car_top_view_icon_16);
        }

        arrowheadBitmap = Bitmap.createBitmap(
                mArrowheadBitmap, 0, 0, mArrowheadBitmap.getWidth(), mArrowheadBitmap.getHeight(), matrix, true);
        return arrowheadBitmap;
    }

    /**
     * Coordinate fields shared by the seeding step and onMessage; 0.0 stands for no reading, and a
     * last value is kept only from a non-zero current value.
     */
    Double lastLatitude = 0.0;
    Double lastLongitude = 0.0;
    Double currentLatitude = 0.0;
    Double currentLongitude = 0.0;


    /**
     * Creates the client from the URI in the CcxRealTimeService string resource and connects it; a
     * malformed URI is printed and leaves mWebSocketClient null, which onDestroy and onNavigateUp
     * allow for.
     */
    private void connectWebSocket() {
        URI uri;
        try {
            uri = new URI(getResources().getString(R.string.CcxRealTimeService));
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");
                // Builds a request of the form "READEXISTINGKEYS <memberid>[,<deviceid>] CACHE
                // ccx"; for example member m1 with device d1 gives "READEXISTINGKEYS m1,d1 CACHE
                // ccx".
                mWebSocketClient.send(
                        new StringBuffer("READEXISTINGKEYS")
                                .append(" ")
                                .append(memberid)
                                .append((devise_id != null && !"XXX".equals(devise_id)) ? "," + devise_id : "")
                                .append(" ")
                                .append("CACHE")
                                .append(" ")
                                .append("ccx")
                                .toString()
                );
            }

            @Override
            public void onMessage(final String s) {
                // Callbacks arrive on the client's thread, so all parsing and view and map updates
                // are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject huHealthMonitorData = null;
                        try {
                            // The message text is wrapped in braces before parsing, so a body like
                            // "val":{...} becomes an object whose val member is then unwrapped;
                            // when parsing fails the data stays null and the message is dropped.
                            huHealthMonitorData = new JSONObject("{ " + s + " }");
                            if (huHealthMonitorData.has("val")) {
                                huHealthMonitorData = huHealthMonitorData.getJSONObject("val");
                            }
                        } catch (Exception ex) {
                        }
                        if (huHealthMonitorData != null) {
                            JSONObject recordDetails = new JSONObject();
                            JSONObject geolocation = new JSONObject();
                            JSONArray currentLocationDetails = new JSONArray();
                            JSONObject time = new JSONObject();
                            Calendar date = Calendar.getInstance();
                            Long millis = 0l;
                            try {
                                // The coordinates come either from a nested Location object or
                                // from top-level Latitude and Longitude; with neither, geolocation
                                // stays empty and both coordinates fall back to the last values.
                                if (huHealthMonitorData.has("Location")) {
                                    geolocation = huHealthMonitorData.getJSONObject("Location");
                                } else if (huHealthMonitorData.has("Latitude") && huHealthMonitorData.has("Longitude")) {
                                    geolocation = huHealthMonitorData;
                                }

                                // When TimeStamp is missing or cannot be read, date keeps the
                                // current time set when it was created.
                                if (huHealthMonitorData.has("TimeStamp")) {
                                    try {
                                        // TimeStamp is either a plain value or an object holding EpochTime
                                        String mTimeStamp = String.valueOf(huHealthMonitorData.get("TimeStamp"));
                                        mTimeStamp = mTimeStamp.trim();
                                        if (mTimeStamp.startsWith("{") && mTimeStamp.endsWith("}")) {
                                            millis = huHealthMonitorData.getJSONObject("TimeStamp").getLong("EpochTime");
                                        } else {
                                            millis = huHealthMonitorData.getLong("TimeStamp");
                                        }
                                        // shifted back by 5 h 30 min
                                        date.setTimeInMillis((millis - ((3600 * 5 + 1800) * 1000)));
                                    } catch (Exception exTime) {
                                    }
                                }

                                // The last-seen values keep the previous non-zero reading. A
                                // missing coordinate keeps the last one seen.
                                if (currentLongitude != 0.0) {
                                    lastLongitude = currentLongitude;
                                }
                                if (currentLatitude != 0.0) {
                                    lastLatitude = currentLatitude;
                                }
                                if (geolocation.has("Latitude")) {
                                    currentLatitude = geolocation.getDouble("Latitude");
                                } else {
                                    currentLatitude = lastLatitude;
                                }

                                if (geolocation.has("Longitude")) {
                                    currentLongitude = geolocation.getDouble("Longitude");
                                } else {
                                    currentLongitude = lastLongitude;
                                }

                                Double hourlyTimeDifference = 0.0;
                                Double hourlyDistance = 0.0;
                                Double hourlyAdvancedSpeed = 0.0;
                                avgSpeed = "UNKNOWN";
                                try {
                                    // Speed is distance over the time since lastKnownLocationTime,
                                    // not since the message's TimeStamp. Example: a distance of
                                    // 1500 and 180000 ms give 1.5 / 0.05 h = 30, shown as "30.0
                                    // KM/H". With no previous coordinates, avgSpeed stays
                                    // "UNKNOWN".
                                    if (lastLongitude != 0.0 || lastLatitude != 0.0) {
                                        hourlyDistance = Distance.between(lastLatitude, lastLongitude, currentLatitude, currentLongitude);

                                        Long msDiff = (Calendar.getInstance().getTimeInMillis() - lastKnownLocationTime.getTimeInMillis());
                                        hourlyTimeDifference = msDiff / 1000.0;
                                        Double hourlyDistanceInKMts = hourlyDistance / 1000;
                                        hourlyTimeDifference = hourlyTimeDifference / 3600;
                                        hourlyAdvancedSpeed = hourlyDistanceInKMts / hourlyTimeDifference;
                                        hourlyAdvancedSpeed = Double.valueOf((hourlyAdvancedSpeed * 100) / 100);
                                        hourlyAdvancedSpeed = Double.valueOf(Math.round(hourlyAdvancedSpeed));
                                        avgSpeed = hourlyAdvancedSpeed.doubleValue() + " KM/H";
                                        avgSpeedView.setText(avgSpeed);
                                    }
                                } catch (Exception e) {
                                    hourlyAdvancedSpeed = 0.0;
                                    avgSpeedView.setText(avgSpeed);
                                }

                                // Builds the same record shape as the seeding step in onCreate, so
                                // setMarkerPoints and the shared member details read both alike.
                                recordDetails.put("id", 990);
                                recordDetails.put("userid", CcxGlobals.getInstance().getSelectedMemberUserId());

                                // The time comes from the message's TimeStamp when it was read,
                                // otherwise from the moment of handling.
                                time.put("year", date.get(Calendar.YEAR));
                                time.put("month", date.get(Calendar.MONTH));
                                time.put("dayOfMonth", date.get(Calendar.DAY_OF_MONTH));
                                time.put("hourOfDay", date.get(Calendar.HOUR_OF_DAY));
                                time.put("minute", date.get(Calendar.MINUTE));
                                time.put("second", date.get(Calendar.SECOND));

                                recordDetails.put("updatetime", time);
                                recordDetails.put("longitude", currentLongitude);
                                recordDetails.put("latitude", currentLatitude);
                                recordDetails.put("TripId", tripId);
                                recordDetails.put("Speed", avgSpeed);

                                CcxGlobals.getInstance().updateSelectedMemberLatestDetails("currentlocationid", recordDetails.getString("id"));
                                CcxGlobals.getInstance().updateSelectedMemberLatestDetails("latitude", recordDetails.getString("latitude"));
                                CcxGlobals.getInstance().updateSelectedMemberLatestDetails("longitude", recordDetails.getString("longitude"));
                                CcxGlobals.getInstance().updateSelectedMemberLatestDetails("TripId", recordDetails.getString("TripId"));
                                CcxGlobals.getInstance().updateSelectedMemberLatestDetails("Speed", recordDetails.getString("Speed"));
                                CcxGlobals.getInstance().updateSelectedMemberLatestDetails("lastknownlocationtime", recordDetails.getJSONObject("updatetime"));

                                // Updated only after the speed computation, so the next message
                                // measures its interval from this one.
                                lastKnownLocationTime = CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("lastknownlocationtime");
                                if (lastKnownLocationTimeView != null) {
                                    lastKnownLocationTimeView.setText(Utilities.MMM_DD_YYYY_HH_mm_ss.format(lastKnownLocationTime.getTime()));
                                }


                                currentLocationDetails.put(0, recordDetails);

                                if (userTrails == null) {
                                    userTrails = new CcxJSONUtility();
                                    userTrails.setRecordKeyName("id");
                                }

                                if (completeUserTrails == null) {
                                    completeUserTrails = new CcxJSONUtility();
                                    completeUserTrails.setRecordKeyName("id");
                                }

                                // As in onCreate, completeUserTrails is pointed at userTrails
                                // itself when it holds more than one record.
                                if (userTrails.getRecordIds() != null && userTrails.getRecordIds().length > 1) {
                                    completeUserTrails = userTrails;
                                }

                                // Replaces the trail with this single record before drawing, so
                                // setMarkerPoints handles one record per message.
                                userTrails.setRecordsDetails(currentLocationDetails);
                                if (member_address != null) {
                                    member_address.setText(Utilities.getAddress(currentLatitude, currentLongitude, false));
                                    member_address.setSelected(true);
                                }

                                setMarkerPoints();
                            } catch (Exception ex) {
                                // Any failure while building or drawing the record is printed and
                                // reported with a short toast, and the message is dropped.
                                System.out.println(ex.getMessage());
                                Toast.makeText(mContext, "Oops!! Could not complete the Map !!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                // Only logs; no reconnection is attempted after the connection closes.
                Log.i("Websocket", "Closed " + s);
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());
            }
        };
        // connect returns at once; the handshake and the callbacks above run on the client's own
        // thread.
        mWebSocketClient.connect();
    }

}
