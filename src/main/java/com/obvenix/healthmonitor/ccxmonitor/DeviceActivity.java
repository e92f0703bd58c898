/*
 * Collects a device's details from a form, checks that six of its text fields hold at least ten
 * characters, and posts them to a server address read from string resources. A valid submit starts
 * SetDevicesTask. The task reads the form into a parameter string through getDeviceParametersStr,
 * sends it in the background and reports the outcome in a toast. The spinner listener keeps
 * selectedDeviceModel current, and that field is read when the string is built. A failure while
 * setting up the screen is turned into stack-trace text and posted through LogErrorEventHandler,
 * whose reply ends up in serverErrorId and in a toast.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own spinner listener, so the chosen model label lands in selectedDeviceModel
 * without a separate listener object.
 */
public class DeviceActivity extends FragmentActivity implements AdapterView.OnItemSelectedListener {

    EditText edit_deviceid, edit_devicename, edit_mobilenum, edit_imsi, edit_sos1, edit_sos2, edit_sos3, edit_sos4, edit_sos5, editserial, editimei;
    Spinner  edit_devicemodel;
    Button submit,cancel;

    /**
     * Stays null until the spinner reports a selection; getDeviceParametersStr leaves out
     * deviceModel while it is null or blank.
     */
    String selectedDeviceModel;

    private Context mContext;
    private ProgressBar mProgressView;
    /**
     * Holds the most recent submit task so onDestroy can cancel it if it is still running; each
     * valid submit replaces it.
     */
    SetDevicesTask setDeviceTask = null;

