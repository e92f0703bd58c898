/*
 * Loads, shows and saves the profile of the contact whose mobile number CcxGlobals holds.
 * onCreateView binds the form and starts GetContactProfileTask, which fetches the profile with a
 * GET and fills the fields from the JSON reply. The update button checks the names, then
 * getContactParametersStr builds a quoted key=value string that SetContactProfileTask posts. The
 * date field opens the CcxDatePicker activity, and onActivityResult writes the chosen date back
 * into it. Failures in view setup and profile loading go to LogErrorEventHandler, which posts the
 * stack trace and shows a generic error with any server reply.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.datepicker.CcxDatePicker;
import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactProfileFragment extends Fragment {
    private final static String TAG = "ContactProfileFragment";

	private Context mContext;
	private GridView mGridView;
	private View mGridCellView;
	private final CcxGlobals ccxGlobals = CcxGlobals.getInstance();
	private CcxGlobals appGlobalValues = CcxGlobals.getInstance();

	private ProgressBar mProgressView;
	private ImageButton btn_update;
	private EditText firstname;
	private EditText lastname1;
	private EditText dob;
	private ImageButton btn_cancel;
	private Spinner gender_selector;
	private Spinner maritalstatus_selector;
	private EditText occupationid;
	
	/**
	 * Seeded with today's date in onCreateView to prefill the date field; the load task later
	 * overwrites day from the profile.
	 */
	private int year;
	private int month;
	private int day;
	private boolean mProgressShow = false;
	/**
	 * Each task field holds a task only while it is in flight: onPostExecute sets it back to null,
	 * so onDestroy cancels only unfinished work.
	 */
	private GetContactProfileTask getContactProfileTask = null;
	private SetContactProfileTask setContactProfileTask = null;
	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker picker, int selectedYear, int selectedMonth, int selectedDay) {
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Marks the fragment as contributing to the options menu.
		setHasOptionsMenu(true);

		// Kept for toasts and resource lookups in the task callbacks, which run later on the UI
		// thread.
		mContext = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {                                                                   
		try {
			View mMainView = inflater.inflate(R.layout.fragment_contact_profile, container, false);

			mGridView = (GridView) mMainView.findViewById(R.id.gridView);
	    	mProgressView = (ProgressBar) mMainView.findViewById(R.id.progressbar);
	    	btn_update = (ImageButton) mMainView.findViewById(R.id.btn_update);
	    	
	    	firstname = (EditText) mMainView.findViewById(R.id.firstname);
	    	lastname1 = (EditText) mMainView.findViewById(R.id.lastname);
	    	dob = (EditText) mMainView.findViewById(R.id.DOB);
	    	gender_selector = (Spinner) mMainView.findViewById(R.id.gender_selector);
	    	maritalstatus_selector = (Spinner) mMainView.findViewById(R.id.maritalstatus);
	    	occupationid = (EditText) mMainView.findViewById(R.id.occupationid);
	    	btn_cancel = (ImageButton) mMainView.findViewById(R.id.btn_cancel);
	
	    	// The query string for the GET; GetContactProfileTask appends it after "?" on the
	    	// service name.
	    	String paramStr= "mn=" + CcxGlobals.getInstance().getContactMobileNumber();
	    	getContactProfileTask =  new GetContactProfileTask(paramStr);
	    	// The load starts as soon as the views are bound, before the listeners below exist;
	    	// its result arrives later on the UI thread.
	    	getContactProfileTask.execute((Void) null);
	    	
	    	btn_update.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					boolean cancel = false;
					
					// The length is measured after trim, so "A " or three spaces fail the
					// two-character minimum.
					if(firstname.getText().toString().trim().length() < 2)
					{
						firstname.setError("minimum 2 characters expected");
						cancel = true;
					}
					
					if(lastname1.getText().toString().trim().length() < 2)
					{
						lastname1.setError("minimum 2 characters expected");
						cancel = true;
					}
										
					// Both names are checked before either result is acted on, so each failing
					// field shows its own error at once.
					if(cancel)
					{
						Toast.makeText(mContext, "Validation Failed . . .", Toast.LENGTH_LONG).show();
					}
					else
					{									
						// In the demo app a valid form is accepted but nothing is sent.
						if (!CcxGlobals.getInstance().isDemoApp()){									
							setContactProfileTask = new SetContactProfileTask(getContactParametersStr());
							setContactProfileTask.execute((Void) null);
						}
					}								
				}
			});
	    	
	    	btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					// Cancel closes the whole hosting activity without saving.
					getActivity().finish();
				}
			});
	    	
  	        gender_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              @Override
              public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
            	 
              }
              @Override
              public void onNothingSelected(AdapterView<?> parent) {
              }
          });

	        maritalstatus_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
              @Override
              public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
            	 
              }
              @Override
              public void onNothingSelected(AdapterView<?> parent) {
              }
          });
            
	         year = Calendar.getInstance().get(Calendar.YEAR);
	         month = Calendar.getInstance().get(Calendar.MONTH);
	         day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	         // Show current date
	         showDate(year, month+1, day);
	         
	         dob = (EditText) mMainView.findViewById(R.id.DOB);	
	         dob.setClickable(true);
	         dob.setEnabled(true);
	         // Not focusable, so a tap triggers the click listener instead of opening the
	         // keyboard; the text is set only in code.
	         dob.setFocusable(false);
	         dob.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View v){
					Intent intent = new Intent(getActivity(), CcxDatePicker.class);
					Calendar callingDate = Calendar.getInstance();
					// The picker activity reads and writes this static Calendar, so it is seeded
					// with now before launch and read back in onActivityResult.
					CcxDatePicker.selectedDate = callingDate;
					startActivityForResult(intent, 1);
				}
	           });
     		 
		    // The custom action bar carries a title and an icon that opens
		    // MemberAndDeviceActivity.
		    ActionBar actionBar = CcxActionBar.getActionBar(getActivity(), R.layout.application_ccxactionbar, "Your Profile");            
		    if (actionBar != null)
		    {
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);            
				View actionbarView = actionBar.getCustomView();
				ImageView actionBarImage = (ImageView)actionbarView.findViewById(R.id.generic_icon);
				if (actionBarImage != null) {
						actionBarImage.setImageResource(R.drawable.add);              
		      			actionBarImage.setOnClickListener(new View.OnClickListener() {
		    				@Override
		    				public void onClick(View v) {
		    					Intent intent = new Intent(mContext, MemberAndDeviceActivity.class);
   					            startActivity(intent);
		    				}
		    			});			
				}
		    }
		   
			return mMainView;
		}
		catch (Exception e)
		{			
        	// The full stack trace becomes the body of the POST that LogErrorEventHandler sends.
        	StringWriter errors = new StringWriter();
        	e.printStackTrace(new PrintWriter(errors));
            String errorMsg = errors.toString();               	            
            new LogErrorEventHandler(getActivity().getString(R.string.LogIssue), "mn=" + CcxGlobals.getInstance().getContactMobileNumber(), "POST", null, null, errorMsg, TAG ).execute();
		}
		// Reached only after the catch, so a setup failure leaves the fragment with a null view.
		return null;
	}   	
        
	@Override
	public void onResume() {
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
		// cancel(true) may interrupt the background call, and a cancelled AsyncTask skips
		// onPostExecute, so no callback touches the views after destruction.
		if( (getContactProfileTask != null) && (getContactProfileTask.getStatus() != AsyncTask.Status.FINISHED) )
			 getContactProfileTask.cancel(true);
		
		if( (setContactProfileTask != null) && (setContactProfileTask.getStatus() != AsyncTask.Status.FINISHED) )
			setContactProfileTask.cancel(true);
		
		super.onDestroy();
	}
	
	/**
	 * Safe to call before onCreateView binds the bar, since a null bar is ignored.
	 */
	private void showProgress(boolean showprogress) {
		if( mProgressView != null) {
			mProgressView.setEnabled(showprogress);
            mProgressView.setFocusable(showprogress);
            // Show and hide the progress bar
            mProgressView.setVisibility(showprogress ? View.VISIBLE : View.GONE);
            // Set new background
            mProgressView.setBackgroundColor(showprogress ? mProgressView.getDrawingCacheBackgroundColor() :0);
		}
    }
	/**
	 * Takes a one-based month, so the caller adds 1 to the Calendar month; day 5 of month index 2
	 * is shown as "5/3/" followed by the year.
	 */
	private void showDate(int year, int month, int day) {
		dob.setText(new StringBuilder().append(day).append("/")
				.append(month).append("/").append(year));
		
	}

	public void setDate(View view) {
		Toast.makeText(mContext, "ca", Toast.LENGTH_SHORT)
				.show();
	}
	
	/**
	 * Fetches the profile in the background and, on the UI thread, either records an error reply
	 * or copies the returned fields into the form.
	 */
	private class GetContactProfileTask extends AsyncTask<Void, Void, Boolean> {
		String result = null;
        private Exception e = null;
        String param ;
        /**
         * Built on the UI thread, so the progress bar is shown from here and again in
         * onPreExecute.
         */
        GetContactProfileTask (String paramIn) {
        	this.param = paramIn;
        	showProgress(true);
        }
        
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
			
		}
		@Override
		protected Boolean doInBackground(Void... params) {			
        	// For example, with param "mn=123" the request goes to the GetContactProfile string
        	// resource followed by "?mn=123".
        	String serviceName = getString(R.string.GetContactProfile) + "?" + this.param;                        
            try {
            	result = Utilities.executeWebService (serviceName, "GET", null,null,null,TAG);
            	
			} catch (Exception e) {
				// The failure is kept and rethrown in onPostExecute, where the catch blocks can
				// log it on the UI thread.
				this.e = e;
			}
			
			// Always true; success is judged in onPostExecute from e and result instead.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {			
			getContactProfileTask = null;
			
            try {
	            if (this.e != null)
	            	throw e;
	            
	            // A null or blank result throws here and falls to the general catch, which logs
	            // it.
	            char startChar = result.trim().charAt(0);
	            if(startChar == '[')
	            {
	            	// An array reply is parsed and then left unused, so the form keeps its current
	            	// values.
	            	JSONArray array = new JSONArray(result);
	            }
	            else
	            {
	            	JSONObject jsonObj= new JSONObject(result);
	            	// An object with both errorId and message is treated as an error reply; any
	            	// other object is taken as the profile.
	            	if( jsonObj.has("errorId") &&  jsonObj.has("message") )
					{
						String errorId = jsonObj.getString("errorId");
						String message = jsonObj.getString("message");
						if(message != null && !message.isEmpty())
						{
								message = message.trim();
								// Error ES0002 flags the contact as a new user instead of showing
								// the message.
								if(errorId.equals("ES0002"))
								{
									//The contact is not a registered user
									CcxGlobals.getInstance().setIsNewUser(true);
								}
								else
								{
									Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
								}

							}else{
									if(!message.startsWith("exceptions.managedexceptions"))
									{
										Toast.makeText(mContext, "System Error,  ", Toast.LENGTH_LONG).show();
									}
								}
						}
					else		
				    {
				    	// DOB must be a nested object and FirstName and LastName must be present;
				    	// a missing key throws JSONException and is logged, leaving later fields
				    	// unset.
				    	JSONObject dobobject= jsonObj.getJSONObject("DOB");
				        firstname.setText(jsonObj.getString("FirstName"));
				        lastname1.setText(jsonObj.getString("LastName"));
				        // Written in DD_MM_YYYY_SLASH, the same format onActivityResult uses, so
				        // the text is sent back unchanged on update.
				        dob.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getDate(dobobject).getTime()));
				        // Gender and MaritalStatus are optional; when absent the spinners keep
				        // their current selection.
				        if (jsonObj.has("Gender"))
				        	gender_selector.setSelection(Utilities.getSelectedGenderIndex(mContext, jsonObj.getString("Gender")));
				        if (jsonObj.has("MaritalStatus"))
				        	maritalstatus_selector.setSelection(Utilities.getSelectedMaritalStatusIndex(mContext, jsonObj.getString("MaritalStatus")));
				        Utilities.getDate(dobobject).get(Calendar.YEAR);
				        Utilities.getDate(dobobject).get(Calendar.MONTH);
		        		day = Utilities.getDate(dobobject).get(Calendar.DATE);
				    }
	            }
            }
            catch (JSONException e)
            {
            	StringWriter errors = new StringWriter();
            	e.printStackTrace(new PrintWriter(errors));
                String errorMsg = errors.toString();
                // The raw reply is added so the log shows the text that failed to parse.
                errorMsg += "\n JSON Object = " + result;
            	new LogErrorEventHandler(getActivity().getString(R.string.LogIssue), "mn=" + CcxGlobals.getInstance().getContactMobileNumber(), "POST", null, null, errorMsg, TAG ).execute();
            }
            catch (Exception e)
            {
            	StringWriter errors = new StringWriter();
            	e.printStackTrace(new PrintWriter(errors));
                String errorMsg = errors.toString();
            	new LogErrorEventHandler(getActivity().getString(R.string.LogIssue), "mn=" + CcxGlobals.getInstance().getContactMobileNumber(), "POST", null, null, errorMsg, TAG ).execute();
            }
            // Runs after either catch as well, so the progress bar is hidden on every path.
            showProgress(false);			
		}
        
        
    }
	
	/**
	 * Posts the edited profile and reports the outcome with toasts; an error reply naming no
	 * device user flags the contact as new instead.
	 */
	private class SetContactProfileTask extends AsyncTask<Void, Void, Boolean> {
		String result = null;
        private Exception e = null;
        String param ;
		SetContactProfileTask (String paramIn) {
        	this.param = paramIn;
        	showProgress(true);
        }
        
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

        	String serviceName = getString(R.string.SetContactProfile);
            try {
            	// The param string from getContactParametersStr is passed as the request body, not
            	// as a query string.
            	result = Utilities.executeWebService (serviceName, "POST", null,null,param,TAG);                                                
            }
            catch (Exception e) {
                this.e = e;
                
            }
			return true;
		}

		@Override
		protected void onPostExecute(Boolean success) {			
			// Cleared first so onDestroy no longer sees this finished task.
			setContactProfileTask = null;
			try {
				if (this.e != null)
	                throw e;
	            /*
	             * If the first character is a [,  this data is a JSON array
	             */
	            char startChar = result.trim().charAt(0);
	            if(startChar == '[')
	            {
					JSONArray jsonArray = new JSONArray(result);
				}
	            else
	            {
				    JSONObject jsonObj= new JSONObject(result);
			            // Only a reply with detailMessage counts as a failure; any other JSON
			            // object is reported as a successful update.
			            if( jsonObj.has("detailMessage") )
					{
						String detailMessage = jsonObj.getString("detailMessage");
						// Managed exceptions carry the real message inside cause, which is itself
						// a JSON string parsed again below.
						if(detailMessage.startsWith("exceptions.managedexceptions"))
						{
							if(jsonObj.has("cause"))
							{
								String causeString = jsonObj.getString("cause");
	                            JSONObject causeJson = new JSONObject(causeString);
	                            String message = causeJson.getString("message");
	                            if(message != null && !message.trim().isEmpty())
								{
									//Check to see if it is new user
	                        	  
	                            	String deviceUserNotFound = "No Device User Found";
									// The message is compared after trimming, so surrounding
									// spaces still match.
									if(message.trim().equals(deviceUserNotFound))
									{
										//The contact is not a registered user
										CcxGlobals.getInstance().setIsNewUser(true);
									}
									else
									{
										Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
									}

								}
							}
						}
						else
						{
							if(!detailMessage.startsWith("exceptions.managedexceptions"))
							{
								Toast.makeText(mContext, "System Error : Update Failed. . .", Toast.LENGTH_LONG).show();
							}
						}
	            	
					}
				    else
				    {
		            	Toast.makeText(mContext, "Successfully updated. . .", Toast.LENGTH_LONG).show();
				    }
	            }
			}
            catch (JSONException e) {
            	// Parse failures and transport errors both end with the same toast; unlike the
            	// load task, nothing is logged.
            	Toast.makeText(mContext, "Update Failed . . .", Toast.LENGTH_LONG).show();
            } 
            catch (Exception e) {
            	Toast.makeText(mContext, "Update Failed . . .", Toast.LENGTH_LONG).show();
            }			
            showProgress(false);
		}
       
    }
	
	 /**
	  * Builds the update body from the form: mn always comes first, and each other field is
	  * appended only when non-empty after trim.
	  */
	 private String getContactParametersStr(){
		 	String firstName = firstname.getText().toString().trim();
		 	String lastName = lastname1.getText().toString().trim();
			String DOB = dob.getText().toString().trim();
			String Gender = (String) gender_selector.getSelectedItem();
			String MaritalStatus = (String) maritalstatus_selector.getSelectedItem();
			String OccupationId = occupationid.getText().toString().trim();
			StringBuilder sb = new StringBuilder("");
		
			// Every value is wrapped in double quotes: with first name "Ab" and last name "Cd" the
			// string starts mn="<number>"&FirstName="Ab"&LastName="Cd".
			sb.append("mn=\"");
			sb.append(CcxGlobals.getInstance().getContactMobileNumber()).append("\"");
			
			if(firstName !=null && !firstName.isEmpty())
			{
				sb.append("&").append("FirstName").append("=\"");
				sb.append(firstName).append("\"");
			}
			if(lastName!=null && !lastName.isEmpty())
			{
				sb.append("&").append("LastName").append("=\"");
				sb.append(lastName).append("\"");
			}
			if(DOB!=null && !DOB.isEmpty())
			{
				sb.append("&").append("DOB").append("=\"");
				sb.append(DOB).append("\"");
			}
			if(Gender!=null && !Gender.isEmpty())
			{
				sb.append("&").append("Gender").append("=\"");
				sb.append(Gender).append("\"");
			}
			if(MaritalStatus!=null && !MaritalStatus.isEmpty())
			{
				sb.append("&").append("MaritalStatus").append("=\"");
				sb.append(MaritalStatus).append("\"");
			}
			
			Toast.makeText(mContext, sb.toString(), Toast.LENGTH_LONG).show();

			return sb.toString();	  
		}
	 
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) {
	      super.onActivityResult(requestCode, resultCode, data);
	      // The request code is not checked, so any RESULT_OK result replaces the date text.
	      if (resultCode == getActivity().RESULT_OK) {
	    	  // Written with DD_MM_YYYY_SLASH, as a loaded profile is, since getContactParametersStr
	    	  // sends whichever text the field holds.
	    	  dob.setText(Utilities.DD_MM_YYYY_SLASH.format(CcxDatePicker.selectedDate.getTime()));
	      }
	      return;
	  }
	  
	  /**
	   * Sends an error report to a web service in the background, then shows the generic system
	   * error message with whatever text the service returned.
	   */
	  private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> 
		{
			private String result;
			private String webMethod;
			private String contentType ;
			private String webServiceUrl = "";
			private Exception e = null;
			private byte[] body ;
			private String acceptType ;
			private String param;
			private String TAG;

			public LogErrorEventHandler()			    
			{
				result = null;
				webMethod = "GET";
				contentType = null;
				webServiceUrl = "";
				acceptType = null;
				body = null;
				e = null;
			}

			/**
			 * Here methodName becomes the query string and params the log tag; no body is sent.
			 */
			public LogErrorEventHandler( String url, String methodName, String params)			    
			{
				result = null;
				webMethod = "GET";
				contentType = null;
				webServiceUrl = url;
				acceptType = null;
				body = null;
				e = null;
				this.param = methodName;
				this.TAG = params;
				
			}
			
			/**
			 * The message is sent as the request body with the given HTTP method; as in the
			 * shorter constructor, methodName is the query string and params the tag.
			 */
			public LogErrorEventHandler( String url, String methodName, String method, String contentTypeIn, String acceptIn, String message, String params)			    
			{
				result = null;
				webMethod = method;
				contentType = contentTypeIn;
				webServiceUrl = url;
				acceptType = acceptIn;
				// String.getBytes() encodes with the platform default charset.
				body = message.getBytes();
				e = null;
				
				this.param = methodName;
				this.TAG = params;
			}


			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(Void... args) {
				try
				{
					// The query is always appended with "?", so the URL ends in "?null" when param
					// was never set.
					result =   Utilities.executeWebServiceCall (webServiceUrl + "?" + param, webMethod, contentType, acceptType, body, TAG );
				}
				catch (Exception e){
					this.e = e;
				}
				
				return true;
			}

			@Override
			protected void onPostExecute(Boolean success ) {
				// A null reply becomes an empty string, so the toast then shows only the generic
				// message.
				serverErrorId = getResult();
				serverErrorId = (serverErrorId == null || serverErrorId == "" ? "" : serverErrorId);
				Toast.makeText(mContext, mContext.getString(R.string.generic_system_error_message) + "\n" + serverErrorId, Toast.LENGTH_LONG).show();
			}

			public String getResult()
			{
				return this.result ;
			}

			/**
			 * Returns the message of the exception caught in doInBackground; e stays null when the
			 * call succeeded.
			 */
			public String getError()
			{
				return this.e.getMessage() ;
			}

		}

		/**
		 * Holds the last reply from an error report; it is written by LogErrorEventHandler and
		 * shown in its toast.
		 */
		private String serverErrorId = "";
}
