/*
 * Drives the live-readings screen against a simulated PC-300 on a shadowed Bluetooth socket, and
 * checks both what the screen shows and the upload calls the backend receives, each ending with
 * the key typed at the start. A second test wraps the sleep screen's calendar listener and taps
 * every day of twelve months by computed cell positions, checking the date each tap hands on. Taps
 * go through tap, which turns a date into a cell position, and touch, which sends a down and up
 * pair that is a tap when both x values match and a swipe otherwise. The @After step resets static
 * Bluetooth state that the live screen leaves behind.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obvenix.healthmonitor.ccxmonitor.connectors.bluetooth.MyBluetooth;
import com.obvenix.healthmonitor.ccxmonitor.receivelivehealthdata.SendService;
import com.obvenix.healthmonitor.ccxmonitor.receivelivehealthdata.StaticSend;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.obvenix.healthmonitor.ccxmonitor.views.MemberDetailsCalendarView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import standin.pc300.PC300Device;

/** Live readings with the PC-300 (LiveHealthMonitorActivity over Bluetooth), and the month calendar's click rule. */
public class LiveReadingsJobTest extends JobTest {

    @After
    public void disconnect() {
        // MyBluetooth keeps its socket and connected flag in static fields, so without this reset
        // the next test would start as if already connected.
        MyBluetooth.blueSocket = null;
        MyBluetooth.isConnected = false;
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void takesLiveReadingsWithThePc300() throws Exception {
        // A bonded PC-300; its RFCOMM socket's streams are the device stand-in's.
        BluetoothDevice pc300 = ShadowBluetoothDevice.newInstance("00:0A:3A:30:00:01");
        shadowOf(pc300).setName("PC_300SNT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pc300));
        BluetoothSocket socket = pc300.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Setting mDevice by reflection makes the socket report the bonded PC-300 as its remote
        // device.
        ReflectionHelpers.setField(socket, "mDevice", pc300);
        // The device reads what the app writes to the socket and answers through the feeder the
        // app reads from; it is started before the screen ever connects.
        PC300Device device = new PC300Device(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        device.start();

        ContactMembersActivity members = signIn(CONTACT);
        pickFromSheet(members, row((ListView) members.findViewById(android.R.id.list), 0).findViewById(R.id.member_photo),
                R.id.live_health_monitor);
        // The live screen is built here rather than through next, so the test keeps its controller
        // and can pause, stop and destroy it before the final dashboard check.
        Intent open = nextIntent();
        assertEquals(LiveHealthMonitorActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<LiveHealthMonitorActivity> screen = Robolectric.buildActivity(LiveHealthMonitorActivity.class, open).setup();
        LiveHealthMonitorActivity live = screen.get();
        // Robolectric does not create started services: the one the screen started is created here.
        Robolectric.buildService(SendService.class, shadowOf(app).getNextStartedService()).create();

        // The screen first opens a dialog asking for a key; the TX42 typed here reappears as
        // txnkey at the end of every upload query below.
        Dialog key = ShadowDialog.getLatestDialog();
        ((TextView) key.findViewById(R.id.edit_field)).setText("TX42");
        click(key.findViewById(R.id.btn_positive));

        View window = live.getWindow().getDecorView();
        assertEquals("Connect", text(window, R.id.realplay_pc300_bt_nibp));
        // Before a connection the button reads Connect and a click starts ConnectActivity for a
        // result with request code 256; once connected it reads BP.
        click(live.findViewById(R.id.realplay_pc300_bt_nibp));
        ShadowActivity.IntentForResult request = shadowOf(live).getNextStartedActivityForResult();
        assertEquals(256, request.requestCode);
        ConnectActivity connect = next(ConnectActivity.class);
        // Only the one bonded PC-300 is listed, so item 0 is that device.
        assertEquals(1, connect.getListView().getCount());
        connect.getListView().performItemClick(null, 0, 0);
        waitUntil(connect::isFinishing);
        // Robolectric does not pass results back on its own, so ConnectActivity's result code is
        // handed to the live screen here.
        shadowOf(live).receiveResult(request.intent, shadowOf(connect).getResultCode(), null);
        awaitText((TextView) live.findViewById(R.id.realplay_pc300_bt_nibp), "BP");

        // With the button now reading BP, this click starts a measurement, which the device
        // answers with 120 over 80.
        click(live.findViewById(R.id.realplay_pc300_bt_nibp));
        awaitText((TextView) live.findViewById(R.id.realplay_pc300_tv_sys), "120");
        assertEquals("80", text(window, R.id.realplay_pc300_tv_dia));
        assertTrue(awaitCall("SetUserBpData").query.endsWith("systolic=120&diastolic=80&txnkey=TX42"));

        device.sendSpO2();
        awaitText((TextView) live.findViewById(R.id.realplay_pc300_tv_spo), "98");
        assertEquals("72", text(window, R.id.realplay_pc300_tv_pr));
        assertTrue(awaitCall("SetUserSpo2Data").query.endsWith("spo2percent=98&txnkey=TX42"));

        device.sendTemperature(); // 36.7 °C
        // The 36.7 °C reading is shown and sent in Fahrenheit: 36.7 × 9 / 5 + 32 = 98.06.
        awaitText((TextView) live.findViewById(R.id.realplay_pc300_tv_temp), "98.06");
        assertTrue(awaitCall("SetUserTemperatureData").query.endsWith("temperature=98.06&txnkey=TX42"));

        device.sendGlucose();
        // The screen shows 6 while the upload carries 5.6, so the shown glucose is less precise
        // than the sent one.
        awaitText((TextView) live.findViewById(R.id.realplay_pc300_tv_glu), "6");
        assertTrue(awaitCall("SetUserBgData").query.endsWith("bloodglucose=5.6&txnkey=TX42"));

        // Leaving the screen ends the session; signed in afresh, the dashboard shows today's reading from the backend.
        screen.pause().stop().destroy();
        idle();
        assertFalse(StaticSend.start);
        // Clearing the globals makes the fresh sign-in load the dashboard from the backend, where
        // the uploaded reading shows as "120/ 80".
        CcxGlobals.clearInstance();
        assertEquals("120/ 80", text(row((ListView) signIn(CONTACT).findViewById(android.R.id.list), 0), R.id.member_bp));
    }

    /**
     * The calendar's click rule, on the sleep month: a tap on a day's cell gives the screen that day at local midnight,
     * the key under which it keeps the day's server record (Utilities.getDate of the day object); every day of a year of
     * months, so that each column, six-week months and month ends are met.
     */
    @Test
    public void aTapOnAnyDayGivesTheScreenThatDaysKey() throws Exception {
        ContactMembersActivity members = signIn(CONTACT);
        click(row((ListView) members.findViewById(android.R.id.list), 0).findViewById(R.id.member_sleep_icon));
        MemberSleepActivity sleep = next(MemberSleepActivity.class);
        MemberDetailsCalendarView calendar = sleep.findViewById(R.id.compactcalendar_view);
        // The screen's own listener is taken out so that the wrapper below can record each clicked
        // date and still pass it on unchanged.
        MemberDetailsCalendarView.CompactCalendarViewListener screen = ReflectionHelpers.getField(calendar, "listener");
        List<Long> clicked = new ArrayList<>();
        calendar.setListener(new MemberDetailsCalendarView.CompactCalendarViewListener() {
            public void onDayClick(Date dateClicked) {
                clicked.add(dateClicked.getTime());
                screen.onDayClick(dateClicked);
            }

            public void onMonthScroll(Date firstDayOfNewMonth) {
                screen.onMonthScroll(firstDayOfNewMonth);
            }
        });
        Calendar day = Calendar.getInstance();
        // Today's cell shows the night the backend holds for today.
        waitUntil(() -> {
            // The backend answers on a real thread, so today's cell is tapped again on each pass
            // until the seeded 420 appears.
            tap(calendar, day);
            return "420".equals(text(sleep.getWindow().getDecorView(), R.id.member_total_sleep));
        });

        for (int month = 0; month < 12; month++) {
            List<Long> keys = new ArrayList<>();
            clicked.clear();
            for (int d = 1; d <= day.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
                day.set(Calendar.DAY_OF_MONTH, d);
                tap(calendar, day);
                keys.add(Utilities.getDate(new JSONObject().put("year", day.get(Calendar.YEAR))
                        .put("month", day.get(Calendar.MONTH)).put("dayOfMonth", d)).getTimeInMillis());
            }
            // Each tap must have produced exactly one onDayClick, in order, whose time equals
            // Utilities.getDate of that day's year, month and day.
            assertEquals(keys, clicked);
            // A swipe to the right: the month before.
            touch(calendar, calendar.getWidth() * 0.1f, calendar.getHeight() / 2f, calendar.getWidth() * 0.9f);
            // Stepping back from day 1 keeps add from pinning the day; for example, 31 March less
            // one month would land on February's last day.
            day.set(Calendar.DAY_OF_MONTH, 1);
            day.add(Calendar.MONTH, -1);
        }
    }

    /** Taps day's cell: columns Monday first, one row of day names above the week rows, seven rows in all. */
    private void tap(View calendar, Calendar day) {
        Calendar first = (Calendar) day.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Adding 5 modulo 7 maps Sunday (1) to 6 and Monday (2) to 0; for a month starting on a
        // Wednesday (4) this gives 2, so day 10 is index 11: column 4, Friday, in week row 1.
        int index = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7 + day.get(Calendar.DAY_OF_MONTH) - 1;
        float x = (index % 7 + 0.5f) * calendar.getWidth() / 7f;
        // Splitting the height into seven rows, index / 7 + 1.5 skips the day-name row and aims at
        // the middle of the week row.
        touch(calendar, x, (index / 7 + 1.5f) * calendar.getHeight() / 7f, x);
    }

    private void touch(View view, float x, float y, float upX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down; an upX equal to x makes the pair a tap, a
        // different one a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, y, 0));
        idle();
    }
}
