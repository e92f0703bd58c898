/*
 * Drives the location and safety screens reached from a members dashboard through Robolectric,
 * then checks both what the maps and views show and which requests reached the test backend. Each
 * test signs in, opens a screen from a dashboard row or the member options sheet, and reads the
 * resulting request with awaitCall or lastCall. standIn calls the backend directly as the member's
 * device or another phone would, so data arrives from outside the app. Map checks use at, which
 * compares coordinates within 1e-6 degrees, and marker or hasMarkerAt, which scan every marker on
 * the map. Some helpers reach fields or methods by reflection, which ties these tests to those
 * exact declared names.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The location and safety jobs, from the members dashboard: tracking, trails, events, emergencies, SOS, geofences. */
public class LocationJobsTest extends JobTest {
    /** Row 1 of the seeded contact's dashboard: CCX 5474 with its W03 GPS tracker, fence 7001 and event 8001. */
    private static final String TRACKER = "CCX 5474", TRACKER_DEVICE = "865001000054740";

    @Test
    public void tracksAMemberInRealTimeFromTheLiveLocationSocket() throws Exception {
        click(memberRow(1).findViewById(R.id.member_track_in_real_time_icon));
        UserRealTimeTrackActivity track = next(UserRealTimeTrackActivity.class);
        GoogleMap map = map(track, R.id.map);
        // The screen's first message to the real-time service carries the member id and the device
        // id joined by a comma, followed by a cache name.
        assertEquals("READEXISTINGKEYS " + TRACKER + "," + TRACKER_DEVICE + " CACHE ccx", awaitCall("CcxRealTimeService").body);
        // The socket first pushes today's points (the last at 12.979, 77.608); then the tracker reports a new one.
        waitUntil(() -> at(map.getCameraPosition().target, 12.979, 77.608));
        // Nothing in the test reloads the screen after this, so the camera reaching 13.079 shows
        // that the live feed delivered the point.
        standIn(R.string.SetUserLocation, "userid=" + TRACKER + "&latitude=13.079&longitude=77.608");

        waitUntil(() -> at(map.getCameraPosition().target, 13.079, 77.608));
        // A marker stays at 12.9716, 77.5946 next to the new one at 13.079, 77.608, so the update
        // adds a marker instead of moving a single one.
        assertTrue(hasMarkerAt(map, 12.9716, 77.5946) && hasMarkerAt(map, 13.079, 77.608));
        assertEquals("13.079, 77.608", ((TextView) track.findViewById(R.id.member_address)).getText().toString());
        // 11 km north of the last point since it was seen: a speed, not the 0 of a point measured against itself.
        String speed = ((TextView) track.findViewById(R.id.user_avg_speed)).getText().toString();
        assertTrue(speed, speed.endsWith(" KM/H") && !speed.startsWith("0.0"));

        // A message with a time and no position leaves the member where it was.
        ((org.java_websocket.client.WebSocketClient) field(track, "mWebSocketClient")).onMessage(
                "\"val\": {\"TimeStamp\": {\"EpochTime\": " + System.currentTimeMillis() + "}}");
        // idle lets the message's handling finish on the main looper before the map is read.
        // waitUntil would not help here, because the expected outcome is that nothing changes.
        idle();
        assertTrue(at(map.getCameraPosition().target, 13.079, 77.608));
        // No marker appeared at 0, 0, so the missing coordinates were not read as zero.
        assertFalse(hasMarkerAt(map, 0, 0));
        track.onNavigateUp();
    }

