package com.obvenix.healthmonitor.ccxmonitor;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CcxGlobalsTest {

    @After
    public void clearGlobals() {
        CcxGlobals.clearInstance();
    }

    /** A member "latest detail" object as GetContactMembersLatestDetail sends it. */
    private static JSONObject member(String userid, String deviceid, String model, int day) throws Exception {
        return new JSONObject().put("userid", userid).put("deviceid", deviceid).put("username", "Member " + userid)
                .put("deviceModel", model).put("latitude", "12.97").put("longitude", "77.59")
                .put("LastCommunicationTime", new JSONObject()
                        .put("year", 2016).put("month", 2).put("dayOfMonth", day)
                        .put("hourOfDay", 9).put("minute", 5).put("second", 7));
    }

    @Test
    public void selectingAMemberReadsBackItsDetails() throws Exception {
        CcxGlobals globals = CcxGlobals.getInstance();
        globals.setFragmentActivityContext(RuntimeEnvironment.getApplication());
        globals.setMembersLatestDetails(new JSONArray()
                .put(member("CCX 5466", "D1", "W03", 14)).put(member("CCX 5474", "D2", "W2015", 15)));

        // Member 0 (selected by default) wears a GPS tracker: GPS, battery, emergency and notification rows.
        assertEquals(4, CcxGlobals.SENSOR_RECORDS.getMemberSensorData().size());
        // Photo URLs go to the backend host of res/values.
        assertEquals("http://127.0.0.1:8001/hiwatchclient/GetUserPhoto.htm?userid=CCX 5474&size=M",
                globals.getMembersIconURLs()[1]);

        globals.setSelectedMemberIdx(1);
        assertEquals("D2", globals.getSelectedMemberDeviceId());
        Calendar seen = globals.getSelectedMemberLatestDetailDateInfo("LastCommunicationTime");
        assertEquals(2016, seen.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, seen.get(Calendar.MONTH));
        assertEquals(15, seen.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, seen.get(Calendar.HOUR_OF_DAY));
        // No geocoder result here, so the address falls back to the coordinates.
        assertEquals("12.97, 77.59", globals.getSelectedMemberCurrentAddress(true));
        // A member west of Greenwich is located too.
        globals.getMembersLatestDetails(1).put("longitude", "-0.12");
        assertEquals("12.97, -0.12", globals.getSelectedMemberCurrentAddress(true));
    }
}
