/*
 * Lets the user pick one day and returns it to the calling activity through the static
 * selectedDate field, not through a result Intent. onCreate clears that field, findViewsById wires
 * the read-only text field and the two buttons, and setDateTimeField builds the DatePickerDialog
 * that a tap on the text field opens. Picking in the dialog only updates the displayed text. The
 * select button copies the dialog's day, month and year into selectedDate and finishes with
 * RESULT_OK, while cancel nulls it and finishes with RESULT_CANCELED.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker;

import android.app.Activity;
import android.app.DatePickerDialog;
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

public class CcxDatePicker extends Activity implements OnClickListener {

    private EditText selectedDateEtxt;
    private Button btnSelect, btnCancel;
    private SimpleDateFormat dateFormatter;

    private DatePickerDialog selectedDatePickerDialog;

    /**
     * Shared with the caller, which should read it after RESULT_OK; null means no date was chosen.
     */
    public static Calendar selectedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_datepicker_dialog);

        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        // Cleared on every creation so a value left from an earlier visit is not taken as a new
        // pick.
        selectedDate = null;

        // Runs before setDateTimeField, which registers a listener on the text field found here.
        findViewsById();
        setDateTimeField();
    }

    private void findViewsById() {
        Calendar calendar = Calendar.getInstance();
        Calendar maxCalendar = Calendar.getInstance();

        selectedDateEtxt = (EditText) findViewById(R.id.etxt_selecteddate);
        // TYPE_NULL keeps the soft keyboard away, so the date changes only through the dialog.
        selectedDateEtxt.setInputType(InputType.TYPE_NULL);
        selectedDateEtxt.setText(Utilities.DD_MM_YYYY_SLASH.format(calendar.getTime()));
        selectedDateEtxt.requestFocus();

        btnSelect = (Button) findViewById(R.id.ebtn_select);
        btnSelect.setFocusable(true);
        btnSelect.setClickable(true);
        btnSelect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts from the current instant, so the time-of-day fields keep their present
                // values. The date is read from the dialog's DatePicker, not from the text field.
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
                // monthOfYear is zero-based like Calendar.MONTH, so it passes through unchanged; 0
                // is January.
                newDate.set(year, monthOfYear, dayOfMonth);
                selectedDateEtxt.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onClick(View view) {
        // The dialog starts on the date that was current when setDateTimeField ran, until the user
        // changes it.
        selectedDatePickerDialog.show();
    }

    @Override
    public boolean onNavigateUp() {
        // Shows the field's current text before the default up navigation runs.
        Toast.makeText(this, selectedDateEtxt.getText(), Toast.LENGTH_LONG).show();
        return super.onNavigateUp();
    }
}
