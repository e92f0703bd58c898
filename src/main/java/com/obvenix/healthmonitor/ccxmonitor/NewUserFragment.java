/*
 * Builds a welcome screen that, once created, fetches a fixed set of demo devices in the
 * background and stores them in the shared CcxGlobals singleton. Each demo button and demo menu
 * item writes a member index and the demo flag into that singleton and then opens the member
 * dashboard, which reads those values. The add-user button clears the demo flag instead. The fetch
 * result is parsed on the main thread. The options menu and the add-device action depend on
 * whether the stored contact number matches one of three fixed values.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its views between onCreateView and the task's callbacks, and keeps the task itself so that
 * onDestroy can cancel a fetch that is still running.
 */
public class NewUserFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * This field and appGlobalValues hold the same singleton instance, so either one can be used.
     */
    private final CcxGlobals ccxGlobals = CcxGlobals.getInstance();

    private Context mContext;
    private static final String TAG = "NewUserFragment";
    private ImageButton add_user_button;
    private ImageButton watch_demo;
    private ImageButton stick_demo;
    private ImageButton kids_watch_demo;
    private ImageButton gps_locket_demo;
    private CcxGlobals appGlobalValues = CcxGlobals.getInstance();
    /**
     * Non-null only from onCreateView until onPostExecute clears it, which tells onDestroy whether
     * a cancel is needed.
     */
    private GetDemoDevicesTask demoDevicesTask = null;
    private ProgressBar mProgressView;
    private GridView mGridView;
    private View mGridCellView;

    private boolean mProgressShow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        mContext = getActivity();
        // Creating a PhoneCall runs its permission checks at once, so the call and location
        // prompts can appear as soon as this screen is created; the instance is kept in the
        // globals for placing calls later.
        CcxGlobals.getInstance().setPhoneCall(new PhoneCall(mContext, getActivity()));
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_user, container, false);
        mGridView = (GridView)rootView.findViewById(R.id.gridView);
        TextView mWelcomeDashboardText = (TextView)rootView.findViewById(R.id.welcome_dasboard_text);
        TextView mWelcomeDemoText = (TextView)rootView.findViewById(R.id.welcome_demo_text);
        mProgressView = (ProgressBar) rootView.findViewById(R.id.progressbar);
        add_user_button = (ImageButton) rootView.findViewById(R.id.add_user_button);
        watch_demo = (ImageButton)rootView.findViewById(R.id.watch_demo);
        stick_demo = (ImageButton)rootView.findViewById(R.id.stick_demo);
        kids_watch_demo = (ImageButton)rootView.findViewById(R.id.kids_watch_demo);
        gps_locket_demo = (ImageButton)rootView.findViewById(R.id.gps_locket_demo);

        // Demo mode is switched on before the fetch starts, and it stays on until the add-user
        // button clears it.
        CcxGlobals.getInstance().setIsDemoApp(true);
        String param="";
        // doInBackground appends this string after a '?', so it must already be a valid query
        // string; it is sent as it is, with no URL encoding.
        param="userid=DemoUser1,CCX 5557,CCX 5714,GPSLocket";
        // The task's constructor already shows the spinner, so mProgressView must be assigned
        // above before this line.
        demoDevicesTask=new GetDemoDevicesTask(param);
        // execute() runs the task on AsyncTask's default serial executor, and its result arrives
        // in onPostExecute on the main thread.
        demoDevicesTask.execute((Void) null);

        add_user_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MemberAndDeviceActivity.class);
                // FROM_ACTIVITY is a static shared by every screen, so the opened activity sees
                // "Welcome" as its origin.
                CcxGlobals.FROM_ACTIVITY = "Welcome";
                // Only this button clears the demo flag; each dashboard button below sets it back
                // to true.
                CcxGlobals.getInstance().setIsDemoApp(false);
                ccxGlobals.setSelectedMemberIdx(2);
                startActivity(intent);
            }
        });


        watch_demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MemberDashboardNewActivity.class);
                CcxGlobals.FROM_ACTIVITY = "Welcome";
                ccxGlobals.setSelectedMemberIdx(2);
                CcxGlobals.getInstance().setIsDemoApp(true);
                startActivity(intent);
            }
        });

        stick_demo.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MemberDashboardNewActivity.class);
                CcxGlobals.FROM_ACTIVITY = "Welcome";
                // The member indexes on these buttons (watch 2, stick 0, kids 1, GPS 3) are the
                // ones the options menu items below use.
                ccxGlobals.setSelectedMemberIdx(0);
                CcxGlobals.getInstance().setIsDemoApp(true);
                startActivity(intent);
            }
        }));

        kids_watch_demo.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MemberDashboardNewActivity.class);
                CcxGlobals.FROM_ACTIVITY = "Welcome";
                ccxGlobals.setSelectedMemberIdx(1);
                CcxGlobals.getInstance().setIsDemoApp(true);
                startActivity(intent);
            }
        }));

        gps_locket_demo.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MemberDashboardNewActivity.class);
                CcxGlobals.FROM_ACTIVITY = "Welcome";
                ccxGlobals.setSelectedMemberIdx(3);
                CcxGlobals.getInstance().setIsDemoApp(true);
                startActivity(intent);
            }

        }));

        // set the title bar
        final ActionBar mActionBar = getActivity().getActionBar();
        // These lines and the custom-view lookups below assume the host activity has a platform
        // action bar with a custom view set; otherwise they throw NullPointerException.
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);

        final ImageView genericIconImageButton = (ImageView) mActionBar.getCustomView().findViewById(R.id.generic_icon);
        TextView mTextView = (TextView) mActionBar.getCustomView().findViewById(R.id.screenTitle);
        // The title and text views may be missing from a layout, so each one is null-checked
        // before use.
        if (null != mTextView) {
            mTextView.setText("Welcome");
        }
        if(null!=mWelcomeDashboardText)
        {
            mWelcomeDashboardText.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }
        if(null!=mWelcomeDemoText)
        {
            mWelcomeDemoText.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        }

        return rootView;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // cancel(true) also interrupts the background thread. A cancelled AsyncTask calls
        // onCancelled instead of onPostExecute, so no toast and no globals update run after the
        // fragment is destroyed.
        if((demoDevicesTask!=null ) && (demoDevicesTask.getStatus() != AsyncTask.Status.FINISHED)){
            demoDevicesTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // trim() assumes getContactMobileNumber never returns null. When the trimmed number equals
        // one of the three fixed values, the admin menu is inflated; any other value, including an
        // empty one, gets the new-user menu.
        String mobileNoFromSharedPrefs = CcxGlobals.getInstance().getContactMobileNumber().trim();
        if(    mobileNoFromSharedPrefs.equals("00910000000001")
                || mobileNoFromSharedPrefs.equals("00910000000002")
                || mobileNoFromSharedPrefs.equals("00910000000003")
                ) {
            inflater.inflate(R.menu.member_dashboard_admin_menu, menu);
        }else {
            inflater.inflate(R.menu.menu_new_user, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The dashboard intent and FROM_ACTIVITY are set before the item is known, so every branch
        // leaves FROM_ACTIVITY as "Welcome", even the default one.
        Intent intent;
        intent = new Intent(getActivity(), MemberDashboardNewActivity.class);
        CcxGlobals.FROM_ACTIVITY = "Welcome";

        int id = item.getItemId();

        // Add-device is handled before the switch. For the same three numbers that get the admin
        // menu, it opens DeviceActivity with member 0. For any other number it returns false, so
        // the event is not consumed.
        if(id == R.id.add_device) {
            String mobileNoFromSharedPrefs = CcxGlobals.getInstance().getContactMobileNumber().trim();
            if(    mobileNoFromSharedPrefs.equals("00910000000001")
                    || mobileNoFromSharedPrefs.equals("00910000000002")
                    || mobileNoFromSharedPrefs.equals("00910000000003")
                    ) {
                intent = new Intent(getActivity(), DeviceActivity.class);
                CcxGlobals.FROM_ACTIVITY = "Welcome";
                ccxGlobals.setSelectedMemberIdx(0);
                startActivity(intent);
                return true;
            }
            return false;
        }
        // Each demo item selects a member index and opens the dashboard; any other id falls
        // through to the framework.
        switch (item.getItemId()) {
            case R.id.demo_gps_watch: {
                ccxGlobals.setSelectedMemberIdx(3);
                startActivity(intent);
                break;
            }

            case R.id.demo_health_watch: {
                ccxGlobals.setSelectedMemberIdx(2);
                startActivity(intent);
                break;
            }

            case R.id.demo_kids_watch: {
                ccxGlobals.setSelectedMemberIdx(1);
                startActivity(intent);
                break;
            }

            case R.id.demo_smart_stick: {
                ccxGlobals.setSelectedMemberIdx(0);
                startActivity(intent);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showProgress(final boolean show) {
        // Show or hide the progress spinner.
        if (null!= mProgressView)
        {
            // The null guard covers calls made before onCreateView has assigned the view. Hiding
            // uses GONE, so the bar takes no layout space, and a background color of 0 makes it
            // transparent.
            mProgressView.setEnabled(show);
            mProgressView.setFocusable(show);
            mProgressView.setVisibility(show? View.VISIBLE: View.GONE);
            mProgressView.setBackgroundColor(show?mProgressView.getDrawingCacheBackgroundColor():0);
        }
    }



    /**
     * Fetches the device list on a background thread and reports through fields: result holds the
     * raw response and e holds any exception thrown. onPostExecute reads both on the main thread.
     */
    private class GetDemoDevicesTask extends AsyncTask<Void, Void, Boolean> {
        String result = null;
        private Exception e = null;
        String param;
       GetDemoDevicesTask(String param){
            this.param = param;
            // The spinner is shown here as well as in onPreExecute, so it appears as soon as the
            // task is constructed, before execute is called.
            showProgress(true);
        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The URL is the GetUserDevices string resource plus '?' plus param; for example, a
            // resource value U and param "a=b" give U?a=b.
            String URL = getString(R.string.GetUserDevices) + "?";
            StringBuilder sb =new StringBuilder(URL);
            sb.append(param);
            URL = sb.toString();

            try {
                String requestMethod = "GET";
                String contentType = null;
                String requestCharset = null;
                String dataToSend = null;
                // The request is a GET with no content type, charset or body. Any exception it
                // throws is stored in e rather than propagated.
                result = Utilities.executeWebService(URL,requestMethod,contentType,requestCharset,dataToSend,TAG);
            } catch (Exception pe) {
                e = pe;
            }

            // Returns true in every case; failure is reported only through e and result.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that onDestroy no longer tries to cancel a finished task.
            demoDevicesTask = null;
            if (e!=null) {
                // When an exception was caught, the response is not parsed; the spinner is hidden
                // and the exception message is shown.
                showProgress(false);
                Toast.makeText(getActivity(), "Error Occurred: " + e.getMessage(), Toast.LENGTH_LONG).show();
            } else { // No Exceptions... Proceed to parse the result

                try {

                    JSONObject jObj;
                    if (null == result || result.trim().isEmpty()) {
                        Toast.makeText(mContext, "System Error. Getting device Failed...", Toast.LENGTH_LONG).show();
                    } else if (result.trim().charAt(0) == '[') { // Array of member devices
                        JSONArray members = new JSONArray(result);
                        appGlobalValues.setMembersLatestDetails(members);
                    } else { // Error object

                        jObj = new JSONObject(result);

                        // An object that lacks either key is ignored without any message.
                        if (jObj.has("errorId") && jObj.has("message")) {

                            String errorId = jObj.getString("errorId");
                            String errMsg = jObj.getString("message");

                            if (null!= errMsg && !errMsg.isEmpty()){
                            errMsg = errMsg.trim();

                            // Error id ES0002 marks the user as new in the globals and shows no
                            // toast; any other id shows the server's message.
                            if (errorId.equals("ES0002")){
                                CcxGlobals.getInstance().setIsNewUser(true);
                            } else {
                                Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                            }
                            } else if (!errMsg.startsWith("exceptions.managedexceptions")) {
                                Toast.makeText(mContext, "System Error. Getting device Failed...", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                }
                // The spinner is hidden after every parse outcome, including a JSONException,
                // because the catch above is empty.
                showProgress(false);
            }
        }


    }

}
