/*
 * Drives the member management screens of the members dashboard through Robolectric: it fills
 * forms, presses buttons and sheet items, then checks both the request the app sent and what the
 * backend answers afterwards. Forms are filled with fillMember or type, and requests are read
 * through awaitCall, lastCall and calls. backend asks the backend directly, so stored values are
 * checked without going through the app. Negative cases wait with settle before asserting that a
 * request was not recorded, since an absent call cannot be awaited. Both photo tests use
 * pickRedImage, which writes a solid red PNG and hands it back as a gallery result.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

import standin.backend.BackendStandIn;

/** The member jobs of the members dashboard, from the launcher: add, device, profile, photo, remove, access, call. */
public class MemberJobsTest extends JobTest {
    /** Seeded admin contact (its number contains 5550100001) with member CCX 5480, who has no device. */
    private static final String ADMIN = "00915550100001";

    private static ListView list(Activity members) {
        return members.findViewById(android.R.id.list);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The last name, mobile number and email are fixed. The password and the device id are each
     * typed into their own field and its confirmation, so a mismatch has to be made afterwards
     * with type.
     */
    private void fillMember(Activity form, String first, String userid, String password, String device) {
        type(form, R.id.firstname, first);
        type(form, R.id.lastname, "Menon");
        type(form, R.id.mobilenumber, "00919999900401");
        type(form, R.id.email, "lata@example.com");
        type(form, R.id.userid, userid);
        type(form, R.id.password, password);
        type(form, R.id.confirm_password, password);
        type(form, R.id.deviceid, device);
        type(form, R.id.confirm_deviceid, device);
    }

    /** Long-presses a row's photo and picks an item of the member options sheet. */
    private void sheet(ListView list, int position, int item) {
        // The list's context is taken as the activity that holds it.
        pickFromSheet((Activity) list.getContext(), row(list, position).findViewById(R.id.member_photo), item);
    }

    /** What the backend answers now, asked directly. */
    private String backend(int service, String query) throws Exception {
        // Reads the backend's current answer without going through the app, so tests can check
        // what was stored.
        return Utilities.executeWebService(app.getString(service) + "?" + query, "test");
    }

    /** Hands the screen a gallery pick of a small red 96 x 64 PNG, as the host would. */
    private void pickRedImage(Activity screen) throws Exception {
        click(screen.findViewById(R.id.btn_galery));
        Intent chooser = nextIntent();
        // The gallery button starts a chooser whose EXTRA_INTENT is an ACTION_PICK. The chooser
        // itself is the request that the result answers.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File file = new File(app.getCacheDir(), "picked.png");
        // 96 x 64 so that the served copy, decoded at 1/32, is 3 pixels wide; solid red so any
        // pixel can be checked.
        Bitmap red = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result points to the written file by a file Uri, the way a gallery returns the Uri
        // of a picked image.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /** Lets a request the app may have started reach the backend. */
    private void settle() throws InterruptedException {
        // A fixed half-second wait followed by idle. Tests use it before asserting that a call did
        // not happen, which no await could show.
        Thread.sleep(500);
        idle();
    }

    @Test
    public void addsAMemberWithoutAndWithADevice() {
        ContactMembersActivity members = signIn(CONTACT);
        click(members.getActionBar().getCustomView().findViewById(R.id.generic_icon));
        MemberAndDeviceActivity form = next(MemberAndDeviceActivity.class);
        // An empty device id takes the path for a member alone: SetContactMember rather than
        // SetContactMemberDevice.
        fillMember(form, "Lata", "CCX 5490", "Abcdefg1", "");
        click(form.findViewById(R.id.btn_add));

        // Values go out quoted in a form body, with CONTACT as mobilenumber and both status fields
        // set to 1.
        assertEquals("userid=\"CCX 5490\"&phonenumber=\"00919999900401\"&email=\"lata@example.com\"&FirstName=\"Lata\""
                + "&LastName=\"Menon\"&password=\"Abcdefg1\"&status=\"1\"&mobilenumber=\"" + CONTACT
                + "\"&contactmemberstatus=\"1\"", awaitCall("SetContactMember").body);
        // After saving, the app opens the dashboard again. It now has the two seeded members plus
        // the new one in row 2.
        ContactMembersActivity reloaded = next(ContactMembersActivity.class);
        assertEquals(3, list(reloaded).getAdapter().getCount());
        assertEquals("Lata Menon", text(row(list(reloaded), 2), R.id.member_name));

        click(reloaded.getActionBar().getCustomView().findViewById(R.id.generic_icon));
        form = next(MemberAndDeviceActivity.class);
        fillMember(form, "Gita", "CCX 5491", "Abcdefg1", "865001000054910");
        click(form.findViewById(R.id.btn_add));
        // With a device id, the add goes to SetContactMemberDevice and carries that device id
        // among the other fields.
        assertTrue(awaitCall("SetContactMemberDevice").body.contains("&deviceid=\"865001000054910\"&"));
        ListView list = list(next(ContactMembersActivity.class));
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Gita Menon", text(row(list, 3), R.id.member_name));
        // A member with a device gets the watch row (the backend's model for a new device), one without it does not.
        assertNotNull(row(list, 3).findViewById(R.id.member_steps));
        assertNull(row(list, 2).findViewById(R.id.member_steps));
    }

    @Test
    public void theAddMemberFormRefusesAnInvalidFieldAndSendsNothing() throws Exception {
        click(signIn(CONTACT).getActionBar().getCustomView().findViewById(R.id.generic_icon));
        MemberAndDeviceActivity form = next(MemberAndDeviceActivity.class);
        // Abcdefgh has no digit, so the password rule fails and the form shows both the toast and
        // the field error.
        fillMember(form, "Lata", "CCX 5490", "Abcdefgh", "");
        click(form.findViewById(R.id.btn_add));
        assertEquals("Validation Failed . . .", latestToast());
        assertEquals("Password should contain at least 1 Uppercase, 1 Lowercase, 1 digit, and no Special Characters",
                ((EditText) form.findViewById(R.id.password)).getError().toString());

        fillMember(form, "Lata", "CCX 5490", "Abcdefg1", "865001000054910");
        // Every other field is now valid; only the confirmation differs from the device id, by its
        // last digit.
        type(form, R.id.confirm_deviceid, "865001000054911");
        click(form.findViewById(R.id.btn_add));
        assertEquals("Confirm DeviceID does not match with DeviceID",
                ((EditText) form.findViewById(R.id.confirm_deviceid)).getError().toString());
        // settle gives any request time to arrive before checking that neither service was called.
        settle();
        assertNull(lastCall("SetContactMember"));
        assertNull(lastCall("SetContactMemberDevice"));
    }

    @Test
    public void registersADeviceFromAnAdminNumber() throws Exception {
        // Signed in as ADMIN, the hamburger icon opens the device registration form.
        click(signIn(ADMIN).getActionBar().getCustomView().findViewById(R.id.hamburger_menu_icon));
        DeviceActivity form = next(DeviceActivity.class);
        type(form, R.id.edit_deviceid, "865001000059990");
        type(form, R.id.edit_devicename, "Kids Watch 2");
        type(form, R.id.edit_mobilenum, "00919999900501");
        type(form, R.id.edit_imsi, "404450000059990");
        type(form, R.id.editserial, "W2016-0059990");
        type(form, R.id.editimei, "865001000059990");
        type(form, R.id.edit_sos1, "00919999900001");
        // SOS 1 and 3 are filled and SOS 2 is left empty. The stored sos value joins only the
        // filled ones with a comma.
        type(form, R.id.edit_sos3, "00919999900002");
        ((Spinner) form.findViewById(R.id.select_devicemodel)).setSelection(1);
        // idle lets the spinner selection reach its listener before submit reads it; item 1 ends
        // up as model W2016.
        idle();
        click(form.findViewById(R.id.submit));

        assertTrue(awaitCall("SetDevice").body.endsWith("&deviceModel=\"W2016\""));
        waitUntil(() -> "Saved Device info Successfully.".equals(latestToast()));
        // Each field is read back from GetDevice, so the check covers what the backend stored, not
        // only what was sent.
        JSONObject device = new JSONObject(backend(R.string.GetDevice, "deviceid=865001000059990"));
        assertEquals("Kids Watch 2", device.getString("devicename"));
        assertEquals("00919999900501", device.getString("phonenumber"));
        assertEquals("404450000059990", device.getString("imsi"));
        assertEquals("W2016-0059990", device.getString("serialNumber"));
        assertEquals("865001000059990", device.getString("imei"));
        assertEquals("W2016", device.getString("deviceModel"));
        assertEquals("00919999900001,00919999900002", device.getString("sos"));

        // A field shorter than ten characters is refused before any call.
        server.clearRequests();
        // 86500100 has 8 characters, under the 10-character minimum of the form's check.
        type(form, R.id.editimei, "86500100");
        click(form.findViewById(R.id.submit));
        assertEquals("Validation Failed . . .", latestToast());
        settle();
        assertNull(lastCall("SetDevice"));
    }

    @Test
    public void editsAMembersProfileAndTheServerRecomputesTheBmi() {
        ListView list = list(signIn(CONTACT));
        click(row(list, 0).findViewById(R.id.btn_edit));
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        awaitText((TextView) profile.findViewById(R.id.firstname), "Kamala");
        // The profile is loaded by member id, with its space URL-encoded in the query.
        assertEquals("userid=CCX%205466", lastCall("GetUserProfile").query);
        assertEquals("58", text(profile.getWindow().getDecorView(), R.id.Weight));
        assertEquals("12/05/1948", text(profile.getWindow().getDecorView(), R.id.DOB));

        type(profile, R.id.Weight, "64");
        type(profile, R.id.Height, "1.6");
        // The count is taken before Update so the assertion below can show that exactly one toast
        // followed.
        int toasts = ShadowToast.shownToastCount();
        click(profile.findViewById(R.id.btn_update));
        String body = awaitCall("SetUserProfile").body;
        // Weight and height go out as entered: 64 and 1.6.
        assertTrue(body, body.contains("WeightInKGs:64,HeightInMeters:1.6,"));
        waitUntil(() -> "Successfully updated. . .".equals(latestToast()));
        // The server's answer is the only toast: the profile sent is not shown.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        click(row(list, 0).findViewById(R.id.btn_edit));
        MemberProfileActivity reopened = next(MemberProfileActivity.class);
        View form = reopened.getWindow().getDecorView();
        // The reopened screen loads the profile again, so the new weight showing here means it was
        // stored.
        awaitText((TextView) reopened.findViewById(R.id.Weight), "64");
        assertEquals("1.6", text(form, R.id.Height));
        assertEquals("12/05/1948", text(form, R.id.DOB));
        assertEquals("Kamala", text(form, R.id.firstname));

        click(row(list, 0).findViewById(R.id.member_healthcalendar_icon));
        MemberHealthDataActivity health = next(MemberHealthDataActivity.class);
        // The backend computes the BMI from the saved values: 64 / (1.6 x 1.6) = 64 / 2.56 = 25.0,
        // shown with the label Overweight.
        awaitText((TextView) health.findViewById(R.id.bmi_description), "25.0");
        assertEquals("Overweight", text(health.getWindow().getDecorView(), R.id.tv_bmi));
    }

    @Test
    public void theProfileFormRefusesAOneLetterName() throws Exception {
        click(row(list(signIn(CONTACT)), 1).findViewById(R.id.btn_edit));
        MemberProfileActivity profile = next(MemberProfileActivity.class);
        awaitText((TextView) profile.findViewById(R.id.firstname), "Mohan");
        // A one-letter last name fails the two-character minimum, so no profile update may be
        // sent.
        type(profile, R.id.lastname, "R");
        click(profile.findViewById(R.id.btn_update));
        assertEquals("Validation Failed . . .", latestToast());
        assertEquals("minimum 2 characters expected", ((EditText) profile.findViewById(R.id.lastname)).getError().toString());
        settle();
        assertNull(lastCall("SetUserProfile"));
    }

    @Test
    public void changesAMembersPhotoFromTheGallery() throws Exception {
        ListView list = list(signIn(CONTACT));
        ImageView before = row(list, 0).findViewById(R.id.member_photo);
        // The old photo loads first, so the later check sees a replacement rather than a first
        // load.
        waitUntil(() -> before.getDrawable() != null);
        sheet(list, 0, R.id.change_picture);
        MemberPhotoUploadActivity upload = next(MemberPhotoUploadActivity.class);
        // Without a picked photo, Upload sends nothing.
        click(upload.findViewById(R.id.btnUploadPhoto));
        settle();
        // calls counts the recorded SetMemberPhoto requests, and pressing Upload with no photo
        // added none.
        assertEquals(0, calls("SetMemberPhoto"));
        pickRedImage(upload);
        // A second pick that is cancelled keeps the first photo for the upload.
        click(upload.findViewById(R.id.btn_galery));
        // The cancelled result carries no data, and the first pick stays the one that is uploaded.
        shadowOf(upload).receiveResult(nextIntent(), Activity.RESULT_CANCELED, null);
        click(upload.findViewById(R.id.btnUploadPhoto));

        waitUntil(upload::isFinishing);
        assertEquals("Successfully Uploaded. . .", latestToast());
        // One press of Upload sends the photo three times, in sizes S, M and L in that order, each
        // time for the same member.
        assertEquals(3, calls("SetMemberPhoto"));
        String sizes = "";
        for (BackendStandIn.Received r : server.requests()) if (r.name.equals("SetMemberPhoto")) sizes += r.query + ";";
        assertEquals("userid=CCX%205466&size=S;userid=CCX%205466&size=M;userid=CCX%205466&size=L;", sizes);
        // The photo URL now serves the picked image (decoded at 1/32 of its size).
        Bitmap served = BitmapFactory.decodeStream(new URL(CcxGlobals.getInstance().getMembersPhotoURLs()[0]
                .replace(" ", "%20")).openStream());
        // 96 / 32 = 3 pixels wide, so the served file is the picked image, and its pixel at 1, 1
        // is still red.
        assertEquals(3, served.getWidth());
        assertEquals(Color.RED, served.getPixel(1, 1));
        // The dashboard shows the new photo, not the one it had cached.
        ImageView after = row(list, 0).findViewById(R.id.member_photo);
        waitUntil(() -> after.getDrawable() instanceof RoundedBitmapDrawable
                && ((RoundedBitmapDrawable) after.getDrawable()).getBitmap().getPixel(1, 1) == Color.RED);
    }

    @Test
    public void removesAMemberWithTheServersMessage() throws Exception {
        ListView list = list(signIn(CONTACT));
        sheet(list, 1, R.id.delete_member);
        MemberDeleteConfirmActivity confirm = next(MemberDeleteConfirmActivity.class);
        // The confirmation names the member of row 1.
        assertEquals("Mohan Rao", text(confirm.getWindow().getDecorView(), R.id.selectedmembername));
        click(confirm.findViewById(R.id.btn_yes));

        // Removal unlinks the member from the contact, and both are sent quoted in the body.
        assertEquals("userid=\"CCX 5474\"&mobilenumber=\"" + CONTACT + "\"", awaitCall("DisassociateContactMember").body);
        waitUntil(() -> "Member removed".equals(latestToast()));
        // The app reloads the list by the contact's number and opens it in place of the confirmation.
        ListView again = list(next(ContactMembersActivity.class));
        assertEquals("mn=" + CONTACT, lastCall("GetContactMembersLatestDetail").query);
        // The confirmation screen is finishing, so going back does not return to it.
        assertTrue(confirm.isFinishing());
        // One of the two members is left.
        assertEquals(1, again.getAdapter().getCount());
        assertEquals("Kamala Rao", text(row(again, 0), R.id.member_name));
    }

    /**
     * Opens the permissions dialog from row 0's sheet and types the number whose access is granted
     * or revoked; the latest dialog is taken to be that dialog.
     */
    private Dialog permissions(ListView list, String number) {
        sheet(list, 0, R.id.permissions);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_field)).setText(number);
        return dialog;
    }

