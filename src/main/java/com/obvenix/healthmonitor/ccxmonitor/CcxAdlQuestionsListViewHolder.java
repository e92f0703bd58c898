/*
 * Builds one question row for the ADL assessment list. Each row shows the question text from the
 * row data's JSON and up to four radio answers filled from its "answers" array. Picking an answer
 * sends the question's list position and the answer index (0 to 3) to the hosting
 * AdlAssessmentActivity, which stores it. When a row is built again, the activity's saved answer
 * is checked back on. A group listener supplied through setAnswersGroupChangeListener is attached
 * last, after that restore.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.CcxDashboardRowItem;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxDashboardSubsectionItem;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxSubsectionListHolder;
import com.obvenix.healthmonitor.ccxmonitor.entity.Entity;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.json.JSONArray;

public class CcxAdlQuestionsListViewHolder implements iCcxSubsectionListHolder {
    /**
     * Made once from the constructor's context and reused to inflate every row.
     */
    private LayoutInflater vi;
    /**
     * These view fields point only at the most recently built row, since each setViewObjects call
     * overwrites them.
     */
    private TextView questionText = null;
    private RadioGroup answersGroup = null;
    /**
     * The four buttons map to answer indexes 0 to 3 in that order, whatever number their names
     * carry; that index is what gets stored as the answer.
     */
    private RadioButton option0 = null;
    private RadioButton option5 = null;
    private RadioButton option10 = null;
    private RadioButton option15 = null;
    /**
     * Stays null until setAnswersGroupChangeListener is called, so rows built before that call
     * never get it.
     */
    private RadioGroup.OnCheckedChangeListener answersGroupChangeListener;
    private Context context;

    public CcxAdlQuestionsListViewHolder(Context context) {
        this.context=context;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View setViewObjects(final Activity context, View view, int rowID, iCcxDashboardSubsectionItem section, Entity data, final int position, boolean rowSelected, View.OnLongClickListener lListener) {
        // A new row is inflated on every call and the recycled view argument is ignored, so
        // checked state comes only from the activity's saved answers.
        View row = vi.inflate(rowID, null);
        questionText = (TextView) row.findViewById(R.id.question);
        answersGroup = (RadioGroup) row.findViewById(R.id.answers_group);
        option0 = (RadioButton)row.findViewById(R.id.option0);
        option5 = (RadioButton)row.findViewById(R.id.option5);
        option10 = (RadioButton)row.findViewById(R.id.option10);
        option15 = (RadioButton)row.findViewById(R.id.option15);

        JSONArray answers = null;
        // hide all options upfront till we get the count of options specified in answers array
        if (option0 != null) {
            option0.setVisibility(View.INVISIBLE);
            option0.setEnabled(false);
            // The tag holds the list position, so the listener can tell the activity which
            // question was answered.
            option0.setTag(position);
            // Checking this button stores answer index 0 for the tagged question; the cast
            // requires the hosting activity to be an AdlAssessmentActivity.
            option0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // If it's selected, update answer in main page.
                    if (isChecked) {
                        {
                            Integer pos = (Integer)buttonView.getTag();
                            // set answwer for this question in this position
                            ((AdlAssessmentActivity)context).setSelectedOption(pos, 0);
                        }
                    }
                }
            });
        }

        // Same setup as option0, but this button reports index 1, option10 reports 2 and option15
        // reports 3.
        if (option5 != null) {
            option5.setVisibility(View.INVISIBLE);
            option5.setEnabled(false);
            option5.setTag(position);
            option5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // If it's selected, update answer in main page.
                    if (isChecked) {
                        {
                            Integer pos = (Integer)buttonView.getTag();
                            // set answwer for this question in this position
                            ((AdlAssessmentActivity)context).setSelectedOption(pos, 1);
                        }
                    }
                }
            });
        }

        if (option10 != null) {
            option10.setVisibility(View.INVISIBLE);
            option10.setEnabled(false);
            option10.setTag(position);
            option10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // If it's selected, update answer in main page.
                    if (isChecked) {
                        {
                            Integer pos = (Integer)buttonView.getTag();
                            // set answwer for this question in this position
                            ((AdlAssessmentActivity)context).setSelectedOption(pos, 2);
                        }
                    }
                }
            });
        }

        if (option15 != null) {
            option15.setVisibility(View.INVISIBLE);
            option15.setEnabled(false);
            option15.setTag(position);
            option15.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    // If it's selected, update answer in main page.
                    if (isChecked) {
                        {
                            Integer pos = (Integer)buttonView.getTag();
                            // set answwer for this question in this position
                            ((AdlAssessmentActivity)context).setSelectedOption(pos, 3);
                        }
                    }
                }
            });
        }


        if(answersGroup!=null) {
            // do listeners and option sets
            try {
                // pick answers from section and render options
                answers =  ((CcxDashboardRowItem)data).getRowObject().getJSONArray("answers");
                // -1 matches no loop index, so with no saved answer no button is checked.
                int selectedOption = -1;
                if (((AdlAssessmentActivity)context).getSelectedOption(position) != null)
                    selectedOption = ((AdlAssessmentActivity)context).getSelectedOption(position);

                if(answers != null && answers.length() > 0) {
                    // show and fill one option per provided answer
                    for(int i=0; i<answers.length(); i++){
                        // Only the first four answers get a button; later entries fall to default
                        // and stay hidden. Example: three answers with saved index 1 show option0,
                        // option5 and option10, check option5, and leave option15 invisible and
                        // disabled.
                        switch (i){
                            case 0:
                                option0.setText(answers.get(i).toString());
                                option0.setEnabled(true);
                                option0.setVisibility(View.VISIBLE);
                                // Checking a button here also fires its own listener, which stores
                                // the same index again.
                                if (i == selectedOption)
                                    option0.setChecked(true);
                                break;

                            case 1:
                                option5.setText(answers.get(i).toString());
                                option5.setEnabled(true);
                                option5.setVisibility(View.VISIBLE);
                                if (i == selectedOption)
                                    option5.setChecked(true);
                                break;

                            case 2:
                                option10.setText(answers.get(i).toString());
                                option10.setEnabled(true);
                                option10.setVisibility(View.VISIBLE);
                                if (i == selectedOption)
                                    option10.setChecked(true);
                                break;

                            case 3:
                                option15.setText(answers.get(i).toString());
                                option15.setEnabled(true);
                                option15.setVisibility(View.VISIBLE);
                                if (i == selectedOption)
                                    option15.setChecked(true);
                                break;

                            default:
                                break;
                        }
                    }
                    // The group is made visible only when at least one answer exists.
                    answersGroup.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                System.out.println("Answers : " + answers);
                e.printStackTrace();
            }
        }

        if (questionText != null) {
            try {
                // The trimmed question replaces the layout text. A blank value keeps the layout's
                // own text, and a missing key or a different data type shows the error text
                // instead.
                String value = ((CcxDashboardRowItem)data).getRowObject().get("question").toString();

                if(value != null && !value.trim().isEmpty()) {
                    String question = value.trim();

                    questionText.setText(question);
                    questionText.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
                }
            } catch (Exception e) {
                questionText.setText("Question : Error ");
            }
        }

        // Attached only after saved answers are checked, so restoring them does not fire this
        // group listener.
        if(answersGroupChangeListener != null && answersGroup != null)
            answersGroup.setOnCheckedChangeListener(answersGroupChangeListener);

        return row;
    }

    /**
     * Must be called before rows are built for them to pick the listener up.
     */
    public void setAnswersGroupChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        this.answersGroupChangeListener = listener;
    }
}
