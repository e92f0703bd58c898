/*
 * Shows cognitive questions read from a string-array resource, records one of four graded answers
 * per question, keeps a running score and packs the answers into a JSON assessment on submit.
 * onCreate loads the question array, builds row items and hands them to a dashboard adapter with a
 * question view holder. It also starts a background task that fetches the selected member's
 * profile from a web service to fill the name, gender and age fields. Answers are held in the
 * selectedOptions map: the radio-group listener reads them to recompute the score, and
 * setCognitiveAssessment reads them and requires every non-title question to be answered.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

public class CognitiveAssessmentActivity extends Activity {

	private Context mContext;
	private ListView cognitiveQuestionsListView;
	private ArrayList<iCcxDashboardSubsectionItem> cognitiveQuestionItems = new ArrayList<iCcxDashboardSubsectionItem>();
	private CcxDashboardEntryAdapter adapter;
	private Button submit;
	private boolean mProgressShow = false;
	private ProgressBar mProgressView;
	private ImageFetcher mImageFetcher;
	/**
	 * Held so onDestroy can cancel a fetch that is still running; onPostExecute sets it back to
	 * null once the task completes.
	 */
	private GetMemberProfileTask getMemberProfileTask = null;
	/**
	 * Filled only by the profile task; these keep their initial values if the fetch fails or the
	 * response lacks the matching keys.
	 */
	private JSONObject userProfile = null;
	private JSONObject dob_json = null;
	private String memberName = "";
	public Integer memberAge = 0;
	private String memberGender = "";
	private TextView member_name = null;
	/**
	 * Question texts in resource order; an entry's array index is its question id, used as the row
	 * id in setItems and as the key looked up in selectedOptions on submit.
	 */
	private String[] cognitiveQuestionsList = null;
	private TextView score = null;
	private ImageButton guidelineBtn = null;
	/**
	 * Maps question index to chosen answer index; both the scoring listener and
	 * setCognitiveAssessment treat 0 to 3 as incorrect, partly correct, mostly correct and
	 * correct.
	 */
	public HashMap<Integer, Integer> selectedOptions = new HashMap<Integer, Integer>(); // HashMap
																						// of
																						// Questionid&value
																						// options
	private JSONObject cognitiveAssessment = new JSONObject();
	private OnLongClickListener memberAdditionalMenuListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cognitive_assesment);
		mContext = this;
		mProgressView = (ProgressBar) findViewById(R.id.progressbar);

		// Fetching user details
		if (CcxGlobals.getInstance().getSelectedMemberUserId() != null && !CcxGlobals.getInstance().getSelectedMemberUserId().isEmpty()) {
			getMemberProfileTask = new GetMemberProfileTask("userid=" + CcxGlobals.getInstance().getSelectedMemberUserId());
			getMemberProfileTask.execute((Void) null);
		}

		// inflate custom action bar with title
		ActionBar mActionBar = CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, "Cognitive Assessment");

		// configure action bar
		if (mActionBar != null) {
			mActionBar.setDisplayUseLogoEnabled(false);
			mActionBar.setDisplayHomeAsUpEnabled(false);
			ImageView imgGenericIcon = (ImageView) mActionBar.getCustomView().findViewById(R.id.generic_icon);
			if (imgGenericIcon != null) {
				imgGenericIcon.setImageResource(Utilities.getDeviceIconResourceId("C100"));
				imgGenericIcon.setScaleType(ScaleType.FIT_CENTER);
				imgGenericIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent mdIntent = new Intent(mContext, MemberDeviceDetailsActivity.class);
						startActivity(mdIntent);
					}
				});
			}
		}

		// Setting member image
		ImageView member_img = (ImageView) findViewById(R.id.member_photo);
		member_name = (TextView) findViewById(R.id.member_name);

		if (member_img != null) {
			try {
				mImageFetcher = CcxGlobals.getInstance().getImageFetcher();
				mImageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);

				// The round radius is twice the image-size dimension, e.g. 48 px gives 96; any
				// failure here, including an out-of-range member index, is swallowed and leaves
				// the photo unset.
				double dimen = mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size);
				dimen = dimen * 2d;
				try {
					int imageRoundRadius = Double.valueOf(dimen).intValue();
					mImageFetcher.setImageRoundRadius(imageRoundRadius);
					mImageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_img);
					member_img.setScaleType(ScaleType.FIT_CENTER);

				}
				catch (Exception e) {
				}

			}
			catch (Exception e) {

			}
		}
		if (member_name != null) {
			// Shows the cached username at once; a successful profile fetch later replaces it with
			// the first and last name.
			member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));
			member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
		}
		cognitiveQuestionsListView = (ListView) findViewById(R.id.cognitiveQuestionsList);
		submit = (Button) findViewById(R.id.submit_btn);
		score = (TextView) findViewById(R.id.score);
		score.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));

		// To Overide action of guidlines button
		guidelineBtn = (ImageButton) findViewById(R.id.guidelines_btn);
		if (guidelineBtn != null) {
			guidelineBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getGuideline();
				}
			});
		}
		// The question array must be loaded before setItems, which walks it to build the rows.
		cognitiveQuestionsList = getResources().getStringArray(R.array.string_array_name_cognitive_assessment_list);
		// populate the list of cognitive questions
		setItems();

		// setItems replaces the list object rather than filling it, so it has to run before the
		// adapter is built; calling it afterwards would leave the adapter holding the old list.
		adapter = new CcxDashboardEntryAdapter(CognitiveAssessmentActivity.this, cognitiveQuestionItems);
		adapter.setHasAdditionalMenu(true);
		adapter.setMemberAdditionalMenuListener(memberAdditionalMenuListener);
		adapter.setLineDrawableResourceId(R.drawable.horizontal_divider_dotted);

		CcxCognitveQuestionsListViewHolder viewHolder = new CcxCognitveQuestionsListViewHolder(CognitiveAssessmentActivity.this);
		adapter.setViewHolder(viewHolder);
		cognitiveQuestionsListView.setAdapter(adapter);

		submit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setCognitiveAssessment();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Cancelling an unfinished fetch stops AsyncTask from calling onPostExecute, which would
		// otherwise update views and show toasts for this destroyed activity.
		if (null != getMemberProfileTask && getMemberProfileTask.getStatus() != Status.FINISHED) {
			getMemberProfileTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * The profile task turns the bar on when it is created and in onPreExecute, and off after a
	 * parsed response.
	 */
	public void showProgress(boolean show) {
		mProgressShow = show;

		if (show) {
			if (mProgressView != null) {
				startProgressBar();
				mProgressView.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		else {
			if (mProgressView != null) {
				stopProgressBar();
			}
		}
	}

	private void stopProgressBar() {
		if (mProgressView != null) {
			mProgressView.setEnabled(false);
			mProgressView.setVisibility(View.GONE);
		}

	}

	private void startProgressBar() {
		if (mProgressView != null) {
			mProgressView.setVisibility(View.VISIBLE);
			mProgressView.setEnabled(true);
			mProgressView.setFocusable(false);
			mProgressView.setClickable(false);
		}
	}

	/**
	 * Builds one row per array entry, TITLE entries included, using the array index as the row id,
	 * so the fourth entry gets id "3".
	 */
	private void setItems() {
		cognitiveQuestionItems = new ArrayList<iCcxDashboardSubsectionItem>();
		CcxDashboardRowItem rowItem = null;
		for (int vCount = 0; vCount < cognitiveQuestionsList.length; vCount++) {
			rowItem = new CcxDashboardRowItem("" + vCount, cognitiveQuestionsList[vCount]);
			rowItem.setRowLayoutResourceId(R.layout.cognitive_question_item_row);
			rowItem.setDeviceIconResourceId(R.drawable.old_man);
			try {
				cognitiveQuestionItems.add(vCount, rowItem);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// To set value of a clicked radio button
	public void setSelectedOption(Integer questionId, Integer selectedOption) {
		this.selectedOptions.put(questionId, selectedOption);
	}

	// To get value of a clicked radio button
	public Integer getSelectedOption(Integer questionId) {
		// Returns null for a question with no recorded answer; setCognitiveAssessment treats that
		// same missing key as an unanswered question.
		if (this.selectedOptions.containsKey(questionId)) {
			return this.selectedOptions.get(questionId);
		}
		else
			return null;
	}

	// OnCheckChanged listener on radioGroup
	public RadioGroup.OnCheckedChangeListener answersGroupChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final RadioGroup radioGroup, final int checkedId) {

			try {
				// The work is posted to the UI thread because it changes the radio group and the
				// score view.
				CognitiveAssessmentActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						radioGroup.check(checkedId);
						// Totals every answer recorded in selectedOptions, not just this group's,
						// at five points per step: answers 3, 2 and 0 give 15 + 10 + 0 = 25, shown
						// as "Score : 25"; values outside 0 to 3 add nothing.
						int temp = 0;
						// To calculate total score for clicked radiobuton
						for (int value : selectedOptions.values()) {
							switch (value) {
								case 0:
									temp = temp + 0;
									break;
								case 1:
									temp = temp + 5;
									break;
								case 2:
									temp = temp + 10;
									break;
								case 3:
									temp = temp + 15;
									break;
								default:
									break;
							}
						}
						score.setText(new StringBuffer("Score : ").append(temp).toString());
					}
				});
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Can return null after a submit with an unanswered question or one whose JSON could not be
	 * built.
	 */
	public JSONObject getCognitiveAssessment() {
		return cognitiveAssessment;

	}

	// To show guideline as alertdialogbox
	public void getGuideline() {
		// The guideline dialog uses a custom layout holding a title, a WebView message and a close
		// button.
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		LayoutInflater li = getLayoutInflater();
		View cognitiveassessment_guideline = li.inflate(R.layout.ccx_alert_with_justifiedtext_close_btn, null);

		alert.setView(cognitiveassessment_guideline).setCancelable(false);
		// setCancelable(false) means only the close button dismisses the dialog; the window behind
		// is dimmed to 40 percent and blur is requested.
		final AlertDialog dialog = alert.create();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.40f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.show();

		// Views are looked up only after show(), once the dialog's inflated content is attached.
		TextView title = (TextView) dialog.findViewById(R.id.alert_title);
		WebView message = (WebView) dialog.findViewById(R.id.alert_message);

		Button closeButton = (Button) dialog.findViewById(R.id.btn_positive);
		StringBuffer guidelineHtml = new StringBuffer("");
		guidelineHtml.append("\n").append("<html><body style=\"text-align:justify\">");
		guidelineHtml.append("<b><ol>");
		guidelineHtml.append("<li><p>");
		guidelineHtml.append("The index should be used as a record of what a patient does, not as a record of what a patient could do.");
		guidelineHtml.append("</p></li>");
		guidelineHtml.append("<p/>");
		guidelineHtml.append("<li><p>");
		guidelineHtml.append("The main aim is to establish degree of independence from any help, physical or verbal, however minor and for whatever reason.");
		guidelineHtml.append("</p></li>");
		guidelineHtml.append("<p/>");
		guidelineHtml.append("<li><p>");
		guidelineHtml.append("The need for supervision renders the patient not independent.");
		guidelineHtml.append("</p></li>");
		guidelineHtml.append("<p/>");
		guidelineHtml.append("<li><p>");
		guidelineHtml.append("A patient's performance should be established using the best available evidence. Asking the patient, ");
		guidelineHtml.append("friends/relatives and nurses are the usual sources, but direct observation and common sense are also ");
		guidelineHtml.append("important. However direct testing is not needed.");
		guidelineHtml.append("</p></li>");
		guidelineHtml.append("<p/>");
		guidelineHtml.append("<li><p>");
		guidelineHtml.append("Usually the patient's performance over the preceding 24-48 hours is important, but occasionally longer ");
		guidelineHtml.append("periods will be relevant.");
		guidelineHtml.append("</p></li>");
		guidelineHtml.append("<p/>");
		guidelineHtml.append("<li><p>");
		guidelineHtml.append("Middle categories imply that the patient supplies over 50 per cent of the effort.");
		guidelineHtml.append("</p></li>");
		guidelineHtml.append("<p/>");
		guidelineHtml.append("<li><p>");
		guidelineHtml.append("Use of aids to be independent is allowed.");

		guidelineHtml.append("</p></li>");
		guidelineHtml.append("<p/>");
		guidelineHtml.append("</ol></b>");
		guidelineHtml.append("</body></Html>");

		if (title != null) {
			title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			title.setAllCaps(true);
			title.setText(getResources().getString(R.string.SetGuidelineHeading));
		}
		if (message != null) {
			// The HTML is passed as inline data with an explicit mime type and encoding so the
			// WebView renders the markup.
			message.loadData(guidelineHtml.toString(), "text/html", "utf-8");
			message.setPadding(10, 10, 10, 10);
		}
		if (closeButton != null) {
			closeButton.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			closeButton.setText(getResources().getText(R.string.close));
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.cancel();

				}
			});
		}

	}

	/**
	 * Builds a fresh record holding the member id, the current time in milliseconds and the score
	 * as displayed, e.g. "Score : 25" rather than a number, followed by one entry per question.
	 */
	public void setCognitiveAssessment() {
		try {
			cognitiveAssessment = new JSONObject();
			cognitiveAssessment.put("memberId", CcxGlobals.getInstance().getSelectedMemberUserId());
			cognitiveAssessment.put("assessmentDate", Calendar.getInstance().getTimeInMillis());
			cognitiveAssessment.put("score", score.getText().toString());

			String[] answers = { getString(R.string.cognitive_answer_incorrect), getString(R.string.cognitive_answer_partly_correct),
					getString(R.string.cognitive_answer_mostly_correct), getString(R.string.cognitive_answer_correct) };
			JSONArray assessmentQA = new JSONArray();
			// Loops by array index so that i matches the keys written into selectedOptions.
			for (int i = 0; i < cognitiveQuestionsList.length; i++) {
				// TITLE rows are subheaders, not questions.
				if (cognitiveQuestionsList[i].trim().toUpperCase().startsWith("TITLE"))
					continue;
				JSONObject answer = new JSONObject();
				answer.put("question", cognitiveQuestionsList[i]);
				// An unanswered question sets cognitiveAssessment to null and asks the user to
				// answer every question.
				Integer selected = selectedOptions.get(i);
				if (selected == null) {
					cognitiveAssessment = null;
					Toast.makeText(mContext, "Please answer all questions", Toast.LENGTH_LONG).show();
					return;
				}
				// The answer index picks its label from the four strings above; an index outside 0
				// to 3 throws, and the catch below then nulls the whole assessment.
				answer.put("answer", answers[selected]);
				answer.put("answerId", selected);
				assessmentQA.put(answer);
			}
			// assessmentQA is left out when the array holds only TITLE rows, since nothing was
			// added.
			if (assessmentQA.length() > 0) {
				cognitiveAssessment.put("assessmentQA", assessmentQA);
			}
		}
		catch (Exception ex) {
			cognitiveAssessment = null;
		}
		// The finished JSON is only shown as a toast here; the method itself does not send it
		// anywhere.
		if (cognitiveAssessment != null)
			Toast.makeText(mContext, getCognitiveAssessment().toString(), Toast.LENGTH_LONG).show();
	}

	/**
	 * Fetches the member profile on a background thread and applies it on the UI thread. A request
	 * error is stored in e rather than thrown, so doInBackground always returns true and
	 * onPostExecute branches on e.
	 */
	private class GetMemberProfileTask extends AsyncTask<Void, Void, Boolean> {
		String param = "";
		String result = null;
		private Exception e = null;

		GetMemberProfileTask(String param) {
			this.param = param;
			// The progress bar appears as soon as the task is created, before execute is called.
			showProgress(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// param already holds a query such as userid=<id>, which is appended after the
			// GetUserProfile base URL.
			String url = getString(R.string.GetUserProfile) + "?" + param;
			try {
				result = Utilities.executeWebService(url, "GET", null, null, null, "PROFILE");

			}
			catch (Exception e) {
				this.e = e;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Cleared first so that onDestroy no longer tries to cancel a finished task.
			getMemberProfileTask = null;
			if (e == null) {
				try {
					if (result.trim().startsWith("[")) {
						JSONArray response = new JSONArray(result);
					}
					else {
						JSONObject response = new JSONObject(result);
						// A body with both errorId and message is an error: ES0002 marks the
						// member as a new user, and any other id toasts the nested cause message.
						if (response.has("errorId") && response.has("message")) {
							String valErrorId = response.getString("errorId");
							String valMessage = response.getString("message");
							if (valMessage != null && !valMessage.isEmpty()) {
								valMessage.trim();
								if (valErrorId.equals("ES0002")) {
									CcxGlobals.getInstance().setIsNewUser(true);
								}
								else {
									String Json_cause = response.getJSONObject("cause").getString("message");
									Toast.makeText(mContext, Json_cause, Toast.LENGTH_LONG).show();
								}
							}
							else if (!valMessage.startsWith("exceptions.managedexceptions")) {
								Toast.makeText(mContext, new StringBuffer("System Error").append(",  ").toString(), Toast.LENGTH_LONG).show();
							}
						}
						else {
							// Otherwise the body is parsed again as a profile; if it has no
							// userProfile key, userProfile stays null and nothing is updated.
							JSONObject profileResponse = new JSONObject(result);
							if (profileResponse.has("userProfile")) {
								userProfile = profileResponse.getJSONObject("userProfile");
							}

							if (userProfile != null) {
								if (userProfile.has("DOB")) {
									dob_json = userProfile.getJSONObject("DOB");
								}

								if (userProfile != null) {
									if (userProfile.has("FirstName")) {
										String Json_First_Name = userProfile.getString("FirstName");
										// The name grows from the current memberName: FirstName
										// Ann gives "Ann ", then LastName Lee gives "Ann Lee"
										// after trim; with no LastName the trailing space remains.
										memberName = new StringBuffer(memberName).append(Json_First_Name != null ? Json_First_Name : "").append(" ").toString();
									}
									if (userProfile.has("LastName")) {
										String Json_Last_Name = userProfile.getString("LastName");
										memberName = new StringBuffer(memberName).append(Json_Last_Name != null ? Json_Last_Name : "").toString().trim();
									}

									if (memberName != null) {
										if (member_name != null)
											member_name.setText(memberName);

									}
									if (userProfile.has("Gender")) {
										memberGender = userProfile.getString("Gender");
									}
									if (userProfile.has("Age")) {
										// Age arrives as a string and is parsed into the public
										// memberAge field.
										memberAge = Integer.parseInt(userProfile.getString("Age"));
									}

								}
							}
						}
					}
				}
				catch (JSONException e) {

				}
				// Reached after a JSON parse error as well, which the empty catch above ignores,
				// so the bar is hidden either way.
				showProgress(false);
			}
			else {
				// On a request error the bar is hidden directly and the exception message is shown
				// in a toast.
				stopProgressBar();
				Toast.makeText(mContext, new StringBuffer("Error Occurred: ").append(e.getMessage()).toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

}
