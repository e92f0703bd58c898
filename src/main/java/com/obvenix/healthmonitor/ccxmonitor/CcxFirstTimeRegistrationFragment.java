/*
 * Registers a mobile number with a one-time password (OTP) through a fixed sequence of server
 * calls, then hands the user to the member screens. onCreateView reads the saved number, status
 * and expired OTP, builds the click listeners, and calls setFields. setFields turns the shared
 * status value into one of three layouts, or starts GetDevicesTask when status is YES. Each button
 * starts an AsyncTask that calls a web service off the UI thread and parses the reply in
 * onPostExecute. The reply updates status and expiredOtp, and most successful replies lead back
 * into setFields. Failures caught in these handlers are posted by LogErrorEventHandler, which then
 * shows a generic error toast.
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
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obvenix.healthmonitor.ccxmonitor.entity.User;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts a registration flow that moves through the states empty or NO, PENDING, OTPEXPIRED and
 * YES, all kept in the status field.
 */
public class CcxFirstTimeRegistrationFragment extends Fragment {

    /**
     * Runtime simple class name, passed to every Utilities web call and to each error report as
     * its tag.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Task references are kept so onDestroy can cancel any that are still pending or running;
     * assert, regenerate and devices tasks reset their own field to null when they finish.
     */
    private AssertUserTask assertUserTask = null;
    private ValidateOtpTask validateOtpTask = null;
    private RegenerateOtpTask regenerateOtpTask = null;
    private GetDevicesTask devicesTask = null;
    /**
     * Process-wide singleton shared with the member activities; it receives the host activity, the
     * contact number and the members list.
     */
    private CcxGlobals appGlobalValues = CcxGlobals.getInstance();

    // UI references.
    private TextView welcome_text;
    private AutoCompleteTextView user_sim_number;
    private Button register_in_button;
    private TextView otpmessage;
    private EditText otp;
    private Button otpsubmit;
    private CheckBox chk_box;
    private View otpnumber_frame;
    private View otp_underline;
    private View mn_underline;

    /**
     * Records which listener setFields last put on otpsubmit: 1 for OTP validation (PENDING), 2
     * for OTP regeneration (OTPEXPIRED).
     */
    private int otp_submit_flag = 1;

    private ProgressBar mProgressView;
    private boolean mProgressShow = false;

    private User loggedInUser = null;

    private Context mContext;


    /**
     * Starts as the saved number; once the register button is clicked it holds only the digits
     * typed by the user, and it is sent as the mn parameter of every request.
     */
    private String mobileNumber = "";
    /**
     * OTP returned by the assert or regenerate reply; it is sent back as the otp parameter when a
     * new OTP is requested.
     */
    private String expiredOtp = "";
    private String mobileNumberStatus = "";
    /**
     * Current registration state that setFields switches on; the server tasks overwrite it and
     * then call setFields again.
     */
    private String status = "";

    /**
     * Both listeners are built once in onCreateView, and setFields swaps them onto the single
     * otpsubmit button depending on status.
     */
    private View.OnClickListener otpsubmit_onclick;
    private View.OnClickListener regenerateotp_onclick;
    /**
     * Filled with the server's reply to an error report and appended to the generic error toast.
     */
    private String serverErrorId = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            // The host activity serves as context for toasts, intents and Utilities storage;
            // onCreate runs before onCreateView, so the field is set by the time the saved data is
            // read.
            mContext =getActivity();

            // permitAll lifts every StrictMode thread-policy check on the calling thread, so
            // blocking disk or network calls made there are not reported.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }

