/*
 * Shows the monitored members as a list of dashboard rows, one per entry in the shared CcxGlobals
 * member list, each with a row layout, device icon and battery icon derived from that member's
 * device model and charge value. The action bar opens the add-member screen and the contact's
 * profile, and a bottom-sheet dialog of member options passes each chosen id through getIntent to
 * pick the activity to start. The permissions option opens a form instead, which grants or revokes
 * a phone number's access to the selected member by building a query string for
 * SetContactPermissionTask. That task posts the string off the UI thread, then reads the JSON
 * reply on the UI thread, shows the outcome as a toast and hides the progress bar. Member data,
 * the selected member and the contact number are read from the CcxGlobals singleton, while items
 * backs the list adapter.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.CcxDashboardEntryAdapter;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.CcxDashboardRowItem;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxDashboardSubsectionItem;
import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.cocosw.bottomsheet.BottomSheet;
import com.cocosw.bottomsheet.BottomSheetHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a ListActivity, so the ListView with id android.R.id.list receives the adapter and row
 * clicks, and also as an OnItemClickListener whose clicks are routed through getIntent.
 */
public class ContactMembersActivity extends ListActivity implements AdapterView.OnItemClickListener {
    // fields
    private static final String TAG = "ContactMembersAct";
    private static final int PHONE_CALL_REQUEST = 0;
    private static int PHONE_CALL_PERMISSION;

    private static final int REQUEST_FINE_LOCATION = 0;
    private ListView list;
    private CcxDashboardEntryAdapter adapter;
    private View.OnLongClickListener memberAdditionalMenuListener;
    private ProgressBar mProgressView;
    private Activity currentActivity;
    private Context mContext;
    private SetContactPermissionTask setContactPermissionTask;

    private boolean mProgressShow = false;
    /**
     * Rows shown by the adapter; setItems replaces this list with a fresh one on each call.
     */
    private ArrayList<iCcxDashboardSubsectionItem> items = new ArrayList<iCcxDashboardSubsectionItem>();
    private BottomSheet sheet;
    private TextView textviewTitle;

