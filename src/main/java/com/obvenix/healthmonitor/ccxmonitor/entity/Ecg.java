/*
 * Represents one ECG session row for a list view, built either from a session JSON string or as an
 * empty template that registers list-view attribute keys. The JSON constructor stores the text in
 * the parent, then reads time, id, user, CRR rate and heart-rate threshold through getValue and
 * getDateValue. The rate compared with the threshold picks the row icon, and the address comes
 * from the selected member's latest coordinates in CcxGlobals, not from this record.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import com.obvenix.healthmonitor.ccxmonitor.CcxGlobals;
import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Calendar;

public class Ecg extends ListViewRowEntity{
	
	private Long id;
	private String userId;
	private Calendar ecgTime;
	private Integer crrRate;
	private Integer maximumHearRateThreshold;
	private String ecgDate;
	
	public Ecg(String ecgJSonString) {
		// Stored first because every following getValue and getDateValue call reads from this
		// JSON.
		setJson(ecgJSonString);
		setEcgTime(getDateValue("ecgTime"));
		// Needs a non-null ecgTime; the same Calendar is also formatted with
		// Utilities.DD_MM_YYYY_SLASH for the display date.
		setEcgDate(Utilities.DD_MM_YYYY_SLASH.format(getDateValue("ecgTime").getTime()));
		// The id, crrRate and MaximumHeartRateThreshold keys must hold numeric strings, or parsing
		// throws and no object is built.
		setSessionId(Long.parseLong(getValue("id")));
		setUserId(getValue("userid"));
		setCrrRate(Integer.parseInt(getValue("crrRate")));
		setMaximumHearRateThreshold(Integer.parseInt(getValue("MaximumHeartRateThreshold")));
	}

	public Ecg() {
		addListViewAttribute("Label", "CrrRate");
		addListViewAttribute("DateTime", "latestecgrecordedtime");
		addListViewAttribute("LabelUom", "");
		addListViewdAdditionalInfoAttribute("latestecgsessionid", "SessionId");
		addListViewdAdditionalInfoAttribute("NoInfoMessage", "No additional information available for ECG.");
	}
	
	@Override
	public Long getId() {
		// The session id serves as the generic entity id.
		return getSessionId();
	}

	public Long getSessionId() {
		return id;
	}

	public void setSessionId(Long sessionId) {
		this.id = sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Integer getCrrRate() {
		return crrRate;
	}

	public void setCrrRate(Integer crrRate) {
		this.crrRate = crrRate;
	}

	public Integer getMaximumHearRateThreshold() {
		return maximumHearRateThreshold;
	}

	public void setMaximumHearRateThreshold(Integer maximumHearRateThreshold) {
		this.maximumHearRateThreshold = maximumHearRateThreshold;
	}

	public Calendar getEcgTime() {
		return ecgTime;
	}

	public void setEcgTime(Calendar ecgTime) {
		this.ecgTime = ecgTime;
	}

	public int getEmergencyIconDrawableId() {
		return selectIconResource();
	}
	
	public int selectIconResource() {
		int IconResource = R.drawable.ecg_line_white;
		
		try {
			// If either value is unset, unboxing throws and the catch keeps the white line icon;
			// rate 130 with threshold 120 gives the red icon, while 120 with 120 stays white.
			if (getCrrRate() > getMaximumHearRateThreshold())
				IconResource = R.drawable.ecg_red;
		}
		catch (Exception ex) {
			
		}
		
		return IconResource;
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
		// Both coordinates must be numeric strings in the selected member's details, or
		// parseDouble throws.
		return Utilities.AddressOf(Double.parseDouble(CcxGlobals.getInstance().getSelectedMemberLatestDetail("latitude")),
				Double.parseDouble(CcxGlobals.getInstance().getSelectedMemberLatestDetail("longitude")));
	}

	public String getEcgDate() {
		return ecgDate;
	}

	public void setEcgDate(String ecgDate) {
		this.ecgDate = ecgDate;
	}	

}
