/*
 * Click listener that starts MemberGeoFenceActivity from the clicked view's context; it is
 * package-private, so only code in this package can create it.
 */
package com.obvenix.healthmonitor.ccxmonitor.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.obvenix.healthmonitor.ccxmonitor.MemberGeoFenceActivity;

final class GeoFenceClickListener implements View.OnClickListener{

	@Override
	public void onClick(View view) {
		Context context=view.getContext();
		Intent intent = new Intent(context, MemberGeoFenceActivity.class);
		context.startActivity(intent);

	}

}
