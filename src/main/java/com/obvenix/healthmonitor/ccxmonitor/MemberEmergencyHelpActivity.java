/*
 * Shows emergency details for the member whose id CcxGlobals reports as the user in danger.
 * onCreate binds the views, applies the shared regular typeface to the fixed labels, and starts
 * GetEmergencyHelpContactDetailsTask with that user id. The task's background step posts the
 * member photo load to the UI thread and calls the contact-details web service. onPostExecute
 * reads the first element of a JSON array reply into the string fields, then calls
 * setMemberDetails to fill the text views and wire the two call icons. A JSON object reply is
 * treated as an error and shown as a toast. onDestroy cancels the task if it is still running.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberEmergencyHelpActivity extends FragmentActivity
{
    /**
     * Passed as the log tag to Utilities.executeWebService.
     */
    private static final String TAG = "MemberEmergencyHelp";
    /**
     * Holds this activity. It is used for typeface lookups and for toasts raised from the task's
     * UI-thread callbacks.
     */
    private FragmentActivity mContext;
    private CcxGlobals appGlobalValues = CcxGlobals.getInstance();
    private View mProgressView;
    /**
     * Kept as a field so onDestroy can cancel a request that is still in flight.
     */
    private GetEmergencyHelpContactDetailsTask getEmergencyHelpContactDetailsTask = null;

    /**
     * Every detail field starts as an empty string and is overwritten only when the reply has the
     * matching key, so setMemberDetails prints a blank value for any key that is missing.
     */
    private String memberName = "";
    private String deviceid = "";
    private String devicename = "";
    private String deviceSIMNo = "";
    private String FirstName = "";
    private String LastName = "";
    private String contactnumber = "";
    private String MaritalStatus = "";
    private String Age = "";
    private String Gender = "";
    private String MedicalHistory = "";
    private String IdentificationMarks = "";
    private String BloodGroup = "";

    private RecyclingImageView userindangerimage;
    private TextView userindangername;

    private TextView member_details;
    private TextView member_medical_history;
    private TextView member_identification_marks;
    private ImageView member_caregiver_call_icon;
    private ImageView member_call_icon;
    private TextView member_emerency_location;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_emergency_help);

        mContext = this;
        // Stored as a plain View because showProgress only uses View methods on it.
        mProgressView = (ProgressBar)findViewById(R.id.progressbar);
        userindangerimage = (RecyclingImageView)findViewById(R.id.userindangerimage);
        userindangername = (TextView)findViewById(R.id.userindangername);
        member_details = (TextView)findViewById(R.id.member_details);
        member_medical_history = (TextView)findViewById(R.id.member_medical_history);
        member_identification_marks = (TextView)findViewById(R.id.member_identification_marks);
        member_caregiver_call_icon = (ImageView)findViewById(R.id.member_caregiver_call_icon);
        member_call_icon = (ImageView)findViewById(R.id.member_call_icon);

        //Header text
        TextView emergency_header_text = (TextView)findViewById(R.id.emergency_header_text);
        emergency_header_text.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

        TextView member_call_text = (TextView)findViewById(R.id.member_call_text);
        member_call_text.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

        TextView caregiver_call_text = (TextView)findViewById(R.id.caregiver_call_text);
        caregiver_call_text.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

        TextView member_details_section_header = (TextView)findViewById(R.id.member_details_section_header);
        member_details_section_header.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

        member_emerency_location = (TextView)findViewById(R.id.member_emerency_location);
        member_emerency_location.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

        // The id given here becomes the userid query parameter of the details request. The photo
        // request reads the same global value again on its own.
        getEmergencyHelpContactDetailsTask = new GetEmergencyHelpContactDetailsTask(CcxGlobals.getInstance().getUserInDanger());
        getEmergencyHelpContactDetailsTask.execute((Void) null);
    }

    @Override
    public boolean onNavigateUp()
    {
        // Locks the orientation to portrait, finishes the activity, and returns true to report
        // that up navigation was handled here.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        finish();
        return true;
    }

    /**
     * When showing, makes the progress bar visible, enabled and focusable with its drawing-cache
     * background colour. When hiding, removes it from layout and clears the background to
     * transparent. Does nothing if the view was not found.
     */
    private void showProgress(final boolean show)
    {
        if(mProgressView != null)
        {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels only a task that has not finished. With AsyncTask, a cancelled task gets
        // onCancelled instead of onPostExecute, so no view updates are attempted after this.
        if(getEmergencyHelpContactDetailsTask!=null && getEmergencyHelpContactDetailsTask.getStatus() != AsyncTask.Status.FINISHED)
            getEmergencyHelpContactDetailsTask.cancel(true);

        super.onDestroy();
    }

    /**
     * The Boolean result is always true. The real outcome is carried in the fields e and result,
     * which onPostExecute reads on the UI thread.
     */
    private class GetEmergencyHelpContactDetailsTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set when the web-service call throws. onPostExecute checks it before it looks at result.
         */
        private Exception e = null;
        String result = null;
        String param;

        GetEmergencyHelpContactDetailsTask(String param)
        {
            this.param = param;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // The user id is appended as given. For a param of 42 the URL is the
            // GetUserEmergencyContactDetails resource string followed by "?userid=42".
            StringBuffer sb = new StringBuffer(getString(R.string.GetUserEmergencyContactDetails))
                    .append("?")
                    .append("userid=")
                    .append(param);
            try
            {
                // The photo load touches userindangerimage, so it is posted to the UI thread. It
                // runs alongside the details request and does not depend on its result.
                MemberEmergencyHelpActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                            ImageFetcher fetcher = CcxGlobals.getInstance().getImageFetcher();
                            fetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
                            // Builds the photo URL from the GetMemberPhoto resource, e.g.
                            // "?userid=42&size=S" for user 42, and asks for the small size.
                            StringBuffer sb = new StringBuffer(getString(R.string.GetMemberPhoto))
                                    .append("?")
                                    .append("userid=")
                                    .append(CcxGlobals.getInstance().getUserInDanger())
                                    .append("&")
                                    .append("size=")
                                    .append("S");
                            fetcher.loadImage(sb.toString(), userindangerimage);
                            userindangerimage.setScaleType(ImageView.ScaleType.FIT_CENTER);

                    }
                });
                // Plain GET with no body or extra headers. result keeps the raw response text for
                // onPostExecute to parse.
                result = Utilities.executeWebService(sb.toString(), "GET", null, null, null, TAG);
            }
            catch(Exception ex)
            {
                e = ex;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            JSONObject responseObject = null;
            JSONArray responseArray = null;

            // A transport or call failure skips parsing entirely and shows a generic failure
            // toast.
            if(e == null)
            {
                try
                {
                    // A null or blank reply shows nothing and leaves the detail views as laid out.
                    // Only the progress bar is hidden.
                    if(result != null)
                    {
                        result = result.trim();
                        if (!result.isEmpty())
                        {
                            // A leading "[" marks a success payload. Any other text is parsed as a
                            // JSON object that may carry errorId and message.
                            if (result.startsWith("["))
                            {
                                responseArray = new JSONArray(result);
                                // Reads only element 0. An empty array makes getJSONObject(0)
                                // throw JSONException, which the outer catch turns into a toast.
                                for (int i = 0; i < 1; i++)
                                {
                                    responseObject = responseArray.getJSONObject(i);
                                    if(responseObject.has("memberName"))
                                        memberName = responseObject.getString("memberName");

                                    if(responseObject.has("deviceid"))
                                        deviceid = responseObject.getString("deviceid");

                                    if(responseObject.has("devicename"))
                                        devicename = responseObject.getString("devicename");

                                    if(responseObject.has("deviceSIMNo"))
                                        deviceSIMNo = responseObject.getString("deviceSIMNo");

                                    if(responseObject.has("FirstName"))
                                        FirstName = responseObject.getString("FirstName");

                                    if(responseObject.has("LastName"))
                                        LastName = responseObject.getString("LastName");

                                    if(responseObject.has("contactnumber"))
                                        contactnumber = responseObject.getString("contactnumber");

                                    if(responseObject.has("MaritalStatus"))
                                        MaritalStatus = responseObject.getString("MaritalStatus");

                                    if(responseObject.has("Age"))
                                        Age = responseObject.getString("Age");

                                    if(responseObject.has("Gender"))
                                        Gender = responseObject.getString("Gender");

                                    if(responseObject.has("MedicalHistory"))
                                        MedicalHistory = responseObject.getString("MedicalHistory");

                                    if(responseObject.has("IdentificationMarks"))
                                        IdentificationMarks = responseObject.getString("IdentificationMarks");

                                    if(responseObject.has("BloodGroup"))
                                        BloodGroup = responseObject.getString("BloodGroup");
                                }
                                // Views are filled only on the array path, after all the fields
                                // for element 0 are set.
                                setMemberDetails();
                            }
                            else
                            {
                                responseObject = new JSONObject(result);
                                // The message is shown only when both keys are present. An object
                                // lacking either one is ignored silently.
                                if (responseObject.has("errorId") && responseObject.has("message"))
                                {
                                    responseObject.getString("errorId");
                                    String errorMessage = responseObject.getString("message");
                                    try
                                    {
                                        // A non-empty message is trimmed and shown as is. An empty
                                        // message always fails the startsWith check, so the
                                        // generic system-error text is shown instead.
                                        if (errorMessage != null && !errorMessage.isEmpty())
                                        {
                                            errorMessage = errorMessage.trim();
                                            Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                        else
                                        {
                                            if (!errorMessage.startsWith("exceptions.managedexceptions"))
                                                Toast.makeText(mContext, "System Error. Update Failed...", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    catch (Exception gx)
                                    {
                                        Toast.makeText(mContext, "Failed to disassociate. . . ", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
                catch (JSONException x)
                {
                    // Covers malformed JSON and also any failure inside setMemberDetails, such as
                    // a missing location, and gives both the same toast.
                    Toast.makeText(mContext, "Failed to disassociate. . . ", Toast.LENGTH_LONG).show();
                }
                catch (Exception x)
                {
                    Toast.makeText(mContext, "Failed to disassociate. . . ", Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(mContext, "Failed to update. . . ", Toast.LENGTH_LONG).show();
            }
            // Runs on every path, including errors, so the spinner never stays up after the task
            // ends.
            showProgress(false);
        }
    }

    /**
     * Puts the parsed fields into the views. member_details gets four lines, e.g. "Blood Group :
     * B+\nAge : 30\nMarital Status : Single\nGender : M". The location text comes from the global
     * user-in-danger coordinates via Utilities.getAddress. Each call icon gets a click listener
     * only if its number is non-blank, so with no number the icon does nothing when tapped.
     */
    private void setMemberDetails()
    {
        StringBuffer sb = new StringBuffer("")
            .append("Blood Group : ")
            .append(BloodGroup)
            .append("\n")
            .append("Age : ")
            .append(Age)
            .append("\n")
            .append("Marital Status : ")
            .append(MaritalStatus)
            .append("\n")
            .append("Gender : ")
            .append(Gender);
        member_details.setText(sb.toString());
        member_details.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

        member_medical_history.setText(MedicalHistory);
        member_medical_history.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

        member_identification_marks.setText(IdentificationMarks);
        member_identification_marks.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

        if(userindangername !=null)
        {
            userindangername.setText(memberName);
            userindangername.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        // Reads the latitude and longitude from CcxGlobals at the moment the reply is handled, not
        // when the screen was opened.
        member_emerency_location.setText(Utilities.getAddress(CcxGlobals.getInstance().getUserInDangerLocation().latitude,CcxGlobals.getInstance().getUserInDangerLocation().longitude, true));
        member_emerency_location.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

        // The member icon dials the device SIM number, using this activity as context for the
        // shared phone-call helper.
        if(member_call_icon!=null && deviceSIMNo!=null && !deviceSIMNo.trim().isEmpty())
        {
            member_call_icon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CcxGlobals.getInstance().getPhoneCall().makeCall(mContext, deviceSIMNo);
                }
            });
        }

        // The caregiver icon dials the contactnumber from the reply under the same non-blank rule.
        if(member_caregiver_call_icon!=null && contactnumber!=null && !contactnumber.trim().isEmpty())
        {
            member_caregiver_call_icon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CcxGlobals.getInstance().getPhoneCall().makeCall(mContext, contactnumber);
                }
            });
        }

    }
}
