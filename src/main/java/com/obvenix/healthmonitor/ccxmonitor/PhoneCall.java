/*
 * Places phone calls through ACTION_CALL intents and, when constructed, asks the host activity for
 * the call and location permissions. Permission results are cached in static fields shared by
 * every instance. The constructor checks and requests a permission only while its cached value
 * still reads as granted, so once a check has returned denied, later instances skip the request.
 * Both makeCall overloads recheck the call permission before each call and report any exception in
 * a toast instead of rethrowing it.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Uses the context for permission checks and toasts and the activity for permission requests;
 * calls themselves start from the activity passed to makeCall.
 */
public class PhoneCall {
    private Context mContext;
    /**
     * These statics are shared by all instances and hold checkSelfPermission results, where 0 is
     * PERMISSION_GRANTED. Once a check returns denied, no later instance requests again in this
     * process; makeCall rechecks the call permission before placing each call.
     */
    private static int PHONE_CALL_PERMISSION;
    private static int PHONE_CALL_REQUEST;
    private static int REQUEST_COARSE_LOCATION;
    private static int REQUEST_FINE_LOCATION;
    private Activity currentActivity;


    /**
     * Both checks run here, so creating an instance can show system permission dialogs. Their
     * results go to the activity's onRequestPermissionsResult, not to this class.
     */
    public PhoneCall(Context context, Activity activity) {
        this.mContext = context;
        this.currentActivity = activity;
        getPhoneCallPermission();
        getPhoneLocationPermission();
    }

    /**
     * Null or blank numbers are ignored. A call is placed only when the call permission, rechecked
     * here, is GRANTED; otherwise nothing happens and no message is shown.
     */
    public void makeCall(Activity activity, String number) {
        // The number is trimmed before dialing; for example, " 123 " becomes the URI tel:123.
        if (null!=number && !number.trim().isEmpty()) {

            if (null != number && !number.trim().isEmpty()) {
                try {

                    PHONE_CALL_PERMISSION = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
                    if(PHONE_CALL_PERMISSION == PackageManager.PERMISSION_GRANTED) {

                        if ( number != null ) {
                            number = number.trim();
                            if (!number.isEmpty()) {
                                StringBuffer callStringBuffer = new StringBuffer("tel:");
                                // ACTION_CALL dials at once without the dialer confirmation, which
                                // is why CALL_PHONE must be granted first.
                                Intent mCallActivity = new Intent(Intent.ACTION_CALL, Uri.parse(callStringBuffer.append(number).toString()));
                                activity.startActivity(mCallActivity);
                            }
                        }
                    } // If Phone Call permission granted.
                }
                catch (SecurityException e) {
                    // Thrown if CALL_PHONE was revoked after the check.
                    e.printStackTrace();
                    Toast.makeText(activity, "Could not place Call - " + e.getMessage() + number, Toast.LENGTH_LONG).show();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity, "Could not place Call - " + e.getMessage() + number, Toast.LENGTH_LONG).show();
                }
            } // If Blank/Null number supplied
        }
    }


    /**
     * Calls each number in turn: it trims the number, skips it if empty and rechecks the
     * permission each time, and every call placed starts its own activity. Any exception, such as
     * the one a null element throws on trim, ends the loop, so later numbers are not called; the
     * toast names the number being handled at the time.
     */
    public void makeCall(Activity activity, String[] numbers) {

        if ((null != numbers) && (numbers.length > 0)) {
            String number = "";
            try {
                for (String nextNo : numbers) {

                    number =  nextNo.trim();
                    if (!number.isEmpty()){

                        PHONE_CALL_PERMISSION = ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
                        if(PHONE_CALL_PERMISSION == PackageManager.PERMISSION_GRANTED) {

                            if ( number != null ) {
                                number = number.trim();
                                if (!number.isEmpty()) {
                                    StringBuffer callStringBuffer = new StringBuffer("tel:");
                                    Intent mCallActivity = new Intent(Intent.ACTION_CALL, Uri.parse(callStringBuffer.append(number).toString()));
                                    activity.startActivity(mCallActivity);
                                }
                            }
                        } // If Phone Call permission granted.
                    }
                }//For Loop
            }
            catch (SecurityException e) {
                e.printStackTrace();
                Toast.makeText(activity, "Could not place Call - " + e.getMessage() + number, Toast.LENGTH_LONG).show();
            }
            catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "Could not place Call - " + e.getMessage() + number, Toast.LENGTH_LONG).show();
            }
        }//null !=numbers
    }



    /**
     * Rechecks CALL_PHONE only while the cached value reads as granted. It does so the first time,
     * because a static int starts at 0, the value of PERMISSION_GRANTED. A denied result is cached
     * and triggers a request whose code is PHONE_CALL_REQUEST, which is never assigned, so the
     * code is 0.
     */
    private void getPhoneCallPermission() {

        //====================Android 6.0===================================
        if ( PHONE_CALL_PERMISSION== PackageManager.PERMISSION_GRANTED) {

            PHONE_CALL_PERMISSION = ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE);

            if (PHONE_CALL_PERMISSION != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.CALL_PHONE},
                        PHONE_CALL_REQUEST);
            }
        }
    }



    /**
     * Coarse location follows the same check-then-request pattern, but only on API 23 and up, and
     * it first shows a rationale toast when the system says one is due. The request code is the
     * current value of REQUEST_FINE_LOCATION, which at this point is 0 or an earlier cached check
     * result.
     */
    private void getPhoneLocationPermission() {

        //====================Android 6.0===================================-> Request Location Permission
        if ( (REQUEST_COARSE_LOCATION == PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ) {

            REQUEST_COARSE_LOCATION = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);

            if (REQUEST_COARSE_LOCATION != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(mContext, R.string.android6_request_location, Toast.LENGTH_LONG).show();
                }

                ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_FINE_LOCATION);
            }
        }

        // No request is made for fine location. When it is denied, the cached fine value is
        // replaced by the coarse result, so a later instance rechecks fine only if coarse was
        // granted.
        if ( (REQUEST_FINE_LOCATION == PackageManager.PERMISSION_GRANTED) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {

            REQUEST_FINE_LOCATION  = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);

            if (REQUEST_FINE_LOCATION != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(mContext, R.string.android6_request_location, Toast.LENGTH_LONG).show();
                }
                REQUEST_FINE_LOCATION = REQUEST_COARSE_LOCATION;
            }
        }
    }


    //  Android 6.0 -->  Request coarse location permission
    private void android6_RequestLocation() {
        // Unlike the cached checks above, this one checks afresh every time and requests coarse
        // location whenever it is not granted, on API 23 and up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(mContext, R.string.android6_request_location, Toast.LENGTH_LONG).show();
                }

                ActivityCompat.requestPermissions(currentActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_FINE_LOCATION);
            }
        }
    }




}
