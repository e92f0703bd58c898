/*
 * Builds one row per list position from the entity value stored under that position's number, with
 * a CognitiveAssessmentActivity as the hosting context. Rows are inflated fresh each time.
 * Question text passes through getReplacedText, which maps a placeholder key to a number fixed per
 * holder, the member's age, the stored date of birth, parts of today's date or a fixed word.
 * Answer buttons write the chosen index back to the activity and read it again when the row is
 * rebuilt, so answers survive scrolling.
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

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxDashboardSubsectionItem;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxSubsectionListHolder;
import com.obvenix.healthmonitor.ccxmonitor.entity.Entity;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Calendar;

/**
 * Shows each entry either as a subheader, when it starts with TITLE, or as a question whose first
 * %KEY% placeholder is filled in, with the four answer options that record the answer in the
 * CognitiveAssessmentActivity by list position.
 */
public class CcxCognitveQuestionsListViewHolder implements iCcxSubsectionListHolder {
    private LayoutInflater vi;
    private TextView questionText = null;
    private Context context;
    /**
     * Drawn once per holder, so every %RNDNUM% row built by the same holder shows the same number.
     */
    public final int randomNumber = (int)(Math.random() * 9000) + 1000; // 1000-9999
    public int age = 0;
    /**
     * Returned as is for %DOB%, and stays empty unless a caller assigns it.
     */
    public String dob = "";

    public CcxCognitveQuestionsListViewHolder (Context context) {
        this.context=context;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View setViewObjects(Activity context, View view, int rowID, iCcxDashboardSubsectionItem section, Entity data, int position, boolean rowSelected, View.OnLongClickListener lListener) {
        // Entries are looked up by the position as a string; for example, position 3 reads key
        // "3".
        String value = data.getValue(""+position);

        if(value != null)
            value = value.trim();
        View row = null;

        // check the current content and redirect to correct resource layout to handle it
        if (value != null && value.toUpperCase().startsWith("TITLE")) {
            row = vi.inflate(R.layout.ccx_list_subheader_line, null);

            if ((questionText = (TextView) row.findViewById(R.id.list_subtitle)) != null) {
                try {
                    // Strips a leading TITLE in any case, then an optional colon and spaces:
                    // "Title: Memory" becomes "Memory".
                    String title = value.replaceFirst("(?i)^TITLE:?\\s*", "");
                    questionText.setText(title);
                    questionText.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
                } catch (Exception e) {
                    questionText.setText("Question : Error ");
                }
            }
        } else {
            row = vi.inflate(rowID, null);

            if ((questionText = (TextView) row.findViewById(R.id.question)) != null) {
                try {
                    String value_text = data.getValue(""+position);

                    if (value_text != null && !value_text.trim().isEmpty()) {
                        String question = value_text.trim();
                        // check if any bindable option is present this and do something about it.
                        if(question.toUpperCase().contains("%") && question.indexOf("%", question.indexOf("%") + 1) != -1) {
                            // A key needs at least two % signs, and only the first %...% pair is
                            // used. replaceAll then swaps every copy of that key and leaves any
                            // other key as typed, while an unknown key becomes empty text.
                            // Example: "Repeat %RNDNUM% now" gives key %RNDNUM% and, with
                            // randomNumber 4821, "Repeat 4821 now".
                            int pos_start = question.indexOf("%");
                            pos_start++;
                            int pos_end = question.indexOf("%",pos_start);
                            String binding_key = "%"+question.substring(pos_start, pos_end)+"%";
                            // get replacement text
                            String replacement = getReplacedText(binding_key);
                            // do the replacing
                            question = question.replaceAll(binding_key, replacement);
                        }
                        questionText.setText(question);
                        questionText.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
                    }
                } catch (Exception e) {
                    questionText.setText("Question : Error ");
                }
            }

            // Only the question layout holds an answer group, so title rows skip this part.
            RadioGroup answersGroup = (RadioGroup) row.findViewById(R.id.answers_group);
            if (answersGroup != null) {
                // The cast requires the hosting activity to be a CognitiveAssessmentActivity.
                final CognitiveAssessmentActivity assessment = (CognitiveAssessmentActivity) context;
                final int questionId = position;
                // Null when the question has no saved answer, so no button is checked.
                Integer selectedOption = assessment.getSelectedOption(questionId);
                int[] optionIds = {R.id.option0, R.id.option5, R.id.option10, R.id.option15};
                for (int i = 0; i < optionIds.length; i++) {
                    // Copied into a final so each listener keeps its own index.
                    final int option = i;
                    RadioButton optionButton = (RadioButton) row.findViewById(optionIds[i]);
                    // Each button reports its index, as on the ADL screen: option0 gives 0 ... option15 gives 3.
                    optionButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked)
                                assessment.setSelectedOption(questionId, option);
                        }
                    });
                    // A row built again shows its saved answer.
                    if (selectedOption != null && selectedOption == i)
                        optionButton.setChecked(true);
                }
                // Attached after the saved answer is restored, so restoring it does not recompute the score.
                answersGroup.setOnCheckedChangeListener(assessment.answersGroupChangeListener);
            }
        }

        return row;
    }

    /**
     * Keys match after trimming, and a null or unknown key yields empty text. Date keys format the
     * current time at the moment the row is built, so a row rebuilt after midnight shows the new
     * date.
     */
    private String getReplacedText(String bindAlias) {
        if(bindAlias == null)
            return "";

        switch(bindAlias.trim()) {
            case "%RNDNUM%":
                return ""+randomNumber;

            case "%AGE%":
                // Reads the activity's memberAge, which must be set before any %AGE% row is built.
                return ""+((CognitiveAssessmentActivity)context).memberAge.intValue();

            case "%DOB%":
                return dob;

            case "%WEEKDAY%":
                return Utilities.WEEKDAY.format(Calendar.getInstance().getTime());

            case "%DAY%":
                return Utilities.DAY.format(Calendar.getInstance().getTime());

            case "%MONTH%":
                return Utilities.MONTH.format(Calendar.getInstance().getTime());

            case "%YEAR%":
                return Utilities.YEAR.format(Calendar.getInstance().getTime());

            case "%PLACE%":
                return "Home";

            case "%JOB%":
                return "Care Giver";

            default:

                break;
        }

        return "";
    }
}
