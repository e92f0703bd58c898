/*
 * Hosts the selected member's dashboard. onCreate sets up a custom action bar with the member's
 * name and a device icon that opens the device details screen. It then puts a new
 * MemberDashboardMapFragment into the map frame and finds the list view. Any exception during that
 * setup is sent to a logging web service by the inner LogErrorEventHandler task, whose
 * onPostExecute shows a generic error toast with the id the server returns. Member actions are
 * reached from the options menu, from list item clicks and from the bottom sheet built in
 * onCreateDialog; the last two share getIntent(int) to turn an id into an Intent.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.cocosw.bottomsheet.BottomSheet;
import com.cocosw.bottomsheet.BottomSheetHelper;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MemberDashboardNewActivity extends FragmentActivity implements
		AdapterView.OnItemClickListener {
	private boolean mTwoPane;
	private ListView memberDashboardDetailsView;
	private Context mContext;
	private static final String TAG = MemberDashboardNewActivity.class
			.getSimpleName();
	/**
	 * Set by LogErrorEventHandler.onPostExecute to the logging service's response, or to an empty
	 * string when there was none.
	 */
	private String serverErrorId = "";
	private BottomSheet sheet;
	private View.OnLongClickListener memberAdditionalMenuListener;
	private String devise_id;
	private Activity currentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_dashboard_new);

		mContext = this;
		currentActivity = this;
		// The whole setup runs in one try, so a failure in any step skips the remaining steps and
		// is reported through LogErrorEventHandler instead of propagating out of onCreate.
		try {
			ActionBar ctionBar = CcxActionBar.getActionBar(this,
					R.layout.application_ccxactionbar, "");
			ctionBar.setDisplayUseLogoEnabled(false);
			ctionBar.setDisplayHomeAsUpEnabled(false);

			TextView tv = (TextView) ctionBar.getCustomView().findViewById(
					R.id.screenTitle);
			if (tv != null) {
				// The title is capped at 400 pixels and one line, and a long name is cut at the
				// end with an ellipsis.
				tv.setMaxWidth(400);
				tv.setMaxLines(1);
				tv.setTextSize(25);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				// If the lookup throws, the name stays empty and the title keeps the empty text
				// passed to getActionBar.
				String selectedName = "";
				try {
					selectedName = CcxGlobals.getInstance()
							.getSelectedMemberLatestDetail("username");
				} catch (Exception ex) {

				}
				if (!selectedName.isEmpty())
					tv.setText(selectedName);

				tv.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			}
			String deviceModel = CcxGlobals.getInstance().getSelectedMemberLatestDetail(
					"deviceModel");
			ImageView iconView = (ImageView) ctionBar.getCustomView()
					.findViewById(R.id.generic_icon);
			if (iconView != null) {
				iconView.setImageResource(Utilities
						.getDeviceIconResourceId(deviceModel));
				iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);

				iconView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent deviceIntent = new Intent(mContext,
								MemberDeviceDetailsActivity.class);
						startActivity(deviceIntent);
					}
				});
			}

			// New Map
			MemberDashboardMapFragment memberDashboardMapFragment = new MemberDashboardMapFragment();
			// replace, rather than add, removes any fragment already in member_map_frame, so
			// re-running onCreate never stacks a second map.
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.member_map_frame, memberDashboardMapFragment)
					.commit();

			memberDashboardDetailsView = (ListView) findViewById(android.R.id.list);

		} catch (Exception ex) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			String stackTrace = sw.toString();

			// The error report goes to the URL in the LogIssue string resource as a POST, with the
			// stack trace as the body and "mn=" plus the user number as the query. Runs of CR, LF
			// and tab are stripped from the number so they cannot split the query; for example
			// "5551234\r\n" becomes "5551234".
			LogErrorEventHandler logHandler = this.new LogErrorEventHandler(
					mContext.getString(R.string.LogIssue),
					"mn="
							+ Utilities.getUserNumber(mContext).replaceAll(
									"(\\r|\\n|\\r\\n|\\t)+", ""), "POST",
					null, null, stackTrace, TAG);
			logHandler.execute();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {

		// The sheet lists menu_member_option under the member's name. The value passed as "which"
		// is the clicked menu item's id, so getIntent maps it the same way it maps a list row's
		// view id.
		sheet = new BottomSheet.Builder(this).icon(R.drawable.hamburger)
				.title(CcxGlobals.getInstance()
						.getSelectedMemberLatestDetail("username"))
				.sheet(R.menu.menu_member_option)
				.listener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent tmp = getIntent(which);
						if (tmp != null)
							startActivity(tmp);
					}
				}).build();
		// The window settings are applied after show(): they dim the background to 80% and request
		// a blur behind the sheet.
		sheet.show();

		WindowManager.LayoutParams params = sheet.getWindow().getAttributes();
		params.dimAmount = 0.8f;
		sheet.getWindow().setAttributes(params);
		sheet.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		return sheet;
	}

	/**
	 * Wraps the location text in a plain-text ACTION_SEND intent and lets BottomSheetHelper build
	 * a sheet of the apps that can share it.
	 */
	private BottomSheet.Builder getShareActions(String Memberlocation) {

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, Memberlocation);
		BottomSheet.Builder builder = BottomSheetHelper.shareAction(this,
				intent);
		return builder;
	}

	public static final String EXTRA_IMAGE = "extra_image";

	private static final String IMAGE_CACHE_DIR = "images";

	@Override
	public boolean onOptionsItemSelected(final MenuItem menu) {
		// This is set before the switch, so it is updated even when the item falls through to the
		// default branch.
		CcxGlobals.FROM_ACTIVITY = "Members";

		switch (menu.getItemId()) {
		case R.id.delete_member: {
			startActivity(new Intent(this, MemberDeleteConfirmActivity.class));
			return true;
		}

		case R.id.permissions: {
			startActivity(new Intent(this, MemberDeleteConfirmActivity.class));

			return true;
		}

		case R.id.geo_fence: {
			startActivity(new Intent(this, MemberGeoFenceActivity.class));
			return true;
		}

		case R.id.change_picture: {
			startActivity(new Intent(this, MemberPhotoUploadActivity.class));
			return true;
		}

		case R.id.change_device: {
			startActivity(new Intent(this, MemberPhotoUploadActivity.class));
			return true;
		}
		default:
			return super.onOptionsItemSelected(menu);

		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {

		// The clicked row's view id, not its position, picks the action; a row whose id matches no
		// action id gets null and nothing is started.
		Intent tmp = getIntent(v.getId());
		if (tmp != null)
			startActivity(tmp);
	}

	/**
	 * Returns null for any id that is not one of the five member actions, which is why both
	 * callers check before calling startActivity.
	 */
	private Intent getIntent(int viewId) {
		switch (viewId) {

		case R.id.delete_member: {
			return new Intent(this, MemberDeleteConfirmActivity.class);
		}

		case R.id.permissions: {
			return new Intent(this, MemberDeleteConfirmActivity.class);
		}

		case R.id.geo_fence: {
			return new Intent(this, MemberGeoFenceActivity.class);
		}

		case R.id.change_picture: {
			return new Intent(this, MemberPhotoUploadActivity.class);
		}

		case R.id.change_device: {
			return new Intent(this, MemberPhotoUploadActivity.class);
		}

		default:
			return null;
		}
	}

	/**
	 * Inner class for logging error in execution
	 * 
	 */

	private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Holds the raw response from Utilities.executeWebServiceCall; it stays null if that call
		 * throws, and the exception is kept in e instead.
		 */
		private String result = null;
		private String webServiceUrl = "";
		private Exception e = null;
		private String param;
		private String webMethod = "GET";
		private String contentType = null;
		private String acceptType = null;
		private byte[] bodyData = null;
		private String TAG;

		public LogErrorEventHandler(String webServiceUrl, String param,
				String TAG) {
			super();
			this.webServiceUrl = webServiceUrl;
			this.param = param;
			this.TAG = TAG;
		}

		public LogErrorEventHandler(String webServiceUrl, String param,
				String webMethod, String contentType, String acceptType,
				String bodyData, String TAG) {
			super();
			this.webServiceUrl = webServiceUrl;
			this.param = param;
			this.TAG = TAG;
			this.webMethod = webMethod;
			this.contentType = contentType;
			this.acceptType = acceptType;
			// The body string is turned into bytes with the platform's default charset.
			this.bodyData = bodyData.getBytes();
		}

		public LogErrorEventHandler() {
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// The parameter is joined with "?" or "&" depending on whether the URL already has a
			// query. For example "…/log" with "mn=5" becomes "…/log?mn=5", and "…/log?a=1" becomes
			// "…/log?a=1&mn=5".
			String serviceRequestURL = webServiceUrl;
			if (param != null && !param.isEmpty())
				serviceRequestURL += (webServiceUrl.contains("?") ? "&" : "?")
						+ param;
			try {
				result = Utilities.executeWebServiceCall(serviceRequestURL,
						webMethod, contentType, acceptType, bodyData, TAG);
			} catch (Exception ex) {
				e = ex;
			}
			// The task reports true even when the call threw; the outcome is carried by result and
			// e, and onPostExecute does not read this flag.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			// This runs on the UI thread after the request. The toast is shown in every case, and
			// its second line is empty when the server returned nothing.
			serverErrorId = getResult();
			serverErrorId = (serverErrorId != null && serverErrorId != "") ? serverErrorId
					: "";
			Toast.makeText(
					mContext,
					getString(R.string.generic_system_error_message) + "\n"
							+ serverErrorId, Toast.LENGTH_LONG).show();
		}

		public String getResult() {
			return result;
		}

		public String getError() {
			return e.getMessage();
		}
	}

	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}
}