    @Test
    public void grantsAndRevokesAnotherNumbersAccess() throws Exception {
        ListView list = list(signIn(CONTACT));
        Dialog dialog = permissions(list, "00919999900009");
        click(dialog.findViewById(R.id.btn_positive));
        // The positive button grants access: status 1, role 10, not primary, with override TRUE.
        assertEquals("mn=00919999900009&userid=CCX%205466&status=1&role=10&isprimary=false&override=TRUE",
                awaitCall("SetContactMember").query);
        waitUntil(() -> "Successfully updated. . .".equals(latestToast()));
        assertFalse(dialog.isShowing());
        // The other number's member list, read from the backend, now includes the row 0 member.
        JSONArray granted = new JSONArray(backend(R.string.GetContactMembersLatestDetail, "mn=00919999900009"));
        assertEquals("CCX 5466", granted.getJSONObject(0).getString("userid"));

        server.clearRequests();
        click(permissions(list, "00919999900009").findViewById(R.id.btn_negative));
        // The negative button revokes access with status 0 and no role.
        assertEquals("mn=00919999900009&userid=CCX%205466&status=0&override=TRUE", awaitCall("SetContactMember").query);
        waitUntil(() -> "Successfully updated. . .".equals(latestToast()));
        // With no members left, the backend answers with an error object instead of a list, and
        // only its errorId is checked.
        assertEquals("ES0002", new JSONObject(backend(R.string.GetContactMembersLatestDetail, "mn=00919999900009")).getString("errorId"));
    }

