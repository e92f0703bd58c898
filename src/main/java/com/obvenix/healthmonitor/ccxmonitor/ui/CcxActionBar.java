/*
 * Replaces an activity's action bar content with an inflated custom layout. The layout's title
 * view gets the given text and a font, the bar gets a fixed background drawable, and the standard
 * title and home icon are hidden. If the layout has a hamburger icon, tapping it stores a new
 * ContactProfileFragment in CcxGlobals and starts MemberFragmentActivity. The bar is returned so
 * callers can adjust it further.
 */
package com.obvenix.healthmonitor.ccxmonitor.ui;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvenix.healthmonitor.ccxmonitor.CcxGlobals;
import com.obvenix.healthmonitor.ccxmonitor.ContactProfileFragment;
import com.obvenix.healthmonitor.ccxmonitor.MemberFragmentActivity;
import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

public class CcxActionBar {
	public static final ActionBar getActionBar(final Activity currentActivity,int layoutCustomView,String title) {
		ActionBar currentActionBar = currentActivity.getActionBar();
		// getActionBar returns null when the activity has no action bar; nothing is configured
		// then and null is returned.
		if (currentActionBar != null) {
				currentActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				Drawable myDrawable = currentActivity.getResources().getDrawable(R.drawable.actionbar_background); 
				currentActionBar.setBackgroundDrawable(myDrawable);
				LayoutInflater mInflater = currentActivity.getLayoutInflater();
				
				
				// The layout must contain R.id.screenTitle, because the title text is set on it
				// without a null check.
				View mCustomView = mInflater.inflate(layoutCustomView, null);
				// The custom view fills the bar's height, takes only the width it needs and is
				// centred.
				LayoutParams lpa = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT,Gravity.CENTER); 
				TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.screenTitle);
				mTitleTextView.setText(title);

Typeface face=Utilities.FONT_SEGOEUI_REGULAR(currentActivity);
mTitleTextView.setTypeface(face);
					
				ImageView hamburgerMenuClick = (ImageView) mCustomView.findViewById(R.id.hamburger_menu_icon);
				
				currentActionBar.setCustomView(mCustomView,lpa);
				currentActionBar.setDisplayShowCustomEnabled(true);

				
				// Hiding the built-in title and home icon leaves the custom view as the only
				// visible content.
				currentActionBar.setDisplayShowTitleEnabled(false);
				
				currentActionBar.setDisplayHomeAsUpEnabled(true);
				currentActionBar.setHomeButtonEnabled(true);
				currentActionBar.setDisplayShowHomeEnabled(false);


				
				
				// The hamburger icon is optional, so layouts without it still work here.
				if(hamburgerMenuClick!=null){	
					hamburgerMenuClick.setOnClickListener(new OnClickListener() {	
							
						@Override
							   public void onClick(View view) {
							
							// The fragment is placed in the global before the activity starts, so
							// it is already set when MemberFragmentActivity is created.
							CcxGlobals.INVOKE_FRAGMENT=new ContactProfileFragment();
					    	Context context=view.getContext();
							Intent intent = new Intent(context, MemberFragmentActivity.class);
							context.startActivity(intent);
					   }
					});
				}
			
			}
		return currentActionBar;
	}

	}