    @Test
    public void showsTodaysTrailLiveAndPollsForNewerPoints() throws Exception {
        click(memberRow(1).findViewById(R.id.member_current_location_icon));
        UserTrailRealTimeActivity live = next(UserTrailRealTimeActivity.class);
        GoogleMap map = map(live, R.id.map);
        String today = Utilities.DD_MM_YYYY_SLASH.format(Calendar.getInstance().getTime());
        // Both dates are today in the DD_MM_YYYY_SLASH format of Utilities. This first load sends
        // no nods parameter, unlike the later polls and the day-trail screen.
        assertEquals("deviceid=" + TRACKER_DEVICE + "&stdate=" + today + "&endate=" + today, query("GetUserTrail"));
        waitUntil(() -> map.getPolylines().size() == 1);
        // Today's seeded trail has three points, drawn as one polyline whose last point, 12.979,
        // 77.608, becomes the camera target.
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertTrue(at(map.getCameraPosition().target, 12.979, 77.608));

        // Newer points reach the backend; each poll (run now, not after 30 s) asks only for what came after the last.
        Object poller = field(live, "realtimeMapSyncService");
        // The method is looked up by name on the poller's runtime class and opened with
        // setAccessible, so renaming it or moving it to a superclass breaks this test.
        java.lang.reflect.Method poll = poller.getClass().getDeclaredMethod("getLatestTripData");
        poll.setAccessible(true);
        standIn(R.string.SetUserLocation, "userid=" + TRACKER + "&latitude=12.985&longitude=77.615");
        // Clearing the recorded requests makes query below read the poll's GetUserTrail call
        // rather than the first load's.
        server.clearRequests();
        poll.invoke(poller);
        // The poll sends the time after which it wants points as two-digit hours, minutes and
        // seconds, plus nods=1. That time changes from run to run, so it is matched by pattern.
        assertTrue(query("GetUserTrail").matches("deviceid=" + TRACKER_DEVICE + "&after=\\d\\d:\\d\\d:\\d\\d&nods=1"));
        waitUntil(() -> at(map.getCameraPosition().target, 12.985, 77.615));
        standIn(R.string.SetUserLocation, "userid=" + TRACKER + "&latitude=12.99&longitude=77.62");
        poll.invoke(poller);
        waitUntil(() -> at(map.getCameraPosition().target, 12.99, 77.62));
        // The newest polyline holds only the single point from the second poll, so each poll draws
        // its own segment instead of redrawing the whole trail.
        assertEquals(1, map.getPolylines().get(map.getPolylines().size() - 1).getPoints().size());
        assertTrue(hasMarkerAt(map, 12.985, 77.615) && hasMarkerAt(map, 12.99, 77.62));
        live.onNavigateUp();
    }

    @Test
    public void drawsADaysTrailAndRedrawsForAnotherDate() {
        click(memberRow(1).findViewById(R.id.member_user_trail_icon));
        UserTrailActivity trail = next(UserTrailActivity.class);
        GoogleMap map = map(trail, R.id.map);
        waitUntil(() -> map.getPolylines().size() == 1);
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        // The day-trail screen sends nods=0, where the live poll sends nods=1.
        assertTrue(query("GetUserTrail").endsWith("&nods=0"));

        // Calendar.add with -1 days crosses month and year ends, for example from 1 March back to
        // the last day of February.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        pickDate(trail.findViewById(R.id.date_from_btn), yesterday);
        String day = Utilities.DD_MM_YYYY_SLASH.format(yesterday.getTime());
        // The picked date appears in the from-date field in the same format that goes into the
        // query.
        assertEquals(day, ((TextView) trail.findViewById(R.id.fromDate)).getText().toString());
        // Cleared so that query below reads the request made by the select button, not the first
        // load's.
        server.clearRequests();
        click(trail.findViewById(R.id.btn_select_date));
        assertEquals("deviceid=" + TRACKER_DEVICE + "&stdate=" + day + "&endate=" + day + "&nods=0", query("GetUserTrail"));
        // Yesterday's trail has one point, at 12.96, 77.58. It replaces today's three-point line,
        // so there is still exactly one polyline.
        waitUntil(() -> map.getPolylines().size() == 1 && map.getPolylines().get(0).getPoints().size() == 1);
        assertTrue(at(map.getPolylines().get(0).getPoints().get(0), 12.96, 77.58));

        // A day without points: the backend's message, and the last drawn trail stays.
        Calendar before = Calendar.getInstance();
        before.add(Calendar.DATE, -2);
        pickDate(trail.findViewById(R.id.date_from_btn), before);
        click(trail.findViewById(R.id.btn_select_date));
        waitUntil(() -> "No trail found for this member".equals(latestToast()));
        assertEquals(1, map.getPolylines().size());
    }

