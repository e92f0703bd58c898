package com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist;

/**
 * List element type; CcxDashboardRowItem answers false from isSection.
 */
public interface iCcxDashboardSubsectionItem {

	public boolean isSection();

}
