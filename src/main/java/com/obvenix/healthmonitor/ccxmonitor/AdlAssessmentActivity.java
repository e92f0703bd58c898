/*
 * Presents a list of assessment questions for the selected member, each with radio-button answers,
 * keeps a running score and builds the answers into a JSON record on submit. onCreate starts a
 * background profile fetch (GetMemberProfileTask) that fills in the member name when it returns.
 * It also loads the member photo and builds the list rows from the question string array through
 * setItems. Answer choices are stored in selectedOptions by question index.
 * answersGroupChangeListener sums them into the score text, and setADLAssessment reads the same
 * map and the score text to build adlAssessment. A guideline dialog with fixed HTML text opens
 * from the guidelines button.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.CcxDashboardEntryAdapter;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.CcxDashboardRowItem;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxDashboardSubsectionItem;
import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdlAssessmentActivity extends Activity {

    private ListView simpleList;
    private CcxDashboardEntryAdapter adapter;
    private Button submit;
    /**
     * Rows handed to the adapter; setItems assigns a new list here, so the adapter must be created
     * after setItems runs, as onCreate does.
     */
    private ArrayList<iCcxDashboardSubsectionItem> items = new ArrayList<iCcxDashboardSubsectionItem>();
    private boolean mProgressShow = false;
    private View mProgressFrame;
    private ProgressBar mProgressView;
    private Context mContext;
    private GetMemberProfileTask getMemberProfileTask = null;
    private JSONObject userProfile = null;
    private JSONObject dob_json = null;
    private String memberName="";
    private Integer memberAge=0;
    private String memberGender="";
    private TextView member_name = null;
    private String[] questionsList =null;
    private TextView score = null;
    private ImageButton guidelineBtn = null;
    private ImageFetcher mImageFetcher;
    private View.OnLongClickListener memberAdditionalMenuListener;

    /**
     * Chosen answer index per question index; keys match positions in questionsList, and values 0
     * to 3 are worth 0 to 15 points in answersGroupChangeListener.
     */
    public HashMap<Integer,Integer> selectedOptions = new HashMap<Integer,Integer>();

    /**
     * Last assembled assessment; null after a failed or incomplete submit, otherwise the object
     * built by setADLAssessment.
     */
    private JSONObject adlAssessment = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adl_assesment);

        mContext = this;
        mProgressView = (ProgressBar) findViewById(R.id.progressbar);

        // Without a selected member id no profile request is made, so the name stays as set from
        // the latest detail further down.
        if (CcxGlobals.getInstance().getSelectedMemberUserId()==null || CcxGlobals.getInstance().getSelectedMemberUserId().isEmpty()){
            Toast.makeText(mContext, "Member is not known...", Toast.LENGTH_SHORT).show();
        }
        else {
            //Get the member profile
            getMemberProfileTask = new GetMemberProfileTask("userid=" + CcxGlobals.getInstance().getSelectedMemberUserId());
            // The task's constructor has already shown the progress bar; execute runs
            // doInBackground off the UI thread and onPostExecute back on it.
            getMemberProfileTask.execute((Void) null);
        }

        ActionBar actionBar = CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, "ADL Assessment");
        if (actionBar != null) {


            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);

            ImageView btn = (ImageView) actionBar.getCustomView().findViewById(R.id.generic_icon);
            if (btn != null) {
                btn.setImageResource(Utilities.getDeviceIconResourceId("C100"));
                btn.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // The header icon opens the device details screen.
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent memberDeviceDetailsIntent = new Intent(mContext, MemberDeviceDetailsActivity.class);
                        startActivity(memberDeviceDetailsIntent);
                    }
                });
            }
        }

        ImageView member_photo = (ImageView) findViewById(R.id.member_photo);
        member_name = (TextView) findViewById(R.id.member_name);
        try {
            if (member_photo != null) {

                mImageFetcher = CcxGlobals.getInstance().getImageFetcher();
                mImageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
                float imgSize = mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size);
                // The radius is twice the image dimension; a 48px dimension gives 96, truncated to
                // an int by intValue.
                Double size = imgSize * 2d; //used as a radius
                mImageFetcher.setImageRoundRadius(Double.valueOf(size).intValue());

                // The photo URL is picked by the selected member's index into the global icon URL
                // array; an out-of-range index or any other failure is caught and leaves the photo
                // unset.
                mImageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);

                //scale to fit the height and/or width
                member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
        } catch (Exception ex) {

        }

        if (member_name != null) {
            // Shows the stored user name at once; GetMemberProfileTask later replaces it with the
            // first and last name from the profile.
            member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
            member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        // Get ListView object from xml
        simpleList = (ListView) findViewById(R.id.simpleListView);
        simpleList.smoothScrollBy(0,0);

        // Get the submit button
        submit = (Button) findViewById(R.id.submit_btn);

        // Get the score view
        score = (TextView) findViewById(R.id.score);
        score.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));


        guidelineBtn = (ImageButton)findViewById(R.id.guidelines_btn);
        if (guidelineBtn!=null){

            guidelineBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getGuideline();

                }
            });
    }


        // Defined Array values to show in ListView
        questionsList = getResources().getStringArray(R.array.string_array_name_adl);


        // Without questions neither the adapter nor the submit listener is set up, so the list
        // stays empty and submit does nothing.
        if (questionsList != null && questionsList.length>0){
            setItems();

            // Must come after setItems, since setItems assigns a new list to items.
            adapter = new CcxDashboardEntryAdapter(this, items);
            adapter.setHasAdditionalMenu(Boolean.valueOf(true));
            adapter.setMemberAdditionalMenuListener(this.memberAdditionalMenuListener);
            adapter.setLineDrawableResourceId(R.drawable.horizontal_divider_dotted);
            CcxAdlQuestionsListViewHolder vh = new CcxAdlQuestionsListViewHolder(this);

            // The view holder receives the listener that recomputes the score whenever a row's
            // radio group changes.
            vh.setAnswersGroupChangeListener(answersGroupChangeListener);
            adapter.setViewHolder(vh);
            // Assign adapter to ListView
            simpleList.setAdapter(adapter);
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the assessment JSON from the current selections; in this class the
                    // result is only shown in a toast.
                    setADLAssessment();

                }
            });
        }
    }

    @Override
    public void onDestroy() {

        //Stop background task if it is running...
        if (getMemberProfileTask != null && getMemberProfileTask.getStatus()!=AsyncTask.Status.FINISHED) {
            getMemberProfileTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Shows or hides the progress indicator.
     */
    private void showProgress(final boolean show) {
        if (mProgressView!=null){
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            // When shown, the bar takes the drawing cache background color; when hidden, its
            // background is cleared to transparent.
            mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
        }
    }

    private void setItems() {
        items = new ArrayList<iCcxDashboardSubsectionItem>();

        //Set ADL questions
        for (int i = 0; i < questionsList.length; i++) {
            // The row id is the question's position in questionsList as text.
            CcxDashboardRowItem item = new CcxDashboardRowItem(i + "", questionsList[i]);

            // Derives the resource name of the question's answer array by removing parentheses,
            // turning spaces into underscores and appending a suffix; "Feeding (eating)" becomes
            // "Feeding_eating_radio_options".
            String answersOptionsArrayName = questionsList[i].trim().replaceAll("\\(","").replaceAll("\\)","").replaceAll(" ","_").trim().concat("_radio_options");

            //Setup the layout for each type of question
            item.setRowLayoutResourceId(R.layout.adl_question_item_row);
            item.setDeviceIconResourceId(R.drawable.adl);

            try
            {
                // getIdentifier returns 0 when no array has that name, and getStringArray then
                // throws, so the catch below leaves that question out of the list.
                String[] answers = getResources().getStringArray(getResources().getIdentifier(answersOptionsArrayName,"array",getPackageName()));
                JSONObject questionObject = new JSONObject().put("question",questionsList[i].trim());
                JSONArray answersJSONArray = new JSONArray();
                for (int j=0;j<answers.length;j++){
                    answersJSONArray.put(j, answers[j]);

                }
                questionObject.put("answers",answersJSONArray);
                // The row object holds the question text and an answers array copied from the
                // matching string array.
                item.setRowObject(questionObject);
                // Appended in order, so a dropped question does not affect the later ones.
                items.add(item);//Add the question entry to the displayed list
            }
            catch (Exception ex){
                ex.printStackTrace();
            }

        }
    }

    /**
     * Asynchronous task that loads the selected member's profile.
     */
    private class GetMemberProfileTask extends AsyncTask<Void, Void, Boolean> {

        String result = null;
        /**
         * Any failure from the web call is kept here and reported in onPostExecute, which runs on
         * the UI thread.
         */
        private Exception e = null;
        String param;
        GetMemberProfileTask(String paramStr) {
            param = paramStr;
            // Shows the progress bar as soon as the task is created, before execute is called.
            showProgress(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The request URL is the profile endpoint string plus the query, here "userid="
            // followed by the member id.
            String url = getString(R.string.GetUserProfile) + "?" + param;
            try {
                result = Utilities.executeWebService(url, "GET", null, null, null, "PROFILE");
            } catch (Exception ex) {
                e = ex;

            }
            // Always returns true; success or failure is signalled through e instead of the
            // Boolean.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference means onDestroy will not try to cancel a finished task.
            getMemberProfileTask = null;

            if (e == null) {

                try {
                    // A JSON array response is parsed and then discarded.
                    if (result.trim().startsWith("[")) {
                        new JSONArray(result);

                    } else {
                        JSONObject tmpObj = new JSONObject(result);
                        // An object with both errorId and message is an error reply; ES0002 marks
                        // the account as new, and other codes show their message.
                        if (tmpObj.has("errorId") && tmpObj.has("message")) {

                            String errorCode = tmpObj.getString("errorId");
                            String errorMsg = tmpObj.getString("message");

                            if (errorMsg != null && !(errorMsg.isEmpty())) {
                                errorMsg = errorMsg.trim();
                                //Is the user a new user?
                                if (errorCode.equals("ES0002")) {
                                    //Is the user a new user - that is, the user has not added a member yet
                                    CcxGlobals.getInstance().setIsNewUser(true);

                                } else {
                                    Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
                                }

                            } else {
                                if (!errorMsg.startsWith("exceptions.managedexceptions")) {
                                    Toast.makeText(mContext, "System Error, " + " ", Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            // Any other object is read for a userProfile entry whose fields fill
                            // the member name, gender and age.
                            JSONObject mObj = new JSONObject(result);
                            if (mObj.has("userProfile")) {
                                userProfile = mObj.getJSONObject("userProfile");
                            }
                            if (userProfile != null) {
                                if (userProfile.has("DOB")) {
                                    dob_json = userProfile.getJSONObject("DOB");
                                }

                                //Set the user name
                                if (userProfile != null) {
                                    if (userProfile.has("FirstName")) {
                                        String firstName = userProfile.getString("FirstName");
                                        // The name is built as the first name plus a space, then
                                        // the last name is appended and trimmed; "Ana" and "Lee"
                                        // give "Ana Lee", while a first name alone keeps its
                                        // trailing space.
                                        memberName = new StringBuffer(memberName).append(null != firstName ? firstName : "").append(" ").toString();
                                    }

                                    if (userProfile.has("LastName")) {
                                        String lastName = userProfile.getString("LastName");
                                        memberName = new StringBuffer(memberName).append(null != lastName ? lastName : "").toString().trim();
                                    }

                                    if (memberName != null && member_name != null) {
                                        member_name.setText(memberName);
                                    }

                                    //Set the gender for the member
                                    if (userProfile.has("Gender")) {
                                        memberGender = userProfile.getString("Gender");
                                    }

                                    //Set the age for the member
                                    if (userProfile.has("Age")) {
                                        // Age arrives as a string and is parsed to an Integer.
                                        memberAge = Integer.parseInt(userProfile.getString("Age"));
                                    }

                                }
                            }
                        }
                    }

                } catch (JSONException jex) {
                }

            } else {
                // Shows the message of the exception captured in doInBackground.
                Toast.makeText(mContext, "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }

            // Progress is hidden on every path that reaches here, including after a swallowed JSON
            // error.
            showProgress(false);
        }
    }

    /**
     * Records the chosen answer index for a question; a second call for the same question replaces
     * the earlier choice.
     */
    public void setSelectedOption(Integer question,Integer answer){
        selectedOptions.put(question,answer);
    }

    /**
     * Returns null for a question with no recorded answer.
     */
    public Integer getSelectedOption(Integer key){
        if (selectedOptions.containsKey(key)){
            return selectedOptions.get(key);
        }
        else return null;
    }

    /**
     * Recalculates the whole score from selectedOptions on each radio change; it reads the map but
     * does not write it, so the total reflects choices already stored through setSelectedOption.
     */
    public RadioGroup.OnCheckedChangeListener answersGroupChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final RadioGroup group, final int checkedId) {

            try{
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Checks the selected button on the UI thread so the group shows the new
                        // selection.
                        group.check(checkedId) ;

                        // Each answer index is worth 5 points
                        int calculatedScore = 0;
                        for (int answer:selectedOptions.values()){
                            // Indexes outside 0 to 3 add nothing. For choices {0:2, 1:3, 2:0} the
                            // total is 10 + 15 + 0 = 25, shown as "Score : 25".
                            switch (answer){
                                case 0:calculatedScore+=0;
                                    break;
                                case 1:calculatedScore+=5;
                                    break;
                                case 2:calculatedScore+=10;
                                    break;
                                case 3:calculatedScore+=15;
                                    break;
                            }

                        }
                        score.setText("Score : " + calculatedScore);
                    }
                });
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    };

    public void setADLAssessment (){

        try{

            // A fresh object on each submit, so fields from an earlier attempt never carry over.
            adlAssessment = new JSONObject();
            adlAssessment.put("memberId", CcxGlobals.getInstance().getSelectedMemberUserId());
            // The date is milliseconds since the epoch from the device clock.
            adlAssessment.put("assessmentDate", Calendar.getInstance().getTimeInMillis());
            // Stores the displayed score text with its label, not a number.
            adlAssessment.put("score", score.getText().toString());

            JSONArray assessmentQA = new JSONArray();
            JSONObject answer;
            for (int i=0;i<questionsList.length;i++){

                answer = new JSONObject();

                // Rebuilds the answer array name as in setItems to look up the text of the chosen
                // answer.
                String answersOptionsArrayName = questionsList[i].replaceAll("\\(","").replaceAll("\\)","").replaceAll(" ","_").trim().concat("_radio_options");
                String[] answers = getResources().getStringArray(getResources().getIdentifier(answersOptionsArrayName, "array", getPackageName()));

                answer.put("question", questionsList[i]);
                // An unanswered question sets adlAssessment to null and asks the user to answer
                // every question.
                Integer selected = selectedOptions.get(i);
                if (selected == null) {
                    adlAssessment = null;
                    Toast.makeText(mContext, "Please answer all questions", Toast.LENGTH_LONG).show();
                    return;
                }
                // Stores both the answer text and its index; an index beyond the array throws and
                // is caught below, which nulls the assessment.
                answer.put("answer", answers[selected]);
                answer.put("answerId", selected);

                assessmentQA.put(i, answer);

            }
            if(assessmentQA.length()>0){
                adlAssessment.put("assessmentQA", assessmentQA);
            }

        }
        catch (Exception ex){
            // Any failure, such as a missing answer array or a JSON error, leaves no assessment.
            adlAssessment = null;

        }
        finally {
            // Also runs after the early return, but adlAssessment is null then, so only a complete
            // assessment is shown.
            if (adlAssessment!=null)Toast.makeText(mContext, getADLAssessment().toString(), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Returns null if the last submit was incomplete or failed.
     */
    public JSONObject getADLAssessment(){
        return adlAssessment;
    }

    public void getGuideline(){

        AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.ccx_alert_with_justifiedtext_close_btn, null);
        // Not cancelable, so the back key does not dismiss it and the close button is the way out.
        alertDlgBuilder.setView(dialogLayout).setCancelable(false);

        final AlertDialog alertDlg = alertDlgBuilder.create();
        //Define the background of the alert
        WindowManager.LayoutParams lp = alertDlg.getWindow().getAttributes();
        // Dims the screen behind the dialog by 40 percent and asks the window to blur what is
        // behind it.
        lp.dimAmount=0.40f;
        alertDlg.getWindow().setAttributes(lp);
        alertDlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // The dialog is shown before its views are looked up, because the inflated layout is only
        // attached once the dialog is created.
        alertDlg.show();

        TextView dialogHeading = (TextView) alertDlg.findViewById(R.id.alert_title);
        WebView dialogMessage = (WebView) alertDlg.findViewById(R.id.alert_message);
        Button closeBtn = (Button) alertDlg.findViewById(R.id.btn_positive);


        // Fixed HTML list of assessment guidelines, loaded into the WebView below.
        String guideLine = new StringBuffer("")
                .append("\n")
                .append("<html><body style=\"text-align:justify\">")
                .append("<b>")
                .append("<ol>")
                .append("<li><p>")
                .append("The index should be used as a record of what a patient does, not as a record of what a patient could do.")
                .append("</p></li>")
                .append("<p/>")
                .append("<li><p>")
                .append("The main aim is to establish degree of independence from any help, physical or verbal, however minor and for whatever reason.")
                .append("</p></li>")
                .append("<p/>")
                .append("<li><p>")
                .append("The need for supervision renders the patient not independent.")
                .append("</p></li>")
                .append("<p/>")
                .append("<li><p>")
                .append("A patient's performance should be established using the best available evidence. Asking the patient, ")
                .append("friends/relatives and nurses are the usual sources, but direct observation and common sense are also ")
                .append("important. However direct testing is not needed.")
                .append("</p></li>")
                .append("<p/>")
                .append("<li><p>")
                .append("Usually the patient's performance over the preceding 24-48 hours is important, but occasionally longer ")
                .append("periods will be relevant.")
                .append("</p></li>")
                .append("<p/>")
                .append("<li><p>")
                .append("Middle categories imply that the patient supplies over 50 per cent of the effort.")
                .append("</p></li>")
                .append("<p/>")
                .append("<li><p>")
                .append("Use of aids to be independent is allowed.")
                .append("</p></li>")
                .append("<p/>")
                .append("</ol>")
                .append("</b>")
                .append("</body></Html>")
                .toString();


        if (dialogHeading != null) {
            dialogHeading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
            dialogHeading.setAllCaps(true);
            dialogHeading.setText(getResources().getString(R.string.SetGuidelineHeading));
        }
        if (dialogMessage != null) {
            // Loads the HTML as a data string with UTF-8 encoding.
            dialogMessage.loadData(guideLine, "text/html", "utf-8");
            dialogMessage.setPadding(10, 10, 10, 10);
        }
        if (closeBtn != null) {
            closeBtn.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
            closeBtn.setText(getResources().getText(R.string.close));
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDlg.cancel();
                }
            });
        }
    }


}