    @Test
    public void listsEventsAndDrawsTheFenceOfAGeofenceCrossing() throws Exception {
        // An older fence of the tracker comes first in its list; the crossing is of the second, Home (7001).
        Utilities.executeWebService(app.getString(R.string.SetUserGeoFence), "POST", "application/json", "application/json",
                "{\"userid\":\"" + TRACKER + "\",\"name\":\"Temple\",\"CircleOrPolygon\":0,\"geofenceXML\":\"12.95,77.55,0.2,K\","
                        + "\"updatetime\":{\"year\":2020,\"month\":0,\"dayOfMonth\":1}}", "test");
        click(memberRow(1).findViewById(R.id.member_notification_icon));
        MemberFragmentActivity events = next(MemberFragmentActivity.class);
        // Events are requested by device id, while the fence lookup after a click goes by member
        // id.
        assertEquals("deviceid=" + TRACKER_DEVICE, query("GetUserEventNotifications"));
        HorizontalGridView grid = events.findViewById(R.id.gridview);
        // Only one event exists even though a fence was just added, so adding a fence creates no
        // event of its own.
        waitUntil(() -> grid.getAdapter().getItemCount() == 1);
        GoogleMap map = fragmentMap(events);

        // cell binds position 0 directly. Clicking its icon shows that event on the map and makes
        // the app fetch the member's fences.
        click(cell(grid, 0).findViewById(R.id.row_icon));
        assertEquals("userid=" + TRACKER, query("GetUserGeoFence"));
        // Exactly one circle is drawn, centred at 12.9716, 77.5946 with a 500 m radius, so the
        // fence that comes first in the list, at 12.95, 77.55, is not the one drawn.
        waitUntil(() -> map.getCircles().size() == 1);
        assertTrue(at(map.getCircles().get(0).getCenter(), 12.9716, 77.5946));
        assertEquals(500, map.getCircles().get(0).getRadius(), 0.001);
        // A black line joins the fence to the member's location.
        assertEquals(Color.BLACK, map.getPolylines().get(0).getColor());
        // The event's marker sits at the member's reported position, not at the fence centre, and
        // is titled with the member id.
        Marker event = marker(map, 12.979, 77.608);
        assertEquals(R.drawable.geofence, event.getIcon().resourceId);
        assertEquals(TRACKER, event.getTitle());
    }

