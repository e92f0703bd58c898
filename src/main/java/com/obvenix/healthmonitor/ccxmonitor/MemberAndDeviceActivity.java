/*
 * Collects a new member's details, and optionally a device id, in a form, checks every field
 * locally, then posts them to a web service chosen by whether a device id was entered. The add
 * button's listener runs the checks and builds a SetDeviceMemberTask, whose constructor reads the
 * form through getDeviceParametersStr before any background work starts. When the post answers
 * without an errorId/message pair, that task starts a GetDevicesTask for the stored contact mobile
 * number. If that call does not throw, it stores the members' latest details in the shared
 * CcxGlobals and moves on to ContactMembersActivity. Both tasks drive the same progress view, and
 * onDestroy cancels whichever is still running.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberAndDeviceActivity extends FragmentActivity {

    // Form fields.
    private EditText deviceid;
    private EditText firstname;
    private EditText lastname;
    private EditText mobilenumber;
    private EditText email;
    private EditText userid;
    private EditText password;
    private EditText confirm_password;
    private EditText confirm_deviceid;
    private ImageButton btn_add;
    private ImageButton btn_reset;
    private ImageButton btn_cancel;

    private View mProgressView;
    private Context mContext;
    /**
     * Holds the post task so onDestroy can cancel it; a new one replaces it on each valid submit.
     */
    private SetDeviceMemberTask setDeviceMemberTask = null;
    private String selectedDeviceModel;
    /**
     * This flag and the next are set true before each submit and read by getDeviceParametersStr,
     * which writes them as status and contactmemberstatus "1" or "0".
     */
    private boolean toAssociateDevice = true;
    private boolean toAssociateMember = true;
    private final String TAG = this.getClass().getSimpleName();
    private RecyclingImageView selectedmemberimageview = null;
    private TextView usernameview = null;

    private TextView textviewTitle = null;
    private View viewActionBar;
    /**
     * Shared singleton; GetDevicesTask writes the fetched member array into it.
     */
    private CcxGlobals appGlobalValues = CcxGlobals.getInstance();
    /**
     * Non-null only while a reload started by a successful post is pending; SetDeviceMemberTask
     * checks it to decide who hides the progress view.
     */
    private GetDevicesTask devicesTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_member);
        mContext = this;

        mProgressView = (View) findViewById(R.id.progressbar);

        deviceid = (EditText) findViewById(R.id.deviceid);
        firstname = (EditText) findViewById(R.id.firstname);
        lastname = (EditText) findViewById(R.id.lastname);
        mobilenumber = (EditText) findViewById(R.id.mobilenumber);
        email = (EditText) findViewById(R.id.email);
        userid = (EditText) findViewById(R.id.userid);
        password = (EditText) findViewById(R.id.password);
        confirm_password = (EditText) findViewById(R.id.confirm_password);
        confirm_deviceid = (EditText) findViewById(R.id.confirm_deviceid);

        btn_add = (ImageButton) findViewById(R.id.btn_add);
        btn_reset = (ImageButton) findViewById(R.id.btn_reset);
        btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);

        // Every check runs even after one fails, so each bad field shows its own error; the flag
        // gathers the outcome and the request is sent only if nothing failed.
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean validationFailed = false;
                // Length above 1 means at least two characters; the text is not trimmed, so spaces
                // count.
                if(firstname.getText().length()>1)
                {
                }
                else
                {
                    firstname.setError("minimum 2 characters expected");
                    validationFailed = true;
                }
                if(lastname.getText().length()>1)
                {
                }
                else
                {
                    lastname.setError("minimum 2 characters expected");
                    validationFailed = true;
                }
                // After trimming, only digits and at least ten of them: "9876543210" passes,
                // "98765 43210" fails on the space.
                if(!mobilenumber.getText().toString().trim().matches("^[0-9]{10,}$"))
                {
                    mobilenumber.setError("enter at least 10 numbers");
                    validationFailed = true;
                }
                if(email.getText().toString().trim().matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*" +
                        "@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$"))
                {
                }
                else
                {
                    // An email gets an error whenever it fails the pattern, so an empty email is
                    // rejected.
                    email.setError("Userid should have 8-15 characters and of the form someone@somewhere.com");
                    validationFailed = true;
                }
                // A letter or digit first, then 7 to 14 more characters of any kind, so 8 to 15 in
                // total: "user1234" passes, "usr1" fails.
                if(userid.getText().toString().trim().matches("^([A-Za-z0-9]).{7,14}$"))
                {
                }
                else
                {
                    userid.setError("Userid should have 8-15 characters and no Special Characters");
                    validationFailed = true;
                }
                String str = password.getText().toString().trim();
                // The lookaheads need a digit, a lowercase and an uppercase letter anywhere, with
                // the same 8 to 15 length rule: "Passw0rd" passes, "password1" fails for lack of
                // an uppercase letter.
                if(str.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])([A-Za-z0-9]).{7,14}$")) {
                }
                else {
                    password.setError("Password should contain at least 1 Uppercase, 1 Lowercase, 1 digit, and no Special Characters");
                    validationFailed = true;
                }
                confirm_password.getText().toString().trim();
                // This retests the password text, not the confirmation, so a bad password also
                // marks the confirm field; the match test compares the untrimmed texts.
                if(str.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])([A-Za-z0-9]).{7,14}$")) {
                    if(password.getText().toString().equals(confirm_password.getText().toString())) {
                    }
                    else {
                        confirm_password.setError("Confirm Password does not match with Password");
                        validationFailed = true;
                    }
                }
                else {
                    confirm_password.setError("Confirm Password should contain at least 1 Uppercase, 1 Lowercase, 1 digit, and no Special Characters");
                    validationFailed = true;
                }
                String str1 = deviceid.getText().toString().trim();
                if(str1==null)
                    str1 = null;
                // The device id is optional: an empty one passes silently, while a non-empty one
                // must be 10 to 15 characters starting with a letter or digit.
                if(str1!=null && !str1.isEmpty() && str1.matches("^([A-Za-z0-9]).{9,14}$")) {
                }
                else {
                    if(str1!=null && !str1.isEmpty()) {
                        deviceid.setError("DeviceId should contain at least 10 characters, and no Special Characters");
                        validationFailed = true;
                    }
                }
                String str2 = confirm_deviceid.getText().toString().trim();
                // A badly formed confirmation is reported before any mismatch, and the mismatch
                // test runs only when both ids are non-empty; an empty device id with a
                // well-formed confirmation raises no error.
                if(str2!=null && !str2.isEmpty() && !str2.matches("^([A-Za-z0-9]).{9,14}$")) {
                    confirm_deviceid.setError("Confirm DeviceId should contain at least 10 characters, and no Special Characters");
                    validationFailed = true;
                }
                else if(str1!=null && !str1.isEmpty() && str2!=null && !str2.isEmpty()
                        && !deviceid.getText().toString().equals(confirm_deviceid.getText().toString())) {
                    confirm_deviceid.setError("Confirm DeviceID does not match with DeviceID");
                    validationFailed = true;
                }

                if(validationFailed==false) {
                    // In the demo app a valid form sends nothing and shows no message.
                    if (CcxGlobals.getInstance().isDemoApp())
                        ;//skip
                    else {
                        toAssociateDevice = true;
                        toAssociateMember = true;
                        // An empty device id selects the member-only resource, otherwise the
                        // member-plus-device one; the resource string is used as the whole request
                        // URL.
                        if (str1 == null || str1.isEmpty())
                            setDeviceMemberTask = new SetDeviceMemberTask(R.string.SetContactMember);
                        else
                            setDeviceMemberTask = new SetDeviceMemberTask(R.string.SetContactMemberDevice);

                        // The parameters were already captured in the task's constructor on the UI
                        // thread.
                        setDeviceMemberTask.execute((Void) null);
                    }
                }
                else {
                    Toast.makeText(mContext, "Validation Failed . . .", Toast.LENGTH_LONG).show();
                }
            }
        });

        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reSetFields();
            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //custom actionbar
        final ActionBar actionBar = CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, "Add Member");
        // Settings are applied only when the custom action bar was installed.
        if(actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            ImageView generic_icon = (ImageView) actionBar.getCustomView().findViewById(R.id.generic_icon);
        }
    }

    private String getDeviceParametersStr() {
        //deviceid,FirstName,LastName,phonenumber,email,userid,password,contactmemberstatus(1),mobilenumber(of contactmember)

        String deviceid1 = "" + deviceid.getText().toString().trim();
        String FirstName = "" + firstname.getText().toString();
        String LastName = "" + lastname.getText().toString();
        String phonenumber = "" + mobilenumber.getText().toString();
        String email1 = "" + email.getText().toString();
        String userid1 = ""+ userid.getText().toString();
        String password1 = ""+password.getText().toString();

        StringBuilder params = new StringBuilder("");
        // Records whether a pair has been written yet, so "&" goes only between pairs and never in
        // front of the first one.
        boolean hasPrevious = false;

        if (userid1!=null && !userid1.isEmpty()) {
            params.append("userid=\"");
            params.append(userid1);
            params.append("\"");
            hasPrevious = true;
        }

        if (phonenumber!=null && !phonenumber.isEmpty()) {
            if(hasPrevious)
                params.append("&");
            params.append("phonenumber=\"");
            params.append(phonenumber);

            params.append("\"");
            hasPrevious = true;
        }

        if (email1!=null && !email1.isEmpty()) {
            if (hasPrevious)
                params.append("&");
            params.append("email=\"");
            params.append(email1);

            params.append("\"");
            hasPrevious = true;
        }

        if (FirstName!=null && !FirstName.isEmpty()) {
            if(hasPrevious)
                params.append("&");
            params.append("FirstName=\"");
            params.append(FirstName);
            params.append("\"");
            hasPrevious = true;
        }

        if (LastName!=null && !LastName.isEmpty()) {
            if(hasPrevious)
                params.append("&");
            params.append("LastName=\"");
            params.append(LastName);
            params.append("\"");
            hasPrevious = true;
        }

        if (password1!=null && !password1.isEmpty()) {
            if(hasPrevious)
                params.append("&");
            params.append("password=\"");
            params.append(password1);
            params.append("\"");
            hasPrevious = true;
        }

        if (deviceid1!=null && !deviceid1.isEmpty()) {
            if(hasPrevious)
                params.append("&");
            params.append("deviceid=\"");
            params.append(deviceid1);
            params.append("\"");
            hasPrevious = true;
        }

        // Status is written whether or not a device id was given, taking its value from
        // toAssociateDevice.
        if (toAssociateDevice) {
            if(hasPrevious)
                params.append("&");
            params.append("status=\"");
            params.append("1");
            params.append("\"");
        } else {
            if(hasPrevious)
                params.append("&");
            params.append("status=\"");
            params.append("0");
            params.append("\"");
        }

        // The contact's mobile number is always appended, with no empty check, from the value held
        // in CcxGlobals.
        if(hasPrevious)
            params.append("&");
        params.append("mobilenumber=\"");
        params.append(CcxGlobals.getInstance().getContactMobileNumber());
        params.append("\"");
        hasPrevious = true;

        if (toAssociateMember) {
            if(hasPrevious)
                params.append("&");
            params.append("contactmemberstatus=\"");
            params.append("1");
            params.append("\"");
            hasPrevious = true;
        } else {
            if(hasPrevious)
                params.append("&");
            params.append("contactmemberstatus=\"");
            params.append("0");
            params.append("\"");
            hasPrevious = true;
        }

        return params.toString();
    }

    @Override
    protected void onDestroy() {
        // Unfinished tasks are cancelled so their results are not delivered to a destroyed
        // activity; with AsyncTask a cancelled task runs onCancelled instead of onPostExecute.
        if (setDeviceMemberTask != null && setDeviceMemberTask.getStatus()!= AsyncTask.Status.FINISHED)
            setDeviceMemberTask.cancel(true);
        if (devicesTask != null && devicesTask.getStatus()!= AsyncTask.Status.FINISHED)
            devicesTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Shows or hides the progress UI.
     */
    private void showProgress(final boolean show) {
        // Nothing happens if the layout had no progress view.
        if (mProgressView != null)
        {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }

    /**
     * Fetches the contact members' latest details with a GET that appends the given query after
     * "?".
     */
    protected class GetDevicesTask extends AsyncTask<Void, Void, Boolean> {

        String result = null;
        private Exception e = null;
        String param;

        GetDevicesTask(String param1) {
            param = param1;
            // Progress is shown as soon as the task is built and again in onPreExecute.
            showProgress(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url = getString(R.string.GetContactMembersLatestDetail) + "?" + param;

            try {
                // Any failure is kept in e and examined on the UI thread; the method returns true
                // whatever happens, so success carries no information.
                result = Utilities.executeWebService(url, TAG);
            } catch(Exception ex) {
                e = ex;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the activity's reference now that this reload has delivered its result.
            devicesTask = null;

            if (e == null) {
                try {
                    JSONArray jsonArray = null;
                    // A JSON array is the member list: it is stored globally and the user is
                    // marked as not new. Anything else is parsed as an object, where errorId
                    // "ES0002" quietly marks the user as new and any other error shows its
                    // message. Parse errors are ignored.
                    if(result.trim().startsWith("["))
                    {
                        jsonArray = new JSONArray(result);
                        CcxGlobals.getInstance().setIsNewUser(false);
                        appGlobalValues.setMembersLatestDetails(jsonArray);
                    }
                    else
                    {
                        JSONObject resultObj = new JSONObject(result);
                        if(resultObj.has("errorId")&&resultObj.has("message")) {
                            String errorId = resultObj.getString("errorId");
                            String message = resultObj.getString("message");
                            if (message!=null&& !message.isEmpty()) {
                                message = message.trim();
                                if(errorId.equals("ES0002"))
                                    CcxGlobals.getInstance().setIsNewUser(true);
                                else {
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } catch (JSONException exe) {
                }
                showProgress(false);

                // Whenever the call did not throw, even if an error object came back, the app
                // opens ContactMembersActivity and closes this form.
                Intent intent = new Intent(mContext, ContactMembersActivity.class);
                startActivity(intent);
                finish();

            } else {
                // A failed call leaves the user on the form with the exception's message shown.
                String msg = "Error Occurred: " + e.getMessage();
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }
            showProgress(false);
        }
    }

    /**
     * Posts the captured form parameters to the chosen resource and, on success, triggers the
     * member reload.
     */
    private class SetDeviceMemberTask extends AsyncTask<Void, Void, Boolean> {

        String result = null;
        private Exception e = null;
        String setContactMemberResource = "";
        String param;

        SetDeviceMemberTask(Integer resouceId){

            // A null id falls back to the member-plus-device resource; the add button always
            // passes one.
            if(resouceId ==null)
                setContactMemberResource= getString(R.string.SetContactMemberDevice);
            else
                setContactMemberResource= getString(resouceId);

            // The parameters are read here on the UI thread, so doInBackground never touches the
            // views, and resetting the form afterwards cannot change what is sent.
            param = getDeviceParametersStr();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String url = setContactMemberResource;
            try {
                // Sent as a POST with JSON content and accept types; the body is the key="value"
                // string.
                result = Utilities.executeWebService(url, "POST", "application/json", "application/json", param, TAG);
            } catch (Exception ex) {
                e = ex;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (e == null) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A reply carrying both errorId and message counts as a failure and its
                    // trimmed message is shown. An empty message does not start with the
                    // managed-exceptions prefix, so the generic system error appears instead.
                    if(jsonObject.has("errorId")&&jsonObject.has("message")) {
                        jsonObject.getString("errorId");
                        String message = jsonObject.getString("message");
                        if (message!=null&& !message.isEmpty()) {
                            message = message.trim();
                            if(!message.equals("")) {
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            }
                        } else if(!message.startsWith("exceptions.managedexceptions"))
                        {
                            String msg = "System Error.  Update Failed...";
                            Toast.makeText(mContext,msg,Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // Any other JSON object counts as success: it reloads the members for the
                        // contact number sent as "mn", shows a success message and clears the
                        // form.
                        String params = "mn=" + CcxGlobals.getInstance().getContactMobileNumber();
                        devicesTask = new GetDevicesTask(params);
                        devicesTask.execute((Void) null);

                        String msg = "Successfully updated. . .";
                        Toast.makeText(mContext,msg,Toast.LENGTH_LONG).show();
                        reSetFields();
                    }
                }
                catch (JSONException e) {
                    String msg = "Failed to update. . . ";
                    Toast.makeText(mContext,msg,Toast.LENGTH_LONG).show();
                }
                catch(Exception ex)
                {
                    String msg = "Failed to update. . . ";
                    Toast.makeText(mContext,msg,Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = "Failed to update. . . ";
                Toast.makeText(mContext,msg,Toast.LENGTH_LONG).show();
            }
            // If a reload was started, the progress view stays visible until GetDevicesTask hides
            // it; otherwise it is hidden here.
            if (devicesTask == null)
                showProgress(false);
        }
    }
    /**
     * Empties all nine text inputs; it is used by the reset button and after a successful post.
     */
    private void reSetFields()
    {
        deviceid.setText("");
        firstname.setText("");
        mobilenumber.setText("");
        email.setText("");
        lastname.setText("");
        userid.setText("");
        password.setText("");
        confirm_password.setText("");
        confirm_deviceid.setText("");
    }
}
