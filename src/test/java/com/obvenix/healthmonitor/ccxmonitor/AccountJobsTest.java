/*
 * Robolectric tests that drive the account screens through their widgets. They check three kinds
 * of result: the registration string kept by Utilities.storeAppData, the requests the seeded
 * backend in `server` recorded (name, query, body), and the next activity, toast or intent.
 * Registration steps must come in order: register ticks chk_box, types the number, taps register
 * and waits for the AssertainUser call before the OTP view can appear. Tests that start signed in
 * either call signIn or store "mn:...||mns:YES" before launching the login screen.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker.CcxDatePicker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.junit.Test;

/** The account jobs, from the launcher: registration with an OTP, automatic sign-in, welcome, dashboard, own profile. */
public class AccountJobsTest extends JobTest {
    /** Seeded: a contact the backend knows (with member CCX 5466) that has not confirmed its number yet. */
    private static final String NEW_NUMBER = "00919999900003";
    /** Seeded: a contact whose last OTP (482913) has expired. */
    private static final String EXPIRED_NUMBER = "00919999900004";

    /**
     * Returns the login activity so the caller can continue with the OTP step on the same screen.
     */
    private CcxLoginActivity register(String number) {
        CcxLoginActivity login = launch(CcxLoginActivity.class);
        click(login.findViewById(R.id.chk_box));
        ((EditText) login.findViewById(R.id.user_sim_number)).setText(number);
        click(login.findViewById(R.id.register_in_button));
        awaitCall("AssertainUser");
        return login;
    }