    @Test
    public void accessNeedsANumberStartingWith00AndPrimaryIsACaregiverRole() throws Exception {
        ListView list = list(signIn(CONTACT));
        Dialog dialog = permissions(list, "+919999900009");
        click(dialog.findViewById(R.id.btn_positive));
        // A number that starts with + instead of 00 is refused by both buttons with the same
        // toast, and the dialog stays open.
        assertEquals("Mobile Number is empty or invalid...", latestToast());
        click(dialog.findViewById(R.id.btn_negative));
        assertEquals("Mobile Number is empty or invalid...", latestToast());
        assertTrue(dialog.isShowing());
        settle();
        assertNull(lastCall("SetContactMember"));

        ((EditText) dialog.findViewById(R.id.edit_field)).setText("00919999900009");
        // option3 makes the grant send role 11 and isprimary=true.
        click(dialog.findViewById(R.id.option3));
        click(dialog.findViewById(R.id.btn_positive));
        assertEquals("mn=00919999900009&userid=CCX%205466&status=1&role=11&isprimary=true&override=TRUE",
                awaitCall("SetContactMember").query);
    }

    @Test
    public void showsAMembersDeviceDetails() {
        click(row(list(signIn(CONTACT)), 0).findViewById(R.id.member_device_icon));
        MemberDeviceDetailsActivity details = next(MemberDeviceDetailsActivity.class);
        // The details text is built line by line from the device record of row 0's member, ending
        // with the model.
        awaitText((TextView) details.findViewById(R.id.device_details), "Sim No: : 00919999900101\nIMSI No: 404450000054660\n"
                + "Serial No: W2015-0054660\nIMEI No: 865001000054660\nModel No: W2015\n");
        // Device details are fetched by device id.
        assertEquals("deviceid=865001000054660", lastCall("GetDevice").query);
        assertEquals("Health Watch", text(details.getWindow().getDecorView(), R.id.devicename));
    }

