/*
 * Lets the user pick a month and year and returns it to the caller through the static selectedDate
 * field. Its layout, buttons and result handling follow the single-date picker. Here the display
 * format is month-name-and-year, and the dialog's day spinner is hidden when the platform's picker
 * exposes one. The select button still reads the day from the picker, so selectedDate carries
 * whatever day the picker holds, which is today's day of month unless it was changed before being
 * hidden.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CcxMonthPicker extends Activity implements OnClickListener {

    private EditText selectedDateEtxt;
    private Button btnSelect, btnCancel;
    private SimpleDateFormat dateFormatter;

    private DatePickerDialog selectedDatePickerDialog;

    /**
     * Null after creation and after cancel; set to the picked date only by the select button.
     */
    public static Calendar selectedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datepicker_dialog);

        // With Locale.US, MMM yields the English three-letter month abbreviation, directly
        // followed by the four-digit year.
        dateFormatter = new SimpleDateFormat("MMMyyyy", Locale.US);
        selectedDate = null;

        findViewsById();
        setDateTimeField();
    }

    private void findViewsById() {
        Calendar calendar = Calendar.getInstance();
        Calendar maxCalendar = Calendar.getInstance();

        selectedDateEtxt = (EditText) findViewById(R.id.etxt_selecteddate);
        selectedDateEtxt.setInputType(InputType.TYPE_NULL);
        // Initial text uses Utilities.MMMYYYY, while later picks use dateFormatter.
        selectedDateEtxt.setText(Utilities.MMMYYYY.format(calendar.getTime()));
        selectedDateEtxt.requestFocus();

        btnSelect = (Button) findViewById(R.id.ebtn_select);
        btnSelect.setFocusable(true);
        btnSelect.setClickable(true);
        btnSelect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Keeps the current time of day; only the date fields are taken from the dialog's
                // picker.
                Calendar temp = Calendar.getInstance();
                temp.set(Calendar.DAY_OF_MONTH, selectedDatePickerDialog.getDatePicker().getDayOfMonth());
                temp.set(Calendar.MONTH, selectedDatePickerDialog.getDatePicker().getMonth());
                temp.set(Calendar.YEAR, selectedDatePickerDialog.getDatePicker().getYear());

                selectedDate = temp;

                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        btnCancel = (Button) findViewById(R.id.ebtn_cancel);
        btnCancel.setFocusable(true);
        btnCancel.setClickable(true);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedDate = null;
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void setDateTimeField() {
        selectedDateEtxt.setOnClickListener(this);

        Calendar newCalendar = Calendar.getInstance();
        selectedDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // The day argument is applied too, but with dd absent from the format it does not
                // change the text shown.
                newDate.set(year, monthOfYear, dayOfMonth);
                selectedDateEtxt.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // Hide the day spinner so only month and year can be picked
        int day = Resources.getSystem().getIdentifier("day", "id", "android");
        // getIdentifier returns 0 when no system "day" id exists. In that case, or when the
        // picker's current layout has no such view, the lookup yields null.
        View dayPickerView = selectedDatePickerDialog.getDatePicker().findViewById(day);
        // Without this check, a picker style that lacks the day spinner would crash here; instead
        // the day simply stays visible.
        if (dayPickerView != null) {
            dayPickerView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Every click registered with this activity opens the same dialog, so no view check is
        // needed.
        selectedDatePickerDialog.show();
    }

    @Override
    public boolean onNavigateUp() {
        // Shows the field's current month-and-year text before the default up navigation.
        Toast.makeText(this, selectedDateEtxt.getText(), Toast.LENGTH_LONG).show();
        return super.onNavigateUp();
    }
}