    @Test
    public void registersANewNumberWithTheIssuedOtp() {
        CcxLoginActivity login = register(NEW_NUMBER);
        EditText otp = login.findViewById(R.id.otp);
        // The OTP field appears only after the AssertainUser answer, so it is polled rather than
        // read at once.
        waitUntil(() -> otp.getVisibility() == View.VISIBLE);

        // server.otp gives the OTP the backend issued for this number, so the test never fixes it
        // in code.
        otp.setText(server.otp(NEW_NUMBER));
        click(login.findViewById(R.id.otpsubmit));

        ContactMembersActivity members = next(ContactMembersActivity.class);
        // Registration ends with the number stored and its status YES, read back from the
        // "mn:...||mns:..." string.
        assertEquals("YES", Utilities.getUserNumberStatus(app));
        assertEquals(NEW_NUMBER, Utilities.getUserNumber(app));
        // NEW_NUMBER is seeded with one member (CCX 5466), hence one list row.
        assertEquals(1, ((ListView) members.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void refusesAWrongOtpAndAShortNumber() {
        CcxLoginActivity login = register(NEW_NUMBER);
        EditText otp = login.findViewById(R.id.otp);
        waitUntil(() -> otp.getVisibility() == View.VISIBLE);
        String issued = server.otp(NEW_NUMBER);
        // Any six digits other than the issued OTP will do; this picks one that cannot equal it.
        otp.setText(issued.equals("000000") ? "111111" : "000000");
        click(login.findViewById(R.id.otpsubmit));
        awaitCall("ValidateOtp");
        waitUntil(() -> "Invalid OTP".equals(latestToast()));
        // A refused OTP leaves the status at PENDING.
        assertEquals("PENDING", Utilities.getUserNumberStatus(app));

        // A fresh start with a number shorter than ten digits is refused before any call.
        Utilities.storeAppData(app, "mn:||mns:");
        // With empty number and status fields, getUserNumber and getUserNumberStatus return "", so
        // the launch starts from a blank registration. Clearing the recorded requests lets
        // lastCall show that no AssertainUser call is made from here on.
        server.clearRequests();
        CcxLoginActivity again = launch(CcxLoginActivity.class);
        click(again.findViewById(R.id.chk_box));
        ((EditText) again.findViewById(R.id.user_sim_number)).setText("0091999");
        click(again.findViewById(R.id.register_in_button));
        assertEquals("Validation Failed . . .", latestToast());
        // Null here means validation stopped the request before any network call.
        assertNull(lastCall("AssertainUser"));
    }

    @Test
    public void regeneratesAnExpiredOtp() {
        CcxLoginActivity login = register(EXPIRED_NUMBER);
        Button submit = login.findViewById(R.id.otpsubmit);
        // For an expired OTP, the submit button switches to the generate label instead of showing
        // the OTP field.
        awaitText(submit, app.getString(R.string.generate_otp_button_name));
        assertEquals("OTPEXPIRED", Utilities.getUserNumberStatus(app));

        click(submit);
        // The expired OTP 482913 seeded for this number is sent back in the RegenerateOtp query.
        assertTrue(awaitCall("RegenerateOtp").query.contains("otp=482913"));
        EditText otp = login.findViewById(R.id.otp);
        waitUntil(() -> otp.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.validate_otp_button_name), submit.getText().toString());
        // After regeneration the button returns to validating and the status returns to PENDING.
        assertEquals("PENDING", Utilities.getUserNumberStatus(app));
    }

    @Test
    public void signsInAutomaticallyWithAStoredConfirmedNumber() {
        // CONTACT is the seeded contact from JobTest, with two members.
        ContactMembersActivity members = signIn(CONTACT);

        assertEquals(2, ((ListView) members.findViewById(android.R.id.list)).getAdapter().getCount());
        // The query is compared whole; CONTACT is all digits, so percent-encoding leaves it
        // unchanged.
        assertEquals("mn=" + CONTACT, lastCall("GetContactMembersLatestDetail").query);
    }

    @Test
    public void aContactWithoutMembersGetsTheWelcomeScreenAndItsDemos() {
        // With status YES stored directly, launching the login screen skips registration; this
        // number has no members.
        Utilities.storeAppData(app, "mn:00919999900002||mns:YES");
        launch(CcxLoginActivity.class);
        MemberFragmentActivity welcome = next(MemberFragmentActivity.class);
        // Utilities.toValidUrl percent-encodes the spaces in ids such as CCX 5557, so %20 is
        // turned back into a space before comparing; commas pass through unchanged.
        assertTrue(awaitCall("GetUserDevices").query.replace("%20", " ").contains("DemoUser1,CCX 5557,CCX 5714,GPSLocket"));
        // The four demo devices reach CcxGlobals asynchronously, so the test polls for them.
        waitUntil(() -> CcxGlobals.getInstance().getMembersLatestDetails().length() == 4);

        click(welcome.findViewById(R.id.watch_demo));
        MemberDashboardNewActivity dashboard = next(MemberDashboardNewActivity.class);
        // The watch_demo button selects the demo member CCX 5714 and puts the app in demo mode.
        assertEquals("CCX 5714", CcxGlobals.getInstance().getSelectedMemberUserId());
        assertTrue(CcxGlobals.getInstance().isDemoApp());
        assertNotNull(dashboard.findViewById(R.id.member_map_frame));
        click(dashboard.findViewById(R.id.member_call_icon));
        android.content.Intent call = nextIntent();
        // ACTION_CALL places the call directly, with the demo member's number as a tel: URI.
        assertEquals(android.content.Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:00919999900203", call.getDataString());

        // The options menu's demo entries open the devices that the demo buttons open.
        assertTrue(shadowOf(welcome).clickMenuItem(R.id.demo_health_watch));
        // The menu items change the selected member from the welcome screen itself, without the
        // buttons.
        assertEquals("CCX 5714", CcxGlobals.getInstance().getSelectedMemberUserId());
        assertTrue(shadowOf(welcome).clickMenuItem(R.id.demo_smart_stick));
        assertEquals("DemoUser1", CcxGlobals.getInstance().getSelectedMemberUserId());
    }

    @Test
    public void theDashboardShowsOneRowPerMember() {
        ContactMembersActivity members = signIn(CONTACT);
        ListView list = members.findViewById(android.R.id.list);
        // Row 0 is the member with vital signs; row 1 is the GPS tracker.
        View watch = row(list, 0);

        assertEquals("Kamala Rao", ((TextView) watch.findViewById(R.id.member_name)).getText().toString());
        assertTrue(((TextView) watch.findViewById(R.id.last_seen_date_time)).getText().length() > 0);
        assertEquals("38", ((TextView) watch.findViewById(R.id.member_battery_percent)).getText().toString());
        // The blood pressure keeps the "/ " separator exactly, so the comparison is on the full
        // text.
        assertEquals("136/ 88", ((TextView) watch.findViewById(R.id.member_bp)).getText().toString());
        ImageView photo = watch.findViewById(R.id.member_photo);
        // The photo is set only after a GetUserPhoto call completes, so the drawable is polled.
        waitUntil(() -> photo.getDrawable() != null);
        assertNotNull(lastCall("GetUserPhoto"));
        // The GPS tracker's row has the tracker layout, without the vital signs.
        assertNull(row(list, 1).findViewById(R.id.member_bp));
    }

    @Test
    public void editsTheContactsOwnProfile() {
        ContactMembersActivity members = signIn(CONTACT);
        // The own-profile screen opens from the hamburger icon in the action bar's custom view.
        click(members.getActionBar().getCustomView().findViewById(R.id.hamburger_menu_icon));
        MemberFragmentActivity profile = next(MemberFragmentActivity.class);
        EditText lastName = profile.findViewById(R.id.lastname);
        // The fields fill in after the profile loads, so the last name is awaited.
        awaitText(lastName, "Rao");
        assertEquals("Female", ((Spinner) profile.findViewById(R.id.gender_selector)).getSelectedItem());
        assertEquals("Married", ((Spinner) profile.findViewById(R.id.maritalstatus)).getSelectedItem());

        lastName.setText("Rao-Menon");
        // A birth date from the picker is sent in the loaded date's form.
        click(profile.findViewById(R.id.DOB));
        // The test sets the picker's static selectedDate and then delivers RESULT_OK for the
        // activity the DOB click started, in place of a choice made in the picker. Calendar months
        // are 0-based, so MARCH is month 2.
        CcxDatePicker.selectedDate = new java.util.GregorianCalendar(1950, java.util.Calendar.MARCH, 4);
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, null);
        click(profile.findViewById(R.id.btn_update));
        String saved = awaitCall("SetContactProfile").body;
        // 4 March 1950 must be sent as "04/03/1950", day first, in the dd/MM/yyyy form.
        assertTrue(saved, saved.contains("LastName=\"Rao-Menon\"") && saved.contains("DOB=\"04/03/1950\""));
        assertTrue(saved.contains("Gender=\"Female\"") && saved.contains("MaritalStatus=\"Married\""));
        waitUntil(() -> "Successfully updated. . .".equals(latestToast()));

        // The rebuilt activity is given a fresh ContactProfileFragment through
        // CcxGlobals.INVOKE_FRAGMENT. Its loaded values must show the saved changes, which shows
        // the update reached the backend.
        CcxGlobals.INVOKE_FRAGMENT = new ContactProfileFragment();
        MemberFragmentActivity reopened = build(MemberFragmentActivity.class,
                new android.content.Intent(app, MemberFragmentActivity.class));
        awaitText((TextView) reopened.findViewById(R.id.lastname), "Rao-Menon");
        assertEquals("Female", ((Spinner) reopened.findViewById(R.id.gender_selector)).getSelectedItem());
        assertEquals("Married", ((Spinner) reopened.findViewById(R.id.maritalstatus)).getSelectedItem());
    }
}
