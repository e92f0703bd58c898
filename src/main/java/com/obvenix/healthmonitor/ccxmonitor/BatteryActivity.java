/*
 * Shows a battery-charge graph for the member and device already selected in CcxGlobals, one day
 * at a time. onCreate binds the views, fills the member and device header from CcxGlobals, and
 * starts a GetBatteryTask for the day of the latest recorded battery reading. The select button
 * starts another task for the day in fromDate. Each task fetches JSON off the main thread, then in
 * onPostExecute parses it, sorts the readings by time, replaces the plot's series and sets the
 * status line. Setup and parsing failures go to the server through LogErrorEventHandler, and the
 * share item saves the plot as a PNG.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs CcxGlobals to already hold a selected member with its device id and latest details before
 * the activity starts.
 */
public class BatteryActivity extends FragmentActivity {
	/**
	 * Tagging for logging purposes
	 */
	private static final String TAG = BatteryActivity.class.getSimpleName();
	
	/**
	 * Filled by GetBatteryTask.onPostExecute and rendered to a bitmap by createShareIntent.
	 */
	private XYPlot mGraph;
    /**
     * Shown and hidden by showProgress around each fetch.
     */
    private View mProgressView;
    /**
     * Holds the charge and time of the last reading in the order the server sent it, or stays
     * empty when no readings came back.
     */
    private TextView status;
    private ImageView member_photo;
    private TextView member_name;
    private ImageView device_icon;
    private TextView device_details;
    private ImageButton date_from_btn;
    private ImageButton date_to_btn;
    /**
     * Its text is sent unchanged as stdate on later fetches, so it must stay in DD_MM_YYYY_SLASH
     * form.
     */
    private TextView fromDate;    
    /**
     * Its whole section is made invisible in onCreate.
     */
    private TextView toDate;
    private Button btn_select_date;
    private Button member_call_btn;
   
	private View viewActionBar;
	private Activity mContext = null;	
	private DatePickerDialog fromDatePickerDialog;
	private DatePickerDialog toDatePickerDialog;
	/**
	 * Read once in onCreate and put into every GetBatteryTask query string.
	 */
	private String devise_id = "";
    
	private ShareActionProvider mShareActionProvider;
	/**
	 * The latest fetch task. A task clears this field when it finishes, but only if it is still
	 * the current task, and onDestroy cancels it.
	 */
	private GetBatteryTask batteryTask = null;
	
	private RecyclingImageView selectedmemberimageview = null; 
    private TextView usernameview = null;
    private TextView textviewTitle = null;
	
	public static final String EXTRA_IMAGE = "extra_image";
	/**
	 * Replaced on every share with a fresh render of the plot.
	 */
	private Bitmap bitmap;
	private ImageFetcher mImageFetcher;
	private static final String IMAGE_CACHE_DIR = "images";
	private MenuItem shareBtn;
	/**
	 * Text returned by the error-logging call, shown in that call's toast.
	 */
	private String serverErrorId = ""; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        setContentView(R.layout.activity_battery);
        
        mContext = this;
        
