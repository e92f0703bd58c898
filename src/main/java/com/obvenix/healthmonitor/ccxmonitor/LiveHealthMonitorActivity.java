/*
 * Shows live readings from a Bluetooth spot-check device and forwards them to web services and a
 * websocket. Device messages reach mHandler, which is registered with the draw view and, after a
 * connect, with StaticSend. The handler updates the views, blinks the pulse icon and sets the
 * battery image. For finished blood pressure, temperature, glucose and ECG pulse results it
 * uploads the value through SetUserHealthDataTask and records it in the selected member's latest
 * details in CcxGlobals. Every displayed value also goes through setHealthData, which buffers a
 * numbered JSON snapshot; SetHealthDataAsync later sends the unsent snapshots over a websocket.
 * onCreate starts the draw threads and SendService and asks for a transaction key; onDestroy stops
 * them and calls closeAllProcess.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.connectors.bluetooth.MyBluetooth;
import com.obvenix.healthmonitor.ccxmonitor.draw.DrawPC300NIBPRect;
import com.obvenix.healthmonitor.ccxmonitor.draw.DrawPC300SPO2Rect;
import com.obvenix.healthmonitor.ccxmonitor.draw.DrawThreadPC300;
import com.obvenix.healthmonitor.ccxmonitor.receivelivehealthdata.SendService;
import com.obvenix.healthmonitor.ccxmonitor.receivelivehealthdata.StaticSend;
import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.fennolor.SpotCheck.SpotSendCMDThread;
import com.fennolor.SpotCheck.StatusMsg;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/**
 * Also listens for location provider changes; the location is read only from the last known fixes,
 * right after a successful device connect.
 */
