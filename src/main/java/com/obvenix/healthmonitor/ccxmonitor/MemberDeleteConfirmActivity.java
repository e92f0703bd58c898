/*
 * Shows a confirmation screen for removing the selected member from the contact, with the member's
 * name and rounded avatar taken from the CcxGlobals singleton. Pressing yes runs
 * DisassociateContactMemberTask, which POSTs the member's user id and the contact's mobile number
 * and toasts any server error. Unless that request threw, the task then starts GetDevicesTask,
 * which reloads the contact's members into the globals, opens ContactMembersActivity and finishes
 * this screen. Pressing no only finishes. Both tasks show the shared progress bar, and onDestroy
 * cancels whichever is still running.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.content.Intent;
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
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MemberDeleteConfirmActivity of CCX Monitor app
 */
public class MemberDeleteConfirmActivity extends FragmentActivity {

    /**
     * Common variables
     */
    private static final String TAG = "MemberDisassociation";
    /**
     * Shown and hidden only through showProgress, which both tasks call from their UI-thread
     * callbacks.
     */
    private View mProgressView;
    private RecyclingImageView selectedmemberimageview;
    private ImageButton btn_yes;
    private ImageButton btn_no;

    private MenuItem shareBtn;
    private ShareActionProvider mShareActionProvider;
    private TextView selectedmembername;
    private TextView member_delete_confirmation_message;

    /**
     * Same singleton as CcxGlobals.getInstance(); GetDevicesTask writes the refreshed member array
     * into it.
     */
    private CcxGlobals appGlobalValues = CcxGlobals.getInstance();
    /**
     * Replaced on every yes press and kept so onDestroy can cancel a request still in flight.
     */
    private DisassociateContactMemberTask disassociateMemberTask = null;
    /**
     * Set when the disassociation reply has been handled and cleared in
     * GetDevicesTask.onPostExecute, so onDestroy only cancels a reload still in progress.
     */
    private GetDevicesTask devicesTask = null;

    /**
     * Constants
     */
    public static final String EXTRA_IMAGE = "extra_image";

    public static final String ARG_ITEM_ID = "item_id";
    public static final String ARG_SESSION_ID = "session_id";
    public static final String ARG_ITEM_CRR = "crr";

    /**
     * Context of this activity
     */
    private Context mContext;