        // Any exception during setup is caught below and reported to the server instead of
        // crashing the activity. Setup stops at the step that failed.
        try {
        	
        	// Must be read before the first task's query string is built.
        	devise_id = CcxGlobals.getInstance().getSelectedMemberDeviceId();
            // initialize our XYPlot reference:
            mGraph = (XYPlot) findViewById(R.id.batteryPlot);
            mProgressView = findViewById(R.id.progressbar);
            status = (TextView)findViewById(R.id.batteryStatus);        
            member_photo = (ImageView)findViewById(R.id.member_photo);
            member_name = (TextView)findViewById(R.id.member_name);
            device_icon = (ImageView)findViewById(R.id.device_icon);
            device_details = (TextView)findViewById(R.id.device_details);
            date_from_btn = (ImageButton)findViewById(R.id.date_from_btn);
            date_to_btn = (ImageButton)findViewById(R.id.date_to_btn);
            fromDate = (TextView)findViewById(R.id.fromDate);
            toDate = (TextView)findViewById(R.id.toDate);
            btn_select_date = (Button)findViewById(R.id.btn_select_date);
            
            // Hide the "to" date section
            findViewById(R.id.date_to_with_underline_section).setVisibility(View.INVISIBLE);
            
            // Day of the member's most recent battery reading. It is used both as the first query
            // day and as the initial fromDate text.
            Calendar latestBatteryRecordedTime = CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("LastBatteryRecordedTime");
        	// Without a recorded time, today is used, so the first query still gets a valid
        	// stdate.
        	if(latestBatteryRecordedTime == null) {
        		latestBatteryRecordedTime = Calendar.getInstance(); 
        	}
        	
    		// Execute GetBatteryTask in the first time the graph is rendered
        	batteryTask = new GetBatteryTask("deviceid="+ devise_id +"&stdate="+  Utilities.DD_MM_YYYY_SLASH.format(latestBatteryRecordedTime.getTime()) +"&nods=1");
    		// The fetch runs on AsyncTask's executor. Results come back on the main thread in
    		// onPostExecute, where the views are changed.
    		batteryTask.execute((Void) null);
            
            // Initialize parameters for custom action bar
            ActionBar actionBar = CcxActionBar.getActionBar(this, R.layout.application_ccxactionbar, "Battery Status");
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(false);
            
            // Generic icon of the custom action bar
            ImageView genericicon = (ImageView) actionBar.getCustomView().findViewById(R.id.generic_icon);
            
            if(member_photo != null) {
            	try{
                	
            		// Sets the fetcher to draw rounded images, then loads the selected member's
            		// icon into member_photo.
            		ImageFetcher imageFetcher = CcxGlobals.getInstance().getImageFetcher();
            		imageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
            		
                	// Radius is twice the member image size dimension in pixels, truncated to an
                	// int; for example, a size of 40.5 px gives 81.
                	int imageRadius = Double.valueOf(2.0 * mContext.getResources().getDimension(R.dimen.member_info_bar_member_image_size)).intValue();
                	imageFetcher.setImageRoundRadius(imageRadius);
            		// The URL is picked from the icon URL array by the selected member index. Any
            		// exception here is only printed, and setup continues.
            		imageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], member_photo);
	    	        member_photo.setScaleType(ImageView.ScaleType.FIT_CENTER);	    	        
            	}
                catch(Exception ex){
            		System.out.println(ex.getMessage());
            	}
            }
            if(member_name != null) {
    	        member_name.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("username"));    	        
    	        member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
            }
            if(device_icon != null) {
    	        try {
    	        	// The resource is chosen from the device model in the member's latest details.
    	        	// A failure is printed and leaves the icon unset.
    	        	device_icon.setImageResource(Utilities.getDeviceIconResourceId(CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel")));
    		        device_icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    	        }
    	        catch(Exception ex) {
    	        	System.out.println(ex.getMessage());
    	        }  
            }
            if(device_details != null) {
            	device_details.setText(CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceid"));
		        device_details.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
            }
            if(fromDate != null){
            	fromDate.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
        		if(latestBatteryRecordedTime != null) { 
        			fromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(latestBatteryRecordedTime.getTime()));
        		}
        		else {
		       	 fromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getFirstDayForThisMonth().getTime()));
        		}
            }
            if(date_from_btn != null) {
	            date_from_btn.setOnClickListener(new View.OnClickListener() {
	       		 
	                public void onClick(View v) {
	                    // The dialog always opens at today's date, not at the date already shown
	                    // in fromDate.
	                    final Calendar c = Calendar.getInstance();
	     
	                    fromDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
	                             
	                            @Override
	                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	                            	if(fromDate != null) {
	                            		Calendar newCal = Calendar.getInstance();
	                            		// monthOfYear is zero-based like Calendar.MONTH, so it
	                            		// passes straight through. The time of day is irrelevant
	                            		// because only the date is formatted.
	                            		newCal.set(year, monthOfYear, dayOfMonth);
	                            		// Only the text changes here; no fetch runs until
	                            		// btn_select_date is pressed.
	                            		fromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(newCal.getTime()));
	                            	}
	                        }
	                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));                
	                    if(fromDatePickerDialog != null) {
	                    	fromDatePickerDialog.show();
	                    }
	                }
	            });
            }
            if(toDate != null) {
	            // Starts at the last day of the current month.
	            toDate.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getLastDayForThisMonth().getTime()));
	             toDate.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
            }
            if(date_to_btn != null) {
	            date_to_btn.setOnClickListener(new View.OnClickListener() {
	       		 
	                public void onClick(View v) {
	                    final Calendar c = Calendar.getInstance();
	                     
	                    toDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
	                             
	                            @Override
	                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	                                if(toDate != null){
									    Calendar newCal = Calendar.getInstance();
									    // Same zero-based month handling as the from-date dialog.
									    newCal.set(year, monthOfYear, dayOfMonth);
	                                	toDate.setText(Utilities.DD_MM_YYYY_SLASH.format(newCal.getTime()));  
	                                }
	                            }
	                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));                
	                    if(toDatePickerDialog != null){
	                    	toDatePickerDialog.show();
	                    }
	                }
	            });
            }
            if(btn_select_date != null){
	            btn_select_date.setOnClickListener(new View.OnClickListener() {
	       		 
	                public void onClick(View v) {
	                	// A blank field does nothing. Each press starts a new task and replaces
	                	// batteryTask without cancelling the earlier one, so whichever task
	                	// finishes last draws the plot.
	                	String fromDateText = fromDate.getText().toString().trim();
	                	if(!fromDateText.isEmpty()){
	                		batteryTask = new GetBatteryTask("deviceid="+ devise_id +"&stdate="+ fromDateText +"&nods=1");
					        batteryTask.execute((Void) null);
	                	}
	                }
	            });
            }
            
            //Call Member capability
            member_call_btn = (Button) findViewById(R.id.member_call_btn);
            if(null != member_call_btn){
            	member_call_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The number dialled is the device SIM number from the member's latest
						// details; the shared phone-call helper places the call.
						String tel = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
						CcxGlobals.getInstance().getPhoneCall().makeCall(mContext,tel);
					}
				});
            }

        }catch(Exception ex) {
			
			// Log the error on the portal
			StringWriter errors = new StringWriter();
			// The full stack trace becomes the body of the log request.
			ex.printStackTrace(new PrintWriter(errors));
			String strException = errors.toString();
			// The user number, with carriage returns, newlines and tabs removed, forms the mn
			// query parameter.
			String encodedParam = "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", "");
			// Sends a POST with no content or accept type. The handler's onPostExecute then shows
			// the user a toast.
			LogErrorEventHandler logReportHandler = new LogErrorEventHandler(mContext.getString(R.string.LogIssue), encodedParam, "POST",null,null,strException,TAG);
			logReportHandler.execute();
        }
    }
    
   /**
	 * Shows or hides the progress UI.
	 */
	private void showProgress(final boolean show) {
		// The null check lets the method do nothing when the layout has no progress view.
		if(null != mProgressView){
			mProgressView.setEnabled(show);
	    	mProgressView.setFocusable(show);
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			// Hiding sets the background to 0, which is fully transparent. Showing sets it to the
			// view's drawing-cache background colour.
			mProgressView.setBackgroundColor(  show ? mProgressView.getDrawingCacheBackgroundColor(): 0);
		}
	}
    
 /**
  * onDestroy()
  * Cancels the battery task if it is still running.
  * */
    @Override
    public void onDestroy() {
    	// If the AsyncTask is still running
		if(null != batteryTask && batteryTask.getStatus() != AsyncTask.Status.FINISHED) {
			// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the plot and
			// views are not touched after the activity is destroyed.
			batteryTask.cancel(true);
		}
		
        super.onDestroy();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Reuses the menu_ecg_detail resource; only its share item is looked up.
		getMenuInflater().inflate(R.menu.menu_ecg_detail, menu);
		MenuItem shareItem = menu.findItem(R.id.menu_item_share);
		
		if(shareItem != null){
			// Kept only when the inflated menu has a share item.
			shareBtn = shareItem;
		}

		return true;
    }   
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_share) {
        	// Builds a fresh image on every press. If saving fails, no chooser is started.
        	Intent shareIntent = createShareIntent();
        	if (shareIntent != null) {
        		startActivity(Intent.createChooser(shareIntent, "Choose action"));
        	}
        }
        // Always forwards to super so other items still get default handling.
        return super.onOptionsItemSelected(item);
    }
	 
	@Override
	public boolean onNavigateUp(){
		// Closes this screen and returns to the previous activity.
		finish();
		return true;
	}
	 
	private File saveBitmap(Bitmap bitmap) {
		 // The image goes to the app cache dir. The FileProvider used below must expose this
		 // directory, or getUriForFile throws.
		 File cachePath = getBaseContext().getCacheDir();
		 
	        // A fixed file name, so each share overwrites the previous image.
	        File file = new File (cachePath, "temp.png");
	        if (file.exists ()) file.delete ();
	        file = new File (cachePath, "temp.png");
	        // PNG is lossless, so the quality value is ignored. Any write failure returns null,
	        // which createShareIntent treats as nothing to share.
	        try (FileOutputStream out = new FileOutputStream(file)) {
	            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	            out.flush();
	            out.close();
	        } catch (Exception e) { 
	        	return null;
	         }
			return file;
	}

	private Intent createShareIntent() {
		 // The plot as it is shown is what gets shared.
		 bitmap = Bitmap.createBitmap(mGraph.getWidth(), mGraph.getHeight(), Bitmap.Config.ARGB_8888);
		 mGraph.draw(new Canvas(bitmap));
		 File imagePath = saveBitmap(bitmap);
		 if (imagePath == null) return null;
	     
		 // The authority must match the provider declared for this app.
		 Uri shareUri = FileProvider.getUriForFile(this, "com.obvenix.healthmonitor.ccxmonitor.fileprovider", imagePath);
	        Intent shareIntent = new Intent();
	        shareIntent.setAction(Intent.ACTION_SEND);
	        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
	        shareIntent.setType("image/png");
	        // Lets the app that receives the intent read the content URI.
	        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        return shareIntent;
	}
 
    /**
     * Fetches the battery charge cycles and plots them on the graph.
     */
    public class GetBatteryTask extends AsyncTask<Void, Void, Boolean> {
    	/**
    	 * Raw response body. It stays null if the call threw.
    	 */
    	String result = null;
	    private Exception exception = null;
	    /**
	     * charges and times are parallel lists: index i in each belongs to the same reading, and
	     * sortTimeSeries keeps them aligned.
	     */
	    private ArrayList<Integer> charges = new ArrayList<>();
	    private ArrayList<Long> times = new ArrayList<>();
	    
	    /**
	     * The query string, appended to the endpoint after "?".
	     */
	    String param;
  
        GetBatteryTask(String param) {
        	this.param = param;
        }
  
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground starts.
            showProgress(true);
        }  
        
        @Override
        protected Boolean doInBackground(Void... params) {
			//Build rest call
			String webServiceUrl = BatteryActivity.this.getString(R.string.GetDeviceBatteryChargeCycles) + "?"+ param;
			try{
            	// Exceptions are stored rather than thrown, so onPostExecute can report them on
            	// the main thread.
            	result = Utilities.executeWebService(webServiceUrl,TAG);
            }
            catch(Exception ex){
            	exception = ex;
            }
            // Always returns true; onPostExecute ignores this flag and checks exception instead.
            return true;
        }
  
        @Override
        protected void onPostExecute(Boolean success) {
            String returnStatus = "";
        	// Clears the field only when no newer task has replaced it, so onDestroy can still
        	// cancel a newer running task.
        	if (batteryTask == this) batteryTask = null;
        	try{
        		// Rethrows a stored network exception into the generic catch below, so it gets
        		// reported.
        		if(null != exception) throw exception; 
        		// A body starting with "[" is read as the list of readings. Anything else is
        		// parsed as an error object.
        		if(result.trim().startsWith("[")){
	        		JSONArray batteryObj = null;
					batteryObj = new JSONArray(result);
					JSONObject individualRecord = null;
					int batteryCharge = 0;
					Calendar lastRecordedTime = null;
					for(int i=0;i < batteryObj.length();i++){
						individualRecord = batteryObj.getJSONObject(i);
						batteryCharge = individualRecord.getInt("chargepercent");
						// Each record's LastRecordedTime is an object of separate calendar fields.
						JSONObject lastrecordedDate = individualRecord.getJSONObject("LastRecordedTime");
						int lrryear = lastrecordedDate.getInt("year");
						int lrrmonth = lastrecordedDate.getInt("month");
						int lrrday = lastrecordedDate.getInt("dayOfMonth");
						int lrrhour = lastrecordedDate.getInt("hourOfDay");
						int lrrminutes = lastrecordedDate.getInt("minute");
						int lrrseconds = lastrecordedDate.getInt("second");
						
						// GregorianCalendar takes a zero-based month, so the server's month 0
						// means January. The time is built in the device's default time zone.
						lastRecordedTime = new GregorianCalendar(lrryear, lrrmonth, lrrday, lrrhour, lrrminutes, lrrseconds);
						charges.add(batteryCharge);
						// Stored as epoch milliseconds, which the domain axis formats back to a
						// time.
						times.add(lastRecordedTime.getTimeInMillis());
					}  	    
					// batteryCharge and lastRecordedTime hold the last array element in the order
					// the server sent it, because sorting only happens afterwards. With an empty
					// array lastRecordedTime is still null, so the status is left empty.
					if (lastRecordedTime != null) returnStatus += batteryCharge + "% charge at " +  Utilities.HHMMSS_COLON.format(lastRecordedTime.getTime());
					status.setText(returnStatus);
					// Sorting happens only after the status line is set.
					sortTimeSeries();
	            	// x values are the times in milliseconds and y values are the charge
	            	// percentages.
	            	SimpleXYSeries series1Numbers = new SimpleXYSeries(times, charges, "Battery Level"); 
	            	
	            	mGraph.getGraphWidget().getGridBackgroundPaint().setColor((Color.parseColor("#FBFBFB")));            	
	            	mGraph.getGraphWidget().getDomainGridLinePaint().setColor((Color.parseColor("#FCFCFC")));
	            	mGraph.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));
	            	mGraph.getGraphWidget().getRangeGridLinePaint().setColor(Color.BLACK);	            	
	            	mGraph.getGraphWidget().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));	            	
	            	mGraph.getGraphWidget().getDomainOriginLinePaint().setColor(Color.BLACK);
	            	mGraph.getGraphWidget().getRangeOriginLinePaint().setColor(Color.BLACK);
	            	// The range axis is capped at 100 percent, with steps of 5.
	            	mGraph.setRangeTopMax(100);
	            	mGraph.setRangeStepValue(5);
	            	Paint line = new Paint();
	            	line.setAlpha(200);
	            	// A gradient over a 200 by 200 px square, mirrored beyond it, used to fill the
	            	// area under the line.
	            	Shader shader = new LinearGradient(0, 0, 200, 200, Color.parseColor("#8DE4A0"), Color.parseColor("#1B8F57"), Shader.TileMode.MIRROR);
	            	line.setShader(shader);
	            	LineAndPointFormatter series1Format = new LineAndPointFormatter(
					        Color.parseColor("#FEFEFE"),                   // line color
					        Integer.valueOf(0),                            // point color
					        Color.RED,                               // fill color
					        null);
	            	// This fill paint replaces the fill colour passed to the constructor.
	            	series1Format.setFillPaint(line);
	            	mGraph.getGraphWidget().setPaddingRight(2);
	            	// Only the chosen day's series is plotted.
	            	mGraph.clear();
	            	// Each fetch replaces the plot contents with its own series, after the clear
	            	// above.
	            	mGraph.addSeries(series1Numbers,series1Format);
	            	mGraph.setDomainLabel("Time"); 
	            	mGraph.setRangeLabel("Charge %");
	            	// set a format for our plot, so we get human values:
	    	        mGraph.setRangeValueFormat(new DecimalFormat("0"));
	            	// Each x value is read as epoch milliseconds and printed with HHMMSS_COLON.
	            	// Parsing is not supported and returns null.
	            	mGraph.setDomainValueFormat(new Format() {
	            		        @Override
	            		        public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
	            		            long timestamp = ((Number) object).longValue();
	            		            Date date = new Date(timestamp);
	            		            return Utilities.HHMMSS_COLON.format(date, buffer, field);
	            		        }
	            		        @Override
	            		        public Object parseObject(String string, ParsePosition position) {
	            		            return null;
	            		        }   
	            		    });            	
        		}else{
        			// A non-array body must be a JSON object; otherwise the JSONException catch
        			// logs it along with the raw body.
        			JSONObject httpResultObj = new JSONObject(result);
            		// A toast appears only when the object has both errorId and message; other
            		// objects are ignored.
            		if(httpResultObj.has("errorId") && httpResultObj.has("message")){
            			String errorId = httpResultObj.getString("errorId");
            			String message = httpResultObj.getString("message");
            			// A non-empty message is trimmed and shown to the user.
            			if(null != message && !message.isEmpty()){
            				message = message.trim();
            				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            			}else if(!message.startsWith("exceptions.managedexceptions")){
            				Toast.makeText(mContext, "System Error.  Get Battery Charge Cycles failed...", Toast.LENGTH_LONG).show();
            			}
            		}
        		}
        	}
        	catch(JSONException ex){
				// Log the error on the portal
				StringWriter errors = new StringWriter();
				ex.printStackTrace(new PrintWriter(errors));
				String strException = errors.toString();				
				// Adds the raw body so the log shows the text that failed to parse.
				strException += "\n JSON Object = " + result;
				String encodedParam = "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", "");
				LogErrorEventHandler logReportHandler = new LogErrorEventHandler(mContext.getString(R.string.LogIssue), encodedParam, "POST",null,null,strException,TAG);
				logReportHandler.execute();
        	}
        	catch(Exception ex){
				// Log the error on the portal
				StringWriter errors = new StringWriter();
				ex.printStackTrace(new PrintWriter(errors));
				String strException = errors.toString();
				String encodedParam = "mn=" + Utilities.getUserNumber(mContext).replaceAll("(\\r|\\n|\\r\\n|\\t)+", "");
				LogErrorEventHandler logReportHandler = new LogErrorEventHandler(mContext.getString(R.string.LogIssue), encodedParam, "POST",null,null,strException,TAG);
				logReportHandler.execute();
        	}
        	// Reached after success and after either catch, so the progress view is hidden either
        	// way.
        	showProgress(false);
        }
        
        /**
         * Bubble sort that orders the readings by ascending time and swaps charges in step.
         * Example: times [30,10,20] with charges [50,70,60] become [10,20,30] with [70,60,50]
         * after the first pass. Equal times are never swapped, so their original order stays.
         */
        private void sortTimeSeries(){
        	for (int i = 0; i < this.times.size() - 1; i++) {

                // After pass i, the last i+1 entries are in their final place, so each inner loop
                // stops one slot earlier.
                for (int j = 0; j < this.times.size() - i - 1; j++) {
                    if (this.times.get(j) > this.times.get(j + 1)  ) {
                    	long t = this.times.get(j);
                        this.times.set(j, times.get(j+1));
                        this.times.set(j+1, t);
                        
                        int b = this.charges.get(j);
                        this.charges.set(j, this.charges.get(j+1));
                        this.charges.set(j+1, b);
                    }

                }
            }
        }
    }
	
	/*
	 * Reports errors to the server's issue log
	 */
	private class LogErrorEventHandler extends AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Response body of the log call, later shown to the user as serverErrorId.
		 */
		private String result = null;
		private String webServiceUrl = "";
		private Exception exception = null;
		private String param = null;
		/**
		 * Defaults to GET for the constructors that take no method.
		 */
		private String webMethod = "GET";
		private String contentType = null;
		private String acceptType = null;
		/**
		 * Sent as the request body; set only by the full constructor.
		 */
		private byte[] bodyData = null;
		private String TAG;
		
		public LogErrorEventHandler(){
		}
			
		public LogErrorEventHandler(String url, String params, String tag){
			this.webServiceUrl = url;
			this.param = params;
			this.TAG = tag;
		}
		
		/**
		 * The constructor the activity uses. data must be non-null, because getBytes is called on
		 * it.
		 */
		public LogErrorEventHandler(String url, String params, String method, String cType, String aType, String data, String tag){
			this.webServiceUrl = url;
			this.param = params;
			this.TAG = tag;
			this.webMethod = method;
			this.contentType = cType;
			this.acceptType = aType;
			// Encoded with the platform default charset.
			this.bodyData = data.getBytes();
		}
	
		@Override
		protected void onPreExecute() {
		}  
	
		@Override
		protected Boolean doInBackground(Void... params) {
			//Build rest call
			try{
				// The query string is appended after "?" to the logging endpoint.
				String webUrl = this.webServiceUrl + "?" + param;
            	// Runs off the main thread. Exceptions are stored and not shown to the user.
            	result = Utilities.executeWebServiceCall(webUrl, webMethod, contentType, acceptType, bodyData, TAG);
            }
            catch(Exception ex){
            	exception = ex;
            }
            return true;
		}
	
		@Override
		protected void onPostExecute(Boolean success){
			String errorMessageAppendix = "";
			// result is null when the call failed. In that case the id becomes empty and only the
			// generic message shows.
			serverErrorId = getResult();
			serverErrorId = (null != serverErrorId && serverErrorId != "") ? serverErrorId : "";
			// Toast text is the generic system error message, a newline, then the server's id.
			errorMessageAppendix += getString(R.string.generic_system_error_message) + "\n";
			errorMessageAppendix += serverErrorId;
			Toast.makeText(mContext, errorMessageAppendix, Toast.LENGTH_LONG).show();
		}
			
		public String getResult(){
			return result;
		}
		
		public String getError(){
			return exception.getMessage();
		} 
	}	
}
