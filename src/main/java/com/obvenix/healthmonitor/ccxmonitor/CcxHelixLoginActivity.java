/*
 * Fetches the latest details for the contact's members by mobile number and routes the user to the
 * next screen. onCreate reads the number from the shared CcxGlobals singleton and starts
 * GetDevicesTask, which calls the service off the UI thread. A reply starting with '[' is stored
 * in the globals. A JSON error object with id "ES0002" opens the new-user flow directly; in the
 * other cases the screen is chosen by whether the globals' member list is empty. Any failure is
 * posted to the LogIssue service through LogErrorEventHandler, which then shows a generic error
 * toast.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.entity.EcgList;
import com.obvenix.healthmonitor.ccxmonitor.entity.User;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CcxHelixLoginActivity extends FragmentActivity {
    /**
     * Simple class name, passed as the tag to every Utilities web call made here.
     */
    private final String TAG = getClass().getSimpleName();
    private CcxGlobals appGlobalValues = CcxGlobals.getInstance();
    /**
     * Kept so onDestroy can cancel a pending fetch; the task sets it back to null when its result
     * arrives.
     */
    private GetDevicesTask devicesTask = null;
    
	private boolean mProgressShow = false;
    private Context mContext;
    private ProgressBar mProgressView;

    /**
     * Read once in onCreate and reused as the "mn=" value in error reports.
     */
    private String mobileNumber = null;
    private User loggedInUser = null;
    /**
     * Written by LogErrorEventHandler with the logging service's reply so it can be shown in the
     * error toast.
     */
    private String serverErrorId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_logging_please_wait);
        mContext = this;

        // The relaxed policy is applied only on API levels above 9.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            // Allow network calls on the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        try {
            mProgressView = (ProgressBar) findViewById(R.id.progressbar);

            mobileNumber = CcxGlobals.getInstance().getContactMobileNumber();
            // A null or empty number starts no request; the toast is shown and the activity stays
            // on the wait screen.
            if (mobileNumber != null && !mobileNumber.isEmpty()) {
                // For a number of 12345 this gives "mn=12345", which doInBackground appends after
                // "?" to the GetContactMembersLatestDetail URL.
                String param = "mn=" + mobileNumber;
                devicesTask = new GetDevicesTask(param);
                devicesTask.execute();
            } else {
                Toast.makeText(mContext, " Oops!! MobileNumber Not Known . . .", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String str = errors.toString();
            // The stack trace is the POST body; content and accept types are left null.
            LogErrorEventHandler handler = new LogErrorEventHandler(getString(R.string.LogIssue), "mn=" + mobileNumber, "POST", null, null, str, this.getClass().getSimpleName());
            handler.execute();
        }
    }

    /**
     * Shows or hides the bar and toggles whether it is enabled and focusable; it does nothing
     * until onCreate has found the view.
     */
    private void showProgress(final boolean show) {
        if (mProgressView != null){
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setBackgroundColor((show) ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }

    /**
     * Copies the id, email and names from the JSON into loggedInUser, creating it on first use; a
     * missing key stores null, and parse errors are only printed to standard output.
     */
    private void setUser(JSONObject user, String accToken) {
        try {
            String email = user.has("email") ? user.getString("email") : null;
            String userId = user.has("id") ? user.getString("id") : null;
            String firstName = user.has("first_name") ? user.getString("first_name") : null;
            String lastName = user.has("last_name") ? user.getString("last_name") : null;
            String name = user.has("name") ? user.getString("name") : null;

            if (loggedInUser == null) {
                loggedInUser = new User();
            }
            loggedInUser.setUserId(userId);
            loggedInUser.setUserEmail(email);
            loggedInUser.setUserFirstName(firstName);
            loggedInUser.setUserLastName(lastName);

            Toast.makeText(mContext, "Login User Id: " + userId, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            System.out.println(e.getMessage());
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Only a task that has not finished is cancelled; passing true allows its worker thread to
        // be interrupted.
        if (devicesTask != null && devicesTask.getStatus() != AsyncTask.Status.FINISHED) {
            devicesTask.cancel(true);
        }
        // EcgList.ITEMS is a static list, so it is emptied here when the activity is destroyed.
        EcgList.ITEMS.clear();
        super.onDestroy();
    }
    private class GetDevicesTask extends AsyncTask<Void, Void, Boolean> {
        String result = null;
        String param;
        private Exception e = null;
        GetDevicesTask(String input){
            this.param = input;
            // The bar is already shown on the UI thread when the task is built, and onPreExecute
            // shows it again.
            showProgress(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {

            String url = getString(R.string.GetContactMembersLatestDetail) + "?" + param;

            try {
                // The exception is stored rather than thrown so onPostExecute can rethrow it on
                // the UI thread, where it is reported; the returned flag is always true and is not
                // read.
                result = Utilities.executeWebService(url, TAG);
            } catch (Exception e) {
                this.e = e;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Clearing the field first means onDestroy will not try to cancel a task that has
            // finished.
            devicesTask = null;

            String message = null;

            try {
                if (this.e != null) throw this.e;

                // The first non-blank character picks the parser; " [{...}]" goes to JSONArray,
                // anything else to JSONObject. An empty reply makes charAt throw, and the catch
                // below reports it.
                if (result.trim().charAt(0) == '[' ) {
                    JSONArray jsonArrayObj = new JSONArray(result);
                    appGlobalValues.setMembersLatestDetails(jsonArrayObj);
                    CcxGlobals.getInstance().setIsNewUser(false);
                } else {
                    JSONObject responseObj = new JSONObject(result);

                    // If error
                    if (responseObj.has("errorId") && responseObj.has("message")) {
                        String errorId = responseObj.getString("errorId");
                        String errorMessage = responseObj.getString("message");
                        if (errorMessage != null && !errorMessage.isEmpty()) {
                            errorMessage = errorMessage.trim();
                            // "ES0002" starts the new-user flow and returns at once, which skips
                            // both the member-list routing and the showProgress(false) call at the
                            // end.
                            if (errorId.equals("ES0002")) {
                                // Redirect New User Dialog Box
                                CcxGlobals.getInstance().setIsNewUser(true);
                                CcxGlobals.INVOKE_FRAGMENT = new NewUserFragment();
                                Intent intent = new Intent(mContext, MemberFragmentActivity.class);
                                mContext.startActivity(intent);
                                CcxHelixLoginActivity.this.finish();
                                return;
                            } else {
                                // General Message
                                message = responseObj.getJSONObject("cause").getString("message");
                                Toast.makeText(CcxHelixLoginActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // This branch handles an empty message, which leads to the generic
                            // failure toast.
                            if (!errorMessage.startsWith("exceptions.managedexceptions")) {
                                Toast.makeText(mContext, "System Error.  Get Members Failed...", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }

                // Reached after an array reply, a non-"ES0002" error or an object without error
                // keys; both branches finish this activity.
                if (!appGlobalValues.getMemberList().isEmpty()) {
                    Intent intent1 = new Intent(CcxHelixLoginActivity.this, ContactMembersActivity.class);
                    startActivity(intent1);
                    finish();
                } else {
                    CcxGlobals.INVOKE_FRAGMENT = new NewUserFragment();
                    Intent intent2 = new Intent(CcxHelixLoginActivity.this, MemberFragmentActivity.class);
                    startActivity(intent2);
                    finish();
                }
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                // The report reuses the "mn=" query of the failed request.
                LogErrorEventHandler handler = new LogErrorEventHandler(getString(R.string.LogIssue), param, "POST", null, null, errors.toString(), TAG);
                handler.execute();
            }
            // Runs on every path, including after an exception has been reported above.
            showProgress(false);
        }
    }
    /**
     * Sends error text to a web service in the background and then shows a toast with the generic
     * error message and the service's reply.
     */
    private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> {

        private String result = null; private String param; private Exception e = null; private String TAG;
        /**
         * Defaults used by the shorter constructors: GET, an empty URL and no body.
         */
        private String webServiceUrl = ""; private String webMethod = "GET"; private String contentType = null; private String acceptType = null; private byte[] bodyData = null;

        public LogErrorEventHandler() { }

        public LogErrorEventHandler(String webServiceUrl, String param, String tag) {
            this.webServiceUrl = webServiceUrl;
            this.param = param;
            this.TAG = tag;
        }

        public LogErrorEventHandler(String webServiceUrl, String param, String webMethod, String contentType, String acceptType, String requestData, String tag) {
            this.webServiceUrl = webServiceUrl;
            this.param = param;
            this.TAG = tag;

            this.webMethod = webMethod;
            this.contentType = contentType;
            this.acceptType = acceptType;
            // The trace is encoded with the platform default charset.
            this.bodyData = requestData.getBytes();
        }

        @Override
        protected void onPreExecute() { }

        @Override
        protected Boolean doInBackground(Void... voids) {

            String url = webServiceUrl + "?" + param;

            try {
                // A failure here is kept in e and not rethrown; the toast in onPostExecute is
                // shown either way.
                result = Utilities.executeWebServiceCall(url, webMethod, contentType, acceptType, bodyData, TAG);
            } catch (Exception e) { this.e = e; }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            serverErrorId = this.getResult();
            // A null reply becomes "", so the toast then shows only the generic message and a
            // blank second line.
            serverErrorId =  (serverErrorId != null && serverErrorId != "") ? serverErrorId : "";
            Toast.makeText(mContext, getString(R.string.generic_system_error_message) + "\n" + serverErrorId, Toast.LENGTH_LONG).show();
        }

        public String getResult() {
            return result;
        }

        /**
         * Call only after the request has failed; e stays null on success.
         */
        public String getError() {
            return this.e.getMessage();
        }
    }
}
