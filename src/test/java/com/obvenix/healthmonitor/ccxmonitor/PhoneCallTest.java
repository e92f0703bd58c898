/*
 * Checks under Robolectric that a PhoneCall built while CALL_PHONE is denied, with the permission
 * granted afterwards, starts an ACTION_CALL intent whose tel: URI holds the number without its
 * surrounding spaces.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallTest {

    @Test
    public void makeCallDialsTheMembersNumber() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // CALL_PHONE starts out denied, so constructing PhoneCall sees it missing.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PhoneCall phoneCall = new PhoneCall(app, activity);
        // The user grants the call permission that the first check asked for.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        phoneCall.makeCall(activity, " 00919876543210 ");

        // Robolectric records started activities instead of launching them, so the call intent is
        // read from the activity's shadow.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The padded input must come out trimmed, with its leading 00 kept.
        assertEquals("tel:00919876543210", call.getDataString());
    }
}