    /**
     * Public and static, so any code can set it, and the value outlives any single instance of
     * this activity.
     */
    public static Fragment INVOKE_FRAGMENT;
    private static final String IMAGE_CACHE_DIR = "thumbs";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_members);

        // Both fields hold this activity, so the inner listeners and the task can reach it as a
        // Context or an Activity.
        mContext = this;
        currentActivity = this;

        mProgressView = (ProgressBar) findViewById(R.id.progressbar);

        list = (ListView) findViewById(android.R.id.list);
        if (list != null) {
            // Scrolling cache is turned off for the member list before any rows are bound.
            list.setScrollingCacheEnabled(false);
            list.smoothScrollBy(0, 0);
        }

        // The custom action bar is built from a layout titled "Members"; every icon lookup below
        // sits under the null check, so a missing bar simply leaves the icons without handlers.
        ActionBar actionBar = CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, "Members");
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);

            ImageView genericIcon = actionBar.getCustomView().findViewById(R.id.generic_icon);
            if (genericIcon != null) {
                // The generic icon is turned into an add button that opens
                // MemberAndDeviceActivity.
                genericIcon.setImageResource(R.drawable.add);
                genericIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ContactMembersActivity.this, MemberAndDeviceActivity.class);
                        startActivity(intent);
                    }
                });
            }

            ImageView hamburgerIcon = actionBar.getCustomView().findViewById(R.id.hamburger_menu_icon);
            if (hamburgerIcon != null) {
                hamburgerIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the digits of the stored contact number are compared, and
                        // contains() means a match anywhere in the digit string is enough, so a
                        // longer number holding one of the three fixed numbers also opens
                        // DeviceActivity.
                        String contactMobileNumber = Utilities.getMobileNumberDigits(CcxGlobals.getInstance().getContactMobileNumber());
                        if (contactMobileNumber.contains("5550100001") || contactMobileNumber.contains("5550100002") || contactMobileNumber.contains("5550100003")) {
                            Intent intent = new Intent(ContactMembersActivity.this, DeviceActivity.class);
                            ContactMembersActivity.this.startActivity(intent);
                        } else {
                            // The global fragment is set before MemberFragmentActivity is started,
                            // so it is already in place when that activity is created.
                            CcxGlobals.INVOKE_FRAGMENT = new ContactProfileFragment();
                            Intent intent = new Intent(view.getContext(), MemberFragmentActivity.class);
                            view.getContext().startActivity(intent);
                        }
                    }
                });
            }
        }

        // Items must be built before the adapter, because the adapter is constructed around this
        // list.
        setItems();
        adapter = new CcxDashboardEntryAdapter(this, items);
        adapter.setHasAdditionalMenu(true);
        // Passes memberAdditionalMenuListener, which this activity never assigns, so the adapter
        // receives whatever that field holds at this point.
        adapter.setMemberAdditionalMenuListener(memberAdditionalMenuListener);
        adapter.setLineDrawableResourceId(R.drawable.horizontal_divider_dotted);
        adapter.setViewHolder(new CcxDashboardListViewHolder(this));
        setListAdapter(adapter);

        // A PhoneCall bound to this activity is registered globally, replacing any one registered
        // before.
        CcxGlobals.getInstance().setPhoneCall(new PhoneCall(mContext, this));
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Section headers are skipped, so only real member rows are cast to CcxDashboardRowItem
        // and announced by username in a toast.
        if (!items.get(position).isSection()) {
            CcxDashboardRowItem dashboardRowItem = (CcxDashboardRowItem)items.get(position);
            Toast.makeText(this, "You clicked " + dashboardRowItem.getValue("username"), Toast.LENGTH_SHORT).show();
        }
        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Builds, shows and returns a dark bottom sheet titled with the selected member's username and
     * filled from menu_member_option; the args bundle is not read.
     */
    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        sheet = new BottomSheet.Builder(this, R.style.BotttomSheetTheme).icon(R.drawable.user_icon).title(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username")).sheet(R.menu.menu_member_option).darkTheme().listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Each choice goes through getIntent, so nothing starts unless the value equals
                // one of the ids handled there, and the permissions id opens its own dialog and
                // returns null.
                Intent intent = getIntent(which);
                if (intent != null) {
                    startActivity(intent);
                }
            }
        }).build();
        sheet.show();
        // Dim amount and blur are applied after show(), using the window of the sheet that is
        // already displayed.
        WindowManager.LayoutParams layoutParams = sheet.getWindow().getAttributes();
        layoutParams.dimAmount = 0.8f;
        sheet.getWindow().setAttributes(layoutParams);
        sheet.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        return this.sheet;
    }


    /**
     * Wraps the title in a plain-text ACTION_SEND intent and lets BottomSheetHelper build a share
     * sheet from it.
     */
    private BottomSheet.Builder getShareActions(String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, title);
        return BottomSheetHelper.shareAction(this, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Uses the clicked view's id, not the position, as the menu id.
        Intent intent = getIntent(view.getId());
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Maps a member-option id to the activity that handles it, or returns null for the permissions
     * id and for any id not listed. For example, R.id.geo_fence gives an intent for
     * MemberGeoFenceActivity.
     */
    private Intent getIntent(int resId) {
        Intent intent = null;
        switch (resId) {
            case R.id.adl_assessment: {
                intent = new Intent(this, AdlAssessmentActivity.class);
                break;
            }
            case R.id.change_device: {
                intent = new Intent(this, MemberPhotoUploadActivity.class);
                break;
            }
            case R.id.change_picture: {
                intent = new Intent(this, MemberPhotoUploadActivity.class);
                break;
            }
            case R.id.cognitive_assessment: {
                intent = new Intent(this, CognitiveAssessmentActivity.class);
                break;
            }
            case R.id.delete_member: {
                intent = new Intent(this, MemberDeleteConfirmActivity.class);
                break;
            }
            case R.id.device_config: {
                intent = new Intent(this, DeviceConfigurationActivity.class);
                break;
            }
            case R.id.geo_fence: {
                intent = new Intent(this, MemberGeoFenceActivity.class);
                break;
            }
            case R.id.live_health_monitor: {
                intent = new Intent(this, LiveHealthMonitorActivity.class);
                break;
            }
            // Opens a modal update/revoke/cancel form. setCancelable(false) keeps it from being
            // dismissed by back or outside taps, so only its buttons close it.
            case R.id.permissions: {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                View customView = getLayoutInflater().inflate(R.layout.ccx_alert_two_fields_update_revoke_cancel, null);
                alertDialog.setView(customView);
                alertDialog.setCancelable(false);

                final AlertDialog dialog = alertDialog.create();
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.dimAmount = 0.4f;
                dialog.getWindow().setAttributes(layoutParams);
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                // The views inside the custom layout are found after show(), because AlertDialog
                // installs its content when it is first shown; each lookup is still null-checked.
                dialog.show();

                TextView alertTitle = (TextView) dialog.findViewById(R.id.alert_title);
                TextView alertMessage = (TextView) dialog.findViewById(R.id.alert_message);
                Button mButtonOK = (Button) dialog.findViewById(R.id.btn_positive);
                Button mButtonYes = (Button) dialog.findViewById(R.id.btn_negative);
                Button mButtonNo = (Button) dialog.findViewById(R.id.btn_cancel);

                final EditText userInput = (EditText) dialog.findViewById(R.id.edit_field);
                TextView editTitleField = (TextView) dialog.findViewById(R.id.edit_title_field);

                final RadioGroup radio_group = (RadioGroup) dialog.findViewById(R.id.radio_group);
                final RadioButton option1Button = (RadioButton) dialog.findViewById(R.id.option1);
                final RadioButton option2Button = (RadioButton) dialog.findViewById(R.id.option2);
                final RadioButton option3Button = (RadioButton) dialog.findViewById(R.id.option3);

                if (userInput != null) {
                    userInput.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                    // Input is limited to 15 characters and uses the phone keyboard, but typed
                    // characters are not filtered, so the click handlers check the text again.
                    userInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
                    userInput.setInputType(InputType.TYPE_CLASS_PHONE);
                }

                if (alertTitle != null) {
                    alertTitle.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                    alertTitle.setText(getResources().getString(R.string.SetExtPhoneNoHeading));
                }

                if (alertMessage != null) {
                    alertMessage.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                    alertMessage.setText(getResources().getString(R.string.SetExtPhoneNoMessage));
                }

                if (editTitleField != null) {
                    editTitleField.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                    editTitleField.setText(getResources().getString(R.string.SetExtPhoneNoFieldTitle));
                }

                // The three roles are relabelled here; option1 (Doctor) is checked by default, so
                // the role is "10" unless the user changes the selection.
                if (radio_group != null) {
                    radio_group.setVisibility(View.VISIBLE);
                    radio_group.setEnabled(true);

                    if (option1Button != null) {
                        option1Button.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                        option1Button.setText("Doctor");
                        option1Button.setVisibility(View.VISIBLE);
                        option1Button.setEnabled(true);
                        option1Button.setChecked(true);
                    }

                    if (option2Button != null) {
                        option2Button.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                        option2Button.setText("CareGiver");
                        option2Button.setVisibility(View.VISIBLE);
                        option2Button.setEnabled(true);
                        option2Button.setChecked(false);
                    }

                    if (option3Button != null) {
                        option3Button.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                        option3Button.setText("Primary");
                        option3Button.setVisibility(View.VISIBLE);
                        option3Button.setEnabled(true);
                        option3Button.setChecked(false);
                    }
                }

                if (mButtonOK != null) {
                    mButtonOK.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                    mButtonOK.setText(getResources().getText(R.string.permit));

                    // Permit validates the number, picks a role, and posts a grant request with
                    // status=1.
                    mButtonOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean isValid = false;
                            String mobileNumber = userInput.getText().toString();
                            // Defaults mean CareGiver, or no selection, sends role=11 with
                            // isprimary=false.
                            String userContact = "11";
                            Boolean isPrimary = false;
                            if (mobileNumber != null) {
                                mobileNumber = mobileNumber.trim();
                                // A number passes only if it is non-blank after trimming, holds
                                // only digits and '+', and starts with "00". For example,
                                // "0044123456789" passes, while "+44123456789" and "44123456789"
                                // are rejected. The field is capped at 15 characters.
                                if (!mobileNumber.isEmpty() && mobileNumber.matches("[0-9+]+") && mobileNumber.startsWith("00")) {
                                    isValid = true;
                                }
                            }

                            if (isValid) {
                                // Only option1 and option3 change the defaults: Doctor sets role
                                // "10", and Primary keeps role "11" but sets isprimary to true.
                                switch(radio_group.getCheckedRadioButtonId()) {
                                    case R.id.option1:
                                        userContact = "10";
                                        break;
                                    case R.id.option3:
                                        isPrimary = true;
                                        break;
                                }

                                // The request is sent only when a member is selected; otherwise
                                // nothing is posted, yet the dialog still closes below.
                                if (CcxGlobals.getInstance().getSelectedMemberUserId() != null && ! CcxGlobals.getInstance().getSelectedMemberUserId().isEmpty()) {
                                    // For Doctor and "0044123456789" the body reads
                                    // mn=0044123456789&userid=<selected
                                    // id>&status=1&role=10&isprimary=false&override=TRUE.
                                    StringBuffer requestBody = new StringBuffer("");
                                    requestBody.append("mn=").append(mobileNumber).append("&");
                                    requestBody.append("userid=").append(CcxGlobals.getInstance().getSelectedMemberUserId()).append("&");
                                    requestBody.append("status=1").append("&");
                                    requestBody.append("role=").append(userContact).append("&");
                                    requestBody.append("isprimary=").append(isPrimary).append("&");
                                    requestBody.append("override=TRUE");

                                    setContactPermissionTask = new ContactMembersActivity.SetContactPermissionTask(requestBody.toString());
                                    setContactPermissionTask.execute((Void) null);
                                }

                                // Closes the form as soon as the request is started, before any
                                // reply arrives; on invalid input it stays open and shows a toast
                                // instead.
                                dialog.cancel();
                            } else {
                                Toast.makeText(mContext, "Mobile Number is empty or invalid...", Toast.LENGTH_SHORT).show();
                            }
                        };
                    });
                }

                if (mButtonYes != null) {
                    mButtonYes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                    mButtonYes.setText(getResources().getText(R.string.revoke));

                    // The negative button, labelled revoke, uses the same number check but sends
                    // status=0 and no role or primary fields.
                    mButtonYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            boolean isValid = false;
                            String mobileNumber = userInput.getText().toString();
                            if (mobileNumber != null) {
                                mobileNumber = mobileNumber.trim();
                                if (!mobileNumber.isEmpty() && mobileNumber.matches("[0-9+]+") && mobileNumber.startsWith("00")) {
                                    isValid = true;
                                }
                            }

                            if (isValid) {
                                if (CcxGlobals.getInstance().getSelectedMemberUserId() != null && ! CcxGlobals.getInstance().getSelectedMemberUserId().isEmpty()) {
                                    StringBuffer requestBody = new StringBuffer("");
                                    requestBody.append("mn=").append(mobileNumber).append("&");
                                    requestBody.append("userid=").append(CcxGlobals.getInstance().getSelectedMemberUserId()).append("&");
                                    // For "0044123456789" the body reads
                                    // mn=0044123456789&userid=<selected
                                    // id>&status=0&override=TRUE.
                                    requestBody.append("status=0").append("&");
                                    requestBody.append("override=TRUE");

                                    setContactPermissionTask = new ContactMembersActivity.SetContactPermissionTask(requestBody.toString());
                                    setContactPermissionTask.execute((Void) null);
                                }

                                dialog.cancel();
                            } else {
                                Toast.makeText(mContext, "Mobile Number is empty or invalid...", Toast.LENGTH_SHORT).show();
                            }
                        };
                    });
                }

                if (mButtonNo != null) {
                    mButtonNo.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
                    mButtonNo.setText(getResources().getText(R.string.cancel));

                    mButtonNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel just closes the form without sending anything.
                            dialog.cancel();
                        };
                    });
                }
                // Leaves intent null, so callers start no activity for this option.
                break;
            }
            case R.id.read_health_vitals: {
                intent = new Intent(this, LiveHealthMonitorActivity.class);
                break;
            }
        }

        return intent;
    }

    /**
     * Reads the checked state of the clicked radio button without using the result.
     */
    public void onRadioButtonClicked(View view) {
        ((RadioButton) view).isChecked();
    }

    /**
     * Rebuilds items from the CcxGlobals member list, taking each row's data from
     * getMembersLatestDetails at the same index.
     */
    private void setItems() {
        CcxDashboardRowItem tempItem;

        items = new ArrayList<iCcxDashboardSubsectionItem>();

        for (int index = 0; index < CcxGlobals.getInstance().getMemberList().size(); index++) {
            // Each row wraps the latest-details record, and its device model chooses both the row
            // layout and the device icon.
            tempItem = new CcxDashboardRowItem(CcxGlobals.getInstance().getMembersLatestDetails(index));
            String deviceModel = tempItem.getValue("deviceModel");

            tempItem.setRowLayoutResourceId(getLayoutId(deviceModel));
            tempItem.setDeviceIconResourceId(Utilities.getDeviceIconResourceId(deviceModel));

            String chargePercent = tempItem.getValue("chargepercent").trim();
            // The value must be digits with an optional fraction, or a fraction alone; "87.5" and
            // ".5" pass, while "abc" or "" become "0".
            if (chargePercent == null || chargePercent.isEmpty() || !chargePercent.matches("[0-9]+\\.?[0-9]*|\\.[0-9]+")) {
                // A blank or non-numeric charge value falls back to 0.
                chargePercent = "0";
            }

            // The charge is truncated toward zero before the battery icon is chosen, so "87.9" is
            // looked up as 87.
            tempItem.setBatteryIconResourceId(Utilities.getBatteryIndicatorIconResourceId((int)Double.parseDouble(chargePercent)));

            // Inserting at index on a list that started empty always appends, so rows keep the
            // member list's order.
            items.add(index, tempItem);
        }
    }

    /**
     * Shows or hides the progress bar; when hidden it is GONE with a transparent background and is
     * neither enabled nor focusable.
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
     * Posts one permission change and reports the server's reply. The creator stores it in
     * setContactPermissionTask, and onPostExecute clears that field.
     */
    private class SetContactPermissionTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds any exception from the background call so it can be handled on the UI thread.
         */
        private Exception e = null;
        String result = null;

        String param = null;
        /**
         * The progress bar is shown from the constructor, on the thread that creates the task, and
         * shown again in onPreExecute.
         */
        SetContactPermissionTask(String param) {
            this.param =  param;
            showProgress(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgress(true);
        }

        /**
         * Runs off the UI thread: the parameters are appended as a query string to the
         * SetContactMember URL, which is then sent as a POST. Failures are caught and stored in e,
         * and the method returns true in every case.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean status = true;
            String url = getString(R.string.SetContactMember);

            try {
                // The parameters travel in the URL, not in a request body, since no body is passed
                // to executeWebService.
                url += "?" + this.param;
                System.out.println(url);
                result = Utilities.executeWebService(url, "POST", null, null, null, TAG);

            } catch (Exception ex) {
                e = ex;
            }
            return status;
        }

        /**
         * Runs on the UI thread and turns the reply into a toast; both catch blocks end normally,
         * so the progress bar is hidden on every path.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            setContactPermissionTask = null;

            try {
                // Rethrowing the stored exception sends it to the catch blocks below, which show
                // "Update Failed".
                if (e != null) {
                    throw e;
                }

                // A null reply throws NullPointerException and an empty one throws
                // StringIndexOutOfBoundsException; the general catch turns both into "Update
                // Failed".
                char ch = result.trim().charAt(0);

                // A reply starting with '[' is only parsed, so a valid array shows no toast, and a
                // malformed one lands in the JSONException catch.
                if (ch == '[') {
                    new JSONArray(result);
                } else {
                    JSONObject jObj = new JSONObject(result);

                    // An object with both errorId and message is treated as an error; any other
                    // object counts as success.
                    if (jObj.has("errorId") && jObj.has("message")) {
                        String errorId = jObj.getString("errorId");
                        String exception = jObj.getString("message");
                        if (exception != null && ! exception.isEmpty()) {
                            exception = exception.trim();
                            // Error "ES0002" sets the global new-user flag and shows no toast;
                            // other errors show the server's trimmed message.
                            if (errorId.equals("ES0002")) {
                                CcxGlobals.getInstance().setIsNewUser(true);
                            } else {
                                Toast.makeText(mContext, exception, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (! exception.startsWith("exceptions.managedexceptions")) {
                                Toast.makeText(mContext, "System Error : Update Failed. . .", Toast.LENGTH_LONG).show();
                            }
                        }

                    } else {
                        Toast.makeText(mContext, "Successfully updated. . .", Toast.LENGTH_LONG).show();

                    }
                }
            } catch (JSONException jsonException) {
                Toast.makeText(mContext, "Update Failed . . .", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(mContext, "Update Failed . . .", Toast.LENGTH_LONG).show();
            }

            showProgress(false);
        }

    }

    /**
     * Refills the adapter from the current global member list and sets FROM_ACTIVITY to
     * "DASHBOARD".
     */
    private void updateUIControls() {

        // Locks on the adapter so the clear, rebuild and refill steps are not interleaved with
        // other code that locks the same adapter.
        synchronized (adapter) {
            adapter.clear();

            // setItems swaps in a new items list, so the adapter is refilled with addAll instead
            // of relying on a shared list reference.
            setItems();
            adapter.addAll(items);
            adapter.notifyDataSetChanged();

            CcxGlobals.FROM_ACTIVITY = "DASHBOARD";
        }
    }

    /**
     * Maps a device model to its row layout by exact match after trimming. For example, " GT03 "
     * gives the pintrac row, "W2016" the demcare plus row, and "G06" the safestep row.
     */
    private static int getLayoutId(String deviceModel) {
        int resId=0;
        // A null model is treated as empty, so it falls through to the default demcare row.
        if (deviceModel == null) {
            deviceModel = "";
        }

        deviceModel = deviceModel.trim();

        if (deviceModel.equals("W2015")) {
            resId = R.layout.ccx_dashboard_demcare_plus_row;
        } else if (deviceModel.equals("W2016")) {
            resId = R.layout.ccx_dashboard_demcare_plus_row;
        } else if (deviceModel.equals("W03")) {
            resId = R.layout.ccx_dashboard_pintrac_row;
        } else if (deviceModel.equals("G06")) {
            resId = R.layout.ccx_dashboard_safestep_row;
        } else if (deviceModel.equals("C100")) {
            resId = R.layout.ccx_dashboard_demcare_row;
        } else if (deviceModel.equals("GT03")) {
            resId = R.layout.ccx_dashboard_pintrac_row;
        } else if (deviceModel.equals("GK03")) {
            resId = R.layout.ccx_dashboard_pintrac_row;
        } else if (deviceModel.equals("GW03")) {
            resId = R.layout.ccx_dashboard_pintrac_row;
        } else {
            // Any unlisted model, including C100, uses the plain demcare row.
            resId = R.layout.ccx_dashboard_demcare_row;
        }

        return resId;
    }

    /**
     * Decodes a drawable resource, cuts out its centre square and returns it as a circular
     * drawable.
     */
    private Drawable getRoundedBitmap(int resId){
        Bitmap originalImage = BitmapFactory.decodeResource(getResources(), resId);
        Bitmap roundedImage = null;
        // Crop the centre square before rounding
        if (originalImage.getWidth() >= originalImage.getHeight()){
            // For a 200x100 image the crop starts at x=100-50=50, y=0 and is 100x100; a 100x200
            // image gives x=0, y=50.
            roundedImage =  Bitmap.createBitmap(originalImage,
                    originalImage.getWidth() / 2 - originalImage.getHeight() / 2,
                    0,
                    originalImage.getHeight(),
                    originalImage.getHeight());
        } else {
            roundedImage =  Bitmap.createBitmap(originalImage,
                    0,
                    originalImage.getHeight() / 2 - originalImage.getWidth() / 2,
                    originalImage.getWidth(),
                    originalImage.getWidth());
        }
        RoundedBitmapDrawable rDrawable = RoundedBitmapDrawableFactory.create(getResources(), roundedImage);
        // A corner radius of half the square's side turns the square into a circle; a 100-pixel
        // square gets radius 50.
        rDrawable.setCornerRadius(roundedImage.getWidth() / 2);
        rDrawable.setAntiAlias(true);
        return rDrawable;
    }

    /**
     * Up navigation finishes the stored global fragment activity and this activity, then ends the
     * whole process with System.exit(0), so the return value is never used.
     */
    @Override
    public boolean onNavigateUp() {
        CcxGlobals.getInstance().getFragmentActivity().finish();
        finish();
        System.exit(0);
        return true;
    }


}
