/*
 * Shows the selected member's last known location on a Google map held in a nested
 * SupportMapFragment, reading latitude, longitude, username and location time from CcxGlobals. It
 * places a marker there and zooms to level 14, and a home button re-centres on the same point. A
 * trail button opens UserTrailActivity, and a date header shows when the location was last known.
 * onDestroy removes the nested map fragment while the host activity is still alive.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class UserCurrentLocationOnMapFragment extends Fragment {
	public final static String EXTRA_IMAGE = "extra_image";
	private static final String IMAGE_CACHE_DIR = "images";
	private SupportMapFragment mapView;
	private GoogleMap map;
	private static final String TAG = UserCurrentLocationOnMapFragment.class.getSimpleName();
	private Context mContext;
	/**
	 * Filled in onCreateView once the map fragment is found; the home button re-centres on it.
	 */
	private LatLng memberLocation = null;	
    private ImageFetcher mImageFetcher;
    private ImageButton btnUserTrail;
    private ImageButton btnUserHome;
    private TextView userTrailDate;
    private ImageView viewSwitch;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tells the host activity that this fragment takes part in the options menu.
		setHasOptionsMenu(true);
		mContext = getActivity();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Instantiate the Layout
        final View v = inflater.inflate(R.layout.fragment_user_trail, container, false);
        getArguments();
        
        // The map is nested, so it is looked up in the child fragment manager; the result is null
        // if the layout holds no such fragment.
        mapView = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.membercurrentlocationonmap_location);
        btnUserTrail = (ImageButton)v.findViewById(R.id.btn_user_trail);
        btnUserHome = (ImageButton)v.findViewById(R.id.btn_user_home);

        viewSwitch = null;

        if(null != viewSwitch && Utilities.CALENDERVIEW_LISTVIEW_SWITCH.intValue() == 0) {
            viewSwitch.setClickable(false);
            viewSwitch.setEnabled(false);
            viewSwitch.setFocusable(false);
            viewSwitch.setVisibility(View.GONE);
            viewSwitch = null;
        }

        // Set the date header
        userTrailDate = (TextView) v.findViewById(R.id.user_trail_date);
        if(userTrailDate != null) {
            userTrailDate.setVisibility(View.VISIBLE);
            // Header styled with the font from Utilities, opaque white text, a single line and a
            // size from dimension resources.
            userTrailDate.setTypeface(Utilities.FONT_LCDPHONE(getActivity()));
            userTrailDate.setTextColor(0xFFFFFFFF);
            userTrailDate.setTextSize(getResources().getDimension(R.dimen.ccxEventCalendarSelectedDateHeadingSize));
            userTrailDate.setSingleLine();
        }

		if(mapView != null) {
			map = mapView.getMap();
			double latitude;
			double longitude;
			        	
        	// A missing or blank latitude falls back to 0.0; text that is not a number makes
        	// parseDouble throw NumberFormatException.
        	if(CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude") != null && !CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude").trim().isEmpty()) {
            	latitude = Double.parseDouble(CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude"));
            } else {
            	latitude = 0.0;
            }
        	if(CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude") != null && !CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude").trim().isEmpty()) {
            	longitude  = Double.parseDouble(CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude"));
            } else {
            	longitude  = 0.0;
            }
        	            	        
            // With both values missing the marker lands at (0.0, 0.0).
            memberLocation = new LatLng(latitude, longitude);
            
            String title = CcxGlobals.getInstance().getSelectedMemberLatestDetail("username");

                if(map != null) {
                    // The marker is titled with the member's username and uses the man drawable as
                    // its icon.
                    map.addMarker(new MarkerOptions().position(memberLocation).title(title).snippet("Current Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.man)));
                    // moveCamera jumps straight to the point at zoom 14; animateCamera then
                    // animates to zoom 14 over 4 milliseconds.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(memberLocation , 14.0f) );
                    map.animateCamera(CameraUpdateFactory.zoomTo(14.0f), 4, null);
                }

        }
		
		if(btnUserTrail != null) {
			// Opens the trail screen without extras.
			btnUserTrail.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                Intent mapLocation = new Intent(getActivity(), UserTrailActivity.class);
	                startActivity(mapLocation);
	            }
	        });
		}
		
		if(btnUserHome != null) {
			btnUserHome.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {                                      
			        // Repeats the initial camera steps on the location saved in memberLocation.
			        map.moveCamera(CameraUpdateFactory.newLatLngZoom(memberLocation , 14.0f) );
			        map.animateCamera(CameraUpdateFactory.zoomTo(14.0f), 4, null);
			    }        
			});
		}

        // The date is set only when lastknownlocationtime exists, formatted with MMM_DD_YYYY from
        // its date info.
        if(CcxGlobals.getInstance().getSelectedMemberLatestDetail("lastknownlocationtime") != null)
            userTrailDate.setText(Utilities.MMM_DD_YYYY.format(CcxGlobals.getInstance().getSelectedMemberLatestDetailDateInfo("lastknownlocationtime").getTime()));

		return v;

    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		
		// Remove the nested map fragment explicitly while the activity is still alive.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ! getActivity().isDestroyed() ) {
			// Looks the map fragment up again if the field was never set.
			if (mapView == null) {
				mapView = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.membercurrentlocationonmap_location);
			}
			if (mapView != null) {
				// commitAllowingStateLoss lets the removal commit even after the activity's state
				// has been saved, which can happen by onDestroy.
				getFragmentManager().beginTransaction().remove(mapView).commitAllowingStateLoss();
			}
		}

    }
}
