/*
 * Decides which login screen to show when the activity starts, based on the user's saved mobile
 * number and registration status read through Utilities. onCreate loads the layout, records this
 * activity in the shared CcxGlobals singleton, and swaps a fragment into the login_fragment
 * container: the please-wait fragment for a confirmed status, the first-time registration fragment
 * otherwise. Any exception during startup is reported by the inner AsyncTask, which posts the
 * stack trace to an error-logging web service and then shows a toast with the server's reply.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CcxLoginActivity extends FragmentActivity {

    /**
     * Runtime class's simple name, passed to the error-logging task as its tag.
     */
    private final String TAG = this.getClass().getSimpleName();
    private CcxGlobals appGlobalValues = CcxGlobals.getInstance();
    private boolean mProgressShow = false;
    private ProgressBar mProgressView;
    private String userMobileNumber;
    private String userMobileNumberStatus;
    private Context mContext;
    private FrameLayout scenario;
    /**
     * Reply text from the error-logging service, set in onPostExecute and appended to the error
     * toast.
     */
    private String serverErrorId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            mContext = this;
            // permitAll lifts every StrictMode thread check, so disk or network work on the main
            // thread is not flagged; this applies on every SDK newer than Gingerbread.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }


            setContentView(R.layout.activity_login);

            // Registers this activity in the shared singleton before any fragment is attached, so
            // fragments can reach it through CcxGlobals.
            appGlobalValues.setFragmentActivityContext(this);
            appGlobalValues.setFragmentActivity(this);

            mProgressView = (ProgressBar) findViewById(R.id.progressbar);

            // The number is used cleaned up; the status is used as read.
            userMobileNumber = Utilities.getUserNumber(mContext);
            // Removes line breaks and tabs, then every non-digit, e.g. "+1 (555) 010\n" becomes
            // "1555010".
            userMobileNumber = userMobileNumber.replaceAll("(\\r|\\n|\\r\\n|\\t)+", "").replaceAll("[^0-9]", "").trim();

            userMobileNumberStatus = Utilities.getUserNumberStatus(mContext);
            userMobileNumberStatus.replaceAll("(\\r|\\n|\\r\\n|\\t)+", "").replaceAll("[^0-9]", "").trim();

            if (userMobileNumber == null || userMobileNumber.trim().isEmpty()) {
                userMobileNumber = "";
            }

            scenario = (FrameLayout) findViewById(R.id.login_fragment);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // An empty number always leads to registration; otherwise only a status of "YES" (case
            // and surrounding spaces ignored, so " yes " matches) shows the please-wait fragment,
            // and PENDING, OTPEXPIRED and any other value all lead to registration.
            if (userMobileNumber.trim().equals("")) {
                transaction.replace(R.id.login_fragment, new CcxFirstTimeRegistrationFragment());
                transaction.commit();
            } else if (userMobileNumberStatus.trim().toUpperCase().equals("YES")) {
                transaction.replace(R.id.login_fragment, new CcxLoggingPleaseWaitFragment());
                transaction.commit();
            } else if (userMobileNumberStatus.trim().toUpperCase().equals("PENDING")) {
                transaction.replace(R.id.login_fragment, new CcxFirstTimeRegistrationFragment());
                transaction.commit();
            } else if (userMobileNumberStatus.trim().toUpperCase().equals("OTPEXPIRED")) {
                transaction.replace(R.id.login_fragment, new CcxFirstTimeRegistrationFragment());
                transaction.commit();
            } else {
                transaction.replace(R.id.login_fragment, new CcxFirstTimeRegistrationFragment());
                transaction.commit();
            }

        } catch (Exception ex) {

            // The full stack trace becomes the request body of the error report.
            StringWriter errors = new StringWriter();
            ex.printStackTrace(new PrintWriter(errors));
            String stackTrace = errors.toString();

            // URL comes from the LogIssue string resource; the query is "mn=" plus the stored
            // number with only line breaks and tabs removed; sent as POST with no content or
            // accept type.
            LogErrorEventHandler logErrorWebServiceAction = new LogErrorEventHandler(
                    mContext.getString(R.string.LogIssue),
                    "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""),
                    "POST", null, null, stackTrace, TAG);
            logErrorWebServiceAction.execute();

        }//try catch
    }//onCreate


    /**
     * One-shot background task that sends a request through Utilities.executeWebServiceCall and
     * shows a toast with the reply on the UI thread.
     */
    private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> {
        private String TAG;
        private String result = null;
        private String webServiceUrl = "";
        private Exception e = null;
        private String param;
        private String webMethod = "GET";
        private String contentType = null;
        private String acceptType = null;
        private byte[] bodyData = null;

        public LogErrorEventHandler() {
        }

        public LogErrorEventHandler(String url, String param, String TAG) {
            this.webServiceUrl = url;
            this.param = param;
            this.TAG = TAG;
        }

        public LogErrorEventHandler(String url, String param, String webMethod, String contentType, String acceptType, String exceptionString, String TAG) {
            this.webServiceUrl = url;
            this.param = param;
            this.TAG = TAG;
            this.webMethod = webMethod;
            this.contentType = contentType;
            this.acceptType = acceptType;
            // The stack trace is encoded with the platform default charset.
            this.bodyData = exceptionString.getBytes();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Final URL is base + "?" + param; a thrown exception is stored in e instead of
                // propagating, and the task returns true in both cases.
                result = Utilities.executeWebServiceCall(webServiceUrl + "?" + param, webMethod, contentType, acceptType, bodyData, TAG);
            } catch (Exception e1) {
                e = e1;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {


            // A null reply leaves the toast as the generic error message followed by an empty
            // line; a reply such as "42" is shown below that message.
            serverErrorId = getResult();
            serverErrorId = (serverErrorId == null || serverErrorId == "") ? "" : serverErrorId;

            Toast.makeText(mContext, getString(R.string.generic_system_error_message) + "\n"
                    + serverErrorId, Toast.LENGTH_LONG).show();

        }


        public String getResult() {
            return result;
        }

        public String getError() {
            return e.getMessage();
        }
    }


    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        // Does nothing until the progress bar has been looked up in onCreate; showing it enables,
        // focuses and displays it, hiding it removes it from layout and clears its background.
        if(mProgressView != null) {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }


}
