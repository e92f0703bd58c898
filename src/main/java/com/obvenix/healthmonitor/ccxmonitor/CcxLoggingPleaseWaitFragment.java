/*
 * Fragment form of the member lookup: onCreate keeps the host activity as the context and relaxes
 * StrictMode, and onCreateView inflates the wait layout and starts GetDevicesTask when the
 * CcxGlobals contact number is non-empty. A reply starting with '[' is stored in the globals and
 * opens ContactMembersActivity, finishing the host. A JSON object is checked for errorId and
 * message: "ES0002" opens the new-user flow, other ids toast the nested cause, and an object
 * without those keys opens ContactMembersActivity while keeping the host. A null reply changes
 * nothing but the progress bar. Failures are posted to the LogIssue service by
 * LogErrorEventHandler, which then toasts a generic error.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obvenix.healthmonitor.ccxmonitor.entity.User;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CcxLoggingPleaseWaitFragment extends Fragment {
    /**
     * Simple class name, passed as the tag to the Utilities web calls.
     */
    private final String TAG = getClass().getSimpleName();
    private CcxGlobals appGlobalValues = CcxGlobals.getInstance();
    /**
     * Kept so onDestroy can cancel a pending fetch; the task clears it when its result arrives.
     */
    private GetDevicesTask devicesTask = null;
    
	private boolean mProgressShow = false;
    /**
     * Set in onCreate from getActivity() and used for toasts, intents and string lookups in the
     * tasks.
     */
    private Context mContext;
    private ProgressBar mProgressView;

    private User loggedInUser = null;
    private String serverErrorId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
        	mContext = getActivity();
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
                // Allow network calls on the main thread.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String str = errors.toString();
            // Runs of CR, LF and tab are stripped from the stored user number, so "123\r\n"
            // becomes "mn=123".
            LogErrorEventHandler handler = new LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""), "POST", null, null, str, this.getClass().getSimpleName());
            handler.execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_logging_please_wait, container, false);

        try {
            mProgressView = (ProgressBar) v.findViewById(R.id.progressbar);

            // An empty number starts nothing and leaves the bar as inflated; a null number throws
            // here and is reported by the catch below.
            if (!CcxGlobals.getInstance().getContactMobileNumber().isEmpty()) {
                String param = "mn=" + CcxGlobals.getInstance().getContactMobileNumber();
                devicesTask = new GetDevicesTask(param);
                devicesTask.execute();
            }
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String str = errors.toString();
            // Unlike the onCreate report, this one uses the global contact number without
            // stripping.
            LogErrorEventHandler handler = new LogErrorEventHandler(getActivity().getString(R.string.LogIssue), "mn=" + CcxGlobals.getInstance().getContactMobileNumber(), "POST", null, null, str, this.getClass().getSimpleName());
            handler.execute();
        }
        return v;
    }

    /**
     * Shows or hides the bar and toggles whether it is enabled and focusable; it does nothing
     * before onCreateView has found the view.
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
     * Copies the id, email and names from the JSON into loggedInUser, creating it on first use;
     * missing keys store null, and parse errors are only printed.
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
        // Only a task that has not finished is cancelled, and its worker thread may be
        // interrupted.
        if (devicesTask != null && devicesTask.getStatus() != AsyncTask.Status.FINISHED) {
            devicesTask.cancel(true);
        }
        super.onDestroy();
    }

    private class GetDevicesTask extends AsyncTask<Void, Void, Boolean> {
        String result = null;
        String param;
        private Exception e = null;
        GetDevicesTask(String input){
            this.param = input;
            // The bar is shown once at construction and again in onPreExecute.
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
                // The exception is kept so onPostExecute can rethrow it on the UI thread; the
                // returned flag is not read.
                result = Utilities.executeWebService(url, TAG);
            } catch (Exception e) {
                this.e = e;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Cleared first so onDestroy will not cancel a finished task.
            devicesTask = null;

            String message = null;

            try {
                // Rethrowing sends a network failure to the reporting catch block.
                if (this.e != null) throw this.e;

                // A null reply skips all routing, and only the bar is hidden.
                if (result != null) {
                    // The first non-blank character picks the parser; an empty reply makes charAt
                    // throw, and that failure is reported.
                    if (result.trim().charAt(0) == '[') {
                        JSONArray jsonArrayObj = new JSONArray(result);
                        appGlobalValues.setMembersLatestDetails(jsonArrayObj);
                        CcxGlobals.getInstance().setIsNewUser(false);

                        Intent intent1 = new Intent(mContext, ContactMembersActivity.class);
                        startActivity(intent1);
                        // Finishing the host activity removes the wait screen from the back stack.
                        getActivity().finish();
                    } else {
                        JSONObject responseObj = new JSONObject(result);

                        // If error
                        if (responseObj.has("errorId") && responseObj.has("message")) {
                            String errorId = responseObj.getString("errorId");
                            String errorMessage = responseObj.getString("message");
                            if (errorMessage != null && !errorMessage.isEmpty()) {
                                errorMessage = errorMessage.trim();
                                // "ES0002" opens MemberFragmentActivity with NewUserFragment
                                // queued in the globals; the host is not finished, and the bar is
                                // still hidden afterwards.
                                if (errorId.equals("ES0002")) {
                                    // Redirect New User Dialog Box
                                    CcxGlobals.getInstance().setIsNewUser(true);
                                    CcxGlobals.INVOKE_FRAGMENT = new NewUserFragment();
                                    Intent intent = new Intent(mContext, MemberFragmentActivity.class);
                                    mContext.startActivity(intent);
                                } else {
                                    // General Message
                                    message = responseObj.getJSONObject("cause").getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // This branch handles an empty message, which leads to the generic
                                // failure toast.
                                if (!errorMessage.startsWith("exceptions.managedexceptions")) {
                                    Toast.makeText(mContext, "System Error.  Get Members Failed...", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // An object without error keys also opens the member list, but the
                            // host activity stays open.
                            Intent intent2 = new Intent(mContext, ContactMembersActivity.class);
                            startActivity(intent2);
                        }
                    }
                }
            } catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                // The report carries the "mn=" query of the failed request and the stack trace as
                // the POST body.
                LogErrorEventHandler handler = new LogErrorEventHandler(mContext.getString(R.string.LogIssue), param, "POST", null, null, errors.toString(), TAG);
                handler.execute();
            }

            // Runs on every path, including after an exception has been reported above.
            showProgress(false);
        }
    }

    /**
     * Posts error text to a web service in the background and then toasts the generic error
     * message and the service's reply.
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
                // A failure is kept in e and not rethrown; the toast still appears.
                result = Utilities.executeWebServiceCall(url, webMethod, contentType, acceptType, bodyData, TAG);
            } catch (Exception e) { this.e = e; }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            serverErrorId = this.getResult();
            // A null reply becomes "", so the toast then shows only the generic message.
            serverErrorId =  (serverErrorId != null && serverErrorId != "") ? serverErrorId : "";
            Toast.makeText(mContext, mContext.getString(R.string.generic_system_error_message) + "\n" + serverErrorId, Toast.LENGTH_LONG).show();
        }

        public String getResult() {
            return result;
        }

        /**
         * Valid only after a failed request, because e stays null on success.
         */
        public String getError() {
            return this.e.getMessage();
        }
    }

}
