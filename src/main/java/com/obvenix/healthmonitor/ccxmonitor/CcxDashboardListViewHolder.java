/*
 * Builds one dashboard row for a monitored member: it inflates the given layout, fills whichever
 * member views that layout contains from the entity's values, and attaches click handlers that
 * open the member's detail screens. Every handler first records which member is selected in the
 * shared CcxGlobals singleton and only then starts its activity, so the opened screen finds the
 * right member there. Handlers that show a fragment inside MemberFragmentActivity also put that
 * fragment in the static CcxGlobals.INVOKE_FRAGMENT before starting the activity. Each view lookup
 * may return null, because different row layouts hold different subsets of these views, so each
 * step is guarded separately.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.CcxDashboardRowItem;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxDashboardSubsectionItem;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxSubsectionListHolder;
import com.obvenix.healthmonitor.ccxmonitor.entity.Entity;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageFetcher;
import com.obvenix.healthmonitor.ccxmonitor.utility.ImageWorker;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Calendar;

public class CcxDashboardListViewHolder implements iCcxSubsectionListHolder {
	
	/**
	 * Child views of the most recently built row. setViewObjects reassigns every one of them on
	 * each call, so they only ever refer to the last inflated row. Each can be null when that
	 * row's layout lacks the id.
	 */
	ImageView member_photo;
	TextView member_name;
	private LayoutInflater vi;
	/**
	 * Used only by the constructor to obtain the inflater. Inside setViewObjects the Activity
	 * parameter of the same name shadows this field, so the listeners start activities and show
	 * toasts through that activity.
	 */
	private Context context; 
	ImageView member_call_icon;
	ImageView member_sport_icon;
	ImageView member_sleep_icon;
	ImageView member_bp_icon;
	ImageView member_bg_icon;
	ImageView member_temp_icon;
	ImageView member_spo2_icon;
	ImageView member_hr_icon;
	ImageView member_ecg_icon;
	ImageView member_healthcalendar_icon;
	Button btn_edit;
	TextView last_seen_date_time;
	ImageView member_device_icon;
	TextView member_current_location;
	TextView member_battery_percent;
	ImageView member_battery_icon;
	TextView member_steps;
	TextView member_sleep;
	TextView member_bp;
	TextView member_bg;
	TextView member_temp;
	TextView member_hr;
	TextView member_ecg;
	TextView member_sport_title;
	TextView member_sleep_title;	
	TextView member_battery_title;
	TextView member_view_details_msg;
	
	ImageView right_icon;
	ImageView member_notification_icon;
	ImageView member_current_location_icon;
	ImageView member_emergencies_icon;
	ImageView member_user_trail_icon;
	ImageView member_track_in_real_time_icon;
	/**
	 * Never looked up by id: setViewObjects assigns it null before the map block reads it.
	 */
	MapView member_location_map;
	TextView member_vital_signs_title;
	TextView member_notifications_title;
	TextView member_location_title;
	Button btn_sos;

	/**
	 * Caches the LayoutInflater once, so each later setViewObjects call can inflate rows without
	 * another system-service lookup.
	 */
	public CcxDashboardListViewHolder(Context context) {
		super();
		
		this.context = context;
	    vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   	    
	}

	/**
	 * Returns a newly inflated row for one member at the given list position. The isLongClickable
	 * flag decides whether the photo gets a long-click handler. That handler calls the activity's
	 * own showDialog rather than the onLongClickListener argument. The subsection item must be a
	 * CcxDashboardRowItem, because the device and battery icons are read from it by a cast. When
	 * position is 0 or less, the entity must also be a CcxDashboardRowItem.
	 */
	@Override
	public View setViewObjects(Activity context, View v, int viewResourceID, iCcxDashboardSubsectionItem subsection_item, final Entity entity, final int position, boolean isLongClickable, final OnLongClickListener onLongClickListener){
		
	    // The passed-in view is discarded and a fresh row is inflated on every call, so recycled
	    // rows are never reused. Because the root is null, the layout's top-level layout
	    // parameters are not resolved against a parent.
	    v = vi.inflate(viewResourceID, null);
		
		// Look up the row's child views in the newly inflated layout
		member_photo = (ImageView) v.findViewById(R.id.member_photo);
		member_name = (TextView) v.findViewById(R.id.member_name);
		
		member_call_icon = (ImageView) v.findViewById(R.id.member_call_icon);
		
		last_seen_date_time = (TextView) v.findViewById(R.id.last_seen_date_time);
		
		member_device_icon  = (ImageView) v.findViewById(R.id.member_device_icon);
		
		member_current_location = (TextView) v.findViewById(R.id.member_current_location);
		
		member_battery_percent = (TextView) v.findViewById(R.id.member_battery_percent);
		
		member_battery_icon = (ImageView) v.findViewById(R.id.member_battery_icon);
		
		member_steps = (TextView) v.findViewById(R.id.member_steps);
		
		member_sleep = (TextView) v.findViewById(R.id.member_sleep);
		
		member_sport_title = (TextView) v.findViewById(R.id.member_sport_title);
		member_sleep_title = (TextView) v.findViewById(R.id.member_sleep_title);		
		member_battery_title = (TextView) v.findViewById(R.id.member_battery_title);
		member_view_details_msg = (TextView) v.findViewById(R.id.member_view_details_msg);
		member_bp = (TextView) v.findViewById(R.id.member_bp); 
		member_bg = (TextView) v.findViewById(R.id.member_bg);
		member_temp = (TextView) v.findViewById(R.id.member_temp);
		member_hr = (TextView) v.findViewById(R.id.member_hr);
		member_ecg = (TextView) v.findViewById(R.id.member_ecg);
		
		member_sport_icon = (ImageView) v.findViewById(R.id.member_sport_icon);
		member_sleep_icon = (ImageView) v.findViewById(R.id.member_sleep_icon);
		member_hr_icon = (ImageView) v.findViewById(R.id.member_hr_icon);
		member_ecg_icon = (ImageView) v.findViewById(R.id.member_ecg_icon);
		member_bp_icon = (ImageView) v.findViewById(R.id.member_bp_icon);
		member_bg_icon = (ImageView) v.findViewById(R.id.member_bg_icon);
		member_temp_icon = (ImageView) v.findViewById(R.id.member_temp_icon);
		member_spo2_icon = (ImageView) v.findViewById(R.id.member_spo2_icon);
		member_healthcalendar_icon = (ImageView) v.findViewById(R.id.member_healthcalendar_icon);
		btn_edit = (Button) v.findViewById(R.id.btn_edit);
		member_notification_icon = (ImageView) v.findViewById(R.id.member_notification_icon);		
		member_current_location_icon = (ImageView) v.findViewById(R.id.member_current_location_icon);
		right_icon  = (ImageView) v.findViewById(R.id.right_icon);		
		// Set directly instead of found by id, so the later map block sees whatever this
		// assignment leaves.
		member_location_map = null;
		member_vital_signs_title = (TextView) v.findViewById(R.id.vital_signs_title);
		member_notifications_title = (TextView) v.findViewById(R.id.notifications_title);
		member_location_title = (TextView) v.findViewById(R.id.location_title);		
		member_emergencies_icon = (ImageView) v.findViewById(R.id.member_emergencies_icon);		
		member_user_trail_icon = (ImageView) v.findViewById(R.id.member_user_trail_icon);		
		member_track_in_real_time_icon = (ImageView) v.findViewById(R.id.member_track_in_real_time_icon);		
		btn_sos = (Button) v.findViewById(R.id.btn_sos);
		
		if(member_name != null){
			member_name.setText(entity.getValue("username"));
			member_name.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}
		
		if(last_seen_date_time != null){
			// A null calendar means the member has never communicated, so a greeting replaces the
			// formatted timestamp.
			Calendar calDt = entity.getDateValue("LastCommunicationTime");
			if(calDt != null)
				last_seen_date_time.setText("Last seen at " + Utilities.MMM_DD_YYYY_HH_mm_ss.format(calDt.getTime()));
			else
				last_seen_date_time.setText("Welcome to New Member.");
			last_seen_date_time.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}
		
		if(member_device_icon != null){
			// This placeholder is overwritten further down by the row item's device icon whenever
			// the same view is present.
			member_device_icon.setImageResource(R.drawable.ccx_health_watch);
		}
		
		if(member_current_location != null){
			// Tapping the address opens real-time tracking. The selection below follows the rule
			// used by every handler in this method: a positive position is stored directly.
			// Position 0 or less instead takes the index held by the CcxDashboardRowItem entity,
			// because that row's position does not identify the member.
			member_current_location.setText(entity.getAddress());
			member_current_location.setTypeface(Utilities.FONT_SEGOEUI_LIGHT(context));
			member_current_location.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					Intent intent = new Intent(context, UserRealTimeTrackActivity.class);
					context.startActivity(intent);
					
				}
				
			});
		
		}
		
		if(member_battery_percent != null){
			member_battery_percent.setText(entity.getValue("chargepercent"));
			member_battery_percent.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}
		
		if(member_steps != null){
			member_steps.setText(entity.getValue("latestsportsessionSteps"));
			member_steps.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}
		
		if(member_sleep != null){
			member_sleep.setText(entity.getValue("latestsleepsessiontotalMinutesOfSleep"));
			member_sleep.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}
		
		if(member_sport_title != null){
			member_sport_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}
		
		if(member_sleep_title != null){
			member_sleep_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}		

		if(member_battery_title != null){
			member_battery_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}		

		if(member_view_details_msg != null){
			member_view_details_msg.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}		

		if(member_bp != null){
		
			// Trimmed systolic and diastolic values are joined with "/ " only when systolic is
			// non-empty. For example, "120" and "80" give "120/ 80", while "" and "80" give just
			// "80". getValue must return non-null strings here, or trim throws.
			String s = entity.getValue("systolic").trim();
			String bp = s + ( s.isEmpty() ? "" : "/ " )		+ entity.getValue("diastolic").trim();
			
			member_bp.setText(bp);
			member_bp.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}
		
		if(member_bg != null){
			member_bg.setText(entity.getValue("bloodglucose"));
			member_bg.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}
		
		if(member_temp != null){
			member_temp.setText(entity.getValue("temperature"));
			member_temp.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}
		
		if(member_hr != null){
			member_hr.setText(entity.getValue("latestecgCrrRate"));
			member_hr.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}

		if(member_ecg != null){
			member_ecg.setText(entity.getValue("latestecgCrrRate"));
			member_ecg.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		}
		
		if(member_device_icon != null){
			// Each row item chooses its own device and battery drawables, which replace the
			// placeholder set earlier.
			member_device_icon.setImageResource(((CcxDashboardRowItem)subsection_item).getDeviceIconResourceId());
		}
		
		if(member_battery_icon != null){
			member_battery_icon.setImageResource(((CcxDashboardRowItem)subsection_item).getBatteryIconResourceId());
			// The battery icon opens BatteryActivity for the selected member.
			member_battery_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					Intent intent = new Intent(context, BatteryActivity.class);
					context.startActivity(intent);
					
				}				
				
			});

		}
		
		// The health-calendar icon only receives a click handler; its image comes from the layout.
		if(member_healthcalendar_icon != null){
			
			member_healthcalendar_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					Intent intent = new Intent(context, MemberHealthDataActivity.class);
					context.startActivity(intent);
				}
				
			});
			
		}
		
		// Photo setup is wrapped so that a failure in the shared fetcher or in the URL lookup does
		// not stop the rest of the row from being built.
		try {
			
			if (member_photo != null) {
				
                ImageFetcher imageFetcher = CcxGlobals.getInstance().getImageFetcher();
                imageFetcher.setImageFormat(ImageWorker.ImageFormat.ROUNDED);
                // The round radius is twice the dimension in pixels. A 48px image size gives d =
                // 48.0, so the radius is 96.
                float fImageSize = context.getResources().getDimension(R.dimen.dashboard_member_image_size);
                
                double d = new Double(fImageSize);
                imageFetcher.setImageRoundRadius(new Double(2 * d).intValue());
                // The member icon URL array is indexed by list position. This assumes its order
                // matches the list; an index past its end throws and lands in the catch below.
                imageFetcher.loadImage(CcxGlobals.getInstance().getMembersIconURLs()[position], member_photo);
                
                member_photo.setScaleType(ScaleType.FIT_CENTER);
                
                // A photo tap opens the member dashboard, the same screen the right arrow opens.
                member_photo.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						if(position > 0)
							CcxGlobals.getInstance().setSelectedMemberIdx(position);
						else
							CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
						
						Intent memberDashIntent = new Intent(context, MemberDashboardNewActivity.class); 
						context.startActivity(memberDashIntent);
					}
                	
                });
                
                // Long-click selects the member and shows the activity's dialog for this position
                if(isLongClickable){
                	member_photo.setLongClickable(true);
                	member_photo.setOnLongClickListener(new OnLongClickListener(){

						@Override
						public boolean onLongClick(View v) {
							if(position > 0)
								CcxGlobals.getInstance().setSelectedMemberIdx(position);
							else
								CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
							
							// The list position serves as the dialog id, so the activity's dialog
							// handling must recognise these ids. Returning true consumes the long
							// press, so no click follows it.
							context.showDialog(position);
							return true;
						}
                		
                	});
                }
			}

		}
		catch(Exception exc){
			
			// The error is only printed. Any photo listeners not yet attached when the exception
			// occurred stay unset, and the method continues with the next view.
			System.out.println(exc.getMessage());
			
		}

		if(member_device_icon != null){
			
			// The device icon opens the member's device details.
			member_device_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					Intent intent = new Intent(context, MemberDeviceDetailsActivity.class);
					context.startActivity(intent);
					
				}
				
			});
				
		}

		if(right_icon != null){
			try{
			// A right-arrow tap opens the member dashboard. This listener is set again further
			// down with the same behaviour, and the later call replaces this one.
			right_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					Intent intent = new Intent(context, MemberDashboardNewActivity.class);
					context.startActivity(intent);
					
				}
				
			});
			}
			catch(Exception exc){
				
				System.out.println(exc.getMessage());
				
			}
		}
		
		if(member_ecg_icon != null){
			member_ecg_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					// The fragment is stored before startActivity, so the static field already
					// holds the ECG list when MemberFragmentActivity launches. The HR,
					// notification, emergency, BP, glucose, temperature and SpO2 handlers use the
					// same order.
					CcxGlobals.INVOKE_FRAGMENT = new MemberECGListFragment();
					
					Intent intent = new Intent(context, MemberFragmentActivity.class);
					context.startActivity(intent);
					
				}
				
			});
		}
		
		if(member_hr_icon != null){
			member_hr_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					CcxGlobals.INVOKE_FRAGMENT = new MemberHRCalendarFragment();
					
					Intent intent = new Intent(context, MemberFragmentActivity.class);
					context.startActivity(intent);
					
				}
				
			});
		}
		
		if(member_notification_icon != null){
			member_notification_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					CcxGlobals.INVOKE_FRAGMENT = new MemberEventNotificationsListFragment();
					
					Intent intent = new Intent(context, MemberFragmentActivity.class);
					context.startActivity(intent);
					
				}
				
			});
		}

		if(member_emergencies_icon != null){
			member_emergencies_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					CcxGlobals.INVOKE_FRAGMENT = new MemberEmergenciesListFragment();
					
					Intent intent = new Intent(context, MemberFragmentActivity.class);
					context.startActivity(intent);
					
				}
				
			});
		}
		
		if(btn_sos != null){
			// A short tap only shows a hint; the SOS flow runs on a long press alone.
			btn_sos.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {

					Toast.makeText(context, "For SOS messages, Press & hold this button little longer. . .", Toast.LENGTH_LONG).show();
					
				}
				
			});
			
			// The long press picks a number to call, checks whether the signed-in contact may
			// raise SOS for this member, and only then opens the SOS call fragment.
			btn_sos.setOnLongClickListener(new OnLongClickListener(){

				@Override
				public boolean onLongClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					// Both numbers are read after the selection is set, because
					// getSelectedMemberLatestDetail reads the currently selected member.
					String contactNo = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
					String phoneNumber = CcxGlobals.getInstance().getSelectedMemberLatestDetail("phonenumber");
					
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					// Prefer the member's phone number over the device SIM number
					if((phoneNumber != null && !phoneNumber.trim().isEmpty()) || 
						(contactNo == null || contactNo.trim().isEmpty())){
						// Worked cases: phone "555" with SIM "777" gives "555". Phone "" with SIM
						// "777" keeps "777". Phone null with SIM "" gives null, and the check
						// below then ends the handler.
						contactNo = phoneNumber;					
					}

					// With no number at all, the long press is still consumed, but nothing is
					// shown.
					if(contactNo == null || contactNo.isEmpty())
						return true;
					
					// Both numbers are reduced by getMobileNumberDigits before they are compared,
					// so differences that function removes do not block the match.
					String adminContactNo = Utilities.getMobileNumberDigits(CcxGlobals.getInstance().getContactMobileNumber());
					String currMemberContactNo = Utilities.getMobileNumberDigits(contactNo);
					String strIsPrimary = CcxGlobals.getInstance().getSelectedMemberLatestDetail("isPrimary");
					Boolean isPrimary = false;
					
					if(strIsPrimary == null || strIsPrimary.trim().isEmpty())
						strIsPrimary = "FALSE";
					
					// The comparison is case-sensitive. Only "1" or "TRUE" mark the member as
					// primary, so "true" or "yes" count as not primary. A missing or blank value
					// is defaulted to "FALSE" above.
					isPrimary = (strIsPrimary.equals("1") || 
									strIsPrimary.equals("TRUE") ? true : false); 
					
					// SOS is refused unless the member's number matches the app user's own contact
					// number, or the member is flagged primary.
					if(!adminContactNo.equals(currMemberContactNo) && !isPrimary){

						Toast.makeText(context, String.format("You cannot call SOS on behalf of %s. ", entity.getValue("username")), Toast.LENGTH_LONG).show();
						return true;
					}
										
					// The SOS fragment is stored before the host activity starts, in the same
					// order as the other fragment handlers.
					CcxGlobals.INVOKE_FRAGMENT = new MemberSOSCallFragment();
					Intent intent = new Intent(context, MemberFragmentActivity.class);
					context.startActivity(intent);

					// Returning true consumes the long press, so the short-tap hint toast does not
					// also fire.
					return true;
				}
				
			});
		}

		if(member_sleep_icon != null){
			// The sleep icon opens MemberSleepActivity for the selected member.
			member_sleep_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					Intent intent = new Intent(context, MemberSleepActivity.class);
					context.startActivity(intent);
					
				}
				
			});
		}

		if(member_sport_icon != null){
			// The sport icon opens MemberSportActivity for the selected member.
			member_sport_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					Intent intent = new Intent(context, MemberSportActivity.class);
					context.startActivity(intent);
					
				}
				
			});
		}
		
		if(btn_edit != null){
			// The edit button opens the selected member's profile screen.
			btn_edit.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					Intent intent = new Intent(context, MemberProfileActivity.class);
					context.startActivity(intent);
				}
				
			});
		}
		
		if(member_current_location_icon != null){
			// The location icon opens UserTrailRealTimeActivity, whereas tapping the address text
			// opens UserRealTimeTrackActivity.
			member_current_location_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					Intent intent = new Intent(context, UserTrailRealTimeActivity.class);
					context.startActivity(intent);
				}
				
			});
		
		}

		if(right_icon != null){
			try{
			// This second registration replaces the earlier right-arrow listener, so the row's
			// arrow behaves as this one does.
			right_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					Intent intent = new Intent(context, MemberDashboardNewActivity.class);
					context.startActivity(intent);
					
				}
				
			});
			}
			catch(Exception exc){
				
				System.out.println(exc.getMessage());
				
			}
		}

		// The map block plots the member's last known position. A missing or unparseable
		// coordinate becomes 0.0 through its own catch, so a bad latitude does not discard a good
		// longitude.
		if(member_location_map != null){

			Double lat = 0.0;
			Double lon = 0.0;
			
			try{
				lat = Double.parseDouble(entity.getValue("latitude"));
			}
			catch(Exception exc){
				lat = 0.0;
			}
			
			try{
				lon = Double.parseDouble(entity.getValue("longitude"));
			}
			catch(Exception exc){
				lon = 0.0;
			}
			
			// The point (0, 0) counts as "no location". For example, latitude "12.5" with an
			// unparseable longitude gives (12.5, 0.0), which is still plotted.
			if(lat != 0 || lon != 0){
				
				GoogleMap map = member_location_map.getMap();
				// Old markers are cleared first so that the map shows only this member's latest
				// position.
				map.clear();
								
				LatLng latLng = new LatLng(lat, lon);
				
				// The marker snippet formats lastknownlocationtime, so that date must be present
				// whenever coordinates are. A null date here throws.
				map.addMarker(new MarkerOptions()
								.position(latLng)
								.title("Last Known Location")
								.snippet(Utilities.MMM_DD_YYYY_HH_mm_ss.format(entity.getDateValue("lastknownlocationtime").getTime())));
							
			    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
			    // The camera jumps straight to zoom 15 and then runs a zoom-to-15 animation
			    // lasting 4 ms with no callback.
			    map.animateCamera(CameraUpdateFactory.zoomTo(15), 4, null);
				
			}

		}
		
		// The section titles only receive the regular font; their text comes from the layout.
		if(	member_vital_signs_title != null )		
			member_vital_signs_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		
		if(	member_notifications_title != null )		
			member_notifications_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		
		if(	member_location_title != null )		
			member_location_title.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
		
		if(member_user_trail_icon != null){
			// The trail icon opens the member's historical trail in UserTrailActivity.
			member_user_trail_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					Intent intent = new Intent(context, UserTrailActivity.class);
					context.startActivity(intent);
					
				}
				
			});
		}

		if(member_track_in_real_time_icon != null){
			// The real-time icon opens the same tracking screen as the address text.
			member_track_in_real_time_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					Intent intent = new Intent(context, UserRealTimeTrackActivity.class);
					context.startActivity(intent);
					
				}
				
			});
		}
		
		if(member_call_icon != null){
			
			member_call_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					// A direct call uses only the device SIM number, unlike the SOS path, which
					// prefers the member's phone number.
					String phoneNumber = CcxGlobals.getInstance().getSelectedMemberLatestDetail("deviceSIMNo");
					
					// A missing number shows a toast naming the member and places no call.
					if(phoneNumber == null || phoneNumber.isEmpty()){
						Toast.makeText(context, "Contact number not set for " + entity.getValue("username"), Toast.LENGTH_LONG).show();
						return;
					}
					
					// The call itself is delegated to the shared phone-call helper, which receives
					// the activity and the raw number.
					CcxGlobals.getInstance().getPhoneCall().makeCall(context, phoneNumber);
					
				}
				
			});
			
		}
		
		if(member_bp_icon != null){
			// Blood pressure, glucose, temperature and SpO2 icons each select the member, store
			// their calendar fragment, then open MemberFragmentActivity.
			member_bp_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {

					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					CcxGlobals.INVOKE_FRAGMENT = new MemberBPCalendarFragment();
					
					Intent intent = new Intent(context, MemberFragmentActivity.class);
					context.startActivity(intent);
					
				}
				
			});
		}

		if(member_bg_icon != null){
			
			member_bg_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					CcxGlobals.INVOKE_FRAGMENT = new MemberBGCalendarFragment();
					
					Intent intent = new Intent(context, MemberFragmentActivity.class);
					context.startActivity(intent);					
				}
				
			});

		}

		if(member_temp_icon != null){
			
			member_temp_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					
					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					CcxGlobals.INVOKE_FRAGMENT = new MemberTempCalendarFragment();
					
					Intent intent = new Intent(context, MemberFragmentActivity.class);
					context.startActivity(intent);					
					
				}

			});
			
		}

		if(member_spo2_icon != null){
			
			member_spo2_icon.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {

					if(position > 0)
						CcxGlobals.getInstance().setSelectedMemberIdx(position);
					else
						CcxGlobals.getInstance().setSelectedMemberIdx(((CcxDashboardRowItem)entity).getSelectedMemberIdx());
					
					CcxGlobals.INVOKE_FRAGMENT = new MemberSpo2CalendarFragment();
					
					Intent intent = new Intent(context, MemberFragmentActivity.class);
					context.startActivity(intent);										
				}
				
			});

		}

		// The freshly inflated row is returned, not the view passed in, so callers must use this
		// result.
		return v;
	}

}