    @Test
    public void opensASingleMembersDashboardWithTheLastKnownLocation() {
        // Tapping a row's photo, rather than long-pressing it, opens that member's own dashboard.
        click(row(list(signIn(CONTACT)), 1).findViewById(R.id.member_photo));
        MemberDashboardNewActivity dashboard = next(MemberDashboardNewActivity.class);
        assertEquals("Mohan Rao", text(dashboard.getActionBar().getCustomView(), R.id.screenTitle));
        Fragment map = dashboard.getSupportFragmentManager().findFragmentById(R.id.member_map_frame);
        List<Marker> markers = ((SupportMapFragment) map.getChildFragmentManager()
                .findFragmentById(R.id.member_current_locationon_map)).getMap().getMarkers();
        assertEquals(1, markers.size());
        assertEquals("Last Known Location", markers.get(0).getTitle());
        // The marker sits at the member's last stored position, 12.979, 77.608.
        assertEquals(12.979, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(77.608, markers.get(0).getPosition().longitude, 1e-9);
        assertNotNull(markers.get(0).getSnippet());
        // The address is compared with what Utilities.getAddress returns for the same coordinates,
        // so the test follows whatever that lookup gives.
        assertEquals(Utilities.getAddress(12.979, 77.608, false), text(map.getView(), R.id.member_address));
    }

    @Test
    public void callsAMembersDevice() {
        click(row(list(signIn(CONTACT)), 0).findViewById(R.id.member_call_icon));
        Intent call = nextIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The member's device is called directly with ACTION_CALL at its SIM number.
        assertEquals("tel:00919999900101", call.getDataString());
    }

    @Test
    public void aMemberWithoutADeviceHasNoNumberToCallAndNoDeviceDetails() throws Exception {
        ListView list = list(signIn(ADMIN));
        click(row(list, 0).findViewById(R.id.member_call_icon));
        // For ADMIN, row 0 is the member without a device: the call is refused with a toast and
        // nothing starts.
        assertEquals("Contact number not set for Lakshmi Das", latestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        click(row(list, 0).findViewById(R.id.member_device_icon));
        // The details screen still opens, but it shows a toast and never asks GetDevice.
        next(MemberDeviceDetailsActivity.class);
        assertEquals("No Devices associated to this member.", latestToast());
        settle();
        assertNull(lastCall("GetDevice"));
    }

    @Test
    public void inDemoModeThePhotoUploadProfileUpdateAndAddingAMemberStayBlocked() throws Exception {
        // This stored app data sets the launcher's saved state before launch; with it, the
        // launcher opens MemberFragmentActivity, which offers the demo.
        Utilities.storeAppData(app, "mn:00919999900002||mns:YES");
        launch(CcxLoginActivity.class);
        MemberFragmentActivity welcome = next(MemberFragmentActivity.class);
        // Waits until the latest details of four members are loaded into CcxGlobals before the
        // demo is entered.
        waitUntil(() -> CcxGlobals.getInstance().getMembersLatestDetails().length() == 4);
        click(welcome.findViewById(R.id.watch_demo));
        MemberDashboardNewActivity dashboard = next(MemberDashboardNewActivity.class);

        pickFromSheet(dashboard, dashboard.findViewById(R.id.member_photo), R.id.change_picture);
        MemberPhotoUploadActivity upload = next(MemberPhotoUploadActivity.class);
        pickRedImage(upload);
        click(upload.findViewById(R.id.btnUploadPhoto));
        // In demo mode, Upload leaves the screen open instead of finishing it.
        assertFalse(upload.isFinishing());

        click(dashboard.getActionBar().getCustomView().findViewById(R.id.hamburger_menu_icon));
        MemberFragmentActivity profile = next(MemberFragmentActivity.class);
        awaitText((TextView) profile.findViewById(R.id.lastname), "Kumar");
        // Update is pressed on the contact profile; the SetContactProfile check below shows that
        // nothing was sent.
        click(profile.findViewById(R.id.btn_update));
        click(profile.getActionBar().getCustomView().findViewById(R.id.generic_icon));
        MemberAndDeviceActivity form = next(MemberAndDeviceActivity.class);
        fillMember(form, "Lata", "CCX 5490", "Abcdefg1", "");
        click(form.findViewById(R.id.btn_add));
        settle();
        assertNull(lastCall("SetMemberPhoto"));
        assertNull(lastCall("SetContactProfile"));
        assertNull(lastCall("SetContactMember"));
        // All three blocked actions are checked after settle, and none of them started a further
        // activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
