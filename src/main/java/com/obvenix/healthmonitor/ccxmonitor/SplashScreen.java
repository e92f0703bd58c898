/*
 * Shows a splash layout, reads the stored user number and its status, and after a short delay
 * opens CcxLoginActivity, first setting flags on the shared CcxGlobals singleton according to that
 * status. If no network is connected it shows an error text and finishes. It also declares an
 * AsyncTask that fetches the latest member details from a web service and stores them in
 * CcxGlobals. onDestroy cancels that task if it is still running.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends Activity {
    /**
     * Delay in milliseconds before the posted runnable leaves the splash screen.
     */
    private static int SPLASH_TIME_OUT = 1500;
    private Thread thread;
    private TextView error;
    /**
     * Set while a member-details fetch runs; onPostExecute clears it and onDestroy checks it to
     * decide whether to cancel.
     */
    GetDevicesTask devicesTask = null;
    private CcxGlobals appGlobalValues = CcxGlobals.getInstance();
	private static final String TAG = SplashScreen.class.getSimpleName();
	private String userMobileNumber;
	private String userMobileNumberStatus;
    private Context mContext;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mContext = this;
        
        setContentView(R.layout.activity_splash_screen);
        mContext = this;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
		{
			// permitAll lifts every thread-policy check, so network or disk work on the main
			// thread raises no StrictMode penalty; it is applied only on versions after
			// Gingerbread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
        
        
        userMobileNumber = Utilities.getUserNumber(mContext);
        // Removes line breaks and tabs, then every non-digit, so "+1 23-45\n" becomes "12345".
        userMobileNumber = userMobileNumber.replaceAll("(\\r|\\n|\\r\\n|\\t)+", "").replaceAll("[^0-9]", "").trim();
        userMobileNumberStatus = Utilities.getUserNumberStatus(mContext);
        userMobileNumberStatus.replaceAll("(\\r|\\n|\\r\\n|\\t)+", "").replaceAll("[^0-9]", "").trim();
        
        // A blank number becomes the empty string, which the delayed runnable treats as a new
        // user.
        if(userMobileNumber == null || userMobileNumber.trim().isEmpty()){
        	userMobileNumber = "";
        }
        
        error = (TextView) findViewById( R.id.errorText );

        // With no connected network the error text is shown and the activity is finished.
        if(!isNetworkAvailable()){
        	showError(true, "No Internet Access");
        	finish();
        }
        
    	// New handler to start the login activity
		// and close this Splash-Screen after some seconds.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				// If no User number exists, send user to the login screen
				if(userMobileNumber.trim().equals("")){
					// new User
		            Intent i = new Intent(SplashScreen.this, CcxLoginActivity.class);
	                startActivity(i);
		            finish();
				} else {
					// existed user
					userMobileNumberStatus = userMobileNumberStatus.trim().toUpperCase();
					// Confirmed status: the number is stored globally and the user is flagged as
					// existing before login.
					if(userMobileNumberStatus.equals("YES")){
						CcxGlobals.getInstance().setContactMobileNumber(userMobileNumber);
						CcxGlobals.getInstance().setIsNewUser(false);
				        Intent i = new Intent(SplashScreen.this, CcxLoginActivity.class);
						startActivity(i);
						finish();
					} else if(userMobileNumberStatus.equals("PENDING") || userMobileNumberStatus.equals("OTPEXPIRED")){
						Intent i = new Intent(SplashScreen.this, CcxLoginActivity.class);
						CcxGlobals.getInstance().setIsNewUser(true);
						startActivity(i);
						finish();
					} else {
						// new User
						Intent i = new Intent(SplashScreen.this, CcxLoginActivity.class);
						// Any other status opens login without changing the global flags.
						startActivity(i);
						finish();
					}
				}
			}
		}, SPLASH_TIME_OUT);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	    // Returning false reports the touch as unhandled.
	    return false; // Don't allow touch event
	}

  /**
   * True only when an active network exists and reports itself connected; a null NetworkInfo
   * counts as offline.
   */
  private boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
  
  /**
   * The permanent flag is not read; the message is shown in the errorText view.
   */
  public void showError(final boolean permanent, final String message) {
      error.setText( message );
      error.setVisibility(View.VISIBLE);
  }

    /**
     * Represents an asynchronous json request except for login request.
     */
    private class GetDevicesTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds any exception thrown on the background thread so onPostExecute can check it on the
         * UI thread.
         */
        private Exception e = null;

        String result = null;
        String param;

        GetDevicesTask(String param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The constructor's param becomes the query string after "?" on the service URL taken
            // from string resources.
            String serviceUrl = getString(R.string.GetContactMembersLatestDetail) + "?" + param;
            try {
                result = Utilities.executeWebService(serviceUrl, TAG);
            } catch (Exception e) {
                this.e = e;
            }
            // Returns true even on failure; success is judged by whether e was set.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the outer reference keeps onDestroy from cancelling a finished task.
            devicesTask = null;

            if(this.e != null) {

            } else {

                JSONArray membersArray;
                try {
                    // A JSON array is a member list: it is stored globally and the user is flagged
                    // as existing.
                    if (result.trim().startsWith("[")) {
                        membersArray = new JSONArray(result);
                        appGlobalValues.setMembersLatestDetails(membersArray);
                        CcxGlobals.getInstance().setIsNewUser(false);
                    } else {
                        // Any other reply is parsed as an object that may carry errorId and
                        // message.
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("errorId") && jsonObject.has("message")) {
                            String errorId = jsonObject.getString("errorId");
                            String message = jsonObject.getString("message");

                            if (message != null && !message.isEmpty()) {
                                message = message.trim();
                                // ES0002 silently flags the user as new; any other error id shows
                                // its message as a toast.
                                if(errorId.equals("ES0002")) {
                                    CcxGlobals.getInstance().setIsNewUser(true);
                                } else {
                                    Toast.makeText(SplashScreen.this.mContext, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                if (!message.startsWith("exceptions.managedexceptions")) {
                                    Toast.makeText(SplashScreen.this.mContext, "System Error. Get Devices Failed...", Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                }
            }

        }
    }
    
    @Override
    public void onDestroy() {

        // cancel(true) may interrupt the background thread if the fetch is still running.
        if(devicesTask != null && devicesTask.getStatus() != AsyncTask.Status.FINISHED) {
            devicesTask.cancel(true);
        }

        super.onDestroy();
    }

}