    private final String TAG = getClass().getSimpleName();
    private RecyclingImageView selectedmemberimageview = null;
    private TextView usernameview = null;
    private TextView textviewTitle = null;
    private View viewActionBar;
    /**
     * Filled from the error-log reply, or set to an empty string when that reply is null, and
     * appended under the generic error toast.
     */
    private String serverErrorId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Assigned before the try block, so the catch block and both inner tasks can use it for
        // strings and toasts even if view lookup fails.
        mContext = this;
        setContentView(R.layout.activity_device);
       try {
           mProgressView = (ProgressBar) findViewById(R.id.progressbar);

           edit_deviceid = (EditText) findViewById(R.id.edit_deviceid);
           edit_devicename = (EditText) findViewById(R.id.edit_devicename);
           edit_mobilenum = (EditText) findViewById(R.id.edit_mobilenum);
           edit_imsi = (EditText) findViewById(R.id.edit_imsi);

           edit_sos1 = (EditText) findViewById(R.id.edit_sos1);
           edit_sos2 = (EditText) findViewById(R.id.edit_sos2);
           edit_sos3 = (EditText) findViewById(R.id.edit_sos3);
           edit_sos4 = (EditText) findViewById(R.id.edit_sos4);
           edit_sos5 = (EditText) findViewById(R.id.edit_sos5);
           editserial = (EditText) findViewById(R.id.editserial);
           editimei = (EditText) findViewById(R.id.editimei);
           edit_devicemodel = (Spinner) findViewById(R.id.select_devicemodel);
           submit = (Button) findViewById(R.id.submit);
           cancel=(Button)findViewById(R.id.cancel);

           submit.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // Every field is checked instead of stopping at the first failure, so each
                   // short field shows its own error marker; error only records whether any check
                   // failed.
                   boolean error = false;

                   // A length under 10 is rejected: a 9-character entry fails and a 10-character
                   // one passes, and spaces count toward the length. The five SOS fields are not
                   // checked.
                   if (edit_devicename.getText().length() < 10) {
                       edit_devicename.setError("enter aleast 10chracter");
                       error = true;
                   }
                   if (edit_deviceid.getText().length() < 10) {
                       edit_deviceid.setError("invalid character");
                       if (!error)
                           error = true;
                   }
                   if (edit_mobilenum.getText().length() < 10) {
                       edit_mobilenum.setError("enter atleast 10numbers");
                       if (!error)
                           error = true;
                   }
                   if (edit_imsi.getText().length() < 10) {
                       edit_imsi.setError("enter atleast 10numbers");
                       if (!error)
                           error = true;
                   }

                   if (editserial.getText().length() < 10) {
                       editserial.setError("enter atleast 10numbers");
                       if (!error)
                           error = true;
                   }
                   if (editimei.getText().length() < 10) {
                       editimei.setError("enter atleast 10numbers");
                       if (!error)
                           error = true;
                   }

                   if (!error) {
                       // A new task is built for each click because an AsyncTask instance can only
                       // be executed once; building it also takes a snapshot of the current form
                       // values.
                       setDeviceTask = new DeviceActivity.SetDevicesTask();
                       setDeviceTask.execute((Void) null);

                   } else {
                       Toast.makeText(mContext, "Validation Failed . . .", Toast.LENGTH_LONG).show();
                   }
               }
           });

           cancel.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   // Finishes this instance and starts it again with the same intent, which brings
                   // up a freshly inflated form without the entered values.
                   Intent intent = getIntent();
                   finish();
                  startActivity(intent);

               }
           });


           edit_devicemodel.setOnItemSelectedListener(this);
           List<String> categories = new ArrayList<String>();


           // Model choices come from one comma-separated string resource, with each untrimmed
           // piece becoming one spinner row in order; for example "X, Y" gives the rows "X" and "
           // Y".
           String devicesList = getResources().getString(R.string.DevicesList);
           String linesArr[] = devicesList.split(",");

           for (int i = 0; i < linesArr.length; i++) {
               String line = linesArr[i];
               categories.add(line);
           }

           ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categories);
           dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
           edit_devicemodel.setAdapter(dataAdapter);

           // The helper can return null, so every action-bar change is guarded. The generic and
           // hamburger icons are set to INVISIBLE, which keeps their space in the custom layout.
           ActionBar actionBar = CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, "Add Device");
           if (actionBar != null) {
               // Hide actionbar logo
               actionBar.setDisplayUseLogoEnabled(false);

               // Disable the home button
               actionBar.setDisplayHomeAsUpEnabled(false);

               // Default actionbar icon
               ImageView imageView = (ImageView) actionBar.getCustomView()
                       .findViewById(R.id.generic_icon);
               if (imageView != null) {
                   imageView
                           .setVisibility(View.INVISIBLE);
               }

               ImageView hamburgerIcon = (ImageView) actionBar.getCustomView()
                       .findViewById(R.id.hamburger_menu_icon);
               if (hamburgerIcon != null) {
                   hamburgerIcon
                           .setVisibility(View.INVISIBLE);
               }
           }
       }
       catch(Exception ex)
       {
           // The stack trace becomes the POST body of the log request. The query carries the
           // user's number with runs of CR, LF and tab removed, so it stays on a single URL line.
           StringWriter writer = new StringWriter();
           ex.printStackTrace(new PrintWriter(writer));
           final String exceptionAsStrting = writer.toString();
           new DeviceActivity.LogErrorEventHandler(mContext.getString(R.string.LogIssue), "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""),"POST",null,null, exceptionAsStrting,TAG).execute();
       }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int postion, long id) {

        // Stores the label text of the chosen row, which is appended as-is when the request is
        // built.
        selectedDeviceModel = parent.getItemAtPosition(postion).toString();
    }


    /**
     * Builds key="value" pairs in a fixed order and joins them with &, skipping blank fields;
     * firstParam records whether a pair has already been written, so & appears only between pairs.
     * Values are appended raw inside double quotes, with no encoding. Example: with only deviceid
     * ABCDEFGHIJ, imei 1234567890 and a model M, the result is
     * deviceid="ABCDEFGHIJ"&imei="1234567890"&deviceModel="M".
     */
    private String getDeviceParametersStr() {
        String param = "";
        String deviceid = edit_deviceid.getText().toString();
        String devicename = edit_devicename.getText().toString();
        String phonenumber = edit_mobilenum.getText().toString();
        String imsi = edit_imsi.getText().toString();
        String sos1 = edit_sos1.getText().toString();
        String sos2 = edit_sos2.getText().toString();
        String sos3 = edit_sos3.getText().toString();
        String sos4 = edit_sos4.getText().toString();
        String sos5 = edit_sos5.getText().toString();
        String manufacturer_serial_num = editserial.getText().toString();
        String deviceModelStr = selectedDeviceModel;
        String imei = editimei.getText().toString();
        boolean firstParam = false;


        StringBuilder paramSB = new StringBuilder("");
        if (deviceid != null && !deviceid.trim().isEmpty()) {
            paramSB.append("deviceid=\"").append(deviceid).append("\"");
            firstParam = true;
        }

        if (devicename != null && !devicename.trim().isEmpty()) {
            if (firstParam)
                paramSB.append("&");
            paramSB.append("devicename=\"").append(devicename).append("\"");
            firstParam = true;
        }

        if (phonenumber != null && !phonenumber.trim().isEmpty()) {
            if (firstParam) {
                paramSB.append("&");
            }

            paramSB.append("phonenumber=\"").append(phonenumber).append("\"");
            firstParam = true;
        }
        if (imsi != null && !imsi.trim().isEmpty()) {
            if (firstParam) {
                paramSB.append("&");
            }

            paramSB.append("imsi=\"").append(imsi).append("\"");
            firstParam = true;
        }

        // The sos pair is written only when at least one of the five SOS fields is non-blank. The
        // filled ones are nested as "sos_n":"value" items, separated by commas, inside an outer
        // sos="…". Example: sos1=111 and sos3=333 give sos=""sos_one":"111","sos_three":"333"".
        if (((sos1 != null && !sos1.trim().isEmpty())) || (sos2 != null && !sos2.trim().isEmpty()) || (sos3 != null && !sos3.trim().isEmpty()) || (sos4 != null && !sos4.trim().isEmpty()) || (sos5 != null && !sos5.trim().isEmpty())) {
            if (firstParam) {
                paramSB.append("&");
            }

            // Plays the same role for commas inside the SOS list that firstParam plays for
            // ampersands.
            boolean sosNumberAdded = false;
            paramSB.append("sos=\"");
            if (sos1 != null && !sos1.trim().isEmpty()) {
                paramSB.append("\"sos_one\":\"").append(sos1).append("\"");
                sosNumberAdded = true;
            }
            if (sos2 != null && !sos2.trim().isEmpty()) {
                if (sosNumberAdded) {
                    paramSB.append(",");
                }

                paramSB.append("\"sos_two\":\"").append(sos2).append("\"");
                sosNumberAdded = true;
            }
            if (sos3 != null && !sos3.trim().isEmpty()) {
                if (sosNumberAdded) {
                    paramSB.append(",");
                }

                paramSB.append("\"sos_three\":\"").append(sos3).append("\"");
                sosNumberAdded = true;
            }
            if (sos4 != null && !sos4.trim().isEmpty()) {
                if (sosNumberAdded) {
                    paramSB.append(",");
                }

                paramSB.append("\"sos_four\":\"").append(sos4).append("\"");
                sosNumberAdded = true;
            }
            if (sos5 != null && !sos5.trim().isEmpty()) {
                if (sosNumberAdded) {
                    paramSB.append(",");
                }

                // The fifth number is the last item in the list, so no flag update follows it.
                paramSB.append("\"sos_five\":\"").append(sos5).append("\"");
            }
            paramSB.append("\"");
            firstParam = true;
        }

        if (manufacturer_serial_num != null && !manufacturer_serial_num.trim().isEmpty()) {
            if (firstParam) {
                paramSB.append("&");
            }

            paramSB.append("manufacturerSerialNumber=\"").append(manufacturer_serial_num).append("\"");
            firstParam = true;
        }

        if (imei != null && !imei.trim().isEmpty()) {
            if (firstParam) {
                paramSB.append("&");
            }

            paramSB.append("imei=\"").append(imei).append("\"");
            firstParam = true;
        }

        if (deviceModelStr != null && !deviceModelStr.trim().isEmpty()) {
            if (firstParam) {
                paramSB.append("&");
            }

            // deviceModel is always the last pair, so firstParam is not updated after it.
            paramSB.append("deviceModel=\"").append(deviceModelStr).append("\"");
        }

        param = paramSB.toString();
        return param;
    }

    /**
     * Does nothing, so selectedDeviceModel keeps its previous value.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /*
     * Save the entered device details to the server
     */
    private class SetDevicesTask extends AsyncTask<Void, Void, Boolean> {
        String result = null;
        private Exception e = null;
        /**
         * This field initializer runs when the task is constructed on the UI thread. The form is
         * therefore read before the background work starts, and doInBackground never touches the
         * views.
         */
        String param = getDeviceParametersStr();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            String setDeviceUrl = getString(R.string.SetDevice);
            try {

                // The parameter string goes out as the request body with JSON content and accept
                // types. Exceptions are stored in e instead of being thrown, so that onPostExecute
                // on the UI thread can report them.
                result = Utilities.executeWebService(setDeviceUrl, "POST", "application/json", "application/json", param, TAG);
            } catch (Exception ex) {
                e = ex;
            }

            // Returns true whatever happens; onPostExecute decides between success and failure
            // from e alone.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (e != null) {
                Toast.makeText(mContext, "Failed to Save Device Data. . .", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, "Saved Device info Successfully.", Toast.LENGTH_LONG).show();
            }
            showProgress(false);
        }
    }

    @Override
    protected void onDestroy() {

        // cancel(true) may interrupt the background call. A cancelled AsyncTask does not get
        // onPostExecute, so no toast appears after the activity is gone.
        if ((setDeviceTask != null) && (setDeviceTask.getStatus() != AsyncTask.Status.FINISHED)) {
            setDeviceTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Shows or hides the progress bar. Visibility switches between VISIBLE and GONE, and enabled
     * and focusable follow the flag. While shown, the background uses the view's drawing-cache
     * background colour; otherwise it is transparent.
     */
    private void showProgress(final boolean show) {
        if (mProgressView != null) {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }

    /**
     * Sends one request to webServiceUrl with param appended as the query string. The shorter
     * constructors leave the defaults in place: GET, with null content type, accept type and body.
     */
    private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> {

        private String result = null;
        private String webServiceUrl = "";
        private Exception e = null;
        private String param;
        private String TAG;
        private String webMethod = "GET";
        private String contentType = null;
        private String acceptType = null;
        private byte[] bodyData = null;

        public LogErrorEventHandler() {
        }

        public LogErrorEventHandler(String _webServiceUrl, String _param, String _TAG) {
            this.webServiceUrl = _webServiceUrl;
            param = _param;
            TAG = _TAG;
        }

        public LogErrorEventHandler(String _webServiceUrl, String _param, String _webMethod, String _contentType, String _acceptType, String _stringBodyData, String _TAG) {
            this.webServiceUrl = _webServiceUrl;
            param = _param;
            TAG = _TAG;
            this.webMethod = _webMethod;
            this.contentType = _contentType;
            this.acceptType = _acceptType;
            // Converts the body using the platform default charset; _stringBodyData must not be
            // null here, or getBytes throws.
            this.bodyData = _stringBodyData.getBytes();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // For example, a url U and param mn=123 give U?mn=123; param is appended as given,
            // with no encoding.
            String newUrl = this.webServiceUrl + "?" + param;
            try {
                this.result = Utilities.executeWebServiceCall(newUrl, this.webMethod, this.contentType, this.acceptType, this.bodyData, TAG);

            } catch (Exception ex) {
                this.e = ex;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // The server reply becomes serverErrorId; a null reply is replaced with an empty
            // string, so the toast then shows only the generic message.
            DeviceActivity.this.serverErrorId = getResult();

            if (DeviceActivity.this.serverErrorId != null && DeviceActivity.this.serverErrorId != "") {
                serverErrorId = DeviceActivity.this.serverErrorId;
            } else {
                DeviceActivity.this.serverErrorId = "";
            }

            // Shown after every logging attempt, whether or not the call itself failed.
            Toast.makeText(mContext, getString(R.string.generic_system_error_message) + "\n" + DeviceActivity.this.serverErrorId, Toast.LENGTH_LONG).show();
        }

        public String getResult() {
            return result;
        }

        /**
         * Meaningful only after doInBackground caught an exception; e stays null otherwise.
         */
        public String getError() {
            return e.getMessage();
        }

    }

}