    @Test
    public void respondsToANeedHelpEventWithThePersonsDetailsAndCalls() {
        // The tracker's wearer asks for help (as the device's own SOS would), before the caregiver looks.
        standIn(R.string.SetUserNeedHelp, "userid=" + TRACKER + "&type=1&latitude=12.99&longitude=77.62");
        click(memberRow(1).findViewById(R.id.member_notification_icon));
        MemberFragmentActivity events = next(MemberFragmentActivity.class);
        HorizontalGridView grid = events.findViewById(R.id.gridview);
        // There are two events now: the seeded fence crossing, and at position 1 the need-help
        // event just posted.
        waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        GoogleMap map = fragmentMap(events);
        click(cell(grid, 1).findViewById(R.id.row_icon));
        Marker help = marker(map, 12.99, 77.62);
        // The need-help event is marked with the red emergency icon at the coordinates it was
        // posted with.
        assertEquals(R.drawable.emergency_red_small, help.getIcon().resourceId);

        // Clicking the event's marker is what opens the help screen for that person.
        assertTrue(map.performMarkerClick(help));
        MemberEmergencyHelpActivity helpScreen = next(MemberEmergencyHelpActivity.class);
        // The help screen looks up the person's emergency details by member id.
        assertEquals("userid=" + TRACKER, query("GetUserEmergencyContactDetails"));
        TextView name = helpScreen.findViewById(R.id.userindangername);
        awaitText(name, "Mohan Rao");
        String details = ((TextView) helpScreen.findViewById(R.id.member_details)).getText().toString();
        // Only the start and the end of the details are fixed; the age line between them is left
        // unchecked.
        assertTrue(details, details.startsWith("Blood Group : O+\nAge : ") && details.endsWith("Marital Status : Married\nGender : Male"));
        assertEquals("12.99, 77.62", ((TextView) helpScreen.findViewById(R.id.member_emerency_location)).getText().toString());

        click(helpScreen.findViewById(R.id.member_call_icon));
        // The member call icon dials the person's own number. Its action is not checked here,
        // unlike the caregiver call below, which must be ACTION_CALL to CONTACT.
        assertEquals("tel:00919999900102", nextIntent().getDataString());
        click(helpScreen.findViewById(R.id.member_caregiver_call_icon));
        Intent call = nextIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + CONTACT, call.getDataString());
    }

    @Test
    public void listsEmergenciesAndMarksTheChosenOneWithTheIconOfItsType() {
        // Posted for the row 0 member before the list opens, so it becomes the newest of three
        // emergencies.
        standIn(R.string.SetUserNeedHelp, "userid=CCX 5466&type=1&latitude=12.98&longitude=77.6");
        click(memberRow(0).findViewById(R.id.member_emergencies_icon));
        MemberFragmentActivity emergencies = next(MemberFragmentActivity.class);
        // Emergencies are requested by the member's device id.
        assertEquals("deviceid=865001000054660", query("GetUserEmergencies"));
        HorizontalGridView grid = emergencies.findViewById(R.id.gridview);
        // Two falls (last month, today) and the SOS just made, in time order.
        waitUntil(() -> grid.getAdapter().getItemCount() == 3);
        GoogleMap map = fragmentMap(emergencies);
        // Before any choice, the map shows a single marker with the fall icon for one emergency
        // from the list.
        waitUntil(() -> map.getMarkers().size() == 1);
        assertEquals(R.drawable.falling_man_red_small_2, map.getMarkers().get(0).getIcon().resourceId);

        click(cell(grid, 2).findViewById(R.id.row_icon));
        // Choosing the SOS cell still leaves one marker, so the map swaps the emergency it shows
        // rather than adding one.
        assertEquals(1, map.getMarkers().size());
        Marker sos = marker(map, 12.98, 77.6);
        assertEquals(R.drawable.emergency_red_small, sos.getIcon().resourceId);
        assertEquals("Kamala Rao", sos.getTitle());
    }

    @Test
    public void callsSosForTheMemberFromThePhonesLastKnownLocation() throws Exception {
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.95);
        here.setLongitude(77.57);
        here.setAccuracy(5);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the GPS provider enabled and a last known fix set, the SOS can use the phone's own
        // position.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // performLongClick returns true only if a long-click listener consumed the press, so this
        // checks that the SOS button reacts to a long press.
        assertTrue(memberRow(1).findViewById(R.id.btn_sos).performLongClick());
        MemberFragmentActivity sos = next(MemberFragmentActivity.class);

        // The need-help request carries type=1 and the phone's coordinates, not the tracker's last
        // reported point at 12.979, 77.608.
        assertEquals("userid=" + TRACKER + "&type=1&latitude=12.95&longitude=77.57", query("SetUserNeedHelp"));
        GoogleMap map = fragmentMap(sos);
        waitUntil(() -> hasMarkerAt(map, 12.95, 77.57));
        // The marker's snippet is the phone's fix written as lat, lng text.
        assertEquals("12.95, 77.57", marker(map, 12.95, 77.57).getSnippet());
        assertEquals("userid=" + TRACKER, query("GetUserSosNumbers"));
        SosListFragment numbers = (SosListFragment) hosted(sos).getChildFragmentManager().findFragmentById(R.id.sos_list);
        // The SOS list loads asynchronously; its adapter must hold both numbers the backend
        // returns for the member.
        waitUntil(() -> numbers.getListAdapter() != null && numbers.getListAdapter().getCount() == 2);
        // One call intent follows for each SOS number. Their order is not fixed here, so both are
        // joined and searched.
        String calls = nextIntent().getDataString() + " " + nextIntent().getDataString();
        assertTrue(calls, calls.contains("tel:00919999900001") && calls.contains("tel:00919999900002"));

        // The backend now lists the SOS as an emergency and a need-help event of the member.
        String emergencies = Utilities.executeWebService(app.getString(R.string.GetUserEmergencies) + "?userid=" + TRACKER, "test");
        // These checks read the backend directly, past the app, so they show the SOS was stored
        // and not only displayed.
        assertTrue(emergencies, emergencies.contains("\"emergencytype\":1") && emergencies.contains("\"Latitude\":\"12.95\""));
        String events = Utilities.executeWebService(app.getString(R.string.GetUserEventNotifications) + "?userid=" + TRACKER, "test");
        assertTrue(events, events.contains("\"eventType\":2"));
    }

    @Test
    public void sosAsksForTheLocationPermissionWhenItIsNotGranted() {
        // Denying both location permissions makes the SOS screen request them. The test waits for
        // that request and does not answer it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(memberRow(1).findViewById(R.id.btn_sos).performLongClick());
        MemberFragmentActivity sos = next(MemberFragmentActivity.class);
        waitUntil(() -> shadowOf(sos).getLastRequestedPermission() != null);
        assertTrue(java.util.Arrays.asList(shadowOf(sos).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void refusesSosToAContactWhoIsNotTheMembersPrimary() {
        // Seeded: 00919999900004 follows CCX 5474 as a caregiver, not as its primary contact.
        ListView list = signIn("00919999900004").findViewById(android.R.id.list);
        // Row 0 for this contact is the tracker, which it follows only as a caregiver.
        assertTrue(row(list, 0).findViewById(R.id.btn_sos).performLongClick());
        // idle runs the handling of the long press, so the refusal toast exists before it is read.
        idle();
        assertEquals("You cannot call SOS on behalf of Mohan Rao. ", latestToast());
        // No activity was started and no need-help call was recorded, so the refusal happens
        // before any request.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(lastCall("SetUserNeedHelp"));
    }

    @Test
    public void listsGeofencesAndDisablesEnablesAndDeletesOne() {
        MemberGeoFenceActivity fences = openGeofences();
        ListView list = fences.findViewById(R.id.geoList);
        GoogleMap map = ((MapFragment) fences.getFragmentManager().findFragmentById(R.id.geoFenceMap)).getMap();
        assertEquals("Home", ((TextView) row(list, 0).findViewById(R.id.geoFenceName)).getText().toString());
        // Clicking a row draws that fence on the map as a single circle at its centre.
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(1, map.getCircles().size());
        assertTrue(at(map.getCircles().get(0).getCenter(), 12.9716, 77.5946));

        click(row(list, 0).findViewById(R.id.enable_disable_btn));
        // Disabling asks for confirmation; confirm presses the dialog's positive button.
        confirm();
        assertTrue(awaitCall("SetUserGeoFence").body.contains("\"status\":0"));
        // The row's image switches to the grey pin once the backend has accepted status 0.
        waitUntil(() -> resId(row(list, 0).findViewById(R.id.geoFenceImage)) == R.drawable.circle_pin_grey);

        // Enabling again needs no confirmation dialog, unlike disabling, and turns the pin back to
        // green with status 1.
        click(row(list, 0).findViewById(R.id.enable_disable_btn));
        waitUntil(() -> resId(row(list, 0).findViewById(R.id.geoFenceImage)) == R.drawable.circle_pin_green);
        assertTrue(lastCall("SetUserGeoFence").body.contains("\"status\":1"));

        // Deleting also needs confirmation, and then sends status -1 through the same
        // SetUserGeoFence service.
        click(row(list, 0).findViewById(R.id.deleteBtn));
        confirm();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertTrue(lastCall("SetUserGeoFence").body.contains("\"status\":-1"));
        // The delete call names the member in its query as well as in its body.
        assertEquals("userid=" + TRACKER, lastCall("SetUserGeoFence").query.replace("%20", " "));
        // Opened again, the member has no fence left.
        build(MemberGeoFenceActivity.class, new Intent(app, MemberGeoFenceActivity.class));
        // A freshly built screen loads the fences from the backend again, and with none left it
        // shows this toast.
        waitUntil(() -> "No Geofence(s) found for user...".equals(latestToast()));
    }

    @Test
    public void createsACircleGeofence() {
        MemberGeoFenceActivity fences = openGeofences();
        // The action bar's generic icon starts the create screen. nextIntent takes that request so
        // the result can be handed back to the list later.
        click(fences.getActionBar().getCustomView().findViewById(R.id.generic_icon));
        Intent request = nextIntent();
        CreateGeofenceActivity create = build(CreateGeofenceActivity.class, request);
        ((EditText) create.findViewById(R.id.fenceName)).setText("School");
        click(create.findViewById(R.id.circle));
        // The map click sets the circle's centre at 12.98, 77.6.
        mapOf(create, R.id.map1).performMapClick(new LatLng(12.98, 77.6));
        EditText radius = create.findViewById(R.id.radiusText);
        // The action key is pressed once on the still-empty radius field and again after 250 is
        // typed.
        radius.onEditorAction(EditorInfo.IME_ACTION_DONE);
        radius.setText("250");
        radius.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The radius changed afterwards without the action key is the one saved.
        radius.setText("300");
        click(create.findViewById(R.id.saveBtn));
        String body = awaitCall("SetUserGeoFence").body;
        // The radius goes into the XML in kilometres after the centre's latitude and longitude:
        // 300 m becomes 0.3 followed by K.
        assertTrue(body, body.contains("\"geofenceXML\":\"12.98,77.6,0.3,K\"") && body.contains("\"CircleOrPolygon\":0"));
        waitUntil(create::isFinishing);

        // The list screen learns of the new fence only through the returned result, after which it
        // shows two rows.
        returnResult(fences, request, create);
        ListView list = fences.findViewById(R.id.geoList);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("School", ((TextView) row(list, 1).findViewById(R.id.geoFenceName)).getText().toString());
        // Drawn from the XML the backend made of the saved geometry.
        GoogleMap map = mapOf(fences, R.id.geoFenceMap);
        // The new fence is drawn with a radius of 300, so the 0.3 K read back becomes 300 m on the
        // map.
        assertTrue(map.getCircles().stream().anyMatch(c -> at(c.getCenter(), 12.98, 77.6) && Math.abs(c.getRadius() - 300) < 0.001));
    }

    @Test
    public void savesAPolygonOnlyFromThreePoints() {
        MemberGeoFenceActivity fences = openGeofences();
        click(fences.getActionBar().getCustomView().findViewById(R.id.generic_icon));
        CreateGeofenceActivity create = build(CreateGeofenceActivity.class, nextIntent());
        ((EditText) create.findViewById(R.id.fenceName)).setText("Market");
        GoogleMap map = mapOf(create, R.id.map1);
        map.performMapClick(new LatLng(12.97, 77.59));
        // Two points are not enough for a polygon.
        map.performMapClick(new LatLng(12.98, 77.59));
        click(create.findViewById(R.id.saveBtn));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(refusal);
        // The refusal is an alert titled Incomplete Information, and no save request is recorded.
        assertEquals("Incomplete Information", shadowOf(refusal).getTitle().toString());
        assertNull(lastCall("SetUserGeoFence"));

        // A third point makes it a polygon that is saved.
        map.performMapClick(new LatLng(12.98, 77.6));
        click(create.findViewById(R.id.saveBtn));
        String body = awaitCall("SetUserGeoFence").body;
        // Three points give six numbers in the XML, a first number and five more after commas, and
        // CircleOrPolygon is 1.
        assertTrue(body, body.contains("\"CircleOrPolygon\":1") && body.matches(".*\"geofenceXML\":\"[0-9.]+(,[0-9.]+){5}\".*"));
    }

    @Test
    public void editsAGeofencesName() {
        MemberGeoFenceActivity fences = openGeofences();
        ListView list = fences.findViewById(R.id.geoList);
        click(row(list, 0).findViewById(R.id.editBtn));
        Intent request = nextIntent();
        CreateGeofenceActivity edit = build(CreateGeofenceActivity.class, request);
        EditText name = edit.findViewById(R.id.fenceName);
        assertEquals("Home", name.getText().toString());
        // The edit screen opens filled from the fence: its name, Home, and its radius of 500 shown
        // as a double.
        assertEquals("500.0", ((EditText) edit.findViewById(R.id.radiusText)).getText().toString());
        name.setText("Old Home");
        click(edit.findViewById(R.id.saveBtn));
        String body = awaitCall("SetUserGeoFence").body;
        // The body keeps the fence id 7001, so the backend updates that fence instead of adding a
        // new one.
        assertTrue(body, body.contains("\"id\":7001") && body.contains("\"name\":\"Old Home\""));
        waitUntil(edit::isFinishing);

        returnResult(fences, request, edit);
        waitUntil(() -> "Old Home".equals(((TextView) row(list, 0).findViewById(R.id.geoFenceName)).getText().toString()));
        // Still one row after the result, so the edit replaced that row's content without adding a
        // row.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, mapOf(fences, R.id.geoFenceMap).getCircles().size()); // the edited fence, drawn once
    }

    // ------------------------------------------------------------------------------------------ helpers

    /** Dashboard row 1, the photo's long press, and the sheet's geo_fence item: the member's fences, loaded. */
    private MemberGeoFenceActivity openGeofences() {
        // Row 1 of CONTACT's dashboard is the tracker, so every geofence test works on the
        // tracker's fences.
        ContactMembersActivity members = signIn(CONTACT);
        pickFromSheet(members, row(members.findViewById(android.R.id.list), 1).findViewById(R.id.member_photo), R.id.geo_fence);
        MemberGeoFenceActivity fences = next(MemberGeoFenceActivity.class);
        // Fences are fetched by member id.
        assertEquals("userid=" + TRACKER, query("GetUserGeoFence"));
        ListView list = fences.findViewById(R.id.geoList);
        // An adapter appears only once the fence list has loaded, and callers rely on its rows
        // being present.
        waitUntil(() -> list.getAdapter() != null);
        return fences;
    }

    /** A row of the seeded contact's members dashboard, signed in. */
    private View memberRow(int position) {
        // Every call runs signIn again before reading the row.
        return row(signIn(CONTACT).findViewById(android.R.id.list), position);
    }

    /** The query of the service's last call, once it came, with its spaces. */
    private String query(String service) {
        // Queries are recorded URL-encoded. Replacing %20 turns userid=CCX%205474 into userid=CCX
        // 5474, so expected strings can be written with spaces; other encoded characters stay
        // encoded.
        return awaitCall(service).query.replace("%20", " ");
    }

    /** Hands a finished activity's result back to the one that started it for a result. */
    private void returnResult(Activity caller, Intent request, Activity finished) {
        // The result code and intent are the ones the finished activity set; idle then runs the
        // caller's handling of them.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    /** A call to the backend as another party (the member's device, another phone) makes it. */
    private void standIn(int service, String query) {
        try {
            // The request goes straight to the backend, so the app sees its effect only through
            // its own loading or live updates.
            Utilities.executeWebService(app.getString(service) + "?" + query, "test");
        } catch (Exception e) {
            // A checked exception becomes an AssertionError that carries the cause, so a failed
            // backend call fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Presses the positive button of the latest dialog, which must be an AlertDialog or the cast
     * fails, then idles so the confirmed action runs.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Opens the date dialog with the button, sets the day and confirms it. Calendar.MONTH is
     * zero-based, as updateDate expects, so the month passes through unchanged.
     */
    private void pickDate(View button, Calendar day) {
        click(button);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * For screens built on FragmentActivity whose map is a SupportMapFragment held by the support
     * fragment manager.
     */
    private static GoogleMap map(FragmentActivity activity, int id) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMap();
    }

    /**
     * For screens whose map is a platform MapFragment, found through the framework fragment
     * manager. Using the wrong helper leads to a null fragment or a failed cast.
     */
    private static GoogleMap mapOf(Activity activity, int id) {
        return ((MapFragment) activity.getFragmentManager().findFragmentById(id)).getMap();
    }

    /** The map of the fragment that MemberFragmentActivity hosts. */
    private static GoogleMap fragmentMap(MemberFragmentActivity activity) {
        // The map lives in the hosted fragment's child fragment manager, not in the activity's
        // own.
        return ((SupportMapFragment) hosted(activity).getChildFragmentManager().findFragmentById(R.id.memberemergencylocationonmap_location)).getMap();
    }

    private static Fragment hosted(MemberFragmentActivity activity) {
        // Takes the first fragment that the support manager lists, relying on
        // MemberFragmentActivity hosting its screen fragment first.
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    /** A grid cell as the grid binds it for a position. */
    private static View cell(HorizontalGridView grid, int position) {
        // A fresh holder is created and bound for the position instead of reading a laid-out
        // child, so the cell exists even if the grid has not laid that position out. Clicks on it
        // reach whatever the adapter's binding set on it.
        RecyclerView.Adapter adapter = grid.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField searches only the owner's runtime class, not its superclasses, so the
        // field must be declared exactly there.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static int resId(View image) {
        // Reads which drawable resource the image was created from, so pin colours are compared by
        // resource id rather than by pixels.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static boolean at(LatLng p, double lat, double lng) {
        // Matches within 1e-6 degrees on each axis: 12.9790000004 matches 12.979, while 12.98 does
        // not. A null position never matches.
        return p != null && Math.abs(p.latitude - lat) < 1e-6 && Math.abs(p.longitude - lng) < 1e-6;
    }

    private static boolean hasMarkerAt(GoogleMap map, double lat, double lng) {
        // Returns true at the first marker that matches.
        for (Marker m : map.getMarkers()) if (at(m.getPosition(), lat, lng)) return true;
        return false;
    }

    private static Marker marker(GoogleMap map, double lat, double lng) {
        // Returns the first marker at the position, or fails with the coordinates in the message.
        for (Marker m : map.getMarkers()) if (at(m.getPosition(), lat, lng)) return m;
        throw new AssertionError("no marker at " + lat + ", " + lng);
    }
}
