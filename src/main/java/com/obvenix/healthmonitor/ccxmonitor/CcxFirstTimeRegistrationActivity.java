/*
 * Runs a one-time mobile-number registration screen with an OTP step. onCreate reads the saved
 * number, status and expired OTP through Utilities, wires the register and OTP buttons, and calls
 * setFields to lay out the screen for the current status. Three AsyncTasks send the number or OTP
 * to web services; the register and regenerate tasks store the returned contactstatus and OTP in
 * the shared fields and call setFields(true), which saves the state and either shows the OTP step
 * or opens the login activity. Failures are posted to a logging service by LogErrorEventHandler,
 * which then shows a generic error toast.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.entity.User;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CcxFirstTimeRegistrationActivity extends FragmentActivity {
	/**
	 * Simple class name, passed to every web-service call and error report so entries identify
	 * this screen.
	 */
	private final String TAG = this.getClass().getSimpleName();
    private AutoCompleteTextView user_sim_number;
    private Button register_in_button;
    private Button otpsubmit;
    private EditText otp;
    private TextView otpmessage;
    /**
     * Each running task is kept here so onDestroy can cancel it; each task clears its own field in
     * onPostExecute.
     */
    private AssertUserTask assertUserTask = null;
    private ValidateOtpTask validateOtpTask = null;
    private RegenerateOtpTask regenerateOtpTask = null;
    private Context mContext;
    /**
     * Process-wide singleton shared with other activities.
     */
    private CcxGlobals appGlobalValues =  CcxGlobals.getInstance();
    /**
     * Set to 1 when the OTP button validates an OTP and to 2 when it requests a new one; only
     * setFields writes it.
     */
    private int otp_submit_flag = 1;
    
    private ProgressBar mProgressView;
    private boolean mProgressShow = false;
    
    private User loggedInUser = null;
    private TextView welcome_text = null;  
    private View otpnumber_frame;
    private View otp_underline;
    private View mn_underline;
    
    /**
     * Digits-only number: it starts as the saved value, is replaced by the typed number on
     * register, and goes into every request and saved record.
     */
    private String mobileNumber = "";
    /**
     * OTP returned by the server; the regenerate listener sends it back, and the OTPEXPIRED state
     * saves it.
     */
    private String expiredOtp = "";
    /**
     * Status as saved on the device; it is copied into status at startup.
     */
    private String mobileNumberStatus = "";
    /**
     * Filled by LogErrorEventHandler with the logging service's reply and appended to the error
     * toast.
     */
    private String serverErrorId = "";
    /**
     * Drives setFields: null, blank or "NO" asks for a number, "YES" goes to login, "PENDING"
     * shows OTP entry, "OTPEXPIRED" offers regeneration; any other value leaves the layout as it
     * is.
     */
    private String status = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // All setup is wrapped so any exception is reported to the logging service instead of
        // ending the activity.
        try{
        	mContext = this;
        	if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
    	      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    	      StrictMode.setThreadPolicy(policy);
    	    }
        	
        	setContentView(R.layout.fragment_first_time_registration);
        	appGlobalValues.setFragmentActivityContext(getLayoutInflater().getContext());
            mProgressView = (ProgressBar) findViewById(R.id.progressbar);
            // Runs of CR, LF and tab are removed from the stored values, e.g. "0123456789\n"
            // becomes "0123456789", so they concatenate cleanly into requests.
            mobileNumber = Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", "");
            mobileNumberStatus = Utilities.getUserNumberStatus(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", ""); 
            expiredOtp = Utilities.getExpiredOtp(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", "");
            // The saved status seeds status, so setFields(false) below restores the step the user
            // last reached.
            status = mobileNumberStatus;
            
        	welcome_text  = (TextView) findViewById(R.id.welcome_text);
            user_sim_number = (AutoCompleteTextView) findViewById(R.id.user_sim_number);
            register_in_button = (Button) findViewById(R.id.register_in_button);
            
            otpmessage = (TextView) findViewById(R.id.otpmessage);
            otp = (EditText) findViewById(R.id.otp);
            otpsubmit = (Button) findViewById(R.id.otpsubmit);
            
            otpnumber_frame = (View)findViewById(R.id.otpnumber_frame);
            otp_underline = (View)findViewById(R.id.otp_underline);
            mn_underline = (View)findViewById(R.id.mn_underline);
            
            register_in_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	boolean hasError = false;
                	// The length is measured on the raw text before non-digits are removed below,
                	// so spaces or dashes count toward the 10 characters.
                	if (user_sim_number.getText().length() < 10){
                		user_sim_number.setError("enter valid mobile number");
                		hasError = true;
                	}
                	
                	mobileNumber  = user_sim_number.getText().toString().trim();
                	// Drops whitespace runs, then every non-digit, e.g. "(012) 345-6789" becomes
                	// "0123456789".
                	mobileNumber  = mobileNumber.replaceAll("(\\r|\\n|\\r\\n|\\t)+", "").replaceAll("[^0-9]", "");
                	if (!hasError){
                		// After the filtering above only digits remain, so the value needs no URL
                		// encoding.
                		String postMN = "mn=" + mobileNumber;
                		assertUserTask = new AssertUserTask(postMN);
                		// AssertUserTask stores the server's status and redraws the screen through
                		// setFields(true).
                		assertUserTask.execute((Void) null);
                	} else{
                		Toast.makeText(mContext, "Validation Failed . . .", Toast.LENGTH_LONG).show();
                	}
                }
            });
            
            // Built here, then attached to or removed from the single OTP button by setFields
            // according to status.
            otpsubmit_onclick = new View.OnClickListener(){				
				@Override
				public void onClick(View v) {
					boolean hasError = false;
					
					// The OTP field must hold at least 6 characters before a request is sent.
					if (otp.getText().length() < 6){
						otp.setError("enter valid OTP number");
		                hasError = true;
		            }

		            if (!hasError){
					    // do make call
					    String confirmOtpStr = "mn=" + encodeParam(mobileNumber) + "&otp=" +  encodeParam(otp.getText().toString()) + "&mc=CCXRGM-1";
					    validateOtpTask = new ValidateOtpTask(confirmOtpStr);
					    validateOtpTask.execute((Void) null);
					  } else{
						  Toast.makeText(mContext, "Validation Failed . . .", Toast.LENGTH_LONG).show();
		            }
				}
			};
			
			// Sends the stored OTP back with the number; the reply carries the new status and
			// possibly a new OTP.
			regenerateotp_onclick = new View.OnClickListener(){				
				@Override
				public void onClick(View v) {
		            // do make call
					String regenerateOtpStr = "mn=" + encodeParam(mobileNumber) + "&otp=" +  encodeParam(expiredOtp) + "&mc=CCXRGM-1";
					// regenerate otp
					regenerateOtpTask = new RegenerateOtpTask(regenerateOtpStr);
					regenerateOtpTask.execute((Void) null);
				}
			};
			
            // Attached now so the button works before setFields runs; setFields removes it for a
            // new number and swaps listeners in the other states.
            otpsubmit.setOnClickListener(otpsubmit_onclick);
            
            // false lays out the screen without re-saving a state that was just read from storage.
            setFields(false);         
        }catch(Exception e){
        	// log error in database
        	StringWriter sw = new StringWriter();
    		e.printStackTrace(new PrintWriter(sw));
    		String stackTrace = sw.toString();
    		// The stack trace is posted as the body, with the number as a query parameter; the
    		// handler then shows the generic error toast.
    		LogErrorEventHandler logErrorEventHandler = new LogErrorEventHandler(getString(R.string.LogIssue), "mn=" + mobileNumber, "POST", null, null, stackTrace, TAG);
			logErrorEventHandler.execute();
        }
    }
    
    /**
     * Both are assigned in onCreate before the first setFields call, which moves them onto the one
     * OTP button.
     */
    private View.OnClickListener otpsubmit_onclick;
    private View.OnClickListener regenerateotp_onclick;

    /**
     * A null value is sent as an empty string; the value is form-encoded as UTF-8, e.g. "12 34"
     * becomes "12+34". UTF-8 is a required charset on every Java platform, so the catch wraps a
     * checked exception in an unchecked one.
     */
    private static String encodeParam(String value) {
    	try {
    		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    	} catch (UnsupportedEncodingException uee) {
    		throw new IllegalStateException(uee);
    	}
    }

    /**
     * Visibility, enabled and focusable are switched together; the background is transparent while
     * hidden. The null check covers a setup that failed before the view was found.
     */
    private void showProgress(boolean show) { 
    	if(null != mProgressView){
    		mProgressView.setEnabled(show);
    		mProgressView.setFocusable(show);
    		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    		mProgressView.setBackgroundColor(show ?  mProgressView.getDrawingCacheBackgroundColor() : Color.TRANSPARENT);
    	}
	}
    
    /**
     * "NO" and blank are matched after trimming, the other states exactly. When saveStatus is true
     * the state is saved as "mn:<number>||mns:<status>", plus "||otp:<otp>" for OTPEXPIRED.
     */
    private void setFields(boolean saveStatus){
    	// no confirmed mobile number yet: ask for it; confirmed: go to login; otherwise show the OTP step
    	if (status == null  || status.trim().isEmpty() || status.trim().equals("NO")){
    		welcome_text.setEnabled(true);
    		welcome_text.setVisibility(View.VISIBLE);
    		user_sim_number.setFocusable(true);
    		user_sim_number.setEnabled(true);
    		user_sim_number.setVisibility(View.VISIBLE);
    		mn_underline.setVisibility(View.VISIBLE);
    		
    		otpmessage.setEnabled(false);
    		otpmessage.setVisibility(View.INVISIBLE);
    		
    		otpnumber_frame.setVisibility(View.INVISIBLE);
    		otp_underline.setVisibility(View.INVISIBLE);
    		otp.setFocusableInTouchMode(false);
    		otp.setVisibility(View.INVISIBLE);
    		otp.setClickable(false);
    		otp.setEnabled(false);
    		otp.setFocusable(false);
    		otpsubmit.setFocusable(false);
    		otpsubmit.setEnabled(false);	            
    		otpsubmit.setClickable(false);	
    		// The listener is removed so the hidden button cannot submit an OTP before a number is
    		// registered.
    		otpsubmit.setOnClickListener(null);		
        	otpsubmit.setVisibility(View.INVISIBLE);
    	} else if (status.equals("YES")) {
    		// show login activity
    		CcxGlobals.getInstance().setContactMobileNumber(mobileNumber);
    		// Saved only when saveStatus is true; at startup this status has just been read from
    		// storage.
    		if(saveStatus){Utilities.storeAppData(mContext, "mn:" + mobileNumber + "||mns:" + status);}
    		Intent ccxHelixLoginActivity = new Intent(CcxFirstTimeRegistrationActivity.this, CcxHelixLoginActivity.class);
			startActivity(ccxHelixLoginActivity);
			// Finishing removes this screen from the back stack, so Back from login does not
			// return here.
			CcxFirstTimeRegistrationActivity.this.finish();
    	}else if (status.equals("PENDING")) {
    		// PENDING shows the number read-only, disables register and enables OTP entry with the
    		// validate listener.
    		if(saveStatus){Utilities.storeAppData(mContext, "mn:" + mobileNumber + "||mns:" + status);}
    		welcome_text.setEnabled(false);			      
    		welcome_text.setVisibility(View.VISIBLE);
    		
    		user_sim_number.setEnabled(false);
    		user_sim_number.setFocusable(false);
		        
    		// Refills the number so it shows after a restart, when nothing has been typed.
    		user_sim_number.setText(mobileNumber);
    		user_sim_number.setVisibility(View.VISIBLE);
    		mn_underline.setVisibility(View.VISIBLE);
    		register_in_button.setEnabled(false);
    		register_in_button.setFocusable(false);
	        	
    		register_in_button.setVisibility(View.VISIBLE);
    		otpnumber_frame.setVisibility(View.VISIBLE);
    		otp_underline.setVisibility(View.VISIBLE);
    		otpmessage.setEnabled(true);	            
    		otpmessage.setText(R.string.enter_otp_to_continue);
    		otpmessage.setVisibility(View.VISIBLE);
	        		
    		otp.setClickable(true);
    		otp.setFocusable(true);
    		otp.setEnabled(true);
    		otp.setFocusableInTouchMode(true);
    		otp.setVisibility(View.VISIBLE);
			            
    		otpsubmit.setClickable(true);
    		otpsubmit.setFocusable(true);
    		otpsubmit.setEnabled(true);	            
			otpsubmit.setText(R.string.validate_otp_button_name);	
			otpsubmit.setOnClickListener(otpsubmit_onclick);		
			otpsubmit.setVisibility(View.VISIBLE);
			otp_submit_flag = 1;
	        			        		        		        		
    	} else if (status.equals("OTPEXPIRED")) {
    		// Also saves the OTP from the server, which is what the regenerate listener sends
    		// back.
    		if(saveStatus){Utilities.storeAppData(mContext, "mn:" + mobileNumber + "||mns:" + status + "||otp:" + expiredOtp);}
    		welcome_text.setEnabled(false);			      
    		welcome_text.setVisibility(View.VISIBLE);
    		
    		user_sim_number.setEnabled(false);
    		user_sim_number.setFocusable(false);
		       
    		user_sim_number.setText(mobileNumber);
    		user_sim_number.setVisibility(View.VISIBLE);
    		mn_underline.setVisibility(View.VISIBLE);
	        
    		register_in_button.setEnabled(false);
    		register_in_button.setFocusable(false);
    		register_in_button.setVisibility(View.VISIBLE);
			            
    		otpnumber_frame.setVisibility(View.VISIBLE);
    		otp_underline.setVisibility(View.VISIBLE);
    		otpmessage.setEnabled(true);
    		otpmessage.setText(R.string.otp_expired);
    		otpmessage.setVisibility(View.VISIBLE);
	        		
    		// OTP entry is hidden; the button's only action in this state is asking for a new OTP.
    		otp.setClickable(false);
    		otp.setFocusable(false);
    		otp.setEnabled(false);
    		otp.setFocusableInTouchMode(false);
    		otp.setVisibility(View.INVISIBLE);
	           
	        otpsubmit.setClickable(true);
	        otpsubmit.setFocusable(true);
	        otpsubmit.setEnabled(true);	
	        otpsubmit.setText(R.string.generate_otp_button_name);
			// Replaces the validate listener, so a press now runs RegenerateOtpTask.
			otpsubmit.setOnClickListener(regenerateotp_onclick);	
		    otpsubmit.setVisibility(View.VISIBLE);
			otp_submit_flag = 2;
	        		        		        
		} 
    }
    
    @Override
	protected void onDestroy() {	// cancel any running tasks
	   // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no task touches views
	   // after the activity is gone.
	   if(validateOtpTask != null && validateOtpTask.getStatus() != AsyncTask.Status.FINISHED){
		   validateOtpTask.cancel(true);
	   }
		
	   if(assertUserTask != null && assertUserTask.getStatus() != AsyncTask.Status.FINISHED){
		   assertUserTask.cancel(true);
		}
		
	   if(regenerateOtpTask != null && regenerateOtpTask.getStatus() != AsyncTask.Status.FINISHED){
		   regenerateOtpTask.cancel(true);
	   }
	   super.onDestroy();
	}
    
    /**
     * doInBackground sends a GET to the RegenerateOtp URL with the prepared query, keeps any
     * exception instead of throwing, and always returns true. onPostExecute runs on the UI thread:
     * it rethrows a kept exception into the error logger, shows an error reply's message, or
     * stores the new contactstatus and OTP and redraws.
     */
    private class RegenerateOtpTask extends AsyncTask<Void, Void, Boolean>{
		String result = null;
		private Exception e = null;
		String param = "";
		RegenerateOtpTask(String prms){
			param = prms;
		}
		
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
	    }
		
		@Override
		protected Boolean doInBackground(Void... params) {
			String webServiceUrl = getString(R.string.RegenerateOtp);
			webServiceUrl = webServiceUrl + "?" + param; 
			try{
				result = Utilities.executeWebService(webServiceUrl, "GET", null, null, null, TAG);  
			}catch(Exception ex){
				e = ex;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared first so onDestroy no longer sees this task and the next press can start a
			// fresh one.
			regenerateOtpTask = null;
			try{
				if(e != null){
					// Rethrowing sends network failures into the generic catch below, which
					// reports them.
					throw e;
				}
				if (result == null ){
					Toast.makeText(mContext, "System Error.  OTP Regeneration Failed...", Toast.LENGTH_LONG).show();
				}else{
					JSONObject json =  new JSONObject(result);
					// Error replies carry both errorId and message; a non-empty message is shown
					// to the user as-is.
					if (json.has("errorId") && json.has("message")){
	        			json.getString("errorId");
	        			String message = json.getString("message");
	        			if (message != null && !message.isEmpty()){
	        				message = message.trim(); 
	        				// not a managed exception , show error to user
	        				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	        			} else if(!message.startsWith("exceptions.managedexceptions")){
	        				Toast.makeText(mContext, "System Error. OTP Registration Failed...", Toast.LENGTH_LONG).show();	
	        			}
	        		} else{
	        			JSONObject jsonResponseObj = new JSONObject(result);
		            	// A success reply must contain contactstatus; a missing key throws
		            	// JSONException, which is reported with the raw reply.
		            	String status = jsonResponseObj.getString("contactstatus");
		            	
	            		CcxFirstTimeRegistrationActivity.this.status = status;
	            		if (jsonResponseObj.has("OTP")){
	            			// A reply without OTP clears the stored one.
	            			expiredOtp = jsonResponseObj.getString("OTP");
	            		} else {
	            			expiredOtp = "";
	            		}
	            		
	            		// update fields
	            		setFields(true);
	        		}
				}
			}catch(JSONException je){
        		StringWriter sw = new StringWriter();
        		je.printStackTrace(new PrintWriter(sw));
        		String stackTrace = sw.toString();
        		// The raw reply is appended so the report shows the text that failed to parse.
        		stackTrace = stackTrace + "\n JSON Object = " + result;
        		LogErrorEventHandler logErrorEventHandler = new LogErrorEventHandler(getString(R.string.LogIssue),  "mn=" + mobileNumber, "POST", null, null, stackTrace, TAG);
    			logErrorEventHandler.execute();
        	}catch(Exception e){
        		StringWriter sw = new StringWriter();
        		e.printStackTrace(new PrintWriter(sw));
        		String stackTrace = sw.toString();
        		// send to server using web service
        		LogErrorEventHandler logErrorEventHandler = new LogErrorEventHandler(getString(R.string.LogIssue),  "mn=" + mobileNumber, "POST", null, null, stackTrace, TAG);
    			logErrorEventHandler.execute();
        	}
			// Reached after success and after both catches, so the spinner is always hidden.
			showProgress(false);
		}
	}
	
	/**
	 * Same request pattern as RegenerateOtpTask against ValidateOtp, but the reply may be an error
	 * object, a JSON array, or a bare true or false.
	 */
	private class ValidateOtpTask extends AsyncTask<Void, Void, Boolean>{
		String result = null;
		private Exception e = null; 
		String param = "";
		ValidateOtpTask(String prms){
			param = prms;
		}
		
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
	    }
		
		@Override
		protected Boolean doInBackground(Void... params) {
			String webServiceUrl = getString(R.string.ValidateOtp);
			webServiceUrl = webServiceUrl + "?" + param; 
			try{
				result = Utilities.executeWebService(webServiceUrl, "GET", null, null, null, TAG);      
			}catch(Exception ex){
				e = ex;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			validateOtpTask = null;
			try{
				if(e != null){
					throw e;
				}
	        	if (result == null ){
	        		Toast.makeText(mContext, "System Error.  Validation Failed...", Toast.LENGTH_LONG).show();
	        	} else if(result.trim().charAt(0) == '['){
        			new JSONArray(result);							                	
				}else{
					// A reply that is not an object gets an empty object, so it falls through to
					// the true/false check.
					JSONObject json =  result.trim().startsWith("{") ? new JSONObject(result) : new JSONObject();
					if (json.has("errorId") && json.has("message")){
						json.getString("errorId");
						String message = json.getString("message");
						if (message != null && !message.isEmpty()){
							message = message.trim(); 
	        				// not a managed exception , show error to user
		        			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
		        		} else if(!message.startsWith("exceptions.managedexceptions")){
		        			Toast.makeText(mContext, "System Error.  Validation Failed...", Toast.LENGTH_LONG).show();
		        		}
					} else{
						// Keeps only letters and digits, lowercased, e.g. "\"True\"\n" becomes
						// "true".
						result = result.trim().replaceAll("[^A-Za-z0-9]", "").toLowerCase();
		                if (result.equals("true") || result.equals("false")) { 
		                	if(result.equals("true")){
		                		/*
		                		 * Go to next activity
		                		 */
		                		CcxGlobals.getInstance().setContactMobileNumber(mobileNumber);
			            		// Saves YES directly instead of going through setFields, then
			            		// opens login.
			            		Utilities.storeAppData(mContext, "mn:" + mobileNumber + "||mns:YES");
		    	        		Intent ccxHelixLoginActivity = new Intent(CcxFirstTimeRegistrationActivity.this, CcxHelixLoginActivity.class);
					        	startActivity(ccxHelixLoginActivity);
					        	CcxFirstTimeRegistrationActivity.this.finish();
		                	} else{
		                		// false keeps the state PENDING, so the OTP field stays available
		                		// for another try.
		                		Utilities.storeAppData(mContext, "mn:" + mobileNumber + "||mns:PENDING");
		                		Toast.makeText(mContext, "Invalid OTP", Toast.LENGTH_LONG).show();
		                	}
		                } else {
		                	// Any other text, e.g. "ok", is treated as an unreadable answer.
		                	Toast.makeText(mContext, "Could not process OTP, try again !!" , Toast.LENGTH_LONG).show(); 
		                }
					}
				}
        	}catch(JSONException je){
        		StringWriter sw = new StringWriter();
        		je.printStackTrace(new PrintWriter(sw));
        		String stackTrace = sw.toString();
        		stackTrace = stackTrace + "\n JSON Object = " + result;
        		LogErrorEventHandler logErrorEventHandler = new LogErrorEventHandler(getString(R.string.LogIssue),  "mn=" + mobileNumber, "POST", null, null, stackTrace, TAG);
        		logErrorEventHandler.execute();
        	}catch(Exception e){
        		StringWriter sw = new StringWriter();
        		e.printStackTrace(new PrintWriter(sw));
        		String stackTrace = sw.toString();
        		// send to server using web service
        		LogErrorEventHandler logErrorEventHandler = new LogErrorEventHandler(getString(R.string.LogIssue),  "mn=" + mobileNumber, "POST", null, null, stackTrace, TAG);
    			logErrorEventHandler.execute();
        	}
			showProgress(false);
		}
	}
	
	/**
	 * Sends the number to the AssertainUser service; the returned contactstatus and optional OTP
	 * decide the next step through setFields(true).
	 */
	private class AssertUserTask extends AsyncTask<Void, Void, Boolean>{
		String result = null;
		private Exception e = null;
		String param = "";
		AssertUserTask(String prms){
			param = prms;
		}
		
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
	    }
		@Override
		protected Boolean doInBackground(Void... params) {
			String webServiceUrl = getString(R.string.AssertainUser);
			webServiceUrl = webServiceUrl + "?" + param; 
			try{
				result = Utilities.executeWebService(webServiceUrl, "GET", null, null, null, TAG);      
			}catch(Exception ex){
				e = ex;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			assertUserTask = null;
			try{
				if(e != null){
					throw e;
				}
		        if (result == null ){
		        	Toast.makeText(mContext, "System Error.  Registration Failed...", Toast.LENGTH_LONG).show();
		        } else{
		        	// Unlike ValidateOtpTask, the reply must be a JSON object; anything else
		        	// throws JSONException and is reported with the raw reply.
		        	JSONObject json =  new JSONObject(result);
		        	if (json.has("errorId") && json.has("message")){
		        		json.getString("errorId");
		        		String message = json.getString("message");
		        		if (message != null && !message.isEmpty()){
		        			message = message.trim(); // not a managed exception , show error to user
		        			Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
		        		} else if(!message.startsWith("exceptions.managedexceptions")){
		        			Toast.makeText(mContext, "System Error.  Registration Failed...", Toast.LENGTH_LONG).show();
		        		}
		        	} else{
		            	String status = json.getString("contactstatus");
		            	CcxFirstTimeRegistrationActivity.this.status = status;

		            	if (json.has("OTP")){
		            		expiredOtp  = json.getString("OTP");
	            		} else {
	            			expiredOtp = "";
	            		}
		            	// update fields
	            		setFields(true);
		        	}
		        }
        	}catch(JSONException je){
        		StringWriter sw = new StringWriter();
        		je.printStackTrace(new PrintWriter(sw));
        		String stackTrace = sw.toString();
        		stackTrace = stackTrace + "\n JSON Object = " + result;
        		LogErrorEventHandler logErrorEventHandler = new LogErrorEventHandler(getString(R.string.LogIssue),  "mn=" + mobileNumber, "POST", null, null, stackTrace, TAG);
        		logErrorEventHandler.execute();
        	}catch(Exception e){
        		StringWriter sw = new StringWriter();
        		e.printStackTrace(new PrintWriter(sw));
        		String stackTrace = sw.toString();
        		LogErrorEventHandler logErrorEventHandler = new LogErrorEventHandler(getString(R.string.LogIssue),  "mn=" + mobileNumber, "POST", null, null, stackTrace, TAG);
    			logErrorEventHandler.execute();
        	}
			showProgress(false);
		}
	}
 
	/**
	 * Makes one web call with the chosen method, content types and body to url + "?" + param.
	 * Whatever the outcome, onPostExecute then shows the generic error message with the service's
	 * reply appended.
	 */
	private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean>{
		
		private String result = null;
		private String webServiceUrl = "";
		private Exception e = null;
		private String param;
		private String TAG;
		
		private String webMethod = "GET";
		
		private String contentType = null; // ex: "application/json"
		private String acceptType = null; // ex: "application/json"
		private byte[] bodyData = null; // BODY TO BE POSTED
		
		public LogErrorEventHandler(){
			super();
		}
		
		/**
		 * With this constructor the method stays GET and no body is sent.
		 */
		public LogErrorEventHandler(String webServiceUrl, String param, String TAG){
			super();
			this.webServiceUrl = webServiceUrl;
			this.param = param;
			this.TAG = TAG;
		}
		
		public LogErrorEventHandler(String webServiceUrl, String param, String webMethod, String contentType, String acceptType, String bodyStr, String TAG){
			super();
			this.webServiceUrl = webServiceUrl;
			this.param = param;
			this.TAG = TAG;
			this.webMethod = webMethod;
			
			this.contentType = contentType;
			this.acceptType = acceptType;
			// The body string is encoded with the platform default charset.
			bodyData = bodyStr.getBytes();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The local variable shadows the field; the query is appended to the base URL.
			String webServiceUrl = this.webServiceUrl + "?" + param;
			try{
				result = Utilities.executeWebServiceCall(webServiceUrl, webMethod, contentType, acceptType, bodyData, TAG);      
			}catch(Exception e){
    			this.e = e;
    		}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			serverErrorId = getResult();
			// A null reply becomes empty, so the toast does not show the word null.
			serverErrorId = serverErrorId != null && serverErrorId != "" ? serverErrorId : ""; 
			Toast.makeText(mContext, getString(R.string.generic_system_error_message) + "\n" + serverErrorId, Toast.LENGTH_LONG).show();
		}
		
		/**
		 * Reply from the logging service; null until doInBackground finishes, and null if the call
		 * threw.
		 */
		public String getResult(){
			return this.result;
		} 
		
		public String getError(){
			return e.getMessage();
		}
	}
}
