/*
 * Represents one event notification row for a list view, parsed from an event JSON string or
 * created empty as a template of list-view attribute keys. The JSON constructor stores the text in
 * the parent, reads date, type code, id and user, and hands the nested eventadditionalinfo string
 * to EventNotificationAdditionalInfo, which parses it into its own key map. Coordinates and the
 * address come from that nested object, while the event type selects the icon. The daily count,
 * notified count and event user id are not parsed; they are only set through setters.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.entity.ccxdatatypes.EVENT_TYPE;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Calendar;

public class EventNotification extends ListViewRowEntity{
	private Long eventId;
	private String userId;
	private Calendar eventNotificationDateTime;
	private EVENT_TYPE eventNotificationType;
	private String eventAdditionalInfoJson;
	private EventNotificationAdditionalInfo eventNotificationAdditionalInfo;
	private Integer countForTheDay;
	private Integer countOfNotified;
	private String eventUserid;

	
	public EventNotification(String eventNotificationJSonString) {
		// Stored first because each following getValue call reads from this JSON.
		setJson(eventNotificationJSonString);
		setEventNotificationDateTime(getDateValue("eventDate"));
		// The eventType and eventid keys must hold numeric strings, or parsing throws.
		setEventNotificationType(EVENT_TYPE.getEventNotificationType(Integer.parseInt(getValue("eventType"))));
		setEventId(Long.parseLong(getValue("eventid")));
		setUserId(getValue("userid"));
		// Builds the nested additional-info object before the icon is chosen.
		setEventAdditionalInfo(getValue("eventadditionalinfo"));
		setIconResource(selectIconResource());
	}
	
	public EventNotification() {
		addListViewAttribute("Label", "");
		addListViewAttribute("DateTime", "eventDateTime");
		setIconResource(selectIconResource());
		addListViewAttribute("LabelUom", "EventNotification");
		addListViewdAdditionalInfoAttribute("latestEventNotificationEventid", "eventid");
		addListViewdAdditionalInfoAttribute("NoInfoMessage", "No additional information available for the Event.");
	}

	public Long getEventId() {
		return eventId;
	}

	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}

	public EVENT_TYPE getEventNotificationType() {
		return eventNotificationType;
	}

	public void setEventNotificationType(EVENT_TYPE eventNotificationType) {
		this.eventNotificationType = eventNotificationType;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Double getLatititude() {
		// Depends on the object created by setEventAdditionalInfo; on a template made with the
		// no-argument constructor it is null, so this call throws.
		return eventNotificationAdditionalInfo.getLatititude();
	}

	public Double getLongitude() {
		return eventNotificationAdditionalInfo.getLongitude();
	}

	public Calendar getEventNotificationDateTime() {
		return eventNotificationDateTime;
	}

	public void setEventNotificationDateTime(Calendar emergencyDateTime) {
		this.eventNotificationDateTime = emergencyDateTime;
	}
	
	public int getEventNotificationIconDrawableId() {
		return selectIconResource();
	}
	
	public int selectIconResource() {
		// GEOFENCE_CROSSED and USER_NEED_HELP have their own icons; any other type, or null in the
		// template, gets the black transparent call icon.
		if (this.eventNotificationType == EVENT_TYPE.GEOFENCE_CROSSED)
			return R.drawable.geofence;
		else if (this.eventNotificationType == EVENT_TYPE.USER_NEED_HELP)
			return R.drawable.emergency_red_small;
		return R.drawable.emergencycall_black_transparent;
	}
	
	public String getValueFromJson(
			String jsonElementName) {
		return getValue(jsonElementName);
	}

	@Override
	public void setJson(String json) {
		super.setJson(json);
	}

	@Override
	public int getEntityDrawableResourceId() {
		return selectIconResource();
	}

	@Override
	public String getAddress() {
		return Utilities.AddressOf(getLatititude(), getLongitude());
	}
	
	public EventNotificationAdditionalInfo getEventAdditionalInfo() {
		return eventNotificationAdditionalInfo;
	}

	public void setEventAdditionalInfo(String eventAdditionalInfoJson) {
		this.eventAdditionalInfoJson = eventAdditionalInfoJson;
		// Replaces the nested object on each call, so coordinates and address follow the latest
		// additional-info string.
		this.eventNotificationAdditionalInfo = new EventNotificationAdditionalInfo(this.eventAdditionalInfoJson);
	}
	
	public String getEventAdditionalInfoDetail(String eventAttribute) {
		// Reads from this notification's own JSON through the parent, not from the nested
		// additional-info map.
		return super.getValue(eventAttribute);
	}

	public Integer getCountForTheDay() {
		return countForTheDay;
	}

	public void setCountForTheDay(Integer countForTheDay) {
		this.countForTheDay = countForTheDay;
	}

	public Integer getCountOfNotified() {
		return countOfNotified;
	}

	public void setCountOfNotified(Integer countOfNotified) {
		this.countOfNotified = countOfNotified;
	}

	public String getEventUserid() {
		return eventUserid;
	}

	public void setEventUserid(String eventUserid) {
		this.eventUserid = eventUserid;
	}

}
