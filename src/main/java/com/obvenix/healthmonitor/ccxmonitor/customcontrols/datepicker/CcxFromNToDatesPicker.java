/*
 * Lets the user pick a start day and an end day and returns them to the caller through the static
 * selectedFromDate and selectedToDate fields. Two read-only text fields each open their own
 * DatePickerDialog, and the activity's onClick tells them apart by view identity. Each dialog's
 * date-set callback updates only its own text field. The select button reads both dialogs' pickers
 * into the static fields and finishes with RESULT_OK. Cancel nulls both and finishes with
 * RESULT_CANCELED. onNavigateUp replaces any null field with the current time, so a caller leaving
 * this way sees non-null values.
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

import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CcxFromNToDatesPicker extends Activity implements OnClickListener {

    private EditText fromDateEtxt, toDateEtxt;
    private Button btnSelect, btnCancel;
    private SimpleDateFormat dateFormatter;

    private DatePickerDialog fromDatePickerDialog;
    private DatePickerDialog toDatePickerDialog;

    /**
     * Written only by this activity and read by the caller after it finishes; both are null until
     * select or up navigation sets them.
     */
    public static Calendar selectedFromDate, selectedToDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fromto_datepicker_dialog);

        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        // Both are cleared on creation so values from an earlier visit are not reused.
        selectedFromDate = null; selectedToDate = null;

        // Must precede setDateTimeField, which attaches click listeners to the text fields found
        // here.
        findViewsById();
        setDateTimeField();
    }

    private void findViewsById() {
        Calendar calendar = Calendar.getInstance();
        Calendar maxCalendar = Calendar.getInstance();

        fromDateEtxt = (EditText) findViewById(R.id.etxt_fromdate);
        fromDateEtxt.setInputType(InputType.TYPE_NULL);
        fromDateEtxt.setText(Utilities.DD_MM_YYYY_SLASH.format(calendar.getTime()));
        fromDateEtxt.requestFocus();

        toDateEtxt = (EditText) findViewById(R.id.etxt_todate);
        toDateEtxt.setInputType(InputType.TYPE_NULL);
        // Both fields start out showing today, matching the date each dialog opens on.
        toDateEtxt.setText(Utilities.DD_MM_YYYY_SLASH.format(maxCalendar.getTime()));

        btnSelect = (Button) findViewById(R.id.ebtn_select);
        btnSelect.setFocusable(true);
        btnSelect.setClickable(true);
        btnSelect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Time-of-day fields keep the current values; only day, month and year come from
                // the from-dialog's picker.
                Calendar temp = Calendar.getInstance();
                temp.set(Calendar.DAY_OF_MONTH, fromDatePickerDialog.getDatePicker().getDayOfMonth());
                temp.set(Calendar.MONTH, fromDatePickerDialog.getDatePicker().getMonth());
                temp.set(Calendar.YEAR, fromDatePickerDialog.getDatePicker().getYear());
                selectedFromDate = temp;

                // A fresh instance is needed so the to-date does not overwrite the Calendar
                // already stored in selectedFromDate.
                temp = Calendar.getInstance();
                temp.set(Calendar.DAY_OF_MONTH, toDatePickerDialog.getDatePicker().getDayOfMonth());
                temp.set(Calendar.MONTH, toDatePickerDialog.getDatePicker().getMonth());
                temp.set(Calendar.YEAR, toDatePickerDialog.getDatePicker().getYear());
                selectedToDate = temp;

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
                selectedFromDate = null;
                selectedToDate = null;

                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private void setDateTimeField() {
        fromDateEtxt.setOnClickListener(this);
        // Both fields share the activity as listener, so onClick must check which one was tapped.
        toDateEtxt.setOnClickListener(this);

        Calendar newFromDateCalendar = Calendar.getInstance();
        fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                fromDateEtxt.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newFromDateCalendar.get(Calendar.YEAR), newFromDateCalendar.get(Calendar.MONTH), newFromDateCalendar.get(Calendar.DAY_OF_MONTH));

        // Also starts on today, from the same Calendar as the from-dialog, so the two dates are
        // equal until one is changed.
        toDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                toDateEtxt.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newFromDateCalendar.get(Calendar.YEAR), newFromDateCalendar.get(Calendar.MONTH), newFromDateCalendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Compared by reference, because the same listener instance serves both fields. A tap on
        // any other view opens nothing.
        if(view == fromDateEtxt) {
            fromDatePickerDialog.show();
        } else if(view == toDateEtxt) {
            toDatePickerDialog.show();
        }
    }

    @Override
    public boolean onNavigateUp() {
        // Falls back to the current instant for either date still null, such as when select was
        // never pressed.
        if(selectedFromDate == null)
            selectedFromDate = Calendar.getInstance();

        if(selectedToDate == null)
            selectedToDate = Calendar.getInstance();

        return super.onNavigateUp();
    }
}
