/*
 * Shows one selected member's movement trail for a single day on a Google map, along with the
 * member's photo, address, device icon and a call button. On create it marks the member's last
 * known position. When a last-known-location time exists, it also asks the GetUserTrail web
 * service, through GetUserTrailsTask, for that day's records; the select-date button repeats the
 * request for the date shown in the from-date field. A JSON array response is wrapped in a
 * CcxJSONUtility, and setMarkerPoints turns its records into rotated arrow markers, an end flag
 * and a red polyline, then centres the camera on the last point. DownloadTask and ParserTask form
 * a separate chain that fetches a directions URL and draws the parsed route; all tasks share one
 * progress bar, and onDestroy cancels any that are still running.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.ui.CcxActionBar;
import com.obvenix.healthmonitor.ccxmonitor.utility.CcxJSONUtility;
import com.obvenix.healthmonitor.ccxmonitor.utility.DataChangeObserver;
import com.obvenix.healthmonitor.ccxmonitor.utility.DirectionsJSONParser;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserTrailActivity extends FragmentActivity {
	private final static String TAG = UserTrailActivity.class.getSimpleName();
    
    /**
     * This activity itself, kept so anonymous listeners and inner tasks can pass it as a Context
     * for dialogs, intents and toasts.
     */
    private FragmentActivity mContext;

    private ProgressBar  mProgressView;
    
    
    // Google Map
    private GoogleMap map;
    
    private Calendar datePickerSelectedDate;
    
    private MarkerOptions markerOptions = new MarkerOptions();
    // Marker for trail points.
    private ArrayList<LatLng> markerPoints;
    
    
    /**
     * Set by setMarkerPoints from the first and last trail records. A later load with no records
     * leaves the previous values in place, and setMapWithMarkerPoints centres on endLocation.
     */
    private LatLng startLocation;
    private LatLng endLocation;
    private LatLng sessionStartLocation;
    
    /**
     * Kept in fields only so onDestroy can cancel them; each new request overwrites the reference
     * to the previous task.
     */
    private ParserTask parserTask;
    private GetUserTrailsTask getUserTrailsTask;    
    
    private Button btn_select_date;
    
    /**
     * Both ids are read from CcxGlobals when the activity object is constructed. When devise_id is
     * null or equals "XXX", the trail queries are keyed by userid=memberid instead of deviceid.
     */
    private String devise_id =  CcxGlobals.getInstance().getSelectedMemberDeviceId();
    private String memberid =  CcxGlobals.getInstance().getSelectedMemberUserId();
    
    
    private CcxJSONUtility userTrails;
    private ImageButton date_from_btn;
    private ImageButton date_to_btn;
    private TextView fromDate;
    private TextView toDate;
	private DatePickerDialog fromDatePickerDialog;
	private DatePickerDialog toDatePickerDialog;
	private TextView selectedDateView;
	private ImageButton btnDatePicker;
    private DatePicker datePicker;
    private TextView member_address;
	private int wayPointIndex = 0;
	private DownloadTask downloadTask;
	/**
	 * Decoded once in onCreate and used as the unrotated source for every arrow marker that
	 * getArrowheadBitmap produces.
	 */
	private Bitmap arrowheadBitmap = null;
	private ImageView member_call_icon;


	/**
	 * Builds the screen, starts the first trail request if a last-known-location time exists,
	 * shows the current-location marker and wires the date, call and action-bar listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_trail);
		mContext = this;
		
		mProgressView = (ProgressBar)findViewById(R.id.progressbar);
		
		
		
		date_from_btn= (ImageButton)findViewById(R.id.date_from_btn);
		date_to_btn= (ImageButton)findViewById(R.id.date_to_btn);
		fromDate = (TextView)findViewById(R.id.fromDate);
		toDate = (TextView)findViewById(R.id.toDate);
		btn_select_date= (Button)findViewById(R.id.btn_select_date);
		
		
		// Only the from date is used: both the first request and the select-date button send it as
		// the start and end date.
		findViewById(R.id.date_to_with_underline_section).setVisibility(View.INVISIBLE);		
		// May be null; in that case no trail request is started and the from-date field falls back
		// to the first day of this month.
		Calendar selectedLastUpdateDateTime = CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("lastknownlocationtime");
		
		markerPoints = new ArrayList<LatLng>();
		arrowheadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.left_arrow2);
		DataChangeObserver<ArrayList<LatLng>> mDataObserver = new DataChangeObserver<ArrayList<LatLng>>();
		mDataObserver.setValue(markerPoints);		
        // Getting reference to SupportMapFragment of this activity
        SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        datePicker = null;
        if(selectedLastUpdateDateTime!= null){
	        StringBuffer buf = new StringBuffer("");
	        // Picks deviceid or userid as described at the field declarations; the trailing "&"
	        // separates it from stdate.
	        buf.append(((devise_id!=null&&!"XXX".equals(devise_id)) ? ("deviceid="+devise_id) : "userid="+memberid)).append("&");
	        // The same date goes into stdate and endate, so the query covers one day, e.g.
	        // deviceid=ID&stdate=D&endate=D&nods=0.
	        buf.append("stdate=").append(Utilities.DD_MM_YYYY_SLASH.format(selectedLastUpdateDateTime.getTime())).append("&");
	        buf.append("endate=").append(Utilities.DD_MM_YYYY_SLASH.format(selectedLastUpdateDateTime.getTime())).append("&");
	        buf.append("nods=0");
	        
	        
	        // Runs asynchronously; userTrails and the markers are only filled later, in
	        // onPostExecute on the UI thread.
	        getUserTrailsTask =new GetUserTrailsTask(buf.toString());
	        getUserTrailsTask.execute((Void) null);
        }


        // Getting Map for the SupportMapFragment
        map = fm.getMap();

        // Enable MyLocation Button in the Map
        map.setMyLocationEnabled(true);
        
        
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {            
       
			@Override
			public void onMapClick(LatLng arrg0) {


			}
        }); 
        
        
        // A long press wipes every marker and polyline, plus the current trail point list; nothing
        // redraws them until another trail load arrives.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {            
            
            @Override
            public void onMapLongClick(LatLng point) {
                    map.clear();
                     markerPoints.clear();                    
            }
        });
        
        // The trail task delivers its result on the UI thread, after onCreate returns, so
        // userTrails is still null here and the current-location marker is placed on every create.
        if(userTrails==null || userTrails.getRecords().size()==0){
        
	        String lat = CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude");
	        String lng = CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude");
        
	        // A null or blank coordinate becomes 0.0; any other text must parse as a double.
	        LatLng latlng = new LatLng((lat==null||lat.trim().isEmpty()?0.0:Double.parseDouble(lat))
	        		,(lng==null||lng.trim().isEmpty()?0.0:Double.parseDouble(lng)));
	        
	        String name = CcxGlobals.getInstance().getSelectedMemberLatestDetail("username");
	        
	        if(map!=null){
	        map.addMarker(
	        		new MarkerOptions().position(latlng).title(name).snippet("Current Location")
	        		.icon(BitmapDescriptorFactory.fromResource(R.drawable.man)));
	        
	        	// Jumps straight to zoom 14 on the point, then issues a 4 ms zoom animation to the
	        	// same level.
	        	map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14f));
	        	map.animateCamera(CameraUpdateFactory.zoomTo(14f), 4, null);
	        }
        }
		
              
        // Setting an action bar 
		ActionBar actionBar = CcxActionBar.getActionBar(this,R.layout.application_ccxactionbar,"User Trails");
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
	    
		// Setting an listner for a action bar icons.
		ImageView selectedMemberIcon = (ImageView) actionBar.getCustomView().findViewById(R.id.generic_icon);
		// The icon is chosen from the member's deviceModel detail; tapping it opens
		// MemberDeviceDetailsActivity.
		if(selectedMemberIcon!=null){
			selectedMemberIcon.setImageResource(Utilities.getDeviceIconResourceId(CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceModel")));
			selectedMemberIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent intObj = new Intent(mContext,MemberDeviceDetailsActivity.class);
					startActivity(intObj);
				}
			});
		}
		
		// Member photo.
		ImageView photio = (ImageView)findViewById(R.id.member_photo);
		if(photio!=null){
			// The photo URL is taken from the icon URL array at the selected member's index. Any
			// failure, including a bad index, is printed and the view keeps its layout image.
			try{
				ImageFetcher imageFetcher = CcxGlobals.getInstance().getImageFetcher();
				imageFetcher.setImageFormat(ImageWorker.ImageFormat.REGULAR);
				imageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals.getInstance().getSelectedMemberIdx()], photio);
				photio.setScaleType(ImageView.ScaleType.FIT_XY); 
			}catch(Exception e){
				System.out.println(e.getMessage());
			}
		  
		}	
		
		// Member Address.
		member_address = (TextView)findViewById(R.id.member_address);
		if(member_address!=null){
			member_address.setText(CcxGlobals.getInstance().getSelectedMemberCurrentAddress(false));
			member_address.setSelected(true);
		}
		
		 // Shows the date of the last known location when available, otherwise the first day of
		 // this month, in the same format used by the trail query.
		 if(fromDate!=null){
			    fromDate.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
			    if(selectedLastUpdateDateTime != null){
			    	fromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(selectedLastUpdateDateTime.getTime()));
			    }else{
			    	fromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getFirstDayForThisMonth().getTime()));
			    }

		    }
		 
		// From date.
		if(date_from_btn!=null)
		date_from_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog opens at today's date, not at the date currently shown in the field.
				Calendar newCalendar = Calendar.getInstance();
				   fromDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
				        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				        	if(fromDate!=null){
					        	Calendar newDate = Calendar.getInstance();
					        	// monthOfYear is zero-based, matching Calendar.MONTH. Only the
					        	// date part of newDate is formatted, so the current time of day it
					        	// keeps does not matter.
					        	newDate.set(year, monthOfYear, dayOfMonth);
					            fromDate.setText(Utilities.DD_MM_YYYY_SLASH.format(newDate.getTime()));
				        	}
				            
				        }
				    },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
				   
				   if(fromDatePickerDialog!=null){
					   fromDatePickerDialog.show();	
				   }				
			}
		});
		
		// To date.
		 
		 if(toDate!=null){
			    // Filled with the last day of this month, but its section was made invisible above
			    // and its value is never sent.
			    toDate.setText(Utilities.DD_MM_YYYY_SLASH.format(Utilities.getLastDayForThisMonth().getTime()));
			    toDate.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(mContext));
		    }
		 
		if(date_to_btn!=null)
		date_to_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Calendar newCalendar = Calendar.getInstance();
				 toDatePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
				        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				            if(toDate!=null){
				            	Calendar newDate = Calendar.getInstance();
				            	newDate.set(year, monthOfYear, dayOfMonth);
				            	toDate.setText(Utilities.DD_MM_YYYY_SLASH.format(newDate.getTime()));
				            }
				        }
				    },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
				 if(toDatePickerDialog!=null){
					 toDatePickerDialog.show();	
				 }
			}
		});
		
		if(btn_select_date!=null)
			btn_select_date.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					
					// Sent as typed into the query, so the field must hold a date in the
					// DD_MM_YYYY_SLASH form that the picker and the defaults write.
					CharSequence fromTxt = fromDate.getText();
					String txtDate = fromTxt.toString().trim();
					// Whitespace-only or empty text sends no request.
					if(!txtDate.isEmpty()){
				        StringBuffer buf = new StringBuffer("");
				        buf.append(((devise_id!=null&&!"XXX".equals(devise_id)) ? ("deviceid="+devise_id) : "userid="+memberid)).append("&");
				        buf.append("stdate=").append(txtDate).append("&");
				        buf.append("endate=").append(txtDate).append("&");
				        buf.append("nods=0");
				        getUserTrailsTask =new GetUserTrailsTask(buf.toString());
				        getUserTrailsTask.execute((Void) null);
					}
				}
			});
		
		
		// Member call number.
		member_call_icon= (ImageView)findViewById(R.id.member_call_icon);
		// Tapping calls the member's deviceSIMNo through the shared phone-call helper.
		if(this.member_call_icon!=null){
			this.member_call_icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String simno =CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo"); 
					CcxGlobals.getInstance().getPhoneCall().makeCall(mContext, simno);
				}
			});
		}
	}
	
	
	/**
	 * Builds a Directions web-service URL from origin to dest, with markerPoints entries from
	 * index 1 up to size-3 as waypoints. For example, with 5 points the query ends in
	 * waypoints=optimize:true|lat1,lng1|lat2,lng2.
	 */
	private String getDirectionsUrl(LatLng origin,LatLng dest){
		
		
		// Origin of route
		String str_origin = "origin="+origin.latitude+","+origin.longitude;		 
		
		// Destination of route
		String str_dest = "destination="+dest.latitude+","+dest.longitude;         
		
		// Intermediate trail points as waypoints
        StringBuffer buf = new StringBuffer("");
        
        boolean usedFlag = false;
        // The loop runs only when markerPoints has at least 4 entries. With 3 or fewer, buf stays
        // empty and the parameters end in a bare "&".
        for(int i=1;i<markerPoints.size()-2;i++){
        	// The waypoints prefix is written on the first pass. Because usedFlag is set
        	// immediately, every point, including the first, is preceded by "|".
        	if(i == 1){
        		buf.append("waypoints=optimize:true");
        		usedFlag = true;
        	}
        	LatLng point  = markerPoints.get(i);
        	if(usedFlag)
        	buf.append("|");
        	buf.append(point.latitude);
        	buf.append(",");
        	buf.append(point.longitude);
        }       
                 
        // Building the parameters to the web service
        String parameters = str_origin+"&"+str_dest+"&"+buf.toString();
        
              
        // Output format
        String output = "json";
        
        // Building the url to the web service
         
		String url = Utilities.MAPURL_FORSERVICE("directions", output,"false", parameters);
		
        return url;
	}
	
	/**
	 * Fetches strUrl over HTTP and returns the body, or an empty string if connecting or reading
	 * fails.
	 */
	private String downloadUrl(String strUrl) throws IOException{
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);
             
            // Creating an http connection to communicate with url 
            urlConnection = (HttpURLConnection) url.openConnection();
 
            // Connecting to url 
            urlConnection.connect();
 
            // Reading data from url 
            iStream = urlConnection.getInputStream();
 
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
 
            StringBuffer sb  = new StringBuffer();
 
            String line = "";
            // readLine strips line breaks and the lines are appended without separators, so a
            // multi-line body comes back as one line. This is harmless for JSON.
            while( (line = br.readLine())  != null){
                    sb.append(line);
            }
             
            data = sb.toString();
 
            br.close();
 
        }catch(Exception e){
            // Failures are only logged; the caller then receives the empty data string.
            Log.d(TAG, "Exception while downloading url -: "+ e.toString());
        }finally{
            // Closes the stream and disconnects even after a failure. An IOException from close()
            // escapes to the caller.
            if(iStream!=null)
                iStream.close();
            if(urlConnection!=null)
                urlConnection.disconnect();
        }
        return data;
     }
	
	

	 /**
	  * Cancels any trail, download or parse task that has not finished, so none of them posts
	  * results to a destroyed activity.
	  */
	 @Override
		public void onDestroy(){
			if(this.parserTask!=null && this.parserTask.getStatus()!=AsyncTask.Status.FINISHED)
				this.parserTask.cancel(true);
			if(this.downloadTask!=null && this.downloadTask.getStatus() != AsyncTask.Status.FINISHED)
				this.downloadTask.cancel(true);
			if(this.getUserTrailsTask!=null && this.getUserTrailsTask.getStatus()!=AsyncTask.Status.FINISHED)
				this.getUserTrailsTask.cancel(true);
			super.onDestroy();
		}
	
	 /**
	  * Downloads a URL off the UI thread and hands the body to a new ParserTask.
	  */
	 private class DownloadTask extends AsyncTask<String, Void, String>{
			
			@Override
			protected void onPreExecute() {
				showProgress(true);
				
			}
			// Downloading data in non-ui thread
			@Override
			protected String doInBackground(String... url) {
				 
		        // For storing data from web service
		        String data = "";
		             
		        try{
		            // Fetching the data from web service
		        	data = downloadUrl(url[0]);
		        }catch(Exception e){
		        	Log.d(TAG,"Background Task"+e.toString());
		        }
		        return data;		        
		    }

			// Executes in UI thread, after the execution of
			// doInBackground()
			@Override
			protected void onPostExecute(String result) {	
				try{
				    super.onPostExecute(result);  
				    parserTask = new ParserTask();
				    // Invokes the thread for parsing the JSON data
				    parserTask.execute(result);
				    // parserTask.execute has already run ParserTask.onPreExecute on this thread,
				    // which showed the progress bar; this call hides it again while parsing
				    // continues in the background.
				    showProgress(false);
				}catch(Exception e){
					Toast.makeText(mContext, "Oops! System Error. could not process request.", Toast.LENGTH_LONG).show();
				}
			}		
		}
	
	/** A class to parse Google Directions JSON into route points */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String,String>>> >{
    	
    	/**
    	 * Parses the Directions JSON into routes, each a list of point maps. Empty or malformed
    	 * input yields null, which onPostExecute reports as no trails.
    	 */
    	@Override
		protected List<List<HashMap<String,String>>> doInBackground(String... jsonData) {
    		JSONObject jObject;
    		List<List<HashMap<String,String>>> routes = null;		        	 
    		try{
    			jObject = new JSONObject(jsonData[0]);
    			DirectionsJSONParser parser = new DirectionsJSONParser();
    			// Getting the parsed data as a List construct
    			routes = parser.parse(jObject);
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    		return routes;
    	}
    	@Override
		protected void onPreExecute(){
			showProgress(true);
		}

		/**
		 * Converts each parsed route into PolylineOptions, a geodesic red line of width 10 drawn
		 * at z-index 100.
		 */
		@Override
		protected void onPostExecute(List<List<HashMap<String, String>>> result) {			
			try{
				ArrayList<LatLng> points  = null;
			    PolylineOptions lineOptions = null;
			    if(result!=null){
			        // Traversing through all the routes
			        for(int i=0;i<result.size();i++){
			        	points = new ArrayList<LatLng>();
			            lineOptions = new PolylineOptions();
			            lineOptions.geodesic(true);
			            // Fetching i-th route
			            List<HashMap<String, String>> path = result.get(i);
			            // Fetching all the points in i-th route
			            for(int j=0;j<path.size();j++){
			                HashMap<String,String> point = path.get(j);
			                // Each point map must hold numeric "lat" and "lng" strings; a missing
			                // or bad value ends in the generic error toast.
			                double lat = Double.parseDouble(point.get("lat"));
			                double lng = Double.parseDouble(point.get("lng"));
			                LatLng position = new LatLng(lat, lng);
			                points.add(position);
			            }
			            // Adding all the points in the route to LineOptions
			            lineOptions.addAll(points);
			            lineOptions.width(10);
			            lineOptions.zIndex(100);
			            lineOptions.color(Color.RED);
			            
			        }			        
			        
			        // Only lineOptions as it stands after the loop is added, which is the one
			        // built for the last route.
			        map.addPolyline(lineOptions);
			    }else{
			    	Toast.makeText(mContext, "No User Trails found. . .",Toast.LENGTH_LONG).show();
			    }

			}catch(Exception e){
				Toast.makeText(mContext, "Oops! System Error. could not process request.", Toast.LENGTH_LONG).show();				
			}finally{
				showProgress(false);
			}
		}
    }
    
    
    
    
    /**
     * Redraws the map from userTrails: clears it, gives each record a marker with its update time
     * as snippet, joins all points with a red polyline and centres on the last point. Any failure
     * clears the map and shows an error toast.
     */
    public void setMarkerPoints() {       	
    	
    	ArrayList<LatLng> tempPoints = new ArrayList<LatLng>();
    	
        boolean isCompactTrailRequire = (this.userTrails.getRecordIds().length>8);
        int wayPointDeferredLimit =(isCompactTrailRequire? this.userTrails.getRecordIds().length/7 : 0);
        
        
        LatLng latlng = new LatLng(0.0,0.0);
        // Removes the current-location marker and any earlier trail before the new records are
        // drawn.
        if(map!=null)
        	map.clear();
    	
    	try{
	        for(int i=0; i<this.userTrails.getRecordIds().length;i++){
	        	
	        	// For the last record these stay 0.0, so its arrow is rotated toward coordinates
	        	// (0,0).
	        	Double nlatitute =0.00,nlongitute=0.00;
	        	Double	latitute= Double.parseDouble(this.userTrails.getRecordLatestDetail(i, "latitude")),
	        			longitute= Double.parseDouble(this.userTrails.getRecordLatestDetail(i, "longitude"));
	        	if(i<(this.userTrails.getRecordIds().length-1)){
	        			nlatitute= Double.parseDouble(this.userTrails.getRecordLatestDetail((i+1), "latitude"));
	        			nlongitute= Double.parseDouble(this.userTrails.getRecordLatestDetail((i+1), "longitude"));
	        	}
	                	
	        	
	            LatLng point = new LatLng(latitute,longitute);     
	            
	            
	            
	            // The first record becomes both the session start and the start location, marked
	            // with an arrow rotated toward the second record.
	            if(i==0){ // Start Location
	            	MarkerOptions options = new MarkerOptions();
	            	sessionStartLocation = point;
	            	startLocation = point;
	            	options.position(point);
	            	
	            	options.icon(BitmapDescriptorFactory.fromBitmap(getArrowheadBitmap(arrowheadBitmap,latitute,nlatitute, longitute, nlongitute)));
	            	String time = "EX";
	            	try{
	            		// Renders the record's "updatetime" JSON through Utilities.getDate; if
	            		// that fails, the snippet stays "EX".
	            		time = Utilities.HHMMSS_COLON.format(Utilities.getDate(new JSONObject(this.userTrails.getRecordLatestDetail(i, "updatetime"))).getTime());
	            	}catch(Exception e){
	            		
	            	}
	            	
	            	options.snippet(time); 
	            	
	            	
	            	
	            	if(map!=null)
	            		 map.addMarker(options);
	            	
	            }else if(i == (this.userTrails.getRecordIds().length-1)){ // End Location
	            	// The last record of a trail with two or more records is marked with the end
	            	// flag.
	            	MarkerOptions options = new MarkerOptions();
	            	endLocation = point;
	            	options.position(point);
	            	options.icon(BitmapDescriptorFactory.fromResource(R.drawable.trip_end_flag_transparent));
	            	
	            	String time = "EX";
	            	try{
	            		time = Utilities.HHMMSS_COLON.format(Utilities.getDate(new JSONObject(this.userTrails.getRecordLatestDetail(i, "updatetime"))).getTime());
	            	}catch(Exception e){
	            		
	            	}          	
	            	
	            	options.snippet(time);
	            	
	            	if(map!=null)
	            		map.addMarker(options);
	              
	            }
	            
	            // With exactly one record, the i==0 branch above has already placed an arrow, so
	            // this adds an end flag at the same point and sets endLocation.
	            if(this.userTrails.getRecordIds().length == 1){
	            	MarkerOptions options = new MarkerOptions();
	            	endLocation = point;
	            	options.position(point);
	            	options.icon(BitmapDescriptorFactory.fromResource(R.drawable.trip_end_flag_transparent));
	            	
	            String time = "EX";
	            	try{
	            		time = Utilities.HHMMSS_COLON.format(Utilities.getDate(new JSONObject(this.userTrails.getRecordLatestDetail(i, "updatetime"))).getTime());
	            	}catch(Exception e){
	            		
	            	}          	
	            	
	            	options.snippet(time);
	            	
	            	if(map!=null)
	            		map.addMarker(options);
	              
	            }

	            // Inside the loop i is always below the record count, so this runs for every
	            // record after the first. The last record therefore gets an arrow marker as well
	            // as its end flag.
	            if(i>0 && i<this.userTrails.getRecordIds().length){   // Middle Locations
	            	// Create MarkerOptions object
	            	MarkerOptions options = new MarkerOptions();
	            	options.position(point);
	            	
	            	options.icon(BitmapDescriptorFactory.fromBitmap(getArrowheadBitmap(arrowheadBitmap,latitute,nlatitute, longitute, nlongitute)));
	            	String time = "EX";
	            	try{
	            		time = Utilities.HHMMSS_COLON.format(Utilities.getDate(new JSONObject(this.userTrails.getRecordLatestDetail(i, "updatetime"))).getTime());
	            	}catch(Exception e){
	            		
	            	}          	
	            	
	            	options.snippet(time);
	            	if(map!=null)
	            		map.addMarker(options);
	            	
	            }
	            // Collects every record, including the first and last, in order for the polyline.
	            tempPoints.add(point);
	        }
	        
	        if(tempPoints.size()>0){
	        	// Replaces the list the long-click listener clears; the old list passed to the
	        	// observer in onCreate is no longer updated.
	        	markerPoints=tempPoints;
		        PolylineOptions plo = new PolylineOptions();
			    plo.geodesic(true);
			    plo.addAll(tempPoints);
			    plo.width(8);
			    plo.zIndex(100);
			    plo.color(Color.RED);
			    // Drawn in red, width 8, at z-index 100, above the default z-index of markers.
			    map.addPolyline(plo);
			    
			    
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
			    	   for (LatLng latLng : tempPoints){
			         builder.include(latLng);
			       }
	
			    builder.build();

			    // Runs only when at least one point was drawn, so endLocation has just been set.
			    setMapWithMarkerPoints();
	        }
    		
    	}catch(Exception e){
    		// A coordinate that does not parse lands here, after some markers may already be
    		// drawn; clearing the map discards them all.
    		e.printStackTrace();
    		if(map!=null)
    			map.clear();
    		Toast.makeText(mContext, "Oops! System Error. could not process request.", Toast.LENGTH_LONG).show();
    	}

    
		
    }
    
    
    /**
     * Centres the camera on endLocation. The current zoom is kept unless it is below 10; for
     * example, 14 from onCreate stays 14, while 3 is raised to 10.
     */
    private void setMapWithMarkerPoints(){
        // Centre the camera on the last trail point
        if(endLocation!=null){
        	float zoom = map.getCameraPosition().zoom;
        	
        	if(zoom<=0 || zoom < 10f) {
                zoom = 10.0f;
        	}
        	
                LatLng centerL = endLocation;
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(centerL, zoom));
                map.animateCamera(CameraUpdateFactory.zoomTo(zoom), 4, null);
        }
       
    }

	
	

	/**
	 * Closes the activity instead of navigating to a parent.
	 */
	@Override
	public boolean onNavigateUp() {
		finish();
		return true;
	}
	
	
	/**
	 * Requests trail records for a query string and, on a JSON array reply, stores them in
	 * userTrails and redraws the map.
	 */
	public class GetUserTrailsTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * result holds the raw response; param is the query string appended after "?".
		 */
		String result= null,param;
		/**
		 * Holds a request failure so onPostExecute can show the error toast.
		 */
		private Exception e=null;
		GetUserTrailsTask(String param){
			this.param = param;
		}
		
		@Override
		protected void onPreExecute(){
			
			showProgress(true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			System.out.println("PArams : "+param);
			// The endpoint comes from the GetUserTrail string resource, and param is appended as
			// its query.
			String address = getString(R.string.GetUserTrail);
			address = address +"?"+param;
			try{			
				result = Utilities.executeWebService(address, TAG);
			}catch(Exception e){
				this.e=e;
			}			
			// The return value is ignored by onPostExecute, which checks the stored exception
			// instead.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if(e==null){
				
			
				JSONArray jsonArray;
				try {
					if(result!=null&&!result.trim().isEmpty()){
						result = result.trim();
						
						// A reply starting with "{" is treated as an error object. If it has
						// errorId and message, a non-empty message is shown as a toast; any other
						// object is dropped silently.
						if(result.startsWith("{")){
							JSONObject jsonObject = new JSONObject(result);
							if(jsonObject.has("errorId")&&jsonObject.has("message")){
								jsonObject.getString("errorId");
								String message = jsonObject.getString("message");
								if(message!=null && !message.isEmpty()){
									message = message.trim();
									Toast.makeText(mContext,message, Toast.LENGTH_LONG).show();
								}else{
									// Only an empty message reaches this branch; it gets a generic
									// "System Error.." toast.
									if(!message.startsWith("exceptions.managedexceptions")){
										Toast.makeText(mContext,"System Error..",Toast.LENGTH_LONG).show();
									}
								}
							}
						
						}else{
							// Any other non-blank reply must be a JSON array of trail records,
							// each identified by its "id" key.
							jsonArray = new JSONArray(result);
							userTrails = new CcxJSONUtility();
							
							userTrails.setRecordKeyName("id");
							userTrails.setRecordsDetails(jsonArray);
							

							if(userTrails!=null){							
								setMarkerPoints();
							}
									
						}
					}
						
				}catch (JSONException e) {
					// A malformed reply discards the trail data. The map keeps whatever markers
					// were drawn earlier.
					userTrails=null;
					Toast.makeText(UserTrailActivity.this,"Oops! System Error. could not process request.", Toast.LENGTH_LONG).show();
				}catch(Exception e){
					userTrails=null;
					Toast.makeText(UserTrailActivity.this,"Oops! System Error. could not process request.", Toast.LENGTH_LONG).show();
					
				}finally{
					showProgress(false);
				}
			}else{
				Toast.makeText(UserTrailActivity.this,"Oops! System Error. could not process request.",Toast.LENGTH_LONG).show();
				
			}
			// Repeats the finally block so the progress bar is also hidden on the request-failure
			// path.
			showProgress(false);
		}
	}
	

	
	
	/**
	 * Shows or hides the progress indicator.
	 */
	private void showProgress(final boolean show) {
		
		// Shows or hides the bar by visibility. Hiding also sets a background colour of 0, which
		// is fully transparent.
		if(mProgressView != null){
			mProgressView.setEnabled(show);
			mProgressView.setFocusable(show); 
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.setBackgroundColor(show?mProgressView.getDrawingCacheBackgroundColor():0);
		}
	}
	

	
	 /**
	  * Posts to the UI thread, so it may be called from any thread. datePickerSelectedDate must be
	  * set whenever selectedDateView is.
	  */
	 private void updateSelectedDateView() {
			 runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(selectedDateView !=null){
						selectedDateView.setText(Utilities.MMM_DD_YYYY.format(datePickerSelectedDate.getTime()));
					}
				}
			 });
	}

	 
	 
	 
	 
	/**
	 * Rotates src by the angle of the vector from the next point to the current point, measured in
	 * raw degrees of latitude and longitude. For example, current (10,20) and next (10,21) give
	 * atan2(0,-1) = 180 degrees.
	 */
	private static Bitmap getArrowheadBitmap(Bitmap src,double latitute,double nlatitute, double longitute, double nlongitute){
		 
		 // If the two points are exactly equal, the angle is undefined, so the source bitmap is
		 // returned unrotated.
		 if((latitute == nlatitute) && (longitute == nlongitute))
			 return src;
		  Matrix matrix = new Matrix();

		  // atan2 takes the latitude difference as y and the longitude difference as x. For
		  // example, current (10,20) and next (11,20) give -90 degrees.
		  double angle_rad = Math.atan2(latitute-nlatitute, longitute-nlongitute );
		  float angle = (float)(Math.toDegrees(angle_rad));

		  matrix.postRotate(angle);
		  // The filter flag is true, so the rotated bitmap is smoothed. Its size grows to fit the
		  // rotated corners.
		  return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		 }
 
}