public class LiveHealthMonitorActivity extends FragmentActivity implements
		LocationListener {
	private static final String TAG = LiveHealthMonitorActivity.class
			.getSimpleName();
	private View mProgressView;
	private Context mContext = null;

	private TextView tv_SYS, tv_DIA, tv_SPO, tv_PR, tv_TMP, tv_GLU, tv_MSG,
			tv_MODE;
	private Button bt_BIBP, bt_ECG;
	private ImageView img_Pulse, img_Battery;
	private DrawPC300NIBPRect drawPC300NIBPRect;
	private DrawPC300SPO2Rect drawPC300SPO2Rect;
	private DrawThreadPC300 drawRunablePC300;
	private Thread drawThread;
	private Thread drawPC300SPO2RectThread;

	private Resources myResources;
	private String[] nibpERR;
	private String[] ecgERR;

	/**
	 * Message code that showPulse posts to mHandler about 25 ms after showing the pulse icon, so
	 * the icon hides again and appears as a short blink.
	 */
	public static final int RECEIVEMSG_PULSE_OFF = 277;

	/**
	 * Integer running mean of the positive SpO2 readings, together with the count below. Both are
	 * static, so they keep growing across activity instances in the same process.
	 */
	private static int _spo2PercentAvg = 0;
	private static int _spo2ReadingsCount = 0;

	/**
	 * Latest positive SpO2 reading taken while the probe is attached; the 30-second clock uploads
	 * this value, not the average.
	 */
	private static int sp02 = 0;
	private static final int PUSHTIMEINTERVAL = 50;

	private String devise_id = CcxGlobals.getInstance()
			.getSelectedMemberDeviceId();
	private String memberid = CcxGlobals.getInstance()
			.getSelectedMemberUserId();
	private TextView textviewTitle = null;

	private ImageView member_photo;
	private Button member_call_btn;
	private TextView member_name;
	private SetUserHealthDataTask setUserHealthDataTask = null;
	private SetHealthDataTask setHealthDataTask = null;

	/**
	 * Indexed directly by the battery level from the device, so this array covers levels 0 to 3.
	 */
	private int[] batteryRes = { R.drawable.battery_0, R.drawable.battery_1,
			R.drawable.battery_2, R.drawable.battery_3 };
	/**
	 * Frames stepped through one per battery message while the status is 1; status 2 pins frame
	 * index 2.
	 */
	private int[] batteryRes_img = { R.drawable.battery_0_ing,
			R.drawable.battery_1_ing, R.drawable.battery_2_ing,
			R.drawable.battery_3_ing };

	private ImageFetcher mImageFetcher;

	/**
	 * Measurement flags set from device status messages. They decide which source may write the
	 * pulse rate field: SpO2 and ECG take priority over the blood pressure result.
	 */
	private boolean isECGIng = false;
	private boolean isNIBPIng = false;
	private boolean isSpo2Ing = false;

	/**
	 * One shared JSON object that keeps the latest value per key plus an "id". Each setHealthData
	 * call serializes the whole object, so every snapshot carries all the values known so far.
	 */
	private JSONObject healthData = new JSONObject();
	/**
	 * Id of the newest snapshot and also its index in healthDataList. -1 means the list is empty.
	 * It is reset together with the list when a blood pressure measurement is started.
	 */
	private int recordId = -1;
	private List<String> healthDataList = new ArrayList<String>();
	private boolean toStopHealthDataUpdateThread = true;
	/**
	 * Index of the last snapshot already included in a websocket message; -1 means none has been
	 * sent yet.
	 */
	private int lastIndexSent = -1;
	/**
	 * Counts setHealthData calls since the last push. -1 after a reset; the blood pressure result
	 * flushes the buffer only when it is above -1.
	 */
	private int pushCounter = -1;

	private SetHealthDataAsync setHealthDataAsync = null;
	private WebSocketClient mWebSocketClient = null;
	/**
	 * Created on the first positive SpO2 reading and set back to null when shut down, so a later
	 * reading can start a new one.
	 */
	private RealTimeTimeElapsedClock realtimeElapsedClock = null;
	/**
	 * JVM shutdown hook that stops the SpO2 clock scheduler; onDestroy removes it.
	 */
	private Thread clockShutdownHook = null;

	/**
	 * URL-encoded text from the transaction key dialog, or null. When it is not null it is
	 * appended as txnkey to the measurement uploads.
	 */
	String transactionKey = null;

	/**
	 * Runs on the thread that created the activity. Device messages reach it through StaticSend
	 * and the draw view, and UI updates here depend on that thread.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// what selects the device event; arg1, arg2, obj and the Bundle carry its values, and
			// their meaning depends on the event.
			switch (msg.what) {
			// Posted by the thread that showPulse starts, ending the pulse blink.
			case RECEIVEMSG_PULSE_OFF:
				showPulse(false);
				break;
			// Both the device-shut and disconnect events fall through to the same toast; button
			// labels are not changed here.
			case StaticSend.MSG_DATA_DEVICE_SHUT: // connection lost
			case StaticSend.MSG_DATA_DISCON:
				Toast.makeText(LiveHealthMonitorActivity.this,
						R.string.connect_connect_off, Toast.LENGTH_SHORT)
						.show();
				break;
			// arg1 is the battery level and arg2 the status that setBattery interprets.
			case StaticSend.MSG_DATA_BATTERY: // battery state
				setBattery(msg.arg1, msg.arg2);
				break;
			case StaticSend.MSG_DATA_PULSE: // pulse beat
				showPulse(true);
				break;
			case StaticSend.MSG_DATA_ECG_GAIN: // gain change
				// Gain comes from arg1; arg2 is the lead type.
				drawRunablePC300.setGain(msg.arg1);
				break;
			// arg1 1 means a blood pressure run started and 2 means it stopped; any other value is
			// ignored.
			case StaticSend.MSG_DATA_NIBP_STATUS_CH: // BP measurement started or stopped
				if (msg.arg1 == 1) {
					isNIBPIng = true;
					checkNIBPStatus(true);
					// Writing "0" records a zero in healthData, while setTVtext shows the no-data
					// text for it. The pulse rate is cleared only when SpO2 is not already
					// supplying it.
					setSYS("0");
					setDIA("0");
					if (!isSpo2Ing) {
						setPR("0");
					}
				} else if (msg.arg1 == 2) {
					isNIBPIng = false;
					checkNIBPStatus(false);
					setSYS("0");
					setDIA("0");
				}
				break;
			// arg2 is the live cuff pressure, shown in the systolic field and passed to the
			// pressure bar; arg1 == 0 blinks the pulse icon.
			case StaticSend.MSG_DATA_NIBP_REALTIME: // cuff pressure
				setSYS("" + msg.arg2);
				if (msg.arg1 == 0) {
					showPulse(true);
				}
				drawPC300NIBPRect.setNIBP(msg.arg2, false);
				break;
			// The final result arrives in the Bundle: the pulse, systolic, diastolic, grade and
			// error code.
			case StaticSend.MSG_DATA_NIBP_END: // BP result
				isNIBPIng = false;
				checkNIBPStatus(false);
				Bundle bundle = msg.getData();
				boolean bHR = bundle.getBoolean("bHR");
				int nPulse = bundle.getInt("nPulse");
				int nSYS = bundle.getInt("nSYS");
				int nDIA = bundle.getInt("nDIA");
				int nGrade = bundle.getInt("nGrade");
				int nBPErr = bundle.getInt("nBPErr");
				bt_BIBP.setText("BP");
				// Only error code 10 is treated as a valid result. Any other code clears the
				// systolic and diastolic values and resets the pressure bar to 0.
				if (nBPErr == 10) {
					setSYS("" + nSYS);
					setDIA("" + nDIA);
					if (!isSpo2Ing && !isECGIng) {
						setPR("" + nPulse);
					}
					drawPC300NIBPRect.setNIBP(nGrade, true);

					// pushCounter above -1 means snapshots were added since the last push, so they
					// are flushed now to send the final values.
					if (pushCounter > -1) {
						setHealthDataAsync = new SetHealthDataAsync();
						setHealthDataAsync.execute((Void) null);
					}

					// Builds a query string from the member user id, the integer readings and the
					// optional txnkey. For example 120/80 gives
					// userid=<id>&systolic=120&diastolic=80, and the task adds it after "?".
					String saveUserBpDataURL = getString(R.string.SetUserBpData);
					StringBuffer paramBuffer = new StringBuffer("");
					paramBuffer.append("userid="
							+ CcxGlobals.getInstance().getSelectedMemberUserId());
					paramBuffer.append("&systolic=").append(nSYS);
					paramBuffer.append("&diastolic=").append(nDIA);
					if (transactionKey != null) {
						paramBuffer.append("&txnkey=").append(
								transactionKey);
					}
					setUserHealthDataTask = new SetUserHealthDataTask(
							saveUserBpDataURL, paramBuffer.toString());
					setUserHealthDataTask
							.execute((Void) null);
					CcxGlobals.getInstance().updateSelectedMemberLatestDetails(
							"systolic", "" + nSYS);
					CcxGlobals.getInstance().updateSelectedMemberLatestDetails(
							"diastolic", "" + nDIA);
					// Calendar.MONTH is zero-based (January is 0) and is stored that way. The same
					// timestamp is written as both the measurement time and LastCommunicationTime.
					JSONObject currentDateTime = new JSONObject();
					try {
						currentDateTime.put("year",
								Calendar.getInstance().get(Calendar.YEAR));
						currentDateTime.put("month",
								Calendar.getInstance().get(Calendar.MONTH));
						currentDateTime.put("dayOfMonth",
								Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
						currentDateTime.put("hourOfDay",
								Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
						currentDateTime.put("minute",
								Calendar.getInstance().get(Calendar.MINUTE));
						currentDateTime.put("second",
								Calendar.getInstance().get(Calendar.SECOND));
						CcxGlobals.getInstance()
								.updateSelectedMemberLatestDetails(
										"latestbpRecordedTime",
										currentDateTime);
						CcxGlobals.getInstance()
								.updateSelectedMemberLatestDetails(
										"LastCommunicationTime",
										currentDateTime);
					} catch (Exception e) {
					}
				} else {
					setSYS("0");
					setDIA("0");
					if (!isSpo2Ing) {
						setPR("0");// spo2 may available.
					}
					if (nBPErr == 15
							&& nBPErr < nibpERR.length) {
						// the error text is not shown
					}
					drawPC300NIBPRect.setNIBP(0, false);
				}
				break;
			// arg1 1 means ECG started, 0 stopped and 2 completed. On completion arg2 indexes
			// ecgERR for the result toast, and obj holds the pulse rate.
			case StaticSend.MSG_DATA_ECG_STATUS_CH: // ECG started, stopped or completed
				if (msg.arg1 == 1) {
					isECGIng = true;
					checkECGStatus(true);
					setTVtext(tv_MODE, "ECG");
					if (!isSpo2Ing) {
						setPR("");
					}
				} else if (msg.arg1 == 0) {
					isECGIng = false;
					checkECGStatus(false);
					drawRunablePC300.cleanWaveData();
				} else if (msg.arg1 == 2) {
					isECGIng = false;
					checkECGStatus(false);
					Toast.makeText(mContext, ecgERR[msg.arg2],
							Toast.LENGTH_SHORT).show();
					drawRunablePC300.cleanWaveData();
					// The ECG pulse rate is uploaded and shown only when SpO2 is not active, since
					// the SpO2 path owns the pulse field then.
					if (!isSpo2Ing) {
						String saveUserPRDataURL = getString(R.string.SetUserPRData);
						StringBuffer paramBuffer = new StringBuffer("");
						paramBuffer.append("userid="
								+ CcxGlobals.getInstance().getSelectedMemberUserId());
						// msg.obj is appended through its string form, so whatever object the
						// device layer sends ends up in the query as text.
						paramBuffer.append("&pulserate=").append(msg.obj);
						if (transactionKey != null) {
							paramBuffer.append("&txnkey=").append(
									transactionKey);
						}
						setUserHealthDataTask = new SetUserHealthDataTask(
								saveUserPRDataURL, paramBuffer.toString());
						setUserHealthDataTask
								.execute((Void) null);
						CcxGlobals.getInstance()
								.updateSelectedMemberLatestDetails("pulserate",
										"" + msg.obj);
						JSONObject currentDateTime = new JSONObject();
						try {
							currentDateTime.put("year", Calendar.getInstance()
									.get(Calendar.YEAR));
							currentDateTime.put("month", Calendar.getInstance()
									.get(Calendar.MONTH));
							currentDateTime.put("dayOfMonth", Calendar.getInstance()
									.get(Calendar.DAY_OF_MONTH));
							currentDateTime.put("hourOfDay", Calendar.getInstance()
									.get(Calendar.HOUR_OF_DAY));
							currentDateTime.put("minute", Calendar.getInstance()
									.get(Calendar.MINUTE));
							currentDateTime.put("second", Calendar.getInstance()
									.get(Calendar.SECOND));
							CcxGlobals.getInstance()
									.updateSelectedMemberLatestDetails(
											"latestprRecordedTime",
											currentDateTime);
							CcxGlobals.getInstance()
									.updateSelectedMemberLatestDetails(
											"LastCommunicationTime",
											currentDateTime);
						} catch (Exception e) {
						}
						setPR("" + msg.obj);
					}
				}
				break;
			// The lead-off text is shown when bLeadoff is false. Nothing in this handler clears it
			// afterwards.
			case StaticSend.MSG_DATA_ECG_WAVE: // ECG lead state
				if (!msg.getData().getBoolean("bLeadoff")) {
					setTVtext(tv_MSG,
							myResources.getString(R.string.measure_lead_off));
				}
				break;
			// nResultStatus 0 is a valid reading; 1 shows "L" and 2 shows "H" without uploading.
			// Any other status leaves the field unchanged.
			case StaticSend.MSG_DATA_TEMP: // temperature result
				Bundle bundleTmp = msg.getData();
				if (bundleTmp.getInt("nResultStatus") == 0) {
					float value = msg.getData().getFloat("nTmp");
					// The value returned by Utilities.CentigradeToFahrenheit is the one that is
					// displayed, stored in latest details and uploaded.
					float temperatureData = Utilities
							.CentigradeToFahrenheit(new Double(value)).floatValue();
					setTMP("" + temperatureData);

					String saveUserTempDataURL = getString(R.string.SetUserTemperatureData);
					StringBuffer paramBuffer = new StringBuffer("");
					paramBuffer.append("userid="
							+ CcxGlobals.getInstance().getSelectedMemberUserId());
					paramBuffer.append("&temperature=").append(
							temperatureData);
					if (transactionKey != null) {
						paramBuffer.append("&txnkey=").append(
								transactionKey);
					}
					setUserHealthDataTask = new SetUserHealthDataTask(
							saveUserTempDataURL, paramBuffer.toString());
					setUserHealthDataTask
							.execute((Void) null);
					CcxGlobals.getInstance().updateSelectedMemberLatestDetails(
							"temperature", "" + temperatureData);
					JSONObject currentDateTime = new JSONObject();
					try {
						currentDateTime.put("year",
								Calendar.getInstance().get(Calendar.YEAR));
						currentDateTime.put("month",
								Calendar.getInstance().get(Calendar.MONTH));
						currentDateTime.put("dayOfMonth",
								Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
						currentDateTime.put("hourOfDay",
								Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
						currentDateTime.put("minute",
								Calendar.getInstance().get(Calendar.MINUTE));
						currentDateTime.put("second",
								Calendar.getInstance().get(Calendar.SECOND));
						CcxGlobals.getInstance()
								.updateSelectedMemberLatestDetails(
										"latesttempRecordedTime",
										currentDateTime);
						CcxGlobals.getInstance()
								.updateSelectedMemberLatestDetails(
										"LastCommunicationTime",
										currentDateTime);
					} catch (Exception e) {
					}
				} else if (bundleTmp.getInt("nResultStatus") == 1) {
					setTMP("L");
				} else if (bundleTmp.getInt("nResultStatus") == 2) {
					setTMP("H");
				}
				break;
			// nGluStatus is read but does not affect the outcome; only the glucose value decides.
			case StaticSend.MSG_DATA_GLU: // blood glucose result
				Bundle bundleGlu = msg.getData();
				float glucose = bundleGlu.getFloat("nGlu");
				int nGluStatus = bundleGlu.getInt("nGluStatus");
				// Only a positive glucose value is handled. The upload sends the raw float while
				// the display and latest details use the rounded value, for example 5.6 is
				// uploaded as 5.6 and shown as 6.
				if (glucose > 0) {
					String saveUserBgDataURL = getString(R.string.SetUserBgData);
					StringBuffer paramBuffer = new StringBuffer("");
					paramBuffer.append("userid="
							+ CcxGlobals.getInstance().getSelectedMemberUserId());
					paramBuffer.append("&bloodglucose=").append(glucose);
					if (transactionKey != null) {
						paramBuffer.append("&txnkey=").append(
								transactionKey);
					}
					setUserHealthDataTask = new SetUserHealthDataTask(
							saveUserBgDataURL, paramBuffer.toString());
					setUserHealthDataTask
							.execute((Void) null);
					// Math.round on a float returns an int, so the stored text has no decimal
					// part.
					CcxGlobals.getInstance().updateSelectedMemberLatestDetails(
							"bloodglucose", "" + Math.round(glucose));
					JSONObject currentDateTime = new JSONObject();
					try {
						currentDateTime.put("year",
								Calendar.getInstance().get(Calendar.YEAR));
						currentDateTime.put("month",
								Calendar.getInstance().get(Calendar.MONTH));
						currentDateTime.put("dayOfMonth",
								Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
						currentDateTime.put("hourOfDay",
								Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
						currentDateTime.put("minute",
								Calendar.getInstance().get(Calendar.MINUTE));
						currentDateTime.put("second",
								Calendar.getInstance().get(Calendar.SECOND));
						CcxGlobals.getInstance()
								.updateSelectedMemberLatestDetails(
										"latestbgRecordedTime",
										currentDateTime);
						CcxGlobals.getInstance()
								.updateSelectedMemberLatestDetails(
										"LastCommunicationTime",
										currentDateTime);
					} catch (Exception e) {
					}
					setGLU("" + Math.round(glucose));
				}
				break;
			// nPR is the pulse rate from the SpO2 sensor. It is shown only when ECG is not
			// running, because the ECG path writes that field then.
			case StaticSend.MSG_DATA_SPO2_PARA: // SpO2 parameters
				Bundle spo2ParamData = msg.getData();
				int nPR = spo2ParamData.getInt("nPR");
				boolean bProbe = spo2ParamData
						.getBoolean("bProbe");

				if (!isECGIng) {
					setTVtext(tv_MODE, "Pleth");
				}

				// With the probe attached, a reading of 0 changes nothing. With the probe off,
				// SpO2 and the pulse rate are cleared and the wave is wiped.
				if (bProbe) {
					sp02 = spo2ParamData.getInt("nSpO2");
					if (sp02 > 0) {
						isSpo2Ing = true;
						// Integer running mean. For example an average of 96 over 2 readings plus
						// a new reading of 99 gives (96*2+99)/3 = 291/3 = 97.
						_spo2PercentAvg = (_spo2PercentAvg
								* _spo2ReadingsCount + sp02)
								/ (++_spo2ReadingsCount);
						setSPO2("" + sp02);
						if (!isECGIng) {
							setPR("" + nPR);
						}

						// The periodic SpO2 upload starts at the first positive reading and runs
						// until closeAllProcess or the shutdown hook stops it.
						if (realtimeElapsedClock == null) {
							realtimeElapsedClock = new RealTimeTimeElapsedClock();
							realtimeElapsedClock.startTimeElapsedClock();
						}
					}
				} else {
					isSpo2Ing = false;
					drawRunablePC300.cleanWaveData();
					setSPO2("");
					setPR("");
				}
				break;
			// A returned (empty) wave string ends handleMessage at once, because this return
			// leaves the method and not just the switch.
			case StaticSend.MSG_DATA_SPO2_WAVE: // SpO2 wave
				String dataString = msg.getData().getString("wSpO2");
				if (dataString == null || dataString.isEmpty()) {
					// No data available
					return;
				}
				// Drops everything from the last ';' on. For example "12;34;" becomes "12;34". The
				// text must contain a ';', since lastIndexOf returns -1 otherwise and substring
				// then throws.
				String dataStringTrimmed = dataString.substring(0,
						dataString.lastIndexOf(";"));
				setHealthData("WSP02", dataStringTrimmed);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sets up the views and the draw threads, starts SendService, reads the member header from
	 * CcxGlobals, and finally opens the transaction key dialog. The dialog shows while the screen
	 * is already live.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_liveheartmonitoractivity);

		mContext = this;
		mProgressView = findViewById(R.id.progressbar);
		myResources = getResources();
		nibpERR = myResources.getStringArray(R.array.bp_err_new);
		ecgERR = myResources.getStringArray(R.array.ecg_measureres);

		tv_SYS = (TextView) findViewById(R.id.realplay_pc300_tv_sys);
		tv_DIA = (TextView) findViewById(R.id.realplay_pc300_tv_dia);
		tv_SPO = (TextView) findViewById(R.id.realplay_pc300_tv_spo);
		tv_PR = (TextView) findViewById(R.id.realplay_pc300_tv_pr);
		tv_TMP = (TextView) findViewById(R.id.realplay_pc300_tv_temp);
		tv_GLU = (TextView) findViewById(R.id.realplay_pc300_tv_glu);
		tv_MSG = (TextView) findViewById(R.id.realplay_pc300_tv_msg);
		tv_MODE = (TextView) findViewById(R.id.realplay_pc300_tv_mode);

		bt_BIBP = (Button) findViewById(R.id.realplay_pc300_bt_nibp);
		bt_ECG = (Button) findViewById(R.id.realplay_pc300_bt_ecg);

		// The draw view receives mHandler before its thread starts, so messages it posts from its
		// first frame reach this activity.
		drawRunablePC300 = (DrawThreadPC300) findViewById(R.id.realpaly_pc300_view_draw);
		drawRunablePC300.setmHandler(mHandler);

		// Each draw view is a Runnable run on its own thread. onPause and onResume pause and
		// continue these threads rather than recreating them.
		drawThread = new Thread(drawRunablePC300, "DrawPC300SNT");
		drawThread.start();

		drawPC300SPO2Rect = (DrawPC300SPO2Rect) findViewById(R.id.realpaly_pc300_draw_spo_rect);
		drawPC300NIBPRect = (DrawPC300NIBPRect) findViewById(R.id.realpaly_pc300_draw_nibp_rect);
		drawPC300SPO2RectThread = new Thread(drawPC300SPO2Rect,
				"DrawPC300RectThread");
		drawPC300SPO2RectThread.start();

		img_Pulse = (ImageView) findViewById(R.id.realplay_pc300_img_pulse);
		img_Battery = (ImageView) findViewById(R.id.realplay_pc300_img_battery);

		bt_BIBP.setOnClickListener(myOnClickListener);
		bt_ECG.setOnClickListener(myOnClickListener);

		android6_RequestLocation();
		// Whether the GPS and network providers are enabled is read only here; getLocationInfo
		// uses these snapshots later.
		locationManager = (LocationManager) this
				.getSystemService(LOCATION_SERVICE);
		isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetwork = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// Computed once from the permissions list; getLocationInfo requests whatever it contains.
		permissionsToRequest = findUnAskedPermissions(permissions);
		// Start the receive service
		Intent serviceIntent = new Intent(this, SendService.class);
		// SendService is started here and stopped in onDestroy. The device session itself begins
		// only after a connect, when the "connect" broadcast is sent.
		startService(serviceIntent);

		final ActionBar actionBar = CcxActionBar.getActionBar(this,
				R.layout.application_ccxactionbar, "Health Monitor");
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);

		View customActionbarView = actionBar.getCustomView();
		ImageView imageView = (ImageView) customActionbarView
				.findViewById(R.id.generic_icon);
		if (imageView != null) {
			imageView.setImageResource(Utilities.getDeviceIconResourceId(
					CcxGlobals.getInstance().getSelectedMemberLatestDetail(
							"deviceModel")));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,
							MemberDeviceDetailsActivity.class);
					startActivity(intent);
				}
			});
		}

		member_photo = (ImageView) findViewById(R.id.member_photo);
		member_name = (TextView) findViewById(R.id.member_name);
		if (member_photo != null) {
			try {
				mImageFetcher = CcxGlobals.getInstance().getImageFetcher();
				mImageFetcher
						.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
				// The round radius is twice the member image size dimension, converted to int by
				// truncation.
				double radius = mContext.getResources().getDimension(
						R.dimen.member_info_bar_member_image_size)
						* 2.0;
				mImageFetcher.setImageRoundRadius(Double.valueOf(radius)
						.intValue());
				// The photo URL is picked from the members' icon URLs by the selected member's
				// index. Any failure in this block leaves the default image.
				mImageFetcher.loadImage(CcxGlobals.getInstance()
						.getMembersIconURLs()[CcxGlobals.getInstance()
						.getSelectedMemberIdx()], member_photo);
				member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} catch (Exception ex) {
			}
		}
		if (member_name != null) {
			member_name.setText(CcxGlobals.getInstance()
					.getSelectedMemberLatestDetail("username"));
			member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The BP button doubles as the connect button; its label reflects the connection state
		// when the activity starts.
		if (!MyBluetooth.isConnected) {
			bt_BIBP.setText("Connect");
		} else {
			bt_BIBP.setText("BP");
		}

		// Runs only at JVM exit and stops the SpO2 scheduler there too, in case onDestroy does not
		// run.
		clockShutdownHook = new Thread() {
			public void run() {
				if (realtimeElapsedClock != null) {
					realtimeElapsedClock.shutdown();
					realtimeElapsedClock = null;
				}
			}
		};
		// Registered at each onCreate and removed in onDestroy, so each activity instance has at
		// most one hook.
		Runtime.getRuntime().addShutdownHook(clockShutdownHook);
		// Transaction Key Dialog
		getTransactionKey();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Result code 1 is treated as a successful connection.
		case 256: // connect request
			switch (resultCode) {
			case 1: // connected
				// Result code 1 means connected. The handler is set before "connect" makes
				// SendService start the device session, so device messages reach mHandler.
				StaticSend.setmHandler(mHandler);
				sendBroadcast(new Intent("connect"));
				bt_BIBP.setText("BP");
				Toast.makeText(this, "Successfully connected",
						Toast.LENGTH_SHORT).show();

				// The location is looked up once per connect. It is uploaded only when a last
				// known fix exists, and this upload carries no txnkey.
				getLocationInfo();
				if (currentLocation != null) {
					String saveUserLocationDataURL = getString(R.string.SetUserLocation);
					StringBuffer paramBuffer = new StringBuffer("");
					paramBuffer.append("userid="
							+ CcxGlobals.getInstance().getSelectedMemberUserId());
					// The coordinates are appended as the decimal text of the double values.
					paramBuffer.append("&latitude").append("=").append(currentLocation.getLatitude());
					paramBuffer.append("&longitude").append("=").append(currentLocation.getLongitude());
					setUserHealthDataTask = new SetUserHealthDataTask(
							saveUserLocationDataURL, paramBuffer.toString());
					setUserHealthDataTask
							.execute((Void) null);
					CcxGlobals.getInstance().updateSelectedMemberLatestDetails(
							"latitude", "" + currentLocation.getLatitude());
					CcxGlobals.getInstance().updateSelectedMemberLatestDetails(
							"longitude", "" + currentLocation.getLongitude());
					JSONObject currentDateTime = new JSONObject();
					try {
						currentDateTime.put("year",
								Calendar.getInstance().get(Calendar.YEAR));
						currentDateTime.put("month",
								Calendar.getInstance().get(Calendar.MONTH));
						currentDateTime.put("dayOfMonth",
								Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
						currentDateTime.put("hourOfDay",
								Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
						currentDateTime.put("minute",
								Calendar.getInstance().get(Calendar.MINUTE));
						currentDateTime.put("second",
								Calendar.getInstance().get(Calendar.SECOND));
						CcxGlobals.getInstance()
								.updateSelectedMemberLatestDetails(
										"lastknownlocationtime",
										currentDateTime);
						CcxGlobals.getInstance()
								.updateSelectedMemberLatestDetails(
										"LastCommunicationTime",
										currentDateTime);
					} catch (Exception e) {
						Toast.makeText(LiveHealthMonitorActivity.this, "Could NOT determine Location...", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(LiveHealthMonitorActivity.this, "Location NOT Determined...", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			break;

		}
	}

	private void checkECGStatus(boolean measuring) {
		if (measuring) {
			bt_ECG.setText(R.string.measure_stop);
		} else {
			bt_ECG.setText(R.string.measure_ecg);
		}
	}

	/**
	 * When not measuring, the label also tells whether a tap will open the connect screen or start
	 * a measurement.
	 */
	private void checkNIBPStatus(boolean measuring) {
		if (measuring) {
			bt_BIBP.setText(R.string.measure_stop);
		} else {
			if (!MyBluetooth.isConnected) {
				bt_BIBP.setText("Connect");
			} else {
				bt_BIBP.setText(R.string.measure_bp);
			}
		}
	}

	/**
	 * Every true call shows the icon and starts a short-lived thread that posts the hide message
	 * 25 ms later, so frequent beats create one thread each.
	 */
	private void showPulse(boolean show) {
		if (show) {
			img_Pulse.setVisibility(View.VISIBLE);
			// Sleeps off the UI thread; only the message, handled on the handler's thread, touches
			// the view.
			new Thread() {
				public void run() {
					super.run();
					try {
						Thread.sleep(25);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(RECEIVEMSG_PULSE_OFF);
				}
			}.start();
		} else {
			img_Pulse.setVisibility(View.INVISIBLE);
		}
	}

	private int batteryCnt = 0;
	private long batteryTime = 0;

	/**
	 * status 0 shows the static icon for the level; at level 0 it toggles visibility at most once
	 * every 500 ms to blink. Status 1 steps through the frames and status 2 shows frame 2.
	 */
	private void setBattery(int level, int status) {
		if (status == 0) {
			batteryCnt = 0;
			img_Battery.setImageResource(batteryRes[level]);
			if (level == 0) {
				long cTime = System.currentTimeMillis();
				// The 500 ms gate limits blink speed. Updates arriving sooner than that return
				// without toggling.
				if (cTime - batteryTime < 500) {
					return;
				} else {
					batteryTime = cTime;
				}
				img_Battery.setVisibility(img_Battery.isShown() ? View.INVISIBLE
						: View.VISIBLE);
			} else {
				img_Battery.setVisibility(View.VISIBLE);
			}
		} else if (status == 1) {
			// batteryCnt wraps with the modulo. For example with 4 frames, index 3 is shown and
			// then (3+1)%4 = 0.
			setImgResource(img_Battery, batteryRes_img[batteryCnt]);
			batteryCnt = (batteryCnt + 1) % batteryRes_img.length;
		} else if (status == 2) {
			batteryCnt = 0;
			setImgResource(img_Battery, batteryRes_img[2]);
		}
	}

	private void setImgResource(ImageView iv, int res) {
		if (!iv.isShown()) {
			iv.setVisibility(View.VISIBLE);
		}
		iv.setImageResource(res);
	}

	/**
	 * Each setter records the value in healthData, adding a snapshot, and then updates its view. A
	 * blood pressure start alone, with SYS, DIA and PR, adds three snapshots.
	 */
	private void setSPO2(String val) {
		setHealthData("SP02", val);
		setTVtext(tv_SPO, val);
	}

	private void setPR(String val) {
		setHealthData("PR", val);
		setTVtext(tv_PR, val);
	}

	private void setSYS(String val) {
		setHealthData("SYS", val);
		setTVtext(tv_SYS, val);
	}

	private void setDIA(String val) {
		setHealthData("DIA", val);
		setTVtext(tv_DIA, val);
	}

	private void setTMP(String val) {
		setHealthData("TMP", val);
		setTVtext(tv_TMP, "" + val);
	}

	private void setGLU(String val) {
		setHealthData("GLU", val);
		setTVtext(tv_GLU, val);
	}

	/**
	 * A null view or value leaves the view untouched. "0", "" and "0.0" show the no-data string,
	 * so a zero reading and a cleared field look the same.
	 */
	private void setTVtext(TextView tv, String val) {
		if (tv == null || val == null) {
			return;
		}
		tv.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
		// The check compares exact text. For example "0.00" or "00" would be shown as written.
		if (!val.equals("0") && !val.equals("") && !val.equals("0.0")) {
			tv.setText(val);
		} else {
			tv.setText(myResources.getString(R.string.const_data_nodata));
		}
	}

	/**
	 * The draw threads keep existing while paused, so onResume can continue them.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (drawThread != null && !drawRunablePC300.isPause()) {
			drawRunablePC300.Pause();
		}
		if (drawPC300SPO2RectThread != null && !drawPC300SPO2Rect.isPause()) {
			drawPC300SPO2Rect.Pause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (drawThread == null) {
			drawThread = new Thread(drawRunablePC300, "DrawPC300Thread");
			drawThread.start();
		} else {
			if (drawRunablePC300.isPause()) {
				drawRunablePC300.Continue();
			}
		}
		if (drawPC300SPO2RectThread == null) {
			drawPC300SPO2RectThread = new Thread(drawPC300SPO2Rect,
					"DrawPC300RectThread");
			drawPC300SPO2RectThread.start();
		} else {
			if (drawPC300SPO2Rect.isPause()) {
				drawPC300SPO2Rect.Continue();
			}
		}
	}

	@Override
	public boolean onNavigateUp() {
		closeAllProcess();
		finish();
		return true;
	}

	/**
	 * Sends "disconnect" before stopping SendService, so the service can end the device session
	 * while it still runs. The draw threads are stopped and their fields cleared.
	 */
	protected void onDestroy() {
		super.onDestroy();
		// closeAllProcess below runs here as well, so it may run twice after onNavigateUp.
		sendBroadcast(new Intent("disconnect"));
		if (!drawRunablePC300.isStop()) {
			drawRunablePC300.Stop();
		}
		drawThread = null;
		if (!drawPC300SPO2Rect.isStop()) {
			drawPC300SPO2Rect.Stop();
		}
		drawPC300SPO2RectThread = null;

		Intent serviceIntent = new Intent(this, SendService.class);
		stopService(serviceIntent);

		closeAllProcess();
		if (clockShutdownHook != null) {
			Runtime.getRuntime().removeShutdownHook(clockShutdownHook);
			clockShutdownHook = null;
		}
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager = null;
		}
	}

	/**
	 * Both buttons open ConnectActivity with request 256 while no device is connected; otherwise
	 * they toggle their measurement on the device.
	 */
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.realplay_pc300_bt_nibp:
				if (!MyBluetooth.isConnected) {
					Intent i = new Intent(LiveHealthMonitorActivity.this,
							ConnectActivity.class);
					i.putExtra("device", 0);
					startActivityForResult(i, 256);
				} else {
					// A second tap during a measurement sends stop. isNIBPIng itself changes only
					// when the device reports the status.
					if (isNIBPIng) {
						toStopHealthDataUpdateThread = true;
						SpotSendCMDThread.SendStopMeasure();
					} else {
						// Starting a measurement resets the buffer, so new snapshots start again
						// at id 0 and sending starts from the first entry.
						toStopHealthDataUpdateThread = false;
						SpotSendCMDThread.SendStartMeasure();
						lastIndexSent = -1;
						recordId = -1;
						healthDataList = new ArrayList<String>();
						pushCounter = -1;
					}
				}
				break;
			case R.id.realplay_pc300_bt_ecg:
				if (!MyBluetooth.isConnected) {
					Intent i = new Intent(LiveHealthMonitorActivity.this,
							ConnectActivity.class);
					i.putExtra("device", 0);
					startActivityForResult(i, 256);
				} else {
					// The ECG is started or stopped only when StatusMsg reports the ECG device
					// status as 1; otherwise a toast asks to connect it.
					if (StatusMsg.ECG_DEVICE_STATUS == 1) {
						if (isECGIng) {
							SpotSendCMDThread.SendStopECG();
						} else {
							SpotSendCMDThread.SendStartECG();

						}
					} else {
						Toast.makeText(LiveHealthMonitorActivity.this,
								R.string.measure_ecg_connect_dev,
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows a dialog that cannot be cancelled, so the user must pick Select or Cancel. The result
	 * is stored in transactionKey for the upload query strings.
	 */
	private void getTransactionKey() {
		AlertDialog.Builder alertCCXDialog = new AlertDialog.Builder(mContext);

		// get the Layout Inflater and inflate the one field dialog layout as a
		// view
		LayoutInflater inflater = getLayoutInflater();
		View alertCCXDialogView = inflater.inflate(
				R.layout.ccx_alert_one_field_update, null);

		// setup modal dialog box properties
		alertCCXDialog.setView(alertCCXDialogView).setCancelable(false);

		// create and show modal dialog box
		final AlertDialog dialog = alertCCXDialog.create();
		// dimAmount 0.40 dims the screen behind the dialog to 40 percent.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.40f;
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		// findViewById on the dialog comes after show(), once its content view exists.
		dialog.show();

		// find all elements on dialog box
		TextView heading_tv = (TextView) dialog.findViewById(R.id.alert_title);
		TextView message_tv = (TextView) dialog
				.findViewById(R.id.alert_message);
		Button yes_bt = (Button) dialog.findViewById(R.id.btn_positive);
		Button no_bt = (Button) dialog.findViewById(R.id.btn_negative);
		final EditText userInput = (EditText) dialog
				.findViewById(R.id.edit_field);
		TextView inputtitle_tv = (TextView) dialog
				.findViewById(R.id.edit_title_field);

        if (userInput != null) {
            // The length filter caps the key at 16 characters. The input type set here is later
            // replaced by TYPE_CLASS_TEXT.
            userInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            userInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        }
		// set the text to be displayed to user
		if (heading_tv != null) {
			heading_tv.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			heading_tv.setText(getResources().getString(
					R.string.SetTransactionKeyHeading));
		}
		if (message_tv != null) {
			message_tv.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			message_tv.setText(getResources().getString(
					R.string.SetTransactionKeyMessage));
		}
		if (inputtitle_tv != null) {
			inputtitle_tv.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			inputtitle_tv.setText(getResources().getString(
					R.string.SetTransactionKeyFieldTitle));
		}

		if (userInput != null) {
			// This later call overrides the earlier URI input type, so plain text is what the
			// field uses.
			userInput.setInputType(InputType.TYPE_CLASS_TEXT);
		}

		// Handle click event for modal dialog box buttons and actions
		if (yes_bt != null) {
			yes_bt.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			yes_bt.setText(getResources().getText(R.string.select));
			yes_bt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Select stores the typed text, URL-encoded, even if empty. Cancel stores
					// null, which leaves txnkey out of every upload.
					try {
						transactionKey = URLEncoder.encode(userInput.getText()
								.toString(), "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						transactionKey = null;
					}
					dialog.cancel();
				}
			});
		}
		if (no_bt != null) {
			no_bt.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			no_bt.setText(getResources().getText(R.string.cancel));
			no_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					transactionKey = null;
					dialog.cancel();
				}
			});
		}
	}

	/**
	 * Cancels only the task objects currently referenced. Each new upload overwrites
	 * setUserHealthDataTask, so only the most recent one can be cancelled. It then closes the
	 * websocket, the Bluetooth socket and the SpO2 clock.
	 */
	private void closeAllProcess() {
		if (setHealthDataAsync != null
				&& setHealthDataAsync.getStatus() != AsyncTask.Status.FINISHED) {
			setHealthDataAsync.cancel(true);
		}
		if (setUserHealthDataTask != null
				&& setUserHealthDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			setUserHealthDataTask.cancel(true);
		}
		if (setHealthDataTask != null
				&& setHealthDataTask.getStatus() != AsyncTask.Status.FINISHED) {
			setHealthDataTask.cancel(true);
		}
		// closeBlocking waits for the close handshake. If it throws, the field stays set and
		// finally falls back to a plain close().
		if (mWebSocketClient != null) {
			try {
				mWebSocketClient.closeBlocking();
				mWebSocketClient = null;
			} catch (Exception ex) {
				// the client is closed below
			} finally {
				try {
					if (mWebSocketClient != null) {
						mWebSocketClient.close();
					}
				} catch (Exception pex) {
				}
			}
		}
		// MyBluetooth.isConnected is read as a static flag; any error while closing the socket is
		// ignored.
		if (MyBluetooth.isConnected) {
			try {
				MyBluetooth.blueSocket.close();
			} catch (Exception e) {
			}
		}

		if (realtimeElapsedClock != null) {
			realtimeElapsedClock.shutdown();
			realtimeElapsedClock = null;
		}
	}

	/**
	 * Adds a snapshot for each non-empty key and triggers a websocket push on a counter. From a
	 * reset of -1, the post-increment test fails for -1, 0 and 1, so the fourth call pushes; the
	 * loop then sets -1, and its exit test leaves 0, so later pushes come every third call.
	 */
	public void setHealthData(String key, String value) {
		try {
			if (key == null || key.isEmpty()) {
				return;
			}
			// A null value is passed to JSONObject.put; errors from it or below are only printed.
			healthData.put(key, value);
			healthData.put("id", ++recordId);
			// recordId and healthDataList are reset together, so recordId equals the list size
			// here and the snapshot is appended at the end.
			healthDataList.add(recordId, getHealthData().toString());
			// push the buffered records every few updates
			while (pushCounter++ > 1) {
				// While a push is running, these records wait for the next one, which starts at
				// lastIndexSent.
				if (setHealthDataAsync == null || setHealthDataAsync.getStatus() == AsyncTask.Status.FINISHED) {
					setHealthDataAsync = new SetHealthDataAsync();
					setHealthDataAsync.execute((Void) null);
				}
				pushCounter = -1;
			}
		} catch (Exception ex) {
			System.out.println("Error in setHealthData : " + ex.getMessage());
		}
	}

	/**
	 * Returns the live object, so callers see and change the same state that later snapshots
	 * serialize.
	 */
	public JSONObject getHealthData() {
		return healthData;
	}

	/**
	 * Creates and connects the client only when none exists. connectBlocking waits on the calling
	 * thread, which here is an AsyncTask thread. Any failure leaves mWebSocketClient null.
	 */
	private void connectWebSocket() {
		try {
			if (mWebSocketClient == null) {
				URI uri;
				try {
					uri = new URI(getResources().getString(R.string.CcxRealTimeHealthDataService));
				} catch (URISyntaxException e) {
					e.printStackTrace();
					return;
				}

				// Draft_17 sets the handshake version; incoming messages are ignored and open,
				// close and error are only logged.
				mWebSocketClient = new WebSocketClient(uri, new Draft_17()) {
					@Override
					public void onOpen(ServerHandshake serverHandshake) {
						Log.i("Websocket", "Opened");
						// Sends the text "Hi" eight times right after the handshake.
						for (int i = 0; i < 8; i++) {
							this.send("Hi");
						}
					}

					@Override
					public void onMessage(String s) {
					}

					@Override
					public void onClose(int i, String s, boolean b) {
						Log.i("Websocket", "Closed " + s);
					}

					@Override
					public void onError(Exception e) {
						Log.i("Websocket", "Error " + e.getMessage());
					}

					@Override
					public void send(String text) {
						super.send(text);
					}
				};

				// For wss URIs the default SSLContext supplies the socket factory; other schemes
				// connect over plain sockets.
				if (uri.getScheme().equalsIgnoreCase("wss")) {
					try {
						SSLContext sslContext = SSLContext.getDefault();
						mWebSocketClient
								.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(
										sslContext));
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
				}
				// Blocks until the handshake finishes or fails, so the caller knows the outcome
				// before sending.
				mWebSocketClient.connectBlocking();
			}
		} catch (InterruptedException ie) {
			mWebSocketClient = null;
		} catch (Exception ex) {
			mWebSocketClient = null;
		}

	}

	/**
	 * Joins the snapshots after lastIndexSent into one text message and sends it over the
	 * websocket, reconnecting first when the client is missing or not open.
	 */
	private void sendHealthData() {
		StringBuffer sb = new StringBuffer("");
		try {
			int listSize = healthDataList.size();
			if (listSize > 0) {
				StringBuffer healthDataParams = new StringBuffer("");
				// The pre-increment starts at lastIndexSent + 1. For example with lastIndexSent 4
				// and 8 entries, indexes 5, 6 and 7 are sent.
				for (int i = lastIndexSent; ++i < listSize;) {
					// Flattens each JSON string. For example {"SYS":"120","id":5} becomes
					// SYS=120,id=5 followed by "|". Every ':' inside a value also becomes '='.
					healthDataParams
							.append(healthDataList
									.get(i)
									.replaceAll("\"", "")
									.replaceAll(":", "=")
									.replaceAll(Pattern.quote("{"), "")
									.replaceAll(Pattern.quote("}"), "")).append(
											"|");
					// lastIndexSent advances while the message is built, before the send, so a
					// batch whose send throws is not included again.
					lastIndexSent = i;
				}
				String healthDataString = healthDataParams.toString();
				System.out.println(healthDataString);
				if (healthDataString != null) {
					// The message has the form REPLACEKEY <member user id> VALUE <records> CACHE
					// CcxLiveHealth, with single spaces between the parts.
					sb.append("REPLACEKEY").append(" ")
							.append(CcxGlobals.getInstance()
									.getSelectedMemberUserId()).append(" ") // member user id
							.append("VALUE").append(" ")
							.append(healthDataString).append(" ").append("CACHE").append(" ")
													.append("CcxLiveHealth");

					if ((mWebSocketClient == null)
							|| (mWebSocketClient != null && (mWebSocketClient
									.getReadyState() != WebSocket.READYSTATE.OPEN))) {
						// An open client is reused. A client that is not open is dropped, and a
						// new one gets a blocking connect on the calling thread.
						mWebSocketClient = null;
						connectWebSocket();
					}
					// If the reconnect failed the client is null here; the resulting exception is
					// caught and printed below.
					mWebSocketClient.getConnection().send(sb.toString());
				}
			}
		} catch (Exception ex) {
			System.out.println("Exception in Thread: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	// GPS Actions
	private static final int REQUEST_FINE_LOCATION = 0;
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
	/**
	 * 1000 * 60 ms is one minute; this and the 10 m distance are used only by the update-based
	 * lookup.
	 */
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60;
	/**
	 * Last fix chosen by getLastKnownLocation; read after a connect to upload the coordinates.
	 */
	Location currentLocation;
	LocationManager locationManager;
	boolean isGPS = false;
	boolean isNetwork = false;
	/**
	 * Turned false when permissions are requested and true again once the result shows none
	 * rejected; getLocation reads nothing while it is false.
	 */
	boolean canGetLocation = true;
	ArrayList<String> permissions = new ArrayList<>();
	ArrayList<String> permissionsToRequest;
	ArrayList<String> permissionsRejected = new ArrayList<>();

	/**
	 * With both providers off at startup it only logs the last location and leaves currentLocation
	 * unchanged. Otherwise it requests any pending permissions on API 23+ and then tries
	 * getLocation.
	 */
	private void getLocationInfo() {

		if (!isGPS && !isNetwork) {
			Log.d(TAG, "Connection off");

			getLastLocation();
		} else {
			Log.d(TAG, "Connection on");
			// check permissions
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// requestPermissions returns at once, so the getLocation call below runs with
				// canGetLocation false and reads nothing. The location is read in
				// onRequestPermissionsResult instead.
				if (permissionsToRequest.size() > 0) {
					requestPermissions(
							permissionsToRequest
									.toArray(new String[permissionsToRequest
											.size()]),
							ALL_PERMISSIONS_RESULT);
					Log.d(TAG, "Permission requests");
					canGetLocation = false;
				}
			}

			// get location
			getLocation();
		}

	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "onLocationChanged");
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {

	}

	@Override
	public void onProviderEnabled(String s) {
		getLocation();
	}

	@Override
	public void onProviderDisabled(String s) {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@SuppressLint("MissingPermission")
	private void getLocation() {
		try {
			if (canGetLocation) {
				Log.d(TAG, "Can get location");
				currentLocation = getLastKnownLocation();
			} else {
				Log.d(TAG, "Can't get location");
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	private void getLocation_Old() {
		try {
			if (canGetLocation) {
				Log.d(TAG, "Can get location");
				if (isGPS) {
					// from GPS
					Log.d(TAG, "GPS on");
					// Registers this activity for updates no more often than every minute or every
					// 10 m of movement, then also reads the last known fix.
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

					if (locationManager != null) {
						currentLocation = getLastKnownLocation();
					}

				} else if (isNetwork) {
					Log.d(TAG, "NETWORK_PROVIDER on");
					// from Network Provider
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this);

					if (locationManager != null) {
						currentLocation = getLastKnownLocation();
					}
				} else {
					currentLocation.setLatitude(0);
					currentLocation.setLongitude(0);
				}
			} else {
				Log.d(TAG, "Can't get location");
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("MissingPermission")
	private void getLastLocation() {
		Criteria criteria = new Criteria();
		try {
			String provider = locationManager.getBestProvider(criteria, false);
			Location location = getLastKnownLocation();
			Log.d(TAG, provider);
			Log.d(TAG, location == null ? "NO LastLocation" : location
					.toString());
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks every enabled provider and returns the fix with the smallest accuracy radius. For
	 * example a GPS fix at 12 m beats a network fix at 40 m. Without fine or coarse permission it
	 * returns null.
	 */
	private Location getLastKnownLocation() {
		List<String> providers = locationManager.getProviders(true);
		Location bestLocation = null;
		for (String provider : providers) {
			// Either fine or coarse permission is enough; only when both are missing does the
			// method return null.
			if (ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat
							.checkSelfPermission(
									this,
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return null;
			}
			Location l = locationManager.getLastKnownLocation(provider);
			if (l == null) {
				continue;
			}
			// getAccuracy is a radius in metres, so a smaller value is a more precise fix.
			if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
				bestLocation = l;
			}
		}
		return bestLocation;
	}

	/**
	 * Yes opens the system location settings screen; No just dismisses the dialog.
	 */
	public void showSettingsAlert() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("GPS is not Enabled!");
		alertDialog.setMessage("Do you want to turn on GPS?");
		alertDialog.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivity(intent);
					}
				});

		// On pressing the No button
		alertDialog.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();
	}

	// Permissions Mgmt
	private final static int ALL_PERMISSIONS_RESULT = 101;

	private void android6_RequestLocation() {
	}

	/**
	 * Returns the wanted permissions that hasPermission reports as not granted, keeping their
	 * order.
	 */
	private ArrayList findUnAskedPermissions(ArrayList wanted) {
		ArrayList result = new ArrayList();

		for (Object perm : wanted) {
			if (!hasPermission((String) perm)) {
				result.add(perm);
			}
		}

		return result;
	}

	/**
	 * Below API 23 it reports every permission as granted, since runtime checks do not apply
	 * there.
	 */
	private boolean hasPermission(String permission) {
		if (canAskPermission()) {
			return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
		}
		return true;
	}

	private boolean canAskPermission() {
		// LOLLIPOP_MR1 is API 22, so runtime permission checks start at API 23.
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {

		case ALL_PERMISSIONS_RESULT:
			Log.d(TAG, "onRequestPermissionsResult");
			// permissionsRejected is only added to, so entries from earlier callbacks stay in it.
			for (Object perms : permissionsToRequest) {
				if (!hasPermission((String) perms)) {
					permissionsRejected.add((String) perms);
				}
			}

			if (permissionsRejected.size() > 0) {

				// Need Rationale
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
					// Only the first refused permission decides whether the explanation dialog
					// appears. Without a rationale nothing more happens, and canGetLocation stays
					// false.
					if (shouldShowRequestPermissionRationale(permissionsRejected
							.get(0))) {
						showMessageOKCancel(
								"These permissions are mandatory for the application. Please allow access.",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
											requestPermissions(
													permissionsRejected.toArray(new String[permissionsRejected
															.size()]),
													ALL_PERMISSIONS_RESULT);
										}
									}
								});
						return;
					}
				}
			} else {
				// Every requested permission is now granted, so location reading is re-enabled and
				// done at once.
				Log.d(TAG, "No rejected permissions.");
				canGetLocation = true;
				getLocation();
			}

			break;
		}

	}

	/**
	 * Cancel has no listener and only closes the dialog, so the permissions stay refused.
	 */
	private void showMessageOKCancel(String message,
			DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(LiveHealthMonitorActivity.this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null).create().show();
	}

	/**
	 * Uploads the latest SpO2 value on a single background scheduler thread until shutdown is
	 * called.
	 */
	private final class RealTimeTimeElapsedClock {
		private final ScheduledExecutorService clockScheduler = Executors
				.newScheduledThreadPool(1);

		/**
		 * Initial delay 0 sends the first upload at once; later uploads follow 30 seconds after
		 * the previous tick finishes.
		 */
		public void startTimeElapsedClock() {
			/*
			 * Sends the current SpO2 reading every 30 seconds.
			 */
			clockScheduler.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					// Each tick moves to the UI thread, because AsyncTask execute must be called
					// from the main thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								String saveUserSp02DataURL = getString(R.string.SetUserSpo2Data);
								StringBuffer paramBuffer = new StringBuffer(
										"");
								paramBuffer.append("userid="
										+ CcxGlobals.getInstance()
												.getSelectedMemberUserId());
								paramBuffer.append("&spo2percent").append(
										"=").append(sp02);
								if (transactionKey != null) {
									paramBuffer.append("&")
											.append("txnkey").append("=")
											.append(transactionKey);
								}
								setUserHealthDataTask = new SetUserHealthDataTask(
										saveUserSp02DataURL,
										paramBuffer.toString());
								setUserHealthDataTask
										.execute((Void) null);
							} catch (Exception ex) {
								ex.printStackTrace();
								throw ex;
							}
						}
					});
				}
			}, 0, 30, TimeUnit.SECONDS);
		}

		/**
		 * Stops scheduling new ticks; a tick already posted to the UI thread can still run.
		 */
		public void shutdown() {
			System.out.println("shutdown...");
			if (clockScheduler != null) {
				clockScheduler.shutdown();
			}
		}
	}

	/**
	 * Sends one measurement as a query string to the given URL through Utilities.executeWebService
	 * on a background thread, and shows any failure as a toast.
	 */
	private class SetUserHealthDataTask extends AsyncTask<Void, Void, Boolean> {

		String healthDataUrl = "", result = null;
		String param;
		private Exception e = null;

		SetUserHealthDataTask(String healthDataUrl, String param) {
			this.healthDataUrl = healthDataUrl;
			this.param = param;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The param text is appended after "?" without further encoding; only the transaction
			// key is URL-encoded, earlier.
			String urlString = healthDataUrl + "?" + param;
			try {
				result = Utilities
						.executeWebService(urlString, TAG);
			} catch (Exception ex) {
				e = ex;
			}
			// Always reports true. A failure is kept in the field e, which onPostExecute shows,
			// and result holds the response text.
			return true;

		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// A non-null e means the web call threw; its message is shown in a long toast.
			if (e != null) {
				Toast.makeText(mContext, "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Like SetUserHealthDataTask, but the URL comes from the SetHealthData string resource. The
	 * response and any error are kept in fields and not reported.
	 */
	private class SetHealthDataTask extends AsyncTask<Void, Void, Boolean> {

		String healthDataUrl = "", result = null;
		String param;
		private Exception e = null;

		SetHealthDataTask(String healthDataUrl, String param) {
			this.healthDataUrl = healthDataUrl;
			this.param = param;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// getString here is the enclosing activity's method, called from the background
			// thread.
			String urlString = getString(R.string.SetHealthData) + "?" + param;
			try {
				result = Utilities
						.executeWebService(urlString, TAG);
			} catch (Exception ex) {
				e = ex;
			}
			return true;

		}

		@Override
		protected void onPostExecute(final Boolean success) {

		}
	}

	/**
	 * Runs sendHealthData off the UI thread, so the blocking websocket connect and send do not
	 * stall the screen. With the default serial AsyncTask executor, a slow connect also delays
	 * queued measurement uploads.
	 */
	private class SetHealthDataAsync extends AsyncTask<Void, Void, Boolean> {

		SetHealthDataAsync() {

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Reads healthDataList and lastIndexSent while the UI thread may still add snapshots
			// through setHealthData.
			sendHealthData();
			return true;

		}

		@Override
		protected void onPostExecute(final Boolean success) {

		}
	}

}
