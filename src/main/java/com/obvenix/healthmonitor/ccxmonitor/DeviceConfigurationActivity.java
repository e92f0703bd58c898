/*
 * Lets the user send remote commands and settings to the device of the member currently selected
 * in the CcxGlobals singleton, and shows that device's identifiers. onCreate gives each control
 * icon a click listener; most open a dimmed dialog that cannot be dismissed from outside, check
 * any typed value, build a query string of key=value pairs joined with '&', and start a
 * ConfigureDeviceTask against the DoRemoteOperation endpoint. onCreate also starts one
 * GetDeviceTask, which calls the GetDevice endpoint and writes the device's identifiers into the
 * details text. Both task types show the shared progress view through showProgress, report their
 * outcome by toast, and keep themselves in fields so that onDestroy can cancel any that are still
 * running. Most commands key on the selected device id; the SOS number command keys on the
 * selected user id instead.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigurationActivity extends FragmentActivity {
	private static final String TAG = "DeviceDetailsAct";
	/**
	 * Singleton that supplies the selected member's device id, user id and cached latest details.
	 * The click handlers read it when a button is pressed, so each command uses the selection as
	 * it is at that moment, not as it was when the screen opened.
	 */
	private CcxGlobals appGlobalValues = CcxGlobals.getInstance();
	private Context mContext;
	/**
	 * Shared progress overlay for both task types. It stays null until onCreate looks it up, and
	 * showProgress does nothing while it is null.
	 */
	private View mProgressView;
	private ImageFetcher mImageFetcher;
	private Bitmap bitmap;
	private ShareActionProvider mShareActionProvider;
	private MenuItem shareBtn;
	/**
	 * Shows the device name taken from the cached latest details, so it is filled before the
	 * network fetch returns.
	 */
	private TextView devicename;
	/**
	 * Receives the multi-line identifier summary that GetDeviceTask builds once its response
	 * arrives.
	 */
	private TextView device_details;
	/**
	 * Shows a bundled picture chosen by device model. It is not loaded from the network.
	 */
	private RecyclingImageView device_photo;
	private ImageButton btn_no;
	private TextView device_screen_header_text;
	private ImageView restart;
	private ImageView poweroff;
	private ImageView bluetooth;
	private ImageView lowbattery;
	private ImageView sosnumber;
	private ImageView stepcount_onoff;
	private ImageView serversettings;
	private ImageView language_timezone;
	private ImageView password;
	private ImageView updateinterval;
	private ImageView apn;
	private ImageView sossms;
	private ImageView find;
	private ImageView sim;
	/**
	 * The single details fetch started from onCreate. onPostExecute sets it back to null, and
	 * onDestroy cancels it only while it is still unfinished.
	 */
	private GetDeviceTask deviceTask = null;
	/**
	 * This holds the most recently started operation. Each start replaces it, and onPostExecute
	 * sets it back to null if it still holds that task.
	 */
	private ConfigureDeviceTask configureDeviceTask = null;

	/**
	 * Inflates the layout, then looks up each control icon by id and attaches its handler. Each id
	 * must exist in activity_device_configuration, because the result of findViewById is used
	 * without a null check. After the listeners it starts the details fetch, fills the header
	 * views from cached details and sets up the custom action bar.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_configuration);
		// Kept as a field so that the anonymous listeners and inner task classes can reach the
		// activity for typefaces, resources and toasts.
		mContext = this;
		// Restart uses a two-button confirm dialog. Only the positive button sends anything:
		// action=restart for the selected device.
		restart = (ImageView) findViewById(R.id.restart);
		restart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// get ccx_alert_yes_no window view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				// Inflated with no parent because the dialog window becomes its parent once the
				// builder installs it as the content view.
				View content = inflater.inflate(R.layout.ccx_alert_yesno_window, null);
				// Not cancelable, so the back key and taps outside do nothing. Only the dialog's
				// own buttons can close it, and each of them calls cancel().
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				// The window attributes are changed after create() and before show(). A dimAmount
				// of 0.4 on the 0 (no dimming) to 1 (opaque) scale darkens the screen behind the
				// dialog.
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				// show() has to come before the findViewById calls below, because an AlertDialog
				// installs its content views when it is first shown. The null checks that follow
				// keep a layout without one of these ids from crashing the handler.
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				Button no = (Button) ccxalert.findViewById(R.id.btn_negative);
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.RestartAlertHeading));
				}
				// set message
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.RestartMessage));
				}
				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The id is read at confirm time. For a device id of 123 the query
							// becomes "deviceid=123&action=restart".
							String deviceid = appGlobalValues.getSelectedMemberDeviceId();
							String param = new StringBuffer("deviceid=")
								.append(deviceid)
								.append("&action=")
								.append("restart")
								.toString();
							if(param != null) {
								configureDeviceTask = new ConfigureDeviceTask(param);
								configureDeviceTask.execute((Void)null);
							}
							// The dialog closes as soon as the task is started. The task keeps
							// running and reports its result by toast after the dialog is gone.
							ccxalert.cancel();
						}
					});
				}
				if (no != null) {
					no.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					//Cancel Alert Dialog
					no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// Power off follows the same confirm pattern as restart, but the positive button sends
		// action=shutdown.
		poweroff = (ImageView) findViewById(R.id.poweroff);
		poweroff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// get ccx_alert_yes_no window view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				View content = inflater.inflate(R.layout.ccx_alert_yesno_window, null);
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				Button no = (Button) ccxalert.findViewById(R.id.btn_negative);
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.PoweringOffAlertHeading));
				}
				// set message
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.PoweringOffMessage));
				}
				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String deviceid = appGlobalValues.getSelectedMemberDeviceId();
							// For a device id of 123 this yields "deviceid=123&action=shutdown".
							String param = new StringBuffer("deviceid=")
								.append(deviceid)
								.append("&action=")
								.append("shutdown")
								.toString();
							if(param != null) {
								configureDeviceTask = new ConfigureDeviceTask(param);
								configureDeviceTask.execute((Void)null);
							}
							ccxalert.cancel();
						}
					});
				}
				if (no != null) {
					no.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					//Cancel Alert Dialog
					no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// Bluetooth uses a three-button dialog: the positive button sends ap=ON, the negative
		// button sends ap=OFF, and the third button only closes the dialog.
		bluetooth = (ImageView) findViewById(R.id.bluetooth);
		bluetooth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// build alert dialog view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				// This layout provides a positive, a negative and a separate cancel button, and
				// the three-button handlers below rely on all three ids.
				View content = inflater.inflate(R.layout.ccx_alert_one_field_update_revoke_cancel, null);
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				// The negative button is relabelled and used as the "off" choice. It sends a
				// command, while btn_cancel is the one that only closes the dialog.
				Button neutral = (Button) ccxalert.findViewById(R.id.btn_negative);
				Button cancel = (Button) ccxalert.findViewById(R.id.btn_cancel);
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.BluetoothAlertHeading));
				}
				// set message
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.BluetoothMessage));
				}
				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setText(getResources().getString(R.string.on));
					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String deviceid = appGlobalValues.getSelectedMemberDeviceId();
							// For a device id of 123 this yields
							// "deviceid=123&action=SWITCH_ONOFF_BLUETOOTH&ap=ON".
							String param = new StringBuffer("deviceid=")
								.append(deviceid)
								.append("&action=")
								.append("SWITCH_ONOFF_BLUETOOTH")
								.append("&ap=")
								.append("ON")
								.toString();
							if(param != null) {
								configureDeviceTask = new ConfigureDeviceTask(param);
								configureDeviceTask.execute((Void)null);
							}
							ccxalert.cancel();
						}
					});
				}
				if (neutral != null) {
					neutral.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					neutral.setText(getResources().getText(R.string.off));
					neutral.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String deviceid = appGlobalValues.getSelectedMemberDeviceId();
							String param = new StringBuffer("deviceid=")
								.append(deviceid)
								.append("&action=")
								.append("SWITCH_ONOFF_BLUETOOTH")
								.append("&ap=")
								.append("OFF")
								.toString();
							if(param != null) {
								configureDeviceTask = new ConfigureDeviceTask(param);
								configureDeviceTask.execute((Void)null);
							}
							ccxalert.cancel();
						}
					});
				}
				if (cancel != null) {
					cancel.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					cancel.setText(getResources().getText(R.string.cancel));
					//Cancel Alert Dialog
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// The low battery alarm toggle uses the same three-button dialog. On sends ap=TRUE and off
		// sends ap=FALSE under action SET_SEND_LOW_BATTERY_ALARM.
		lowbattery = (ImageView) findViewById(R.id.lowbattery);
		lowbattery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// build alert dialog view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				View content = inflater.inflate(R.layout.ccx_alert_one_field_update_revoke_cancel, null);
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				Button neutral = (Button) ccxalert.findViewById(R.id.btn_negative);
				Button cancel = (Button) ccxalert.findViewById(R.id.btn_cancel);
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.LowBatteryAlertHeading));
				}
				// set message
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.LowBatteryMessage));
				}
				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setText(getResources().getText(R.string.on));
					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String deviceid = appGlobalValues.getSelectedMemberDeviceId();
							String param = new StringBuffer("deviceid=")
								.append(deviceid)
								.append("&action=")
								.append("SET_SEND_LOW_BATTERY_ALARM")
								.append("&ap=")
								.append("TRUE")
								.toString();
							if(param != null) {
								configureDeviceTask = new ConfigureDeviceTask(param);
								configureDeviceTask.execute((Void)null);
							}
							ccxalert.cancel();
						}
					});
				}
				if (neutral != null) {
					neutral.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					neutral.setText(getResources().getText(R.string.off));
					neutral.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String deviceid = appGlobalValues.getSelectedMemberDeviceId();
							String param = new StringBuffer("deviceid=")
								.append(deviceid)
								.append("&action=")
								.append("SET_SEND_LOW_BATTERY_ALARM")
								.append("&ap=")
								.append("FALSE")
								.toString();
							if(param != null) {
								configureDeviceTask = new ConfigureDeviceTask(param);
								configureDeviceTask.execute((Void)null);
							}
							ccxalert.cancel();
						}
					});
				}
				if (cancel != null) {
					cancel.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					cancel.setText(getResources().getText(R.string.cancel));
					//Cancel Alert Dialog
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// SOS numbers are entered as one comma-separated text field. Only this command sends the
		// selected user id rather than the device id.
		sosnumber = (ImageView) findViewById(R.id.sosnumber);
		sosnumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// build alert dialog view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				View content = inflater.inflate(R.layout.ccx_alert_one_field_update, null);
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				Button no = (Button) ccxalert.findViewById(R.id.btn_negative);
				//updateField
				final EditText valuefield = (EditText) ccxalert.findViewById(R.id.edit_field);
				final TextView valuefieldtitle = (TextView) ccxalert.findViewById(R.id.edit_title_field);

				if(valuefield != null){
					valuefield.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					// Input beyond 47 characters is rejected as it is typed or pasted. At this
					// limit, three 14-character numbers and their two commas (44 characters) fit,
					// but a fourth number (59 in total) does not.
					valuefield.setFilters(new InputFilter[] {new InputFilter.LengthFilter(47)});
					valuefield.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.SetSOSNumbersHeading));
				}
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.SetSOSNumbersMessage));
				}

				if (valuefieldtitle != null) {
					valuefieldtitle.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					valuefieldtitle.setText(getResources().getString(R.string.SetSOSNumbersFieldTitle));
				}

				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setText(getResources().getText(R.string.update));

					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Valid only if the trimmed text is non-empty and every
							// comma-separated part, after its own trim, is non-empty, at most 14
							// characters long and starts with "00". "0044123, 0049" passes, and
							// "0044,,0049" fails on the empty middle part. String.split drops
							// trailing empty strings, so "0044," yields a single part and passes.
							boolean valid = false;
							String value = valuefield.getText().toString();
							if(value != null && !value.isEmpty()){
								value = value.trim();
								if(!value.isEmpty()){
									String[] valueParts = value.split(",");
									boolean failed = false;
									// The loop stops at the first part that breaks a rule, and
									// valid is then set to the inverse of failed.
									for(int i=0;i<valueParts.length && !failed;i++){
										String subValue = valueParts[i].trim();
										if(subValue.isEmpty() || subValue.length() > 14 || !subValue.startsWith("00")){
											failed = true;
										}
									}
									valid = !failed;
								}
							}
							if(valid) {
								// With no selected user id, nothing is sent, yet the dialog still
								// closes below, because the cancel call sits outside this check.
								String userid = CcxGlobals.getInstance().getSelectedMemberUserId();
								if (userid != null && !userid.isEmpty()) {
									// The trimmed text goes into ap as typed, with any spaces
									// after its commas kept. Only its outer whitespace was
									// removed.
									String param = new StringBuffer("userid=")
										.append(CcxGlobals.getInstance().getSelectedMemberUserId())
										.append("&action=")
										.append("SET_SOS_NUMBER")
										.append("&ap=")
										.append(value)
										.toString();
									if (param != null) {
										configureDeviceTask = new ConfigureDeviceTask(param);
										configureDeviceTask.execute((Void)null);
									}
								}
								ccxalert.cancel();
							}
							else{
								// On invalid input the dialog stays open with its text, so the
								// user can correct it and press update again.
								Toast.makeText(mContext, "SOS Number invalid or empty...", Toast.LENGTH_SHORT).show();
							}

						}
					});
				}
				if (no != null) {
					no.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					no.setText(getResources().getText(R.string.cancel));
					//Cancel Alert Dialog
					no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// Server settings expects "address,port" in one field, and the two parts are checked
		// separately before sending.
		serversettings = (ImageView) findViewById(R.id.serversettings);
		serversettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// build alert dialog view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				View content = inflater.inflate(R.layout.ccx_alert_one_field_update, null);
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				Button no = (Button) ccxalert.findViewById(R.id.btn_negative);
				//updateField
				final EditText valuefield = (EditText) ccxalert.findViewById(R.id.edit_field);
				final TextView valuefieldtitle = (TextView) ccxalert.findViewById(R.id.edit_title_field);

				if(valuefield != null){
					// Input is capped at 30 characters, which bounds the combined address, comma
					// and port.
					valuefield.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30)});
					valuefield.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.SetServerIPHeading));
				}
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.SetServerIPMessage));
				}

				if (valuefieldtitle != null) {
					valuefieldtitle.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					valuefieldtitle.setText(getResources().getString(R.string.SetServerIPFieldTitle));
				}

				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setText(getResources().getText(R.string.update));

					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean valid = false;
							String value = valuefield.getText().toString();
							String address = null;
							String port = null;
							if(value != null && !value.isEmpty()){
								value = value.trim();
								if(!value.isEmpty()){
									String[] valueParts = value.split(",");
									if(valueParts != null && valueParts.length==2){
										address = valueParts[0];
										port = valueParts[1];
										if(address != null && port != null){
											address = address.trim();
											port = port.trim();
											valid = !(address.isEmpty() || port.isEmpty() || !address.matches("[A-Za-z0-9.]+") || !port.matches("[0-9]+"));
										}
									}
								}
							}
							if(valid) {
								String param = new StringBuffer("deviceid=")
									.append(CcxGlobals.getInstance().getSelectedMemberDeviceId())
									.append("&action=")
									.append("SET_SERVER_IP_AND_PORT")
									.append("&ap=")
									.append(address)
									.append(",")
									.append(port)
									.toString();
								if (param != null) {
									configureDeviceTask = new ConfigureDeviceTask(param);
									configureDeviceTask.execute((Void)null);
								}
								ccxalert.cancel();
							}
							else{
								Toast.makeText(mContext, "Server And Port is invalid or empty...", Toast.LENGTH_SHORT).show();
							}

						}
					});
				}
				if (no != null) {
					no.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					no.setText(getResources().getText(R.string.cancel));
					//Cancel Alert Dialog
					no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// The password dialog accepts up to 6 characters and only requires that the trimmed text
		// is not empty.
		password = (ImageView) findViewById(R.id.password);
		password.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// build alert dialog view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				View content = inflater.inflate(R.layout.ccx_alert_one_field_update, null);
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				Button no = (Button) ccxalert.findViewById(R.id.btn_negative);
				//updateField
				final EditText valuefield = (EditText) ccxalert.findViewById(R.id.edit_field);
				final TextView valuefieldtitle = (TextView) ccxalert.findViewById(R.id.edit_title_field);

				if(valuefield != null){
					valuefield.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
					valuefield.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
				}
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.SetPasswordHeading));
				}
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.SetPasswordMessage));
				}

				if (valuefieldtitle != null) {
					valuefieldtitle.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					valuefieldtitle.setText(getResources().getString(R.string.SetPasswordFieldTitle));
				}

				if(valuefield != null){
					valuefield.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
				}

				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setText(getResources().getText(R.string.update));

					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean valid = false;
							String value = valuefield.getText().toString();
							// Trimming first means that an entry of only spaces counts as empty
							// and is rejected. Any other characters are allowed.
							if(value != null){
								value = value.trim();
								valid = !value.isEmpty();
							}
							if(valid) {
								String param = new StringBuffer("deviceid=")
									.append(CcxGlobals.getInstance().getSelectedMemberDeviceId())
									.append("&action=")
									.append("CHANGE_PASSWORD")
									.append("&ap=")
									.append(Uri.encode(value))
									.toString();
								if (param != null) {
									configureDeviceTask = new ConfigureDeviceTask(param);
									configureDeviceTask.execute((Void)null);
								}
								ccxalert.cancel();
							}
							else{
								Toast.makeText(mContext, "Password is invalid or empty...", Toast.LENGTH_SHORT).show();
							}

						}
					});
				}
				if (no != null) {
					no.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					no.setText(getResources().getText(R.string.cancel));
					//Cancel Alert Dialog
					no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// The update interval dialog takes a whole number of at most three characters, entered on
		// a phone-style keypad.
		updateinterval = (ImageView) findViewById(R.id.updateinterval);
		updateinterval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// build alert dialog view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				View content = inflater.inflate(R.layout.ccx_alert_one_field_update, null);
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				Button no = (Button) ccxalert.findViewById(R.id.btn_negative);
				//updateField
				final EditText valuefield = (EditText) ccxalert.findViewById(R.id.edit_field);
				final TextView valuefieldtitle = (TextView) ccxalert.findViewById(R.id.edit_title_field);

				if(valuefield != null){
					valuefield.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
					valuefield.setInputType(InputType.TYPE_CLASS_PHONE);
				}
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.SetFrequencyHeading));
				}
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.SetFrequencyMessage));
				}

				if (valuefieldtitle != null) {
					valuefieldtitle.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					valuefieldtitle.setText(getResources().getString(R.string.SetFrequencyFieldTitle));
				}

				if(valuefieldtitle != null){
					valuefieldtitle.setInputType(InputType.TYPE_CLASS_PHONE);
				}

				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setText(getResources().getText(R.string.update));

					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean valid = false;
							String value = valuefield.getText().toString();
							if(value != null){
								value = value.trim();
								if(value.isEmpty() || value.contains("^[0-9]")) {
									valid = false;
								}
								else {
									// parseInt decides validity: the range is 1 to 300 inclusive.
									// "0" and "301" fail, "300" passes, and "1.5" throws
									// NumberFormatException, which also counts as invalid.
									try {
										int limit = Integer.parseInt(value);
										valid = (limit > 0 && limit <= 300);
									} catch (NumberFormatException nfe) {
										valid = false;
									}
								}
							}
							if(valid) {
								String param = new StringBuffer("deviceid=")
									.append(CcxGlobals.getInstance().getSelectedMemberDeviceId())
									.append("&action=")
									.append("SET_GPS_UPLOAD_FREQUENCY")
									.append("&ap=")
									.append(value)
									.toString();
								if (param != null) {
									configureDeviceTask = new ConfigureDeviceTask(param);
									configureDeviceTask.execute((Void)null);
								}
								ccxalert.cancel();
							}
							else{
								Toast.makeText(mContext, "Update Interval is empty or invalid...", Toast.LENGTH_SHORT).show();
							}

						}
					});
				}
				if (no != null) {
					no.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					no.setText(getResources().getText(R.string.cancel));
					//Cancel Alert Dialog
					no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// The APN dialog takes up to 40 characters, which must form exactly four comma-separated
		// fields.
		apn = (ImageView) findViewById(R.id.apn);
		apn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// build alert dialog view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				View content = inflater.inflate(R.layout.ccx_alert_one_field_update, null);
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				Button no = (Button) ccxalert.findViewById(R.id.btn_negative);
				//updateField
				final EditText valuefield = (EditText) ccxalert.findViewById(R.id.edit_field);
				final TextView valuefieldtitle = (TextView) ccxalert.findViewById(R.id.edit_title_field);

				if(valuefield != null){
					valuefield.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
					valuefield.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.SetApnHeading));
				}
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.SetApnMessage));
				}

				if (valuefieldtitle != null) {
					valuefieldtitle.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					valuefieldtitle.setText(getResources().getString(R.string.SetApnFieldTitle));
				}

				if(valuefieldtitle != null){
					valuefieldtitle.setInputType(InputType.TYPE_CLASS_PHONE);
				}

				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setText(getResources().getText(R.string.update));

					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean valid = false;
							String value = valuefield.getText().toString();
							if(value != null){
								value = value.trim();
								if(value.isEmpty() || value.contains("^[0-9A-Za-z,]")) {
									valid = false;
								}
								else {
									// Only the field count is checked. split drops trailing empty
									// strings, so "a,b,c," gives three parts and fails, while
									// "a,,c,d" gives four parts and passes with an empty second
									// field.
									String[] valueParts = value.split(",");
									valid = (valueParts != null && valueParts.length == 4);
								}
							}
							if(valid) {
								String param = new StringBuffer("deviceid=")
									.append(CcxGlobals.getInstance().getSelectedMemberDeviceId())
									.append("&action=")
									.append("SET_APN")
									.append("&ap=")
									.append(value)
									.toString();
								if (param != null) {
									configureDeviceTask = new ConfigureDeviceTask(param);
									configureDeviceTask.execute((Void)null);
								}
								ccxalert.cancel();
							}
							else{
								Toast.makeText(mContext, "APN is empty or invalid...", Toast.LENGTH_SHORT).show();
							}

						}
					});
				}
				if (no != null) {
					no.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					no.setText(getResources().getText(R.string.cancel));
					//Cancel Alert Dialog
					no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// The SOS SMS toggle uses the three-button dialog. On sends ap=TRUE and off sends ap=FALSE
		// under action SET_SEND_SOS_SMS.
		sossms = (ImageView) findViewById(R.id.sossms);
		sossms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// build alert dialog view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				View content = inflater.inflate(R.layout.ccx_alert_one_field_update_revoke_cancel, null);
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				Button neutral = (Button) ccxalert.findViewById(R.id.btn_negative);
				Button cancel = (Button) ccxalert.findViewById(R.id.btn_cancel);
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.SOSSmsAlertHeading));
				}
				// set message
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.SOSSmsMessage));
				}
				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setText(getResources().getText(R.string.on));
					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String deviceid = appGlobalValues.getSelectedMemberDeviceId();
							String param = new StringBuffer("deviceid=")
								.append(deviceid)
								.append("&action=")
								.append("SET_SEND_SOS_SMS")
								.append("&ap=")
								.append("TRUE")
								.toString();
							if(param != null) {
								configureDeviceTask = new ConfigureDeviceTask(param);
								configureDeviceTask.execute((Void)null);
							}
							ccxalert.cancel();
						}
					});
				}
				if (neutral != null) {
					neutral.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					neutral.setText(getResources().getText(R.string.off));
					neutral.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String deviceid = appGlobalValues.getSelectedMemberDeviceId();
							String param = new StringBuffer("deviceid=")
								.append(deviceid)
								.append("&action=")
								.append("SET_SEND_SOS_SMS")
								.append("&ap=")
								.append("FALSE")
								.toString();
							if(param != null) {
								configureDeviceTask = new ConfigureDeviceTask(param);
								configureDeviceTask.execute((Void)null);
							}
							ccxalert.cancel();
						}
					});
				}
				if (cancel != null) {
					cancel.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					cancel.setText(getResources().getText(R.string.cancel));
					//Cancel Alert Dialog
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// The step counting toggle uses the three-button dialog. On sends ap=TRUE and off sends
		// ap=FALSE under action SET_STEP_COUNTING_ONOFF.
		stepcount_onoff = (ImageView) findViewById(R.id.stepcount_onoff);
		stepcount_onoff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// build alert dialog view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				View content = inflater.inflate(R.layout.ccx_alert_one_field_update_revoke_cancel, null);
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				Button neutral = (Button) ccxalert.findViewById(R.id.btn_negative);
				Button cancel = (Button) ccxalert.findViewById(R.id.btn_cancel);
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.StepsAlertHeading));
				}
				// set message
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.StepsMessage));
				}
				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setText(getResources().getText(R.string.on));
					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String deviceid = appGlobalValues.getSelectedMemberDeviceId();
							String param = new StringBuffer("deviceid=")
								.append(deviceid)
								.append("&action=")
								.append("SET_STEP_COUNTING_ONOFF")
								.append("&ap=")
								.append("TRUE")
								.toString();
							if(param != null) {
								configureDeviceTask = new ConfigureDeviceTask(param);
								configureDeviceTask.execute((Void)null);
							}
							ccxalert.cancel();
						}
					});
				}
				if (neutral != null) {
					neutral.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					neutral.setText(getResources().getText(R.string.off));
					neutral.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String deviceid = appGlobalValues.getSelectedMemberDeviceId();
							String param = new StringBuffer("deviceid=")
								.append(deviceid)
								.append("&action=")
								.append("SET_STEP_COUNTING_ONOFF")
								.append("&ap=")
								.append("FALSE")
								.toString();
							if(param != null) {
								configureDeviceTask = new ConfigureDeviceTask(param);
								configureDeviceTask.execute((Void)null);
							}
							ccxalert.cancel();
						}
					});
				}
				if (cancel != null) {
					cancel.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					cancel.setText(getResources().getText(R.string.cancel));
					//Cancel Alert Dialog
					cancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// The SIM number dialog takes up to 15 characters on a phone keypad and checks the whole
		// string before sending.
		sim = (ImageView) findViewById(R.id.sim);
		sim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// build alert dialog view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				View content = inflater.inflate(R.layout.ccx_alert_one_field_update, null);
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				Button no = (Button) ccxalert.findViewById(R.id.btn_negative);
				//updateField
				final EditText valuefield = (EditText) ccxalert.findViewById(R.id.edit_field);
				final TextView valuefieldtitle = (TextView) ccxalert.findViewById(R.id.edit_title_field);

				if(valuefield != null){
					valuefield.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					valuefield.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
					valuefield.setInputType(InputType.TYPE_CLASS_PHONE);
				}
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.SetSIMNoHeading));
				}
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.SetSIMNoMessage));
				}

				if (valuefieldtitle != null) {
					valuefieldtitle.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					valuefieldtitle.setText(getResources().getString(R.string.SetSIMNoFieldTitle));
				}

				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setText(getResources().getText(R.string.update));

					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean valid = false;
							String value = valuefield.getText().toString();
							if(value != null){
								value = value.trim();
								// The text must be non-empty, contain only digits and '+', and
								// start with "00". "0044123456" passes and "+44123" fails on its
								// prefix. A '+' after the prefix, as in "00+44", still passes
								// because the character class allows it anywhere.
								valid = !(value.isEmpty() || !value.matches("[0-9+]+") || !value.startsWith("00"));
							}
							if(valid) {
								String param = new StringBuffer("deviceid=")
									.append(CcxGlobals.getInstance().getSelectedMemberDeviceId())
									.append("&action=")
									.append("SET_SIM_NUMBER")
									.append("&ap=")
									.append(value)
									.toString();
								if (param != null) {
									configureDeviceTask = new ConfigureDeviceTask(param);
									configureDeviceTask.execute((Void)null);
								}
								ccxalert.cancel();
							}
							else{
								Toast.makeText(mContext, "SIM is empty or invalid...", Toast.LENGTH_SHORT).show();
							}

						}
					});
				}
				if (no != null) {
					no.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					no.setText(getResources().getText(R.string.cancel));
					//Cancel Alert Dialog
					no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// This must be looked up before GetDeviceTask is constructed, because the task's
		// constructor calls showProgress, which does nothing while this field is null.
		mProgressView = findViewById(R.id.progressbar);
		//DEVICE details
		String deviceid = CcxGlobals.getInstance().getSelectedMemberDeviceId();
		String param = new StringBuffer("deviceid=")
			.append(deviceid)
			.toString();
		if(param != null) {
			deviceTask = new GetDeviceTask(param);
			deviceTask.execute((Void)null);
		}

		// Find has no confirmation dialog. Each click starts a new task at once with action=find.
		find = (ImageView) findViewById(R.id.find);
		find.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				//start task
				String param = new StringBuffer("deviceid=")
					.append(CcxGlobals.getInstance().getSelectedMemberDeviceId())
					.append("&action=")
					.append("find")
					.toString();
				if(param != null) {
					configureDeviceTask = new ConfigureDeviceTask(param);
					configureDeviceTask.execute((Void)null);
				}
			}
		});

		// Language and time zone are entered as "language,timezone" in one field of up to 40
		// characters.
		language_timezone = (ImageView) findViewById(R.id.language_timezone);
		language_timezone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// build alert dialog view
				AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
				LayoutInflater inflater = getLayoutInflater();
				View content = inflater.inflate(R.layout.ccx_alert_one_field_update, null);
				builder.setView(content).setCancelable(false);
				final AlertDialog ccxalert = builder.create();
				WindowManager.LayoutParams lp = ccxalert.getWindow().getAttributes();
				lp.dimAmount = 0.4f;
				ccxalert.getWindow().setAttributes(lp);
				ccxalert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				ccxalert.show();
				// set heading
				TextView heading = (TextView) ccxalert.findViewById(R.id.alert_title);
				TextView message = (TextView) ccxalert.findViewById(R.id.alert_message);
				Button yes = (Button) ccxalert.findViewById(R.id.btn_positive);
				Button no = (Button) ccxalert.findViewById(R.id.btn_negative);
				//updateField
				final EditText valuefield = (EditText) ccxalert.findViewById(R.id.edit_field);
				final TextView valuefieldtitle = (TextView) ccxalert.findViewById(R.id.edit_title_field);

				if(valuefield != null){
					valuefield.setFilters(new InputFilter[] {new InputFilter.LengthFilter(40)});
					valuefield.setInputType(InputType.TYPE_CLASS_TEXT);
				}
				if (heading != null) {
					heading.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					heading.setText(getResources().getString(R.string.SetLangAndTimeZoneHeading));
				}
				if (message != null) {
					message.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					message.setText(getResources().getString(R.string.SetLangAndTimeZoneMessage));
				}

				if (valuefieldtitle != null) {
					valuefieldtitle.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					valuefieldtitle.setText(getResources().getString(R.string.SetLangAndTimeZoneFieldTitle));
				}

				if(valuefieldtitle != null){
					valuefieldtitle.setInputType(InputType.TYPE_CLASS_PHONE);
				}

				if (yes != null) {
					yes.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					yes.setText(getResources().getText(R.string.update));

					yes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean valid = false;
							String value = valuefield.getText().toString();
							String language = null;
							String timezone = null;
							if(value != null){
								value = value.trim();
								if(value.isEmpty() || value.contains("^[0-9,.-+]")) {
									valid = false;
								}
								else {
									// Exactly two comma parts are required. After trimming, the
									// language must parse as an int from 0 to 50 and the time zone
									// as a float from -24 to 24, both ends inclusive. "3,5.5"
									// passes, "51,0" fails on the range, "en,1" fails because
									// parseInt throws, and "3,5.5,x" fails on the part count.
									String[] valueParts = value.split(",");
									if(valueParts != null && valueParts.length==2){
										language = valueParts[0];
										timezone = valueParts[1];
										if(language != null && timezone != null){
											language = language.trim();
											timezone = timezone.trim();
											try {
												valid = !(language.isEmpty() || timezone.isEmpty() || language.contains("^[0-9]")
													|| timezone.contains("^[0-9.+-]")
													|| ((Integer.parseInt(language)) < 0 || (Integer.parseInt(language)) > 50)
													|| ((Float.parseFloat(timezone)) < -24 || (Float.parseFloat(timezone)) > 24));
											} catch (NumberFormatException nfe) {
												valid = false;
											}
										}
									}
								}
							}
							if(valid) {
								String param = new StringBuffer("deviceid=")
									.append(CcxGlobals.getInstance().getSelectedMemberDeviceId())
									.append("&action=")
									.append("SET_LANGUAGE_AND_TIMEZONE")
									.append("&ap=")
									.append(value)
									.toString();
								if (param != null) {
									configureDeviceTask = new ConfigureDeviceTask(param);
									configureDeviceTask.execute((Void)null);
								}
								ccxalert.cancel();
							}
							else{
								Toast.makeText(mContext, "Language & TimeZone is empty or invalid...", Toast.LENGTH_SHORT).show();
							}

						}
					});
				}
				if (no != null) {
					no.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
					no.setText(getResources().getText(R.string.cancel));
					//Cancel Alert Dialog
					no.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ccxalert.cancel();
						}
					});
				}
			}
		});

		// The header views are filled from cached latest details straight away. device_details
		// stays empty until GetDeviceTask completes.
		device_photo = (RecyclingImageView) findViewById(R.id.device_photo);
		devicename = (TextView) findViewById(R.id.devicename);
		device_details = (TextView) findViewById(R.id.device_details);
		if(devicename != null) {
			devicename.setText(appGlobalValues.getSelectedMemberLatestDetail("devicename"));
			devicename.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
		}
		if(device_details != null){
			device_details.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
		}
		if(device_screen_header_text != null){
			device_screen_header_text.setText(appGlobalValues.getSelectedMemberDeviceId());
			device_screen_header_text.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
		}

		if(device_photo != null){
			// Utilities maps the cached model name to a drawable resource id, which is then set
			// directly on the view.
			int imageId =
				Utilities.getDeviceImageResourceId(appGlobalValues.getSelectedMemberLatestDetail("deviceModel"));
			device_photo.setImageResource(imageId);
		}

		// Installs the app's custom action bar layout with this screen's title, and switches off
		// the logo and the up arrow.
		ActionBar actionBar =
			CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, "Configure Device");
		if(actionBar != null){
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);

			// The layout's generic icon is turned into an add button that opens
			// MemberAndDeviceActivity on top of this screen, which stays on the back stack.
			ImageView addBtn = (ImageView) actionBar.getCustomView().findViewById(R.id.generic_icon);
			if(addBtn != null) {
				addBtn.setImageResource(R.drawable.add);
				//add Device
				addBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent adddevice = new Intent(DeviceConfigurationActivity.this, MemberAndDeviceActivity.class);
						startActivity(adddevice);
					}
				});
			}
		}
	}

	/**
	 * Up navigation just finishes this activity and returns true, so the system performs no
	 * parent-activity navigation.
	 */
	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}

	/**
	 * Shows or hides the progress UI.
	 */
	private void showProgress(final boolean show) {
		// Enabled, focusable and visibility change together, so a hidden overlay neither shows nor
		// takes focus. On hide its background is reset to transparent, and on show it takes the
		// view's drawing-cache background colour.
		if (mProgressView != null) {

			mProgressView.setEnabled(show);
			mProgressView.setFocusable(show);
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.setBackgroundColor(show ? mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
		}
	}

	/**
	 * cancel(true) interrupts the worker thread, and a cancelled AsyncTask gets onCancelled
	 * instead of onPostExecute. Tasks stopped here therefore show no toasts and touch no views of
	 * the destroyed activity. Tasks that are already finished are left alone.
	 */
	@Override
	protected void onDestroy() {
		if (deviceTask != null && deviceTask.getStatus() != AsyncTask.Status.FINISHED) {
			deviceTask.cancel(true);
		}
		if (configureDeviceTask != null && configureDeviceTask.getStatus() != AsyncTask.Status.FINISHED) {
			configureDeviceTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Fetches the selected device's details and shows them.
	 */
	protected class GetDeviceTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The raw response body, written on the worker thread in doInBackground and read on the UI
		 * thread in onPostExecute.
		 */
		String result = null;
		String param;
		/**
		 * Any exception from the web call is stored here, because it cannot be thrown across to
		 * the UI thread. onPostExecute branches on whether it is set.
		 */
		private Exception e = null;

		/**
		 * The constructor runs on the UI thread that creates the task, so the progress overlay
		 * appears even before execute is called. onPreExecute shows it again right before the
		 * background work starts.
		 */
		GetDeviceTask(String param){
			this.param = param;
			showProgress(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			// The endpoint URL comes from a string resource. For example, the GetDevice value
			// followed by "?deviceid=123".
			String url = getString(R.string.GetDevice) + '?' + param;
			try {
				result = Utilities.executeWebService(url, TAG);
			}
			catch(Exception e){
				this.e = e;
			}
			// Always returns true. The outcome is carried by result and e, not by this value.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first, so that onDestroy will not try to cancel a task that has already
			// delivered its result.
			deviceTask =  null;
			if(e == null) {
				try {
					// Only a body starting with "{" is handled. A JSON object that has both
					// errorId and message is treated as an error report, and any other object is
					// read as the device record.
					if (result.startsWith("{")) {
						JSONObject jobject = new JSONObject(result);
						if (jobject.has("errorId") && jobject.has("message")) {
							jobject.getString("errorId");
							String message = jobject.getString("message");
							if (message != null && !message.isEmpty()) {
								message = message.trim();
								// The exact text "No Device User Found" marks the selected member
								// as new in the globals instead of showing a toast. Any other
								// message shows the nested cause.message. If there is no cause
								// object, that lookup throws JSONException and ends up in the
								// catch below.
								if (message.equals("No Device User Found")) {
									appGlobalValues.setIsNewUser(true);
								} else {
									Toast.makeText(mContext, jobject.getJSONObject("cause").getString("message"), Toast.LENGTH_LONG).show();
								}
							} else
								message.startsWith("exceptions.managedexceptions");
						}
						else{
							// Builds five "label value" lines from the raw response with
							// Utilities.getValue, in the order SIM, IMSI, serial, IMEI and model.
							// Each line ends with a newline.
							StringBuffer displayvalues = new StringBuffer("");
							//sim no
							String prop = "Sim No: : ";
							String propvalue = Utilities.getValue(result,"phonenumber");
							displayvalues.append(prop).append(propvalue).append("\n");
							//imsino
							prop = "IMSI No: ";
							propvalue = Utilities.getValue(result,"imsi");
							displayvalues.append(prop).append(propvalue).append("\n");
							//serial no
							prop = "Serial No: ";
							propvalue = Utilities.getValue(result,"serialNumber");
							displayvalues.append(prop).append(propvalue).append("\n");
							//imei no
							prop = "IMEI No: ";
							propvalue = Utilities.getValue(result,"imei");
							displayvalues.append(prop).append(propvalue).append("\n");
							//model no
							prop = "Model No: ";
							propvalue = Utilities.getValue(result,"deviceModel");
							displayvalues.append(prop).append(propvalue).append("\n");

							String displayvalues_text = displayvalues.toString();
							if (displayvalues_text != null) {
								device_details.setText(displayvalues_text);
								device_details.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
							}
						}
					}
				} catch (JSONException jex) {
				}
			}
			else{
				// A failed web call shows the exception's message with an "Error Occurred: "
				// prefix.
				Toast.makeText(mContext, "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			// Runs on every path through this method, so the overlay is hidden after success, an
			// error report or an exception.
			showProgress(false);
		}
	}

	/**
	 * Sends a remote operation to the selected device.
	 */
	protected class ConfigureDeviceTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The raw response body, written by the worker thread and read in onPostExecute on the UI
		 * thread.
		 */
		String result = null;
		String param;
		/**
		 * The stored exception from the web call. When it is non-null, onPostExecute shows it
		 * instead of parsing result.
		 */
		private Exception e = null;

		/**
		 * Runs on the UI thread when a click handler creates the task, so the overlay shows before
		 * execute is called.
		 */
		ConfigureDeviceTask(String param){
			this.param = param;
			showProgress(true);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			// param is appended after '?' exactly as given. Callers build it as key=value pairs
			// joined with '&', and encode the free-text values themselves.
			String url = getString(R.string.DoRemoteOperation) + '?' + param;
			try {
				result = Utilities.executeWebService(url, TAG);
			}
			catch(Exception e){
				this.e = e;
			}
			// Always true. Success or failure is reported through result and e.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Guards against a newer task having replaced this one. If the user starts "find"
			// twice, the first task to finish must not null out the second, which onDestroy may
			// still need to cancel.
			if (configureDeviceTask == this) {
				configureDeviceTask =  null;
			}
			if(e == null) {
				try {
					// A body starting with "{" is parsed as JSON. Anything else is treated as a
					// plain-text status.
					if (result.startsWith("{")) {
						JSONObject jobject = new JSONObject(result);
						if (jobject.has("errorId") && jobject.has("message")) {
							String error = jobject.getString("errorId");
							String message = jobject.getString("message");
							if (message != null && !message.isEmpty()) {
								message = message.trim();
								// Here the error id "ES0002", not the message text, marks the
								// member as new. Any other id shows the nested cause.message in a
								// toast.
								if (error.equals("ES0002")) {
									appGlobalValues.setIsNewUser(true);
								} else {
									Toast.makeText(mContext, jobject.getJSONObject("cause").getString("message"), Toast.LENGTH_LONG).show();
								}
							} else
								message.startsWith("exceptions.managedexceptions");
						}
					}
					else{
						// The plain-text status is trimmed and upper-cased first, so " success\n"
						// counts as SUCCESS. Any other text shows no toast at all.
						result = result.trim().toUpperCase();
						if (result.equals("SUCCESS")) {
							Toast.makeText(mContext, "Success . . .", Toast.LENGTH_LONG).show();
						}
					}
				} catch (JSONException jex) {
					// Unlike the details task, a JSON parse failure here is reported to the user
					// with its message.
					Toast.makeText(mContext, "Error Occurred: " + jex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
			else{
				Toast.makeText(mContext, "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
			// Reached on every path, so the shared overlay is hidden whatever the outcome of the
			// operation.
			showProgress(false);
		}
	}
}
