/*
 * Click listener that opens MemberDeviceDetailsActivity from the CreateGeofenceActivity it holds,
 * starting it with an explicit intent and no extras.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Intent;
import android.view.View;

class MemberDetailsOnClickListener implements View.OnClickListener {
	
	final CreateGeofenceActivity activity;
	MemberDetailsOnClickListener(CreateGeofenceActivity activity) {
		this.activity = activity;
	}
	@Override    		
	public void onClick(View v) {
		Intent memberdetails = new Intent(activity, MemberDeviceDetailsActivity.class);
		activity.startActivity(memberdetails);        
	}	
}
