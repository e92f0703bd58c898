/*
 * Shows the hardware details of the selected member's device. onCreate starts GetDeviceTask only
 * when the globals hold a device id that is non-empty and not "XXX"; otherwise it shows a toast
 * that no device is associated. The device name and model image come from the selected member's
 * latest details. The task fetches the device record and writes the phone number, IMSI, serial,
 * IMEI and model into the details text, or handles a server error object. The button and Up
 * navigation just finish, and onDestroy cancels an unfinished fetch.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MemberDeviceDetailsActivity of CCX Monitor app
 */
public class MemberDeviceDetailsActivity extends FragmentActivity {

    /**
     * Common variables
     */
    private static final String TAG = "DeviceDetailsAct";
    private View mProgressView;
    private RecyclingImageView device_photo;
    private ImageButton btn_no;

    private MenuItem shareBtn;
    private ShareActionProvider mShareActionProvider;
    private TextView devicename;
    private TextView device_details;
    private TextView device_screen_header_text;

    private CcxGlobals appGlobalValues = CcxGlobals.getInstance();
    /**
     * Read once when the activity object is created, before onCreate; it is used only for the
     * guard below, while the request rereads the id from the globals.
     */
    private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();

    /**
     * Context of this activity
     */
    private Context mContext;

    /**
     * Image Management
     */
    private Bitmap bitmap;
    private ImageFetcher mImageFetcher;
    /**
     * Cleared in onPostExecute and cancelled in onDestroy if it is still running.
     */
    private GetDeviceTask deviceTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_details);
        mContext = this;

        // Set up the devise detail view
        mProgressView = (ProgressBar)findViewById(R.id.progressbar);

        // A null, empty or "XXX" id skips the fetch and shows the no-devices toast instead.
        if ((devise_id != null) && (!devise_id.isEmpty()) && (!devise_id.equals("XXX")) ) {
            // Create a string for the parameters
            String address;
            // No quotes are used here, e.g. id D1 gives deviceid=D1.
            address = "deviceid=" + CcxGlobals.getInstance().getSelectedMemberDeviceId();

            // Fetch device details
            if(address!=null){

                deviceTask = new GetDeviceTask(address);
                // The task starts before device_details is looked up. This is safe because
                // onPostExecute runs on the UI thread only after onCreate has returned and the
                // field is set.
                deviceTask.execute((Void) null);

            }
        } else {
            // Display error message
            Toast.makeText(mContext, "No Devices associated to this member.", Toast.LENGTH_LONG).show();
        }

        // Get device views
        device_photo = (RecyclingImageView) findViewById(R.id.device_photo);
        devicename = (TextView) findViewById(R.id.devicename);
        btn_no = (ImageButton) findViewById(R.id.btn_no);
        device_details = (TextView)findViewById(R.id.device_details);


        // The name is set only when the view exists and the "devicename" detail is present.
        if(devicename != null && CcxGlobals.getInstance().getSelectedMemberLatestDetail("devicename")!=null) {
            devicename.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("devicename"));
            devicename.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        if(device_details != null) {
            device_details.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        if(device_screen_header_text != null && CcxGlobals.getInstance().getSelectedMemberDeviceId()!=null) {
            device_screen_header_text.setText(CcxGlobals.getInstance().getSelectedMemberDeviceId());
            device_screen_header_text.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }
        if(device_photo != null && CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel")!=null) {
            // The picture is a local resource chosen by Utilities from the "deviceModel" string,
            // not a download.
            device_photo.setImageResource(Utilities.getDeviceImageResourceId(CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel")));
        }




        /**
         * ok button
         */
        btn_no.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Closes the screen; an unfinished fetch is cancelled in onDestroy.
                finish();
            }
        });
    }

    @Override
    public boolean onNavigateUp() {
        // This is called when the Home (Up) button is pressed
        // in the Action Bar.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Portrait is requested before the activity closes.
        finish();
        return true;
    }

    /**
     * Shows the progress UI
     */
    private void showProgress(final boolean show) {
        // Does nothing if the layout has no progress bar.
        if ( mProgressView != null ) {
            mProgressView.setEnabled ( show );
            mProgressView.setFocusable ( show );
            mProgressView.setVisibility( show ? View.VISIBLE : View.GONE );
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }

    protected class GetDeviceTask extends AsyncTask<Void, Void, Boolean> {

        String result = null;
        private Exception e = null;
        String param;

        GetDeviceTask(String param) {
            this.param = param;
            // Shows the bar from the constructor on the UI thread, and onPreExecute shows it
            // again.
            showProgress(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Get Base URL
            String url = getString(R.string.GetDevice);
            // Add query parameters
            url += "?" + param;
            try {
                // The query is appended after "?", e.g. base URL + "?deviceid=D1".
                result = Utilities.executeWebService(url, TAG);
            } catch (Exception e) {
                // Kept for onPostExecute, which chooses between parsing the reply and showing the
                // error toast.
                this.e = e;    // Store error
            }

            // Always true; the result is judged only by the stored exception.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Cleared first so that onDestroy will not cancel a task that is already done.
            deviceTask = null;

            if ( e == null ) {
                try {
                    // Format the result to be rendered on the screen
                    if (result.startsWith("{")) {
                        JSONObject  json;
                        json = new JSONObject(result);
                        String errorID = "";
                        String errorMsg = "";

                        if (json.has("errorId")
                                && json.has("message")) {
                            errorID = json.getString("errorId");
                            errorMsg = json
                                    .getString("message");
                            if ((errorMsg != null) && (!errorMsg.isEmpty())) {
                                errorMsg = errorMsg.trim();
                                // ES0002 sets the new-user flag with no toast.
                                if(errorID.equals("ES0002")) {
                                    // Set new user status
                                    CcxGlobals.getInstance().setIsNewUser(true);
                                } else {
                                    Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();

                                }
                            } else if (!errorMsg
                                    .startsWith("exceptions.managedexceptions")) {
                                // Reached only with an empty message, so this generic toast is
                                // shown.
                                Toast.makeText(mContext, "System Error. Get Devices Failed...", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            StringBuffer tempBffr = new StringBuffer("");
                            // Each field is pulled from the raw reply string by key through
                            // Utilities.getValue, not from the parsed object.
                            String simNo = Utilities.getValue(result, "phonenumber");
                            String imsi = Utilities.getValue(result, "imsi");
                            String serialNo = Utilities.getValue(result, "serialNumber");
                            String imei = Utilities.getValue(result, "imei");
                            String modelNo = Utilities.getValue(result, "deviceModel");

                            // Each labelled value ends with a newline, so the text shows five
                            // lines, one per field.
                            tempBffr.append("Sim No: : " ).append(simNo).append("\n");
                            tempBffr.append("IMSI No: " ).append(imsi).append("\n");
                            tempBffr.append("Serial No: " ).append(serialNo).append("\n");
                            tempBffr.append("IMEI No: " ).append(imei).append("\n");
                            tempBffr.append("Model No: " ).append(modelNo).append("\n");

                            String display = tempBffr.toString();
                            // Set device details data
                            if(display!=null){
                                // device_details is assumed to exist here; onCreate only
                                // null-checks it before setting the font.
                                device_details.setText(display);
                                device_details.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                            }
                        }
                    }
                } catch (JSONException e) {
                    // No Need to Handle any Exception..
                }

                showProgress(false);

            } else {

                showProgress(false);
                // The exception's message is shown, and the details text keeps its layout default.
                Toast.makeText(mContext, "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();

            }

            // Reached on every path, so the bar always ends hidden.
            showProgress(false);
        }
    }

    @Override
    protected void onDestroy() {
        //Cancel unfinished async tasks so that they would not call onPostExecute
        if(deviceTask != null && deviceTask.getStatus() != AsyncTask.Status.FINISHED) {
            // A task cancelled before it finishes gets onCancelled instead of onPostExecute, so it
            // will not write into this destroyed activity.
            deviceTask.cancel(true);
        }

        super.onDestroy();
    }

}
