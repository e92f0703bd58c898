/*
 * Holds app-wide member state in a lazily created static instance reached through getInstance.
 * setMembersLatestDetails parses a JSON array of member details. From it, it rebuilds lookups
 * keyed by user id and by list position, plus parallel arrays of ids and photo URLs. A member
 * chosen by index becomes the selected member, and its user and device ids are cached at that
 * moment. The update methods write changes into that member's record, and the getters read fields,
 * a location, an address or a date from it. The class also keeps the current activity, an image
 * fetcher built lazily for that activity, and the user, alert and phone-call objects.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obvenix.healthmonitor.ccxmonitor.entity.User;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageCache;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CcxGlobals extends Application {
	/**
	 * Shared instance returned by getInstance; it stays null until the first getInstance call or
	 * after clearInstance.
	 */
	public static CcxGlobals APP_GLOBAL_VALUES;

	
	/** Global constant/variable that can be read or modified from any Activity or Service */
	private Context fragmentActivityContext;
	private FragmentActivity fragmentActivity;
	private String selectedMemberUserId;
	private String selectedMemberDeviceId;

	/**
	 * Source array for every derived lookup below; replacing it through setMembersLatestDetails
	 * rebuilds them all.
	 */
	private JSONArray membersLatestDetails = new JSONArray();
	
	/**
	 * Keyed by user id. If two elements share a user id, the later one replaces the earlier here,
	 * while the index-keyed maps keep both.
	 */
	private HashMap<String, JSONObject> memberRecords = new HashMap<String, JSONObject>();
	private HashMap<Integer, String> memberList =  new HashMap<Integer, String>();
	private HashMap<Integer, String> deviceList =  new HashMap<Integer, String>();
	/**
	 * Keyed by position in membersLatestDetails. Every index-based getter reads from this map
	 * rather than from the array itself.
	 */
	private HashMap<Integer, JSONObject> memberRecordById =  new HashMap<Integer, JSONObject>();
	/**
	 * Parallel to membersLatestDetails. A slot stays null when its element could not be read, and
	 * getMemberIndex skips such slots.
	 */
	private String[] memberIds = null;
	private String[] userPhotoUrls = null;
	private String[] userPhotoIconUrls = null;
	private User user = new User();
	public static String FROM_ACTIVITY = "";
	private boolean isNewUser = false;
	private boolean isDemoApp = false;
	private String contactMobileNumber = "";
	private String userInDanger = "";
	private LatLng userInDangerLocation = null;
    public static Fragment INVOKE_FRAGMENT = null;
    
   private PhoneCall phoneCall = null;

   private final String IMAGE_CACHE_DIR = "thumbs";
   private ImageFetcher mImageFetcher = null;
   private ImageCache.ImageCacheParams cacheParams = null;
	
	/**
	 * Initializes the Application state singleton instance and returns a reference to it.
	 *
	 * @return	Reference to the initialized CcxGlobals
	 */
	private static synchronized CcxGlobals setInstance() {
		// The instance is created directly with new on the first request, and later calls reuse
		// it.
		return APP_GLOBAL_VALUES = new CcxGlobals();
	}

	/**
	 * After the singleton instance has been initialized, subsequent calls to this method will return
	 * that instance.
	 *
	 * @return	Reference to the initialized CcxGlobals
	 */
	public static synchronized CcxGlobals getInstance() {
		// After clearInstance, the next call builds a fresh instance with empty member state.
		if (APP_GLOBAL_VALUES == null)
			setInstance();
		return APP_GLOBAL_VALUES;
	}
	
	
	private int selectedMemberIdx;
	
	public int getSelectedMemberIdx() {
		return selectedMemberIdx;
	}
                
    /**
     *  Selects a member and caches its device id and user id.
     *
     *  @param  member_idx  Index of the member to select
     */
	public void setSelectedMemberIdx(int member_idx) {
		selectedMemberIdx = member_idx;
        // Both ids are read from memberRecordById. Before setMembersLatestDetails has filled it,
        // or for an unknown index, the lookup fails and both cached ids become null.
        selectedMemberDeviceId = getSelectedMemberLatestDetail("deviceid");
        selectedMemberUserId = getSelectedMemberLatestDetail("userid");
	}

	public String getSelectedMemberUserId() {
		return selectedMemberUserId;
	}
	
	public String getSelectedMemberDeviceId() {
		return selectedMemberDeviceId;
	}

	/**
	 * Clears the singleton instance of CcxGlobals.
	 */
	public static synchronized void clearInstance() {
		APP_GLOBAL_VALUES = null;
	}
	
	public void setFragmentActivityContext(Context fragmentActivityContext) {
		this.fragmentActivityContext = fragmentActivityContext;
	}
	public Context getFragmentActivityContext() {
		return fragmentActivityContext;
	}
	public void setFragmentActivity(FragmentActivity fragmentActivity) {
		// Changing to a different activity drops the fetcher and its cache settings, so
		// getImageFetcher rebuilds them for the new activity. Passing the same activity keeps
		// them.
		if (this.fragmentActivity != fragmentActivity) {
			mImageFetcher = null;
			cacheParams = null;
		}
		this.fragmentActivity = fragmentActivity;
	}
	public FragmentActivity getFragmentActivity() {
		return fragmentActivity;
	}
	
	public void setMembersLatestDetails(JSONArray membersLatestDetails) {
		this.membersLatestDetails = membersLatestDetails;
		// Every lookup is rebuilt from the new array, so earlier index and id mappings do not
		// carry over. The photo base URL is read from the activity context's resources, so
		// setFragmentActivityContext must be called first.
		setSelectedMemberLatestDetails();
	}	
	public JSONArray getMembersLatestDetails() {
		return membersLatestDetails;
	}
	
	public HashMap<String, JSONObject> getMemberRecords() {
		return memberRecords;
	}
	
	public static MemberSensorRecords SENSOR_RECORDS;
	public void setSelectedMemberLatestDetails() {
		// Clears the maps and resizes the id and URL arrays before they are refilled.
		initializeMembers();
		JSONObject userObject = null;
		if (membersLatestDetails.length() > 0)
		{
			memberIds = new String[membersLatestDetails.length()];
			userPhotoIconUrls = new String[membersLatestDetails.length()];
			userPhotoUrls = new String[membersLatestDetails.length()];
			// Called outside the per-element try, so a missing context stops the whole rebuild
			// rather than a single element.
			String photoURL = getMembersPhotoURL();
	        for (int idxVal = 0; idxVal < membersLatestDetails.length(); idxVal++) {
	        	try {
	        		userObject = membersLatestDetails.getJSONObject(idxVal);
	        		// If an element has no "userid", this throws first, so nothing is stored for
	        		// that index and its array slots stay null.
	        		memberRecords.put(userObject.getString("userid"), userObject);

	        		memberList.put(new Integer(idxVal), userObject.getString("userid"));
	        		if (userObject.has("deviceid")) {
	        			deviceList.put(new Integer(idxVal), userObject.getString("deviceid"));
	        		}
	        		else {
	        			// Members without a device id get this placeholder, so the device map
	        			// holds an entry for every index that was read.
	        			deviceList.put(new Integer(idxVal), "XXX");
	        		}
	        		memberRecordById.put(new Integer(idxVal), userObject);
	        		memberIds[idxVal] = userObject.getString("userid");
	        		// The "S" size goes into the photo array and the "M" size into the icon array.
	        		// For user id 7 the photo URL ends in "GetUserPhoto.htm?userid=7&size=S".
	        		userPhotoUrls[idxVal] = photoURL + "?userid=" + userObject.getString("userid") + "&size=S";
	        		userPhotoIconUrls[idxVal] = photoURL + "?userid=" + userObject.getString("userid") + "&size=M";
		      		Log.i("SetMemDet Info - " + idxVal, userObject.getString("userid"));
	        	} 		
		      	catch (JSONException jex) {
		      		Log.e("SetMemDet JEx - ", jex.getMessage());
		      	}
		      	catch (Exception ex) {
		      		Log.e("SetMemDet Ex ", ex.getMessage());
		      	}

	        }
            
        }
		// A new sensor-record holder replaces the shared one on every rebuild, even when the array
		// is empty.
		SENSOR_RECORDS = new MemberSensorRecords();
	}

	public void updateSelectedMemberLatestDetails(JSONArray membersLatestDetails) {
		JSONObject userObject = null;
	        for (int idxVal = 0; idxVal < membersLatestDetails.length(); idxVal++) {
	        	try {
	        		userObject = membersLatestDetails.getJSONObject(idxVal);
	        		// Each element is stored under the selected member's id and index, not its
	        		// own. With several elements, the last one read is what remains.
	        		memberRecords.put(selectedMemberUserId, userObject);

	        		memberList.put(new Integer(selectedMemberIdx), userObject.getString("userid"));
	        		if (userObject.has("deviceid")) {
	        			deviceList.put(new Integer(selectedMemberIdx), userObject.getString("deviceid"));
	        		}
	        		else {
	        			deviceList.put(new Integer(selectedMemberIdx), "XXX");
	        		}
	        		memberRecordById.put(new Integer(selectedMemberIdx), userObject);
	        		// The id array must already exist. If it is null, the exception is caught and
	        		// logged, and the maps written above keep the new values.
	        		memberIds[selectedMemberIdx] = userObject.getString("userid");
		      		Log.i("SetMemDet Info - " + idxVal, userObject.getString("userid"));
	        	} 		
		      	catch (JSONException jex) {
		      		Log.e("SetMemDet JEx - ", jex.getMessage());
		      	}
		      	catch (Exception ex) {
		      		Log.e("SetMemDet Ex ", ex.getMessage());
		      	}

	        }
	}

	/**
	 * Replaces the selected member's record in both maps and leaves memberList, deviceList and the
	 * id arrays as they are.
	 */
	public void updateSelectedMemberLatestDetails(JSONObject userObject) {
        try {
        	memberRecords.put(selectedMemberUserId, userObject);
        	memberRecordById.put(new Integer(getSelectedMemberIdx()), userObject);
        }
        catch (Exception ex) {
        	Log.e("SetMemDet Ex ", ex.getMessage());
        }
	}
	
	public void updateMemberLatestDetails(String userId, JSONObject userObject) {
        try {
        	memberRecords.put(userId, userObject);
        	// The index map is updated only when the id is found in memberIds. An unknown id still
        	// gets an entry in memberRecords.
        	if (getMemberIndex(userId) > -1)
        	  memberRecordById.put(new Integer(getMemberIndex(userId)), userObject);
        }
        catch (Exception ex) {
        	Log.e("SetMemDet Ex ", ex.getMessage());
        }
	}
	
	public int getMemberIndex(String userId) {
		int idxVal = 0;
		// Compares trimmed stored ids with the given id as it is, so surrounding spaces in the
		// argument prevent a match.
		for (idxVal = 0; idxVal < memberIds.length; idxVal ++) {

			if (memberIds[idxVal] != null && memberIds[idxVal].trim().equals(userId))
				break;
		}
		
		// When nothing matches, the loop ends at memberIds.length and -1 is returned. For ids
		// ["3","8"] and "8", the result is 1.
		return (idxVal > -1 && idxVal < memberIds.length) ? idxVal : -1;
	}
	
	public void updateSelectedMemberLatestDetails(String key, String value) {
		try {
			// Reads the selected member by position straight from membersLatestDetails. If the key
			// is absent, getString throws and nothing is changed.
			JSONObject updateSelectedMemberLatestInfo = getMembersLatestDetails().getJSONObject(getSelectedMemberIdx());
            String temp = updateSelectedMemberLatestInfo.getString(key);
            // A stored value that looks like a JSON object must actually parse as one, or the
            // update is abandoned. In this branch only the array element is written, and the maps
            // are not reassigned.
            if (temp.trim().startsWith("{") && temp.trim().endsWith("}")) {
                // Throws if the stored value is not a JSON object
                updateSelectedMemberLatestInfo.getJSONObject(key);
                updateSelectedMemberLatestInfo.put(key, value);
    		}
            else {
                updateSelectedMemberLatestInfo.put(key, value);
            	// In the plain-value branch, the updated element is stored again under the
            	// selected id and index.
            	memberRecords.put(selectedMemberUserId, updateSelectedMemberLatestInfo);
            	memberRecordById.put(new Integer(getSelectedMemberIdx()), updateSelectedMemberLatestInfo);
            }            
		} catch (JSONException jex) {
			Log.e("SetMemDet JEx - ", jex.getMessage());
		} catch (Exception ex) {
		      		Log.e("SetMemDet Ex ", ex.getMessage());
		}
       		
	}	
	
	public void updateSelectedMemberLatestDetails(String key, JSONObject value) {
		try {
			// Same flow as the String overload: the key must already exist, and values that look
			// like objects must parse as objects.
			JSONObject updateSelectedMemberLatestInfo = getMembersLatestDetails().getJSONObject(getSelectedMemberIdx());
            String temp = updateSelectedMemberLatestInfo.getString(key);
            if (temp.trim().startsWith("{") && temp.trim().endsWith("}")) {
                // Throws if the stored value is not a JSON object
                updateSelectedMemberLatestInfo.getJSONObject(key);
                updateSelectedMemberLatestInfo.put(key, value);
    		}
            else {
                updateSelectedMemberLatestInfo.put(key, value);
            	memberRecords.put(selectedMemberUserId, updateSelectedMemberLatestInfo);
            	memberRecordById.put(new Integer(getSelectedMemberIdx()), updateSelectedMemberLatestInfo);
            }            
		} catch (JSONException jex) {
			Log.e("SetMemDet JEx - ", jex.getMessage());
		} catch (Exception ex) {
		      		Log.e("SetMemDet Ex ", ex.getMessage());
		}
       		
	}	
	
	public HashMap<Integer, String> getMemberList() {
		return memberList;
	}

	public String[] getMemberIds() {
		return memberIds;
	}
	
	/**
	 * Builds a new list from each element's "devicename", skipping elements without one. It is
	 * separate from the deviceList map.
	 */
	public ArrayList getDeviceList() {
		ArrayList devices = new ArrayList();
		
		for (int k = 0; k < membersLatestDetails.length(); k ++) {
			try {
				devices.add(membersLatestDetails.getJSONObject(k).getString("devicename"));
			} catch (JSONException e) {
	 			System.out.println(e.getMessage());
			} catch (Exception e) {
	 			System.out.println(e.getMessage());
			}				
		}
		
		return devices;
	}
	
	public JSONObject getMembersLatestDetails(int idx) {
		// Returns null for an index that was never filled.
		return memberRecordById.get(new Integer(idx));
	}	
	public JSONObject getMemberLatestDetails(String userId) {
		return memberRecords.get(userId);
	}

	public String getMemberLatestDetail(String userId, String fieldName) {
		String memberLatestDetail = null;
		try {
	    	// An unknown user id makes get return null. The exception is caught and the method
	    	// returns null, the same result as a missing field.
	    	if (memberRecords.get(userId).has(fieldName))
	    		memberLatestDetail = memberRecords.get(userId).getString(fieldName);
	
	    	return memberLatestDetail;
		} catch (JSONException e) {
 			System.out.println(e.getMessage());
		} catch (Exception e) {
 			System.out.println(e.getMessage());
		}

		return memberLatestDetail;
	}	
	
	public String getMemberLatestDetail(int idx, String fieldName) {
		String memberLatestDetail = null;
		try {
	    	// Both a missing index and a missing field yield null.
	    	if (getMembersLatestDetails(idx).has(fieldName))
	    		memberLatestDetail = getMembersLatestDetails(idx).getString(fieldName);
	
	    	return memberLatestDetail;
		} catch (JSONException e) {
 			System.out.println(e.getMessage());
		} catch (Exception e) {
 			System.out.println(e.getMessage());
		}

		return memberLatestDetail;
	}
	
	public String getSelectedMemberLatestDetail(String fieldName) {
		String memberLatestDetail = null;
		try {
	    	// Uses the selected index, so it returns null until setMembersLatestDetails and
	    	// setSelectedMemberIdx have run.
	    	if (getMembersLatestDetails(getSelectedMemberIdx()).has(fieldName))
	    		memberLatestDetail = getMembersLatestDetails(getSelectedMemberIdx()).getString(fieldName);
	
	    	return memberLatestDetail;
		} catch (JSONException e) {
 			System.out.println(e.getMessage());
		} catch (Exception e) {
 			System.out.println(e.getMessage());
		}

		return memberLatestDetail;
	}
	
	public LatLng getSelectedMemberCurrentLocation() {
		Double latVal = 0.0;
		Double lngVal = 0.0;
		String temp1 = "";
		String temp2 = "";

		try {
			temp1 = getSelectedMemberLatestDetail("latitude");
			temp2 = getSelectedMemberLatestDetail("longitude");
			// Only one coordinate needs to be present. Latitude "12.5" with no longitude gives a
			// location of (12.5, 0.0).
			latVal = (temp1 != null && !temp1.trim().isEmpty()) ?  Double.parseDouble(temp1) : 0.0;
			lngVal = (temp2 != null && !temp2.trim().isEmpty()) ?  Double.parseDouble(temp2) : 0.0;
			// Missing values count as zero. When both latitude and longitude are zero, or a value
			// is unparsable, null is returned.
			return (latVal != 0 || lngVal != 0) ? new LatLng(latVal, lngVal) : null;			
		}
		catch (Exception e) {
			return null;
		}
	}	

	public String getSelectedMemberCurrentAddress(boolean fullAddress) {
		try {
			String temp = "";
			
			LatLng latLng = getSelectedMemberCurrentLocation();			
			if (latLng != null) {
				// No geocoding is attempted without a location, and the result is then the empty
				// string.
				temp = Utilities.getAddress(latLng.latitude, latLng.longitude, 
						fullAddress);
			}
			
			return temp;
		}
		catch (Exception e) { 
			return "";
		}
	}	
	
	public final Calendar getSelectedMemberLatestDetailDateInfo(String fieldName) {
		// Starts from the current time, so fields not set below, such as milliseconds, keep their
		// current values.
		Calendar updatedDate = Calendar.getInstance();
		try {
	    	if (getMembersLatestDetails(getSelectedMemberIdx()).has(fieldName)) {
		    	JSONObject dateTimeObject = getMembersLatestDetails(getSelectedMemberIdx()).getJSONObject(fieldName);
		    	// month, year and dayOfMonth are required. A missing key or a non-numeric value is
		    	// caught, and null is returned.
		    	int monthVal = Integer.parseInt(dateTimeObject.getString("month"));
	    		int yearVal = Integer.parseInt(dateTimeObject.getString("year"));
	    		int dayOfMonthVal = Integer.parseInt(dateTimeObject.getString("dayOfMonth"));
	    		// Hour, minute and second default to 0 when empty. "hourOfDay" = "" with "minute"
	    		// = "5" gives hh:05:00 with hh = 0.
	    		int hourOfDayVal = (dateTimeObject.getString("hourOfDay") != null && !dateTimeObject.getString("hourOfDay").trim().isEmpty()) ?  Integer.parseInt(dateTimeObject.getString("hourOfDay")) : 0;
	    		int minuteVal = (dateTimeObject.getString("minute") != null && !dateTimeObject.getString("minute").trim().isEmpty()) ? Integer.parseInt(dateTimeObject.getString("minute")) : 0;
	    		int secondVal = (dateTimeObject.getString("second") != null && !dateTimeObject.getString("second").trim().isEmpty()) ?  Integer.parseInt(dateTimeObject.getString("second")) : 0;
	    		// The month goes into Calendar.MONTH unchanged, and that field counts from 0
	    		// (January is 0).
	    		updatedDate.set(Calendar.MONTH, monthVal);
	    		updatedDate.set(Calendar.YEAR, yearVal);
	    		updatedDate.set(Calendar.DAY_OF_MONTH, dayOfMonthVal);
	    		updatedDate.set(Calendar.HOUR_OF_DAY, hourOfDayVal);
	    		updatedDate.set(Calendar.MINUTE, minuteVal);
	    		updatedDate.set(Calendar.SECOND, secondVal);
	    		return updatedDate;
	    	}
		} catch (JSONException e) {
 			System.out.println(e.getMessage());
		} catch (Exception e) {
 			System.out.println(e.getMessage());
		}

		// Reached when the field is absent or parsing failed.
		return null;
	}	

	public JSONObject getSelectedMemberLatestDetails() {
		try {
			return getMembersLatestDetails(getSelectedMemberIdx());
		}
		catch (Exception ex) {
 			System.out.println(ex.getMessage());
			return null;
		}
	}	
	
	public String[] getMembersPhotoURLs () {
		return userPhotoUrls;
	}		
	public String[] getMembersIconURLs () {
		return userPhotoIconUrls;
	}		
	private String getMembersPhotoURL () {
		final Resources resources = getInstance().getFragmentActivityContext().getResources();
		
		// The URL is protocol, the host taken from the GetMemberPhoto resource, an optional port
		// and the service path, then GetUserPhoto.htm. The ":port" part is added only when the
		// port string is non-empty.
		String photoUrlString = "" + resources.getString(R.string.ServiceProtocol) + "://" + android.net.Uri.parse(resources.getString(R.string.GetMemberPhoto)).getHost() +
				(!(resources.getString(R.string.ServicePort) != null && !resources.getString(R.string.ServicePort).trim().isEmpty()) ? "" : ":" + resources.getString(R.string.ServicePort)) + 
				"/" +
				(!(resources.getString(R.string.ServicePath) + "/" != null) ? "" : resources.getString(R.string.ServicePath) + "/") +
				"GetUserPhoto.htm";
		return photoUrlString;
	}
	public String getSelectedMemberPhotoURL () {
		// Indexes the array directly, so it throws when the arrays are null or the selected index
		// is out of range.
		return userPhotoUrls[getSelectedMemberIdx()];
	}	
	public String getSelectedMemberIconURL () {
		return userPhotoIconUrls[getSelectedMemberIdx()];
	}	

    /**
     * Once this application object is instantiated, all future obtain user should use these.
     * @return User object of the currently logged in user
     */
    public User getUser_2() {
        return user;
    }

    /**
     * Once this application object is instantiated, all future obtain user should use these.
     * @param user Set the user object
     */
    public void setUser(User user) {
        this.user = user;
    }	
    
    /**
     * Get contact mobile number
     * @return - contact mobile number
     */
	public String getContactMobileNumber() {
	    return contactMobileNumber;
	}
	
	
	public void setContactMobileNumber(String contactMobileNumber) {
	     this.contactMobileNumber = contactMobileNumber;
	}	

	public boolean isNewUser() {
	    return isNewUser;
	}

	
	public void setIsNewUser(boolean isNewUser) {
	     this.isNewUser = isNewUser;
	}
	
	
	public boolean isDemoApp() {
	    return isDemoApp;
	}

	
	public void setIsDemoApp(boolean isDemoApp) {
	     this.isDemoApp = isDemoApp;
	}
	
	public void setImageFetcher() {
        // Both objects are built once and reused until setFragmentActivity switches to a different
        // activity. They need the current activity to be set.
        if (cacheParams == null) {
            cacheParams = new ImageCache.ImageCacheParams(getFragmentActivity(), IMAGE_CACHE_DIR);
            cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
        }

        if (mImageFetcher == null) {
            // The fetcher is sized by the dashboard member image dimension and given a disk cache
            // under the "thumbs" directory.
            mImageFetcher = new ImageFetcher(getFragmentActivity(), R.dimen.dashboard_member_image_size);
            mImageFetcher.addImageCache(getInstance().getFragmentActivity(), IMAGE_CACHE_DIR);
            mImageFetcher.setImageFadeIn(false);
        }
	}

	public ImageFetcher getImageFetcher() {
		// Lazily builds the fetcher on first use, after each activity change.
		if (mImageFetcher == null)
			setImageFetcher();
		
		return mImageFetcher;
	}


	public String getUserInDanger() {
		return userInDanger;
	}

	public void setUserInDanger(String userInDanger) {
		this.userInDanger = userInDanger;
	}

	public LatLng getUserInDangerLocation() {
		return userInDangerLocation;
	}

	public void setUserInDangerLocation(LatLng userInDangerLocation) {
		this.userInDangerLocation = userInDangerLocation;
	}
	
	public void initializeMembers() {
		memberRecords = new HashMap<String, JSONObject>();
		memberList =  new HashMap<Integer, String>();
		deviceList =  new HashMap<Integer, String>();
		memberRecordById =  new HashMap<Integer, JSONObject>();
		// A null array leaves the id and URL arrays null, and a non-null array sizes them to its
		// length. The maps are cleared in both cases.
		if (membersLatestDetails != null)
		{
			memberIds = new String[membersLatestDetails.length()];
			userPhotoIconUrls = new String[membersLatestDetails.length()];
			userPhotoUrls = new String[membersLatestDetails.length()];				
		}
		else {
			memberIds = null;
			userPhotoUrls = null;
			userPhotoIconUrls = null;
		}
	}
	
    /**
     * @param phoneCall Set the phone call object
     */
    public void setPhoneCall(PhoneCall phoneCall) {
        this.phoneCall = phoneCall;
    }

    /**
     * @return The phone call object
     */
    public PhoneCall getPhoneCall() {
        return phoneCall;
    }	
}
