/*
 * Builds the selected member's map panel from data held in the CcxGlobals singleton. It reads the
 * member's latest latitude and longitude, places one marker on the embedded SupportMapFragment and
 * zooms to it, using the last-known-location time as the marker's snippet. It also loads the
 * member's photo through the shared ImageFetcher and fills in the current address. A long press on
 * the photo asks the host activity for dialog 0, and a tap on the call icon dials the member's SIM
 * number. Everything shown belongs to whichever member CcxGlobals reports as selected when the
 * view is created.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.CcxDashboardEntryAdapter;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxDashboardSubsectionItem;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;

public class MemberDashboardMapFragment extends Fragment {
	private CcxGlobals ccxGlobals = CcxGlobals.getInstance();
	private static final String TAG = "MemberEmergenciesActy";
	private Context mContext;
	private ImageView member_call_icon;
	private ProgressBar mProgressView;
	private CcxDashboardEntryAdapter adapter;
	private ArrayList<iCcxDashboardSubsectionItem> items = new ArrayList<iCcxDashboardSubsectionItem>();
	private static final String IMAGE_CACHE_DIR = "thumbs";
	public static Fragment INVOKE_FRAGMENT = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_ccx_member_map,
				container, false);

		TextView member_address = (TextView) view
				.findViewById(R.id.member_address);

		mContext = getActivity();

		mProgressView = (ProgressBar) view.findViewById(R.id.progressbar);

		// The map is looked up among this fragment's child fragments; if no child fragment has
		// that id, the whole map section is skipped and the rest of the view is still filled in.
		SupportMapFragment mpaFragment = (SupportMapFragment) getChildFragmentManager()
				.findFragmentById(R.id.member_current_locationon_map);

		// Show map and current location
		if (mpaFragment != null) {
			// Current Location
			Double latVal = 0.0;
			Double lngVal = 0.0;

			// Each coordinate is parsed on its own, so a null, blank or non-numeric value, which
			// throws and is caught, leaves only that one at 0.0. For example, latitude "12.97"
			// with a blank longitude gives (12.97, 0.0), which still passes the check below and is
			// plotted.
			try {
				String tmpVal = CcxGlobals.getInstance()
						.getSelectedMemberLatestDetail("latitude");
				if (!(tmpVal == null || tmpVal.trim().isEmpty()))
					latVal = Double.parseDouble(tmpVal);
			} catch (Exception ex) {

			}

			try {
				String tmpVal = CcxGlobals.getInstance()
						.getSelectedMemberLatestDetail("longitude");
				if (!(tmpVal == null || tmpVal.trim().isEmpty()))
					lngVal = Double.parseDouble(tmpVal);
			} catch (Exception ex) {

			}

			// The map is only updated when a coordinate is set. When both stay at the default 0.0,
			// the update is skipped.
			if (latVal != 0 || lngVal != 0) {
				// The current time is only a placeholder that the lookup replaces; if the lookup
				// throws, the date becomes null and the marker gets no snippet.
				Calendar lastKnowLocationDate = Calendar.getInstance();
				try {
					lastKnowLocationDate = CcxGlobals.getInstance()
							.getSelectedMemberLatestDetailDateInfo(
									"lastknownlocationtime");
				} catch (Exception e) {
					lastKnowLocationDate = null;
				}
				// Get a handle to the map
				GoogleMap map = mpaFragment.getMap();

				// Clearing first removes any earlier markers, so the map shows exactly one marker
				// for this member.
				map.clear();

				LatLng latLngSel = new LatLng(latVal, lngVal);
				Marker mark = map
						.addMarker(new MarkerOptions().position(latLngSel)
								.title("Last Known Location"));
				if (lastKnowLocationDate != null) {
					String lastKnowlocationTime = Utilities.MMM_DD_YYYY_HH_mm_ss
							.format(lastKnowLocationDate.getTime());
					mark.setSnippet(lastKnowlocationTime);
				}
				// moveCamera jumps straight to the point at zoom 15, so the following
				// animateCamera, with a 4 ms duration and no callback, leaves the zoom where it
				// already is.
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngSel, 15f));
				map.animateCamera(CameraUpdateFactory.zoomTo(15f), 4, null);
			}
		}

		final ImageView imgView = (ImageView) view
				.findViewById(R.id.member_photo);
		if (imgView != null) {
			// The photo URL is found by indexing the members' icon URL array with the selected
			// member index; an index outside that array throws here.
			final ImageFetcher imageFetcher = CcxGlobals.getInstance()
					.getImageFetcher();
			imageFetcher.setImageFormat(ImageWorker.ImageFormat.REGULAR);
			imageFetcher.loadImage(
					CcxGlobals.getInstance().getMembersIconURLs()[CcxGlobals
							.getInstance().getSelectedMemberIdx()],
					imgView);

			imgView.setOnLongClickListener(new View.OnLongClickListener() {

				public boolean onLongClick(View v) {
					// When the host is MemberDashboardNewActivity, this ends in its
					// onCreateDialog, which builds and shows the member options bottom sheet.
					getActivity().showDialog(0);
					return true;
				}
			});
		}

		if (member_address != null) {
			member_address.setText(CcxGlobals.getInstance()
					.getSelectedMemberCurrentAddress(false));
			// Selecting the view lets a TextView with marquee ellipsizing scroll a long address.
			member_address.setSelected(true);
		}

		member_call_icon = (ImageView) view.findViewById(R.id.member_call_icon);
		if (member_call_icon != null) {
			member_call_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The number is read when the icon is tapped, not when the view is built, so
					// it follows the member selected at tap time.
					String member_number = CcxGlobals.getInstance()
							.getSelectedMemberLatestDetail("deviceSIMNo");
					CcxGlobals.getInstance().getPhoneCall()
							.makeCall(getActivity(), member_number);
				}
			});
		}

		return view;

	}
}