            // Gives the shared globals the activity context that the later screens work from.
            appGlobalValues.setFragmentActivityContext(getActivity());

        }
        catch ( Exception e) {
            // At this point mobileNumber is still its initial empty value, so the report is sent
            // with the parameter string "mn=" and the stack trace as its body.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            String msg = errors.toString();
            new LogErrorEventHandler(getActivity().getString(R.string.LogIssue) , "mn=" + this.mobileNumber  ,
                    "POST", null, null, msg, TAG).execute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(
                 R.layout.fragment_first_time_registration,
                container, false);

        mProgressView = (ProgressBar) view.findViewById(R.id.progressbar);

        // The regex removes runs of carriage returns, line feeds and tabs from stored values; for
        // example, "0123456789\r\n" becomes "0123456789" before it is displayed or sent.
        mobileNumber = Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+","");
        mobileNumberStatus = Utilities.getUserNumberStatus(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+","");
        expiredOtp = Utilities.getExpiredOtp(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+","");
        // Starting from the saved status lets a returning user resume at the step reached last
        // time, such as OTP entry.
        status = mobileNumberStatus;

        welcome_text = (TextView) view.findViewById(R.id.welcome_text);
        user_sim_number = (AutoCompleteTextView) view.findViewById(R.id.user_sim_number);
        register_in_button = (Button) view.findViewById(R.id.register_in_button);
        otpmessage = (TextView) view.findViewById(R.id.otpmessage);
        otp = (EditText) view.findViewById(R.id.otp);
        otpsubmit = (Button) view.findViewById(R.id.otpsubmit);
        otpnumber_frame =  view.findViewById(R.id.otpnumber_frame);
        otp_underline =   view.findViewById(R.id.otp_underline);
        mn_underline =   view.findViewById(R.id.mn_underline);
        chk_box = (CheckBox) view.findViewById(R.id.chk_box);
        // The checkbox gates registration: checking it enables the register button with the normal
        // text color, and unchecking disables it with the disabled color.
        chk_box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(chk_box.isChecked()) {
                    if (register_in_button != null ) {
                        register_in_button.setEnabled(true);
                        register_in_button.setTextColor(getResources().getColor(R.color.ccxTextColor));
                    }
                } else {
                    if (register_in_button != null ) {
                        register_in_button.setEnabled(false);
                        register_in_button.setTextColor(getResources().getColor(R.color.ccxDisabledColor));
                    }
                }
            }
        });

        register_in_button.setOnClickListener(
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean errorFound = false;

                // The length check counts the raw text, including spaces and symbols, before the
                // non-digits are stripped below.
                if ( user_sim_number.getText().length() < 10)
                {
                    user_sim_number.setError("enter valid mobile number");
                    errorFound = true;
                }

                mobileNumber = user_sim_number.getText().toString().trim();
                // All characters except digits are removed, so "(012) 345-6789" is sent as
                // mn=0123456789.
                mobileNumber = mobileNumber.replaceAll("(\\r|\\n|\\r\\n|\\t)+","").replaceAll("[^0-9]", "");

                if (!errorFound) {
                    // The query becomes "mn=<digits>" appended after "?" to the AssertainUser
                    // endpoint; the reply sets status and expiredOtp.
                    assertUserTask = new AssertUserTask("mn=" + mobileNumber);
                    assertUserTask.execute((Void) null);
                } else {
                    // form field with an error.
                    Toast.makeText(mContext, "Validation Failed . . .", Toast.LENGTH_LONG).show();
                }
            }
        });

        otpsubmit_onclick =
           new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean errorFound = false;

                // At least six characters are required and there is no upper limit; the OTP text
                // is sent exactly as typed.
                if ( otp.getText().length() < 6) {
                    otp.setError("enter valid OTP number");
                    errorFound = true;
                }
                if (!errorFound) {
                    // perform OTP Validation and go to next Screen
                    validateOtpTask = new ValidateOtpTask(
                            "mn=" + mobileNumber
                                    + "&" + "otp=" + otp.getText().toString()
                                    + "&" + "mc=" + "CCXRGM-1");
                    validateOtpTask.execute((Void) null);
                } else {
                    // form field with an error.
                    Toast.makeText(mContext, "Validation Failed . . .", Toast.LENGTH_LONG).show();
                }
            }
        };

        regenerateotp_onclick =
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Sends back the expired OTP last received, or the one read from storage,
                        // so the server can issue a replacement.
                        regenerateOtpTask = new RegenerateOtpTask(
                                "mn=" + mobileNumber
                                        + "&" + "otp=" + expiredOtp
                                        + "&" + "mc=" + "CCXRGM-1");
                        regenerateOtpTask.execute((Void) null);
                    }

        };

        // This is the initial binding; setFields below may replace it with the regenerate listener
        // or clear it.
        otpsubmit.setOnClickListener(otpsubmit_onclick);

        // false means the state just read from storage is not written back again.
        setFields(false);



        return view;

    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        if (mProgressView != null ) {

            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);

            // When shown, the spinner takes its drawing-cache background color; when hidden, the
            // background becomes transparent.
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);


        }
    }

    /**
     * When storeAppData is true, each branch other than the first persists a record shaped like
     * "mn:0123456789||mns:PENDING", with "||otp:<value>" added for OTPEXPIRED. A status that
     * matches no branch leaves the layout unchanged.
     */
    private void setFields (boolean storeAppData)
    {
        // Null, blank or NO shows only the number entry; the register button is left to the
        // checkbox listener.
        if ( status == null || (status.trim().isEmpty()) || status.trim().equals("NO") )
        {

            welcome_text.setEnabled(true);
            welcome_text.setVisibility(View.VISIBLE);

            user_sim_number.setFocusable(true);
            user_sim_number.setEnabled(true);
            user_sim_number.setVisibility(View.VISIBLE);

            mn_underline.setVisibility(View.VISIBLE);

            otpmessage.setEnabled(false);
            otpmessage.setVisibility(View.INVISIBLE);

            otpnumber_frame.setVisibility(View.INVISIBLE);
            otp_underline.setVisibility(View.INVISIBLE);

            otp.setClickable(false);
            otp.setEnabled(false);
            otp.setFocusable(false);
            otp.setFocusableInTouchMode(false);
            otp.setVisibility(View.INVISIBLE);

            otpsubmit.setEnabled(false);
            otpsubmit.setFocusable(false);
            otpsubmit.setClickable(false);
            // Removing the listener means the hidden button cannot start a request even if it
            // somehow receives a click.
            otpsubmit.setOnClickListener(null);
            otpsubmit.setVisibility(View.INVISIBLE);

        }
        else if (status.equals("YES") )
        {
            // call the task getDevices (which in success moves to next screen)

            CcxGlobals.getInstance().setContactMobileNumber(mobileNumber);
            if ( storeAppData) Utilities.storeAppData(mContext,"mn:" + mobileNumber + "||mns:" + status);
            String param = "mn=" + mobileNumber;
            devicesTask = new GetDevicesTask(param);
            devicesTask.execute((Void) null);

        }
        else if ( status.equals("PENDING") )
        {
            if ( storeAppData) Utilities.storeAppData(mContext,"mn:" + mobileNumber + "||mns:" + status);
            welcome_text.setEnabled(false);
            welcome_text.setVisibility(View.VISIBLE);

            user_sim_number.setEnabled(false);
            user_sim_number.setFocusable(false);
            user_sim_number.setText(mobileNumber);
            user_sim_number.setVisibility(View.VISIBLE);

            mn_underline.setVisibility(View.VISIBLE);

            register_in_button.setEnabled(false);
            register_in_button.setFocusable(false);
            register_in_button.setVisibility(View.VISIBLE);

            otpmessage.setEnabled(true);
            otpmessage.setText(R.string.enter_otp_to_continue);
            otpmessage.setVisibility(View.VISIBLE);

            otpnumber_frame.setVisibility(View.VISIBLE);
            otp_underline.setVisibility(View.VISIBLE);

            otp.setClickable(true);
            otp.setFocusable(true);
            otp.setEnabled(true);
            otp.setFocusableInTouchMode(true);
            otp.setVisibility(View.VISIBLE);

            otpsubmit.setClickable(true);
            otpsubmit.setFocusable(true);
            otpsubmit.setEnabled(true);
            otpsubmit.setText(R.string.validate_otp_button_name);
            otpsubmit.setOnClickListener(otpsubmit_onclick);
            otpsubmit.setVisibility(View.VISIBLE);

            otp_submit_flag = 1;
        }
        else if (status.equals("OTPEXPIRED") )
        {
            // The stored record also carries the expired OTP, which the regenerate request sends
            // back.
            if ( storeAppData) Utilities.storeAppData(mContext,
                    "mn:" + mobileNumber + "||mns:" + status + "||otp:" + expiredOtp );

            welcome_text.setEnabled(false);
            welcome_text.setVisibility(View.VISIBLE);

            user_sim_number.setEnabled(false);
            user_sim_number.setFocusable(false);
            user_sim_number.setText(mobileNumber);
            user_sim_number.setVisibility(View.VISIBLE);

            mn_underline.setVisibility(View.VISIBLE);

            register_in_button.setEnabled(false);
            register_in_button.setFocusable(false);
            register_in_button.setVisibility(View.VISIBLE);

            otpmessage.setEnabled(true);
            otpmessage.setText(R.string.otp_expired);
            otpmessage.setVisibility(View.VISIBLE);

            otpnumber_frame.setVisibility(View.VISIBLE);
            otp_underline.setVisibility(View.VISIBLE);

            otp.setClickable(false);
            otp.setFocusable(false);
            otp.setEnabled(false);
            otp.setFocusableInTouchMode(false);
            otp.setVisibility(View.INVISIBLE);

            otpsubmit.setClickable(true);
            otpsubmit.setFocusable(true);
            otpsubmit.setEnabled(true);
            otpsubmit.setText(R.string.generate_otp_button_name);
            otpsubmit.setOnClickListener(regenerateotp_onclick);
            otpsubmit.setVisibility(View.VISIBLE);

            otp_submit_flag = 2;
        }

    }

    @Override
    public void onDestroy() {
        // cancel(true) also interrupts a running doInBackground, and a cancelled AsyncTask does
        // not run onPostExecute. This keeps finished replies from touching views or starting
        // activities after the fragment is gone.
        if (  validateOtpTask != null &&
                validateOtpTask.getStatus() != AsyncTask.Status.FINISHED) {
            validateOtpTask.cancel(true);
        }
        if (  assertUserTask != null &&
                assertUserTask.getStatus() != AsyncTask.Status.FINISHED) {
            assertUserTask.cancel(true);
        }

        if (  regenerateOtpTask != null &&
                regenerateOtpTask.getStatus() != AsyncTask.Status.FINISHED) {
            regenerateOtpTask.cancel(true);
        }

        if (  devicesTask != null &&
                devicesTask.getStatus() != AsyncTask.Status.FINISHED) {
            devicesTask.cancel(true);
        }


        super.onDestroy();
    }

    /**
     * Checks the typed OTP. A plain true or false reply moves the flow to YES or keeps it at
     * PENDING, and a JSON error object is shown as a toast.
     */
    private class ValidateOtpTask extends AsyncTask<Void, Void, Boolean>
    {
        String param;
        String result = null;
        private Exception e = null;

        ValidateOtpTask(String param )
        {

            this.param = param;
        }

        protected void onPreExecute ()
        {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so the spinner appears before the request
            // starts.
            showProgress(true);

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = getString(R.string.ValidateOtp) + "?" + param;
            try{
                result = Utilities.executeWebService(url
                        ,"GET", null, null,null
                        , TAG);

            }
            catch ( Exception e) {
                this.e = e;
            }
            return true;
        }
        @SuppressWarnings("static-access")

        @Override
        protected void onPostExecute(final Boolean success) {

            try {
                // Rethrowing the exception captured in the background routes it to the generic
                // catch below, which reports it.
                if (e != null) throw e;

                // A null reply returns early, so this branch hides the progress bar itself.
                if (result == null) {

                    Toast.makeText(mContext
                            , "System Error.  Validation Failed...", Toast.LENGTH_LONG).show();
                    showProgress(false);
                    return;

                } else {
                    result = result.trim();
                }

                // An array reply is only parsed; a malformed one throws JSONException and is
                // reported, and otherwise nothing changes.
                if (result.startsWith("[")) {
                    JSONArray json = new JSONArray(result);
                }

                else if (result.startsWith("{"))
                {
                    JSONObject json = new JSONObject(result);
                    if ( json != null )
                    {
                        // A server error object shows its trimmed message as a toast.
                        if (json.has("errorId") && json.has("message")) {
                            String errorId = json.getString("errorId");
                            String errorDescription = json.getString("message");
                            if ( (errorDescription != null) && !errorDescription.isEmpty()) {
                                errorDescription = errorDescription.trim();
                                Toast.makeText(mContext, errorDescription, Toast.LENGTH_LONG).show();
                            } else if (!errorDescription.startsWith("exceptions.managedexceptions"))

                                Toast.makeText(mContext, "System Error. Validation Failed...", Toast.LENGTH_LONG).show();
                            }
                    }
                }
                else {
                    // A plain reply is reduced to lowercase letters and digits, so "\"True\"\n"
                    // becomes "true" before it is compared.
                    result = result.trim().replaceAll("[^A-Za-z0-9]", "").toLowerCase();
                    if (result.equals("true") || result.equals("false")) {
                        // On success the state becomes YES and is persisted; setFields(true) then
                        // starts GetDevicesTask.
                        if (result.equals("true")) {
                            // perform get Devices
                            status = "YES";
                            CcxGlobals.getInstance().setContactMobileNumber(mobileNumber);
                            Utilities.storeAppData(mContext,"mn:" + mobileNumber + "||mns:" + "YES");
                            setFields(true);
                        }
                        else
                        {
                            // A wrong OTP keeps the PENDING layout, so the user can correct the
                            // code and submit again.
                            status = "PENDING";
                            Utilities.storeAppData(mContext,"mn:" + mobileNumber + "||mns:" + "PENDING");
                            Toast.makeText(mContext, "Invalid OTP", Toast.LENGTH_LONG).show();

                        }

                    }   else
                    {
                        Toast.makeText(mContext, "Could not process OTP, try again !!", Toast.LENGTH_LONG).show();
                    }

                }
            }
            catch (JSONException je) {
                StringWriter errors = new StringWriter();
                je.printStackTrace(new PrintWriter(errors));
                // The raw reply is appended to the stack trace, so the report shows what failed to
                // parse.
                String msg = errors.toString() + "\n JSON Object = " + result ;
                new LogErrorEventHandler(getActivity().getString(R.string.LogIssue) , "mn=" + mobileNumber,
                        "POST", null, null, msg, TAG).execute();
            }
            catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String msg = errors.toString();
                new LogErrorEventHandler(getActivity().getString(R.string.LogIssue) , "mn=" + mobileNumber ,
                        "POST", null, null, msg, TAG).execute();
            }
            // Reached after every path except the early null-reply return.
            showProgress(false);
        }

    }

    /**
     * Asks the server for the registration state of the entered number; the reply's contactstatus
     * and optional OTP drive the next layout.
     */
    private class AssertUserTask extends AsyncTask<Void, Void, Boolean> {

        String param;
        String result = null;
        private Exception e = null;

        AssertUserTask(String param )
        {
            this.param = param;

        }
        protected void onPreExecute ()
        {
            super.onPreExecute();

            showProgress(true);

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = getString(R.string.AssertainUser) + "?" + param;

            try{
                result = Utilities.executeWebService(url
                        ,"GET", null, null,null
                        , TAG);

            }

            catch ( Exception e) {
                this.e = e;
            }
            return true;

        }

        @SuppressWarnings("static-access")
        protected void onPostExecute (final Boolean success)
        {
            // Clearing the field first means onDestroy finds nothing left to cancel for this task.
            assertUserTask=null;
            try {
                if ( e != null) throw e;

                if ( result == null)
                {
                    Toast.makeText(mContext,"System Error.  Registration Failed...", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The reply must be a JSON object; an array or plain text throws JSONException
                    // and is reported with the raw reply.
                    JSONObject obj = new JSONObject(result);
                    if (obj != null ) {
                        if (obj.has("errorId") && obj.has("message")) {
                            String errorId = obj.getString("errorId");
                            String errorDescription = obj.getString("message");
                            if ((errorDescription != null) && (!errorDescription.isEmpty())) {
                                errorDescription = errorDescription.trim();
                                Toast.makeText(mContext, errorDescription, Toast.LENGTH_LONG).show();

                            } else if (!errorDescription.startsWith("exceptions.managedexceptions"))
                                Toast.makeText(mContext, "System Error. Registration Failed...", Toast.LENGTH_LONG).show();
                        }
                        else   {
                            // A missing contactstatus key throws JSONException, so the layout
                            // stays unchanged and the reply is reported.
                            status = obj.getString("contactstatus");
                            // A reply without an OTP clears expiredOtp, so an earlier value is not
                            // sent on a later regeneration.
                            if ( obj.has("OTP")) expiredOtp = obj.getString("OTP");
                            else expiredOtp = "";
                            // Switches the layout to the returned state and persists it along with
                            // the number.
                            setFields(true);
                        }
                    }
                }

            }
            catch (JSONException je) {
                StringWriter errors = new StringWriter();
                je.printStackTrace(new PrintWriter(errors));
                String msg = errors.toString() + "\n JSON Object = " + result;
                new LogErrorEventHandler(getActivity().getString(R.string.LogIssue), "mn=" + mobileNumber,
                        "POST", null, null, msg, TAG).execute();
            }
            catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String msg = errors.toString();
                new LogErrorEventHandler(getActivity().getString(R.string.LogIssue), "mn=" + mobileNumber,
                        "POST", null, null, msg, TAG).execute();
            }
            showProgress(false);

        }
    }
    /**
     * Requests a fresh OTP; the reply has the same shape as the assert reply and is handled the
     * same way.
     */
    private class RegenerateOtpTask extends AsyncTask<Void, Void, Boolean>
    {
        String param;
        String result = null;
        private Exception e = null;

        RegenerateOtpTask(String param )
        {

            this.param = param;
        }

        protected void onPreExecute ()
        {
            super.onPreExecute();

            showProgress(true);

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = getString(R.string.RegenerateOtp) + "?" + param;
            try{
                result = Utilities.executeWebService(url
                        ,"GET", null, null,null
                        , TAG);

            }
            catch ( Exception e) {
                this.e = e;
            }
            return true;
        }
        @SuppressWarnings("static-access")

        @Override
        protected void onPostExecute(final Boolean success) {

            // Cleared before parsing, so onDestroy does not try to cancel a task that has
            // finished.
            regenerateOtpTask = null;
            try {
                if (e != null) throw e;

                if (result == null) {

                    Toast.makeText(mContext
                            , "System Error.  OTP Regeneration Failed...", Toast.LENGTH_LONG).show();

                } else {
                    JSONObject json = new JSONObject(result);
                    if ( json != null )
                    {
                        if (json.has("errorId") && json.has("message")) {
                            String errorId = json.getString("errorId");
                            String errorDescription = json.getString("message");
                            if ( (errorDescription != null) && !errorDescription.isEmpty()) {
                                errorDescription = errorDescription.trim();
                                Toast.makeText(mContext, errorDescription, Toast.LENGTH_LONG).show();
                            } else if (!errorDescription.startsWith("exceptions.managedexceptions"))

                                Toast.makeText(mContext, "System Error. OTP Registration Failed...", Toast.LENGTH_LONG).show();
                        }
                        else  {
                            // The same reply is parsed again into a second object before
                            // contactstatus and OTP are read.
                            JSONObject obj = new JSONObject(result);
                            status = obj.getString("contactstatus");
                            if ( obj.has("OTP")) expiredOtp = obj.getString("OTP");
                            else expiredOtp = "";
                            setFields(true);
                        }
                    }
                }

            }
            catch (JSONException je) {
                StringWriter errors = new StringWriter();
                je.printStackTrace(new PrintWriter(errors));
                String msg = errors.toString() + "\n JSON Object = " + result ;
                new LogErrorEventHandler(getActivity().getString(R.string.LogIssue) , "mn=" + mobileNumber,
                        "POST", null, null, msg, TAG).execute();
            }
            catch (Exception e) {
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String msg = errors.toString();
                new LogErrorEventHandler(getActivity().getString(R.string.LogIssue) , "mn=" + mobileNumber,
                        "POST", null, null, msg, TAG).execute();
            }
            showProgress(false);
        }

    }

    /**
     * Fetches the members for a registered number and leaves this screen, either to the members
     * list or to the new-user flow.
     */
    private class GetDevicesTask extends AsyncTask<Void, Void, Boolean>
    {
         String result = null;
        private Exception e = null;
        String param;

        GetDevicesTask(String param )
        {
            this.param = param;
            // The constructor also shows the spinner, because setFields creates this task on the
            // UI thread.
            showProgress(true);

        }
        protected void onPreExecute ()
        {
            super.onPreExecute();
            showProgress(true);

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Uses the two-argument executeWebService overload, unlike the other tasks, which pass
            // a method and header values.
            String url = getString(R.string.GetContactMembersLatestDetail) + "?" + param;
            try{
                result = Utilities.executeWebService(url, TAG);

            }
            catch ( Exception e) {
                this.e = e;
            }
            return true;
        }
        @SuppressWarnings("static-access")

        @Override
        protected void onPostExecute(final Boolean success) {

                devicesTask = null;
            try {
                if (e != null) throw e;

                // The first non-blank character decides the reply type; a null or blank reply
                // raises an exception, which the catch below reports.
                if (result.trim().charAt(0) == '[') {
                    JSONArray json = new JSONArray(result);
                    // The members list is stored in the globals for ContactMembersActivity, and
                    // the host activity is finished so Back does not return to registration.
                    appGlobalValues.setMembersLatestDetails(json);
                    CcxGlobals.getInstance().setIsNewUser(false);
                    Intent i = new Intent(mContext, ContactMembersActivity.class);
                    startActivity(i);
                    getActivity().finish();

                }
                else
                {

                    JSONObject json = new JSONObject(result);
                    if ( json != null )
                    {
                        if (json.has("errorId") && json.has("message")) {
                            String errorId = json.getString("errorId");
                            String errorDescription = json.getString("message");
                            if ( (errorDescription != null) && !errorDescription.isEmpty()) {
                                errorDescription = errorDescription.trim();
                                // Error id ES0002 starts the new-user flow: NewUserFragment is
                                // handed over through the static INVOKE_FRAGMENT before
                                // MemberFragmentActivity starts. Any other error id shows its
                                // message as a toast.
                                if (errorId.equals("ES0002")) {
                                    CcxGlobals.getInstance().setIsNewUser(true);
                                    CcxGlobals.INVOKE_FRAGMENT = new NewUserFragment();
                                    Intent i = new Intent(mContext, MemberFragmentActivity.class);
                                    mContext.startActivity(i);
                                    getActivity().finish();
                                } else {
                                    Toast.makeText(mContext, errorDescription, Toast.LENGTH_LONG).show();

                                }
                            } else if (!errorDescription.startsWith("exceptions.managedexceptions"))

                                Toast.makeText(mContext, "System Error.  Get Members Failed...", Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } catch (Exception e) {
                // One catch covers both JSON and other failures, and the raw reply is appended to
                // the report.
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String msg = errors.toString() + "\n JSON Object = " + result;
                new LogErrorEventHandler(getActivity().getString(R.string.LogIssue) , "mn=" + mobileNumber,
                        "POST", null, null, msg, TAG).execute();
            }
            showProgress(false);

        }
    }

    /**
     * Sends an error report to a web service and then shows the generic error message together
     * with whatever the server replied.
     */
    private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> {

        private String result = null;
        private String webServiceUrl = "";
        private String param;
        private Exception e = null;
        private String TAG;
        private String webMethod = "GET";
        private String contentType = null;
        private String acceptType = null;
        private byte[] bodyData = null;

        public LogErrorEventHandler() {
        }

        /**
         * This constructor keeps the GET method and sends no headers or body.
         */
        public  LogErrorEventHandler(String webServiceUrl, String param,String TAG) {
            this.webServiceUrl = webServiceUrl;
            this.param = param;
            this.TAG = TAG;
        }

        /**
         * The body string is converted with String.getBytes(), which uses the platform default
         * charset.
         */
        public  LogErrorEventHandler(String webServiceUrl, String param, String webMethod,
                                     String contentType, String acceptType, String bodyData, String TAG) {
            this.webServiceUrl = webServiceUrl;
            this.param = param;
            this.TAG = TAG;
            this.webMethod = webMethod;
            this.contentType = contentType;
            this.acceptType = acceptType;
            this.bodyData = bodyData.getBytes();
        }

        @Override
        protected void onPreExecute() {
        }


        @SuppressWarnings("TryWithIdenticalCatches")
        @Override
        protected Boolean doInBackground(Void... params) {
            // The parameter string is appended after "?"; all callers in this class pass
            // "mn=<number>".
            String webServiceUrl = this.webServiceUrl + "?" + param;
            try{
                    // Exceptions are kept in e instead of being thrown, so onPostExecute still
                    // runs and shows the toast.
                    result = Utilities.executeWebServiceCall(webServiceUrl, webMethod
                            , contentType, acceptType, bodyData
                            , TAG);

            } catch (Exception e) {
                this.e = e;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The logging call's reply is appended on a new line under the generic message; a null
            // reply becomes an empty string.
            serverErrorId = getResult() ;

            serverErrorId = ((serverErrorId != null) && (serverErrorId != "")) ? serverErrorId : "" ;

            Toast.makeText(mContext, mContext.getString(R.string.generic_system_error_message) + "\n" + serverErrorId, Toast.LENGTH_LONG).show();

        }


        /**
         * Raw reply of the logging call, or null if the call failed or has not finished.
         */
        public String getResult() {
            return result;
        }

        /**
         * Message of the exception caught during the background call.
         */
        public String getError() {
            return e.getMessage();
        }

    }
}
