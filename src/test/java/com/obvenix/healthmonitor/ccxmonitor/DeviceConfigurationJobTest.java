/*
 * Tests the remote configuration screen for the seeded watch of the first member on the dashboard.
 * open() signs in and reaches the screen through that row's bottom sheet. dialog() and update()
 * then drive the one-field dialogs that each icon opens. The first test sends seven operations and
 * compares the order the server records them in with the order they were sent, then reopens the
 * screen to see the new SIM. The second test feeds values just past each bound, checks the refusal
 * toast and the dialog left open, and confirms that only the two in-bound values reach the server.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Configuring the wearable remotely: dashboard bottom sheet device_config, DeviceConfigurationActivity. */
public class DeviceConfigurationJobTest extends JobTest {
    /** The seeded W2015 watch of member CCX 5466 (row 0). */
    private static final String WATCH = "865001000054660";

    /**
     * Reaches the screen the way a user does: sign in as the contact, open row 0's bottom sheet
     * through the member photo, and pick the device configuration entry.
     */
    private DeviceConfigurationActivity open() {
        ContactMembersActivity members = signIn(CONTACT);
        pickFromSheet(members, row((ListView) members.findViewById(android.R.id.list), 0).findViewById(R.id.member_photo),
                R.id.device_config);
        return next(DeviceConfigurationActivity.class);
    }

    /** Taps an icon and returns the dialog it opens. */
    private Dialog dialog(Activity screen, int icon) {
        // Takes the latest dialog right after the click, so the icon must open exactly one dialog;
        // a toast or an earlier dialog would not be mistaken for it.
        click(screen.findViewById(icon));
        return ShadowDialog.getLatestDialog();
    }

    /** Types a value into an icon's one-field dialog and presses Update. */
    private void update(Activity screen, int icon, String value) {
        // Positive button only; the validation test relies on the dialog staying open when the
        // value is refused.
        Dialog d = dialog(screen, icon);
        ((EditText) d.findViewById(R.id.edit_field)).setText(value);
        click(d.findViewById(R.id.btn_positive));
    }

    private String details(Activity screen) {
        return ((TextView) screen.findViewById(R.id.device_details)).getText().toString();
    }

    @Test
    public void configuresTheWatchFromTheBottomSheet() throws Exception {
        DeviceConfigurationActivity screen = open();
        // The details text fills in only after GetDevice answers, so the test waits for the IMEI
        // before reading the other lines.
        waitUntil(() -> details(screen).contains("IMEI No: " + WATCH));
        assertEquals("deviceid=" + WATCH, lastCall("GetDevice").query);
        assertTrue(details(screen).startsWith("Sim No: : 00919999900101\n"));
        assertTrue(details(screen).contains("Model No: W2015"));
        assertEquals("Health Watch", ((TextView) screen.findViewById(R.id.devicename)).getText().toString());
        // Clears the toasts from loading, so the count of seven below counts exactly one toast per
        // operation.
        ShadowToast.reset();

        click(dialog(screen, R.id.restart).findViewById(R.id.btn_positive));
        // The bluetooth dialog's negative button is the choice that sends "SWITCH_ONOFF_BLUETOOTH
        // OFF".
        click(dialog(screen, R.id.bluetooth).findViewById(R.id.btn_negative));
        update(screen, R.id.sosnumber, "00919999900005,00919999900006");
        update(screen, R.id.updateinterval, "60");
        update(screen, R.id.sim, "00919999900109");
        // The server address is typed as a keyboard does, through the field's InputConnection.
        Dialog address = dialog(screen, R.id.serversettings);
        ((EditText) address.findViewById(R.id.edit_field)).onCreateInputConnection(new EditorInfo()).commitText("10.20.30.40,7788", 1);
        click(address.findViewById(R.id.btn_positive));
        click(screen.findViewById(R.id.find));
        // Seven toasts, one for each of restart, bluetooth, SOS, interval, SIM, server address and
        // find; the last one must be the success text.
        waitUntil(() -> ShadowToast.shownToastCount() == 7);
        assertEquals("Success . . .", latestToast());
        assertEquals(Arrays.asList("restart", "SWITCH_ONOFF_BLUETOOTH OFF", "SET_SOS_NUMBER 00919999900005,00919999900006",
                "SET_GPS_UPLOAD_FREQUENCY 60", "SET_SIM_NUMBER 00919999900109", "SET_SERVER_IP_AND_PORT 10.20.30.40,7788", "find"),
                server.remoteOperations(WATCH));
        // The query arrives URL-encoded, so "%20" is put back to a space before comparing with the
        // user id "CCX 5466".
        assertEquals("userid=CCX 5466&action=SET_SOS_NUMBER&ap=00919999900005,00919999900006",
                server.requests().stream().filter(r -> r.query.contains("SET_SOS")).findFirst().get().query.replace("%20", " "));

        // The SOS numbers are what GetUserSosNumbers now answers, and the screen opened again shows the new SIM.
        assertTrue(Utilities.executeWebService(app.getString(R.string.GetUserSosNumbers) + "?userid=CCX 5466", "test")
                .contains("00919999900005,00919999900006"));
        // A freshly built screen asks GetDevice again, so the SIM sent above shows up without any
        // local caching.
        Activity again = build(DeviceConfigurationActivity.class, new Intent(app, DeviceConfigurationActivity.class));
        waitUntil(() -> details(again).startsWith("Sim No: : 00919999900109\n"));
    }

    @Test
    public void refusesInvalidValuesAndSendsNothing() {
        DeviceConfigurationActivity screen = open();
        awaitCall("GetDevice");
        String sos = "SOS Number invalid or empty...", interval = "Update Interval is empty or invalid...",
                langTz = "Language & TimeZone is empty or invalid...";
        // Each case breaks one rule. The second SOS number lacks the leading zeros, and a 15-digit
        // number is one digit longer than the 14-digit form. An interval of 0, 301 or 1.5 falls
        // outside whole numbers 1..300. Language 51 is over 50, timezone -24.5 is under -24, and
        // three comma parts are one too many.
        Object[][] refused = {{R.id.sosnumber, "00919999900005,919999900006", sos}, {R.id.sosnumber, "009199999000051", sos},
                {R.id.updateinterval, "0", interval}, {R.id.updateinterval, "301", interval}, {R.id.updateinterval, "1.5", interval},
                {R.id.language_timezone, "51,5.5", langTz}, {R.id.language_timezone, "1,-24.5", langTz},
                {R.id.language_timezone, "1,5,5", langTz}};
        for (Object[] c : refused) {
            update(screen, (Integer) c[0], (String) c[1]);
            assertEquals(c[1] + " refused", c[2], latestToast());
            // A refused value leaves its dialog open, so each iteration starts from a fresh dialog
            // only because update() opens a new one.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
        }
        // The bounds themselves pass.
        update(screen, R.id.updateinterval, "300");
        update(screen, R.id.language_timezone, "50,-24");
        // Only the two boundary values count as operations; the eight refusals must have added
        // none.
        waitUntil(() -> server.remoteOperations(WATCH).size() == 2);
        assertEquals(Arrays.asList("SET_GPS_UPLOAD_FREQUENCY 300", "SET_LANGUAGE_AND_TIMEZONE 50,-24"), server.remoteOperations(WATCH));
        // Two DoRemoteOperation requests in all, so no refused value was sent and then dropped by
        // the server.
        assertEquals(2, calls("DoRemoteOperation"));
    }
}
