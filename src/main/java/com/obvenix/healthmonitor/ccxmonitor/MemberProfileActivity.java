/*
 * Shows and edits the profile of the member currently selected in CcxGlobals. onCreate binds the
 * form and immediately starts GetMemberProfileTask. That task GETs the profile by the member's
 * user id, copies each key present in its userProfile object into the matching field or spinner,
 * and keeps user_id for later. The update button checks the names, then
 * getMemberProfileParametersStr turns the form into a JSON-style payload that SetMemberProfileTask
 * POSTs. Both tasks live in fields that their onPostExecute clears and onDestroy cancels while
 * still running, and the date of birth comes back from CcxDatePicker through its static
 * selectedDate.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker.CcxDatePicker;
import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberProfileActivity extends FragmentActivity {

    private static final String TAG = "MemberProfileActivity";
    private static final String IMAGE_CACHE_DIR = "images";
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
     * returning date picker from a returning photo upload.
     */
    private static final int RETURNED_FROM_DATE_PICKER = 1;
    private static final int RETURNED_FROM_PHOTO_UPLOAD = 2;
    /**
     * Read from the CcxGlobals singleton once, when the activity object is constructed, so
     * choosing another member later does not change them for this instance; memberid is both the
     * GET query value and the userid sent on update.
     */
    private String devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
    private String memberid = CcxGlobals.getInstance().getSelectedMemberUserId();
    private CcxGlobals appGlobalValues = CcxGlobals.getInstance();
    private ProgressBar mProgressView;
    private String weightHeightEntered;
    private Button btn_upload;
    private GridView mGridView;
    private ImageButton btn_update, btn_cancel;
    private EditText firstname, lastname1, phonenumber, email, dob, Height, Weight, SmokingLevel, Alchollevel, PriorMedicalHistory, occupationid, identificaitonMarks;
    private View mGridCellView;
    private Context mContext;
    private View viewActionBar;
    private TextView textviewTitle, usernameview = null;
    private ImageView member_photo;
    private Spinner gender_selector, maritalstatus_selector;
    private RecyclingImageView selectedmemberimageview;
    /**
     * Set only from the user_id key of a GET response and written unquoted into the update
     * payload, so it is still null, and appears as the text null, if the update is built before
     * the profile arrives or the response had no user_id.
     */
    private String user_id_key;
    private boolean mProgressShow = false;
    /**
     * Today's date, taken in onCreate; month is 0-based as Calendar reports it, so showDate
     * receives month + 1.
     */
    private int year;
    private int month;
    private int day;


    /**
     * References to the running tasks; each task's onPostExecute sets its own field back to null,
     * and onDestroy uses a non-null, unfinished reference to cancel it.
     */
    private GetMemberProfileTask getMemberProfileTask = null;
    private SetMemberProfileTask setMemberProfileTask = null;

    ImageFetcher mImageFetcher = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_profile);


        mContext = this;

        // Initialize the UI
        GridView mGridView = (GridView) findViewById(R.id.gridView);
        mProgressView = (ProgressBar) findViewById(R.id.progressbar);
        btn_update = (ImageButton) findViewById(R.id.btn_update);
        firstname = (EditText) findViewById(R.id.firstname);
        lastname1 = (EditText) findViewById(R.id.lastname);
        phonenumber = (EditText) findViewById(R.id.phonenumber);
        email = (EditText) findViewById(R.id.email);
        dob = (EditText) findViewById(R.id.DOB);
        Height = (EditText) findViewById(R.id.Height);
        Weight = (EditText) findViewById(R.id.Weight);
        Alchollevel = (EditText) findViewById(R.id.Alchollevel);
        SmokingLevel = (EditText) findViewById(R.id.SmokingLevel);
        PriorMedicalHistory = (EditText) findViewById(R.id.PriorMedicalHistory);
        identificaitonMarks = (EditText) findViewById(R.id.identificationmarks);
        btn_upload = null;
        gender_selector = (Spinner) findViewById(R.id.gender_selector);
        maritalstatus_selector = (Spinner) findViewById(R.id.maritalstatus);
        occupationid = (EditText) findViewById(R.id.occupationid);
        btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
        member_photo = (ImageView) findViewById(R.id.member_photo);

        // The fetch starts before any listener is wired, and the task constructor already shows
        // the progress bar; for a memberid of 42 the query becomes "userid=42", appended after "?"
        // in doInBackground.
        getMemberProfileTask = new GetMemberProfileTask(
                "userid="
                        + memberid );
        getMemberProfileTask.execute((Void) null);

        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel turns true when any check fails; every check still runs, so each name
                // field shows its own error at once.
                boolean cancel = false;
                String firstnamestr = "";
                String lastnamestr = "";

                // Store values.
                firstnamestr = firstname.getText().toString().trim();
                lastnamestr = lastname1.getText().toString().trim();

                // Length is measured after trimming, so "A " becomes "A" with length 1 and is
                // rejected, while "Al" passes.
                if ((firstnamestr.length() < 2)) {
                    // This is a hardcoded string, we should find a way to internationalize
                    firstname.setError("minimum 2 characters expected");
                    cancel = true;
                }

                if ((lastnamestr.length() < 2)) {
                    // This is a hardcoded string, we should find a way to internationalize
                    lastname1.setError("minimum 2 characters expected");
                    cancel = true;
                }

                if (!cancel) {
                    // In the demo app a valid form sends nothing and shows no message; only
                    // invalid input produces feedback there.
                    if (!CcxGlobals.getInstance().isDemoApp()) {
                        setMemberProfileTask = new SetMemberProfileTask(
                                getMemberProfileParametersStr());
                        setMemberProfileTask.execute((Void) null);
                    }

                } else {
                    Toast.makeText(mContext, "Validation Failed . . .", Toast.LENGTH_LONG).show();
                }


            }
        });


        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (btn_upload != null) btn_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MemberProfileActivity.this, MemberPhotoUploadActivity.class);
                startActivityForResult(i, RETURNED_FROM_PHOTO_UPLOAD);
            }
        });

        // While a finger is on this field its parent is asked not to intercept touches, so
        // dragging scrolls the field's own text instead of the enclosing layout; the request is
        // lifted on ACTION_UP.
        identificaitonMarks.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // ACTION_MASK strips the pointer index bits, so the UP check also matches events
                // that carry a pointer index.
                if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
                // Returning false leaves the event to the EditText, so cursor placement and text
                // selection still work.
                return false;
            }
        });


        gender_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        maritalstatus_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Get current date by calender
        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        // Fills the date-of-birth field with today's date as a default; month is converted to
        // 1-based here and back to 0-based inside showDate, e.g. March is MONTH 2, passed as 3,
        // set as 2.
        showDate(year, month + 1, day);

        // The field is made non-focusable so a tap opens the picker instead of the soft keyboard,
        // while staying enabled and clickable so the click listener fires.
        dob = (EditText) findViewById(R.id.DOB);
        dob.setClickable(true);
        dob.setEnabled(true);
        dob.setFocusable(false);
        dob.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent i = new Intent(
                        MemberProfileActivity.this,
                        CcxDatePicker.class);
                // The picker shares its date through this static field; it is reset to now before
                // each launch, and onActivityResult reads the same field when the picker returns
                // RESULT_OK.
                CcxDatePicker.selectedDate = Calendar.getInstance();
                startActivityForResult(i, RETURNED_FROM_DATE_PICKER);}
        });

        // The custom action bar may be null, so all icon wiring is skipped in that case.
        ActionBar actionBar = CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar,"Add Member Detail");
        if (null != actionBar) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            //The top actionbar has only one button using the generic_icon
            ImageView mLogoIconView = (ImageView)actionBar.getCustomView().findViewById(R.id.generic_icon);
            if(mLogoIconView != null) {
                mLogoIconView.setImageResource(Utilities.getDeviceIconResourceId(CcxGlobals.getInstance()
                        .getSelectedMemberLatestDetail("deviceModel")));
                mLogoIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mContext, MemberDeviceDetailsActivity.class);
                        startActivity(i);
                    }
                });
            }


            // This block targets the same generic_icon view and runs after the first, so its image
            // and listener replace the earlier ones: the final icon is the add drawable and opens
            // MemberAndDeviceActivity.
            if(mLogoIconView != null )
            {
                mLogoIconView.setImageResource(R.drawable.add);
                mLogoIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mContext, MemberAndDeviceActivity.class);
                        startActivity(i);
                    }
                });

            }

        }

        if (null != member_photo) {
            // The fetcher comes from the global singleton, so the ROUNDED format set here applies
            // to that shared instance, not only to this screen.
            mImageFetcher = CcxGlobals.getInstance().getImageFetcher();
            mImageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
            // Fetch and load the image
            mImageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()],
                    member_photo );

            // Opened with startActivity, not for a result, so returning from this path does not
            // reach the RETURNED_FROM_PHOTO_UPLOAD case in onActivityResult.
            member_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, MemberPhotoUploadActivity.class);
                    startActivity(intent);
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Running tasks are cancelled before the views go away; AsyncTask then calls onCancelled
        // instead of onPostExecute, so the handlers below never touch a destroyed activity's
        // widgets.
        if (getMemberProfileTask != null && getMemberProfileTask.getStatus() != AsyncTask.Status.FINISHED) {
            getMemberProfileTask.cancel(true);
        }
        if (setMemberProfileTask != null && setMemberProfileTask.getStatus() != AsyncTask.Status.FINISHED) {
            setMemberProfileTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Set if the progress should be shown or not
     */
    private void showProgress(final boolean show) {

        // Toggles the progress bar's enabled, focusable and visibility states together; GONE
        // removes it from layout rather than just hiding it.
        if (mProgressView != null) {
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // The background is cleared to transparent when hidden and restored to the view's
            // drawing-cache background color when shown.
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }

    /**
     * Loads the selected member's profile off the UI thread and fills the form in onPostExecute;
     * failures are carried in the field e, not in the Boolean result.
     */
    private class GetMemberProfileTask extends AsyncTask<Void, Void, Boolean> {

        String result = null;
        String param;
        private Exception e = null;

        /**
         * The constructor runs on the thread that creates the task, here the UI thread in
         * onCreate, which is why it can show the progress bar; onPreExecute shows it again, with
         * the same effect.
         */
        GetMemberProfileTask(String str) {
            param = str;
            showProgress(true);
        }

        @SuppressWarnings("unused")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            result = null;
            // get the userprofile
            String servicePath = getString(R.string.GetUserProfile) + "?" + param;
            String requestType = "GET";
            String removeFromCache = null;
            String key = null;
            String activityName = "MemberProfileActivity";

            try {
                result = Utilities.executeWebService(servicePath, requestType, removeFromCache,
                        key, null, activityName);
            } catch (Exception e) {
                this.e = e;
            }

            // Always returns true, whether or not the call threw; onPostExecute decides success by
            // whether e is null.
            return true;
        }

        @SuppressWarnings("unused")
        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field first means onDestroy will not try to cancel a task that has
            // already delivered.
            getMemberProfileTask = null;
            JSONObject jsonUserProfileDetail = null;
            JSONObject jsonDOB = null;

            if (e == null) {
                try {
                    // The first non-blank character decides the response shape. A top-level array
                    // is parsed and otherwise ignored. An empty result goes to the object parser,
                    // whose JSONException is handled by the catch below.
                    if (result.trim().startsWith("[")) {
                        JSONArray jsonresult = new JSONArray(result);
                    } else {

                        JSONObject jsonresult = new JSONObject(result);

                        // A response object carrying both errorId and message is treated as a
                        // server error; its trimmed message is toasted and no field is filled.
                        if (jsonresult.has("errorId") && jsonresult.has("message")) {
                            String errorId = jsonresult.getString("errorId");
                            String message = jsonresult.getString("message");
                            if(message!=null && !message.isEmpty())
                            {
                                message = message.trim();
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            }
                            else if(!message.startsWith("exceptions.managedexceptions"))
                            {
                                Toast.makeText(mContext, "System Error. Update profile Failed...", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // Each missing level falls back to an empty object, so a response
                            // without userProfile or without DOB skips the lookups below instead
                            // of throwing.
                            jsonUserProfileDetail = new JSONObject();
                            if (jsonresult.has("userProfile"))
                                jsonUserProfileDetail = jsonresult.getJSONObject("userProfile");
                            jsonDOB = new JSONObject();
                            if (jsonUserProfileDetail.has("DOB"))
                                jsonDOB = jsonUserProfileDetail.getJSONObject("DOB");
                            if (jsonUserProfileDetail.has("user_id"))
                                user_id_key = jsonUserProfileDetail.getString("user_id");
                            // Each field is set only when its key is present; fields whose keys
                            // are absent keep what they showed before, such as the default date of
                            // birth.
                            if (jsonUserProfileDetail.has("FirstName"))
                                firstname.setText(jsonUserProfileDetail.getString("FirstName"));
                            if (jsonUserProfileDetail.has("LastName"))
                                lastname1.setText(jsonUserProfileDetail.getString("LastName"));
                            if (jsonUserProfileDetail.has("phonenumber"))
                                phonenumber.setText(jsonUserProfileDetail.getString("phonenumber"));
                            if (jsonUserProfileDetail.has("email"))
                                email.setText(jsonUserProfileDetail.getString("email"));
                            // Spinners are positioned by index; Utilities maps the server's gender
                            // and marital status strings to an index in each spinner.
                            if (jsonUserProfileDetail.has("Gender"))
                                gender_selector.setSelection(Utilities.getSelectedGenderIndex(mContext, jsonUserProfileDetail.getString("Gender")));

                            if (jsonUserProfileDetail.has("MaritalStatus"))
                                maritalstatus_selector.setSelection(Utilities.getSelectedMaritalStatusIndex(mContext,
                                        jsonUserProfileDetail.getString("MaritalStatus")));
                            if (jsonUserProfileDetail.has("OccupationId"))
                                occupationid.setText(jsonUserProfileDetail.getString("OccupationId"));
                            if (jsonUserProfileDetail.has("SmokingHabit"))
                                SmokingLevel.setText(jsonUserProfileDetail.getString("SmokingHabit"));
                            if (jsonUserProfileDetail.has("AlcoholHabit"))
                                Alchollevel.setText(jsonUserProfileDetail.getString("AlcoholHabit"));
                            if (jsonUserProfileDetail.has("WeightInKGs"))
                                Weight.setText(jsonUserProfileDetail.getString("WeightInKGs"));
                            if (jsonUserProfileDetail.has("HeightInMeters"))
                                Height.setText(jsonUserProfileDetail.getString("HeightInMeters"));
                            if (jsonUserProfileDetail.has("medicalHistory"))
                                PriorMedicalHistory.setText(jsonUserProfileDetail.getString("medicalHistory"));
                            if (jsonUserProfileDetail.has("identificationMarks"))
                                identificaitonMarks.setText(jsonUserProfileDetail.getString("identificationMarks"));
                            if (jsonUserProfileDetail.has("WeightHeightEntered"))
                                weightHeightEntered = jsonUserProfileDetail.getString("WeightHeightEntered");
                            // grab the year, month and day of birth from DOB and load
                            int dyear, dmonth;
                            // Each part of DOB is read through Utilities.getDate on the whole DOB
                            // object; only the day reaches a field, and it overwrites the
                            // activity's day.
                            if (jsonDOB.has("year"))
                                dyear = Utilities.getDate(jsonDOB).get(Calendar.YEAR);
                            if (jsonDOB.has("month"))
                                dmonth = Utilities.getDate(jsonDOB).get(Calendar.MONTH);
                            if (jsonDOB.has("day"))
                                day = Utilities.getDate(jsonDOB).get(Calendar.DAY_OF_MONTH);

                            // Displays the date with the same DD_MM_YYYY_SLASH format that
                            // getMemberProfileParametersStr later parses as dd/MM/yyyy, so an
                            // unchanged date round-trips.
                            if (jsonUserProfileDetail.has("DOB"))
                                dob.setText(Utilities
                                        .DD_MM_YYYY_SLASH
                                        .format(Utilities.getDate(jsonDOB)
                                                .getTime()));

                        }
                    }

                } catch (JSONException je) {
                    // malformed profile response: report it and keep the form from being posted
                    btn_update.setEnabled(false);
                    Toast.makeText(mContext, "Error Occurred: " + je.getMessage(), Toast.LENGTH_LONG).show();
                }


                // Every path through onPostExecute ends by hiding the progress bar;
                // showProgress(false) is idempotent, so the repeated calls have no further effect.
                showProgress(false);

            } else {
                showProgress(false);
                Toast.makeText(mContext, "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();

            }

            showProgress(false);

        }
    }

    /**
     * Posts the payload built by getMemberProfileParametersStr and reports the outcome by toast;
     * as in the GET task, errors travel in e, and doInBackground always returns true.
     */
    private class SetMemberProfileTask extends AsyncTask<Void, Void, Boolean> {

        String result = null;
        private Exception e = null;
        String param;

        SetMemberProfileTask(String str) {
            param = str;
            showProgress(true);
        }

        @SuppressWarnings("unused")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            result = null;

            // update the userprofile
            String servicePath = getString(R.string.SetUserProfile);
            String requestType = "POST";
            String removeFromCache = null;
            String key = null;
            String activityName = "MemberProfileActivity";

            try {

                // Unlike the GET task, param is passed as the request body argument, with the
                // SetUserProfile resource as the path.
                result = Utilities.executeWebService(servicePath, requestType, removeFromCache,
                        key, param, activityName);
            } catch (Exception e) {
                this.e = e;
            }

            return true;
        }

        @SuppressWarnings("unused")
        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before handling the response so onDestroy skips a finished task.
            setMemberProfileTask = null;


            if (e == null) {
                try {
                    // Response shapes are told apart by the first non-blank character: a top-level
                    // array is parsed and otherwise ignored, an object is checked for an error,
                    // and any other text is reported as success.
                    if (result.trim().startsWith("[")) {
                        JSONArray jsonresult = new JSONArray(result);
                    } else if (result.trim().startsWith("{")) {

                        JSONObject jsonresult = new JSONObject(result);
                        // Only an object with both errorId and message counts as a failure; an
                        // object lacking either falls to the success toast.
                        if (jsonresult.has("errorId") && jsonresult.has("message")) {
                            String errorId = jsonresult.getString("errorId");
                            String message = jsonresult.getString("message");
                            if (message != null && !message.isEmpty()) {
                                message = message.trim();
                                // Error ES0002 shows no toast and instead sets the global new-user
                                // flag; any other error id with a message shows that message.
                                if (errorId.equals("ES0002")) {
                                    CcxGlobals.getInstance().setIsNewUser(true);
                                } else {
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                }
                            } else if(!message.startsWith("exceptions.managedexceptions")){
                                Toast.makeText(mContext, "System Error. Update Failed...", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(mContext, "Successfully updated. . .", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // A non-JSON body, including an empty one after trimming, is reported as a
                        // successful update.
                        Toast.makeText(mContext, "Successfully updated. . .", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException je) {
                    Toast.makeText(mContext, "Update Failed  JE. . .", Toast.LENGTH_LONG).show();
                }


                showProgress(false);

            } else {
                showProgress(false);
                // A thrown call shows a generic failure toast without e's message, unlike the GET
                // task.
                Toast.makeText(mContext, "Update Failed E. . .", Toast.LENGTH_LONG).show();
            }

            showProgress(false);
        }
    }

    /**
     * Displays the dob into dob fields
     *
     * @param year  year
     * @param month month of year, 1-based
     * @param day   day of month
     */
    private void showDate(int year, int month, int day) {
        // Takes a 1-based month and subtracts one for Calendar; the time of day keeps the current
        // time, which the date-only format does not show.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month - 1);
        c.set(Calendar.DAY_OF_MONTH, day);
        dob.setText(Utilities.DD_MM_YYYY_SLASH.format(c
                .getTime()));
    }

    /**
     * Does nothing when a date is set; the date of birth is taken from CcxDatePicker in
     * onActivityResult.
     */
    private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
        }
    };

    /**
     * Shows a short toast and changes no state.
     */
    public void setDate(View view) {
        Toast.makeText(mContext, "ca",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the profile update payload from the form fields
     *
     * @return the payload string
     */
    private String getMemberProfileParametersStr() {
        String email_str = email.getText().toString().trim();
        String phonenumber_str = phonenumber.getText().toString().trim();
        String firstname_str = firstname.getText().toString().trim();
        String lastname_str = lastname1.getText().toString().trim();
        String dob_str = dob.getText().toString().trim();
        String gender_str = (String) gender_selector.getSelectedItem();
        String maritalstatus_str = (String) maritalstatus_selector.getSelectedItem();
        String occupationidstr = occupationid.getText().toString().trim();
        String smokinglevel_str = SmokingLevel.getText().toString().trim();
        String alchollevel_str = Alchollevel.getText().toString().trim();
        String height_str = Height.getText().toString().trim();
        String weight_str = Weight.getText().toString().trim();
        String priormedicalhistory_str = PriorMedicalHistory.getText().toString().trim();
        String identificaitonmarks_str = identificaitonMarks.getText().toString().trim();
        String profileParams = null;

        // Builds the body by hand: keys are written without quotes, string values go through
        // JSONObject.quote, which adds quotes and escapes embedded quotes and backslashes, and
        // numeric-looking values go through jsonNumberOrString.
        StringBuilder stb = new StringBuilder();
        stb.append("{userProfile:{ ");
        stb.append("user_id:"
                + user_id_key);
        stb.append(",");
        stb.append("userid:" + JSONObject.quote(memberid));
        // Each remaining entry is written only when its trimmed field is non-empty, each preceded
        // by a comma, so an empty field leaves its key out of the payload entirely.
        if (phonenumber_str != null && !phonenumber_str.isEmpty()) {
            stb.append(",");
            stb.append("phonenumber:" + JSONObject.quote(phonenumber_str.trim()));
        }
        if (firstname_str != null && !firstname_str.isEmpty()) {
            stb.append(",");
            stb.append("FirstName:" + JSONObject.quote(firstname_str.trim()));
        }
        if (lastname_str != null && !lastname_str.isEmpty()) {
            stb.append(",");
            stb.append("LastName:" + JSONObject.quote(lastname_str.trim()));
        }
        if (email_str != null && !email_str.isEmpty()) {
            stb.append(",");
            stb.append("email:" + JSONObject.quote(email_str.trim()));
        }
        if (dob_str != null && !dob_str.isEmpty()) {
            stb.append(",");
            // The displayed date is converted to the server's date object by
            // Utilities.getDateJson, using the same dd/MM/yyyy pattern the field is displayed in.
            stb.append("DOB:"
                    + Utilities.getDateJson(dob_str, "dd/MM/yyyy"));
        }
        if (gender_str != null && !gender_str.isEmpty()) {
            stb.append(",");
            // The spinner item is cast to String, so the spinners' adapters must hold strings;
            // substring(0) returns the same text.
            stb.append("Gender:" + JSONObject.quote(gender_str.trim().substring(0)));
        }
        if (maritalstatus_str != null && !maritalstatus_str.isEmpty()) {
            stb.append(",");
            stb.append("MaritalStatus:" + JSONObject.quote(maritalstatus_str.trim().substring(0)));
        }
        if (smokinglevel_str != null && !smokinglevel_str.isEmpty()) {
            stb.append(",");
            // Habit levels, weight, height and occupation id go through jsonNumberOrString, so "3"
            // is sent as the number 3 and "none" as the string "none".
            stb.append("SmokingHabit:"
                    + jsonNumberOrString(smokinglevel_str.trim()));
        }
        if (alchollevel_str != null && !alchollevel_str.isEmpty()) {
            stb.append(",");
            stb.append("AlcoholHabit:"
                    + jsonNumberOrString(alchollevel_str.trim()));
        }
        if (weight_str != null && !weight_str.isEmpty()) {
            stb.append(",");
            stb.append("WeightInKGs:"
                    + jsonNumberOrString(weight_str.trim()));
        }
        if (height_str != null && !height_str.isEmpty()) {
            stb.append(",");
            stb.append("HeightInMeters:"
                    + jsonNumberOrString(height_str.trim()));
        }
        // This block depends only on height being non-empty, and weight_str is not checked, so an
        // empty weight becomes "", quoted; weight 70 and height 1.75 give Weight Value 70 with UOM
        // K and Height Value 1.75 with UOM M.
        if (height_str != null && !height_str.isEmpty()) {
            stb.append(",");
            stb.append("WeightHeightEntered: {\"Weight\":{\"Value\":"
                    + jsonNumberOrString(weight_str)
                    + ",\"UOM\":\"K\"},\"Height\":{\"Value\":"
                    + jsonNumberOrString(height_str)
                    + ",\"UOM\":\"M\"} }");
        }

        if (occupationidstr != null && !occupationidstr.isEmpty()) {
            stb.append(",");
            stb.append("OccupationId:"
                    + jsonNumberOrString(occupationidstr.trim()));
        }
        if (priormedicalhistory_str != null && !priormedicalhistory_str.isEmpty()) {
            stb.append(",");
            stb.append("medicalHistory:" + JSONObject.quote(priormedicalhistory_str.trim()));
        }
        if (identificaitonmarks_str != null && !identificaitonmarks_str.isEmpty()) {
            stb.append(",");
            stb.append("identificationMarks:" + JSONObject.quote(identificaitonmarks_str.trim()));
        }
        // Closes the userProfile object and the outer object opened at the start.
        stb.append(" } }");
        profileParams = stb.toString();
        return profileParams;
    }

    private static String jsonNumberOrString(String value) {
        // Accepts an optional minus sign, digits, an optional fraction with at least one digit and
        // an optional exponent, e.g. "72.5", "-3" and "1e3" go out bare, while "+5", ".5", "5."
        // and "" are quoted as strings.
        if (value.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
            return value;
        }
        return JSONObject.quote(value);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            // A date chosen in CcxDatePicker replaces the shown date only on RESULT_OK; a
            // cancelled picker leaves the field unchanged.
            case RETURNED_FROM_DATE_PICKER:
                if (resultCode == RESULT_OK) {
                    dob.setText(Utilities.DD_MM_YYYY_SLASH.format(CcxDatePicker.selectedDate.getTime()));
                }
                break;
            // Reached only through startActivityForResult with this code, which only the
            // btn_upload listener uses.
            case RETURNED_FROM_PHOTO_UPLOAD:
                if (resultCode == RESULT_OK) {
                    // Reload/clear photo cache

                    if (MemberPhotoUploadActivity.HAS_NEW_PHOTO_UPLOADED) {
                        // onActivityResult is already called on the main thread, so the runnable
                        // runs at once rather than being queued.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                mImageFetcher.clearCache();
                            }});
                    }
                }
                break;
        }
    }
}