    /**
     * Image Management
     */
    private static final String IMAGE_CACHE_DIR = "images";
    private Bitmap bitmap;
    private ImageFetcher mImageFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_member_delete_confirm);
        mContext = this;
        mProgressView = (ProgressBar)findViewById(R.id.progressbar);

        // Get selected member avatar image
        selectedmemberimageview = (RecyclingImageView) findViewById(R.id.selectedmemberimageview);
        selectedmembername = (TextView)findViewById(R.id.selectedmembername);
        btn_yes = (ImageButton) findViewById(R.id.btn_yes);
        btn_no = (ImageButton) findViewById(R.id.btn_no);
        member_delete_confirmation_message = (TextView) findViewById(R.id.member_delete_confirmation_message);

        if(selectedmembername != null) {
            // The name shown is the "username" entry of the currently selected member's latest
            // details.
            selectedmembername.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
            selectedmembername.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        if(member_delete_confirmation_message != null) {
            member_delete_confirmation_message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        /**
         * Setup Image fetcher
         */
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same fetcher is obtained from the globals, and its format is set to rounded
                // before the avatar is requested.
                mImageFetcher = CcxGlobals.getInstance().getImageFetcher();
                mImageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
                if (selectedmemberimageview == null) {
                    selectedmemberimageview = (RecyclingImageView) findViewById(R.id.selectedmemberimageview);
                }
                if (selectedmemberimageview != null) {
                    // The icon URL is picked from the members' icon array by the selected member
                    // index, so that index must lie inside the array.
                    mImageFetcher
                            .loadImage(
                                    CcxGlobals
                                            .getInstance()
                                            .getMembersIconURLs()[CcxGlobals
                                            .getInstance().getSelectedMemberIdx()],
                                    selectedmemberimageview);
                }
            }
        });

        /**
         * yes/no buttons listeners
         */
        btn_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // When the globals flag a new user, the yes button does nothing; GetDevicesTask
                // sets that flag on error ES0002.
                if (!CcxGlobals.getInstance().isNewUser()) {
                    // A new task is made on each press, and its constructor reads the parameters
                    // from the globals at that moment.
                    disassociateMemberTask = new DisassociateContactMemberTask();
                    disassociateMemberTask.execute((Void) null);
                }
            }
        });

        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Leaves without sending any request.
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
     * Builds the request body from the trimmed member user id and contact number, each value
     * wrapped in double quotes. For example, id u1 and number 123 give
     * userid="u1"&mobilenumber="123". A number alone gives mobilenumber="123", and both empty give
     * an empty string.
     */
    private String getDeviceParametersStr() {
        StringBuilder param = new StringBuilder("");
        boolean hasUserID = false;

        String memberUserID = CcxGlobals.getInstance().getSelectedMemberUserId().trim();
        String contactNumber = CcxGlobals.getInstance().getContactMobileNumber().trim();

        if(memberUserID != null && !memberUserID.isEmpty()) {
            hasUserID = true;
            param.append("userid=\"").append(memberUserID).append("\"");
        }

        if(contactNumber != null && !contactNumber.isEmpty()) {
            if(hasUserID) {
                // The separator is added only when a userid pair is already in the builder, so the
                // body never starts with &.
                param.append("&");
            }

            param.append("mobilenumber=\"").append(contactNumber).append("\"");
        }

        return param.toString();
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
            // The background is cleared to transparent when hidden.
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }

    /**
     * Sends the disassociation request and reports the server reply as a toast. Once the server
     * has answered, the members list is reloaded and opened.
     */
    private class DisassociateContactMemberTask extends AsyncTask<Void, Void, Boolean> {

        String result = null;
        private Exception e = null;
        String param;

        DisassociateContactMemberTask() {
            // Built on the thread that creates the task, the click handler's UI thread, rather
            // than in doInBackground.
            param = getDeviceParametersStr();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = getString(R.string.DisassociateContactMember);
            try {
                // The body is the key=value string from getDeviceParametersStr, sent with JSON
                // content and accept types.
                result = Utilities.executeWebService(url, "POST", "application/json", "application/json", param, TAG);
            } catch (Exception e) {
                // The failure is kept for onPostExecute, which runs on the UI thread and decides
                // between the reply path and the error toast.
                this.e = e;    // Store error
            }

            // The returned flag is always true and onPostExecute never reads it; only the stored
            // exception decides the outcome.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if ( e == null ) {
                try {
                    JSONObject json;
                    // A reply that is not a JSON object throws here and is caught below as a
                    // failed disassociation, but the member reload below still runs.
                    json = new JSONObject(result);

                    String errorID = "";
                    String errorMsg = "";

                    // Only an object carrying both errorId and message is treated as a server
                    // error report.
                    if (json.has("errorId")
                            && json.has("message")) {
                        errorID = json.getString("errorId");
                        errorMsg = json
                                .getString("message");
                        if ((errorMsg != null) && (!errorMsg.isEmpty())) {
                            errorMsg = errorMsg.trim();
                            // A non-empty message is shown trimmed.
                            Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
                        } else if (!errorMsg
                                .startsWith("exceptions.managedexceptions")) {
                            // This branch is reached only with an empty message, and an empty
                            // string cannot start with that prefix, so the generic toast always
                            // appears here.
                            Toast.makeText(mContext, "System Error.  Update Failed....", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Any object that lacks errorId or message also gets this toast.
                        Toast.makeText(mContext, "System Error.  Update Failed...", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    Toast.makeText(mContext, "Failed to disassociate. . . ", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(mContext, "Failed to disassociate. . . ", Toast.LENGTH_LONG).show();
                }
                // The members list is reloaded by the contact's number; that task opens it.
                devicesTask = new GetDevicesTask("mn=" + CcxGlobals.getInstance().getContactMobileNumber());
                devicesTask.execute((Void) null);
            } else {
                // When the request threw, no reload happens and the user stays on this screen.
                Toast.makeText(mContext, "Failed to update. . . ", Toast.LENGTH_LONG).show();
            }

            // On the failure path the progress bar is hidden here; otherwise GetDevicesTask hides it.
            if (e != null) {
                showProgress(false);
            }
        }
    }

    /**
     * Fetches the contact's members by query string and stores them in the globals, or reacts to
     * an error object. Unless the fetch threw, it then opens the member list and finishes this
     * activity.
     */
    protected class GetDevicesTask extends AsyncTask<Void, Void, Boolean> {

        String result = null;
        private Exception e = null;
        String param;

        GetDevicesTask(String param) {
            this.param = param;
            // Called in the constructor as well as in onPreExecute, so the bar shows as soon as
            // the task is created on the UI thread.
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
            String url = getString(R.string.GetContactMembersLatestDetail);
            // Add query parameters
            url += "?" + param;
            try {
                result = Utilities.executeWebService(url, TAG);
            } catch (Exception e) {
                this.e = e;    // Store error
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Cleared first so that onDestroy, triggered by the finish call below, does not try to
            // cancel this task.
            devicesTask = null;

            if ( e == null ) {
                // Only JSONException is caught here. A null or blank result is parsed as an object
                // and ends in JSONException.
                try {
                    // Format the result to be rendered on the screen

                    JSONArray devicesArray = null;

                    // Check if result is JSONArray or JSONObject
                    // JSONArray - Consider it a success and store data.
                    // JSONObject - Check if errorID key exists - if error ID is "ES0002",
                    //    then new user
                    if (result != null && result.trim().startsWith("[")) {
                        // JSONArray
                        devicesArray = new JSONArray(result);

                        // Store all contacts data into global data
                        appGlobalValues.setMembersLatestDetails(devicesArray);

                    } else {
                        // JSONObject
                        JSONObject json = new JSONObject(result == null ? "" : result);

                        String errorID = "";
                        String errorMsg = "";

                        if (json.has("errorId")
                                && json.has("message")) {
                            errorID = json.getString("errorId");
                            errorMsg = json
                                    .getString("message");
                            if ((errorMsg != null) && (!errorMsg.isEmpty())) {
                                errorMsg = errorMsg.trim();
                                // ES0002 is handled silently by setting the new-user flag, which
                                // then disables the yes button of this activity.
                                if(errorID.equals("ES0002")) {
                                    // Set new user status
                                    CcxGlobals.getInstance().setIsNewUser(true);
                                } else {
                                    Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
                                }
                            } else if (!errorMsg
                                    .startsWith("exceptions.managedexceptions")) {
                                // Reached only with an empty message, so the generic toast is
                                // shown.
                                Toast.makeText(mContext, "System Error. Get Devices failed...", Toast.LENGTH_LONG).show();
                            }
                        }
                    }


                } catch (JSONException e) {
                    // Do nothing
                }

                showProgress(false);

                // Open the contact members list
                Intent intent = new Intent(mContext, ContactMembersActivity.class);
                // The list opens after an array reply, an error object, or a reply that failed to
                // parse; only a thrown request keeps this screen open.
                startActivity(intent);
                // Finish this activity
                finish();

            } else {

                // The exception's own message is shown, and this screen stays open with its
                // buttons.
                Toast.makeText(mContext, "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();

            }

            // Runs on both paths; after a thrown request this is the only place the bar is hidden.
            showProgress(false);
        }
    }

    @Override
    protected void onDestroy() {
        //Cancel unfinished async tasks so that they would not call onPostExecute
        if(disassociateMemberTask != null && disassociateMemberTask.getStatus() != AsyncTask.Status.FINISHED) {
            // A task cancelled before it finishes gets onCancelled instead of onPostExecute, so it
            // will not touch this destroyed activity.
            disassociateMemberTask.cancel(true);
        }

        if(devicesTask != null && devicesTask.getStatus() != AsyncTask.Status.FINISHED) {
            devicesTask.cancel(true);
        }

        // The tasks are cancelled before the activity's own teardown.
        super.onDestroy();

    }
}
