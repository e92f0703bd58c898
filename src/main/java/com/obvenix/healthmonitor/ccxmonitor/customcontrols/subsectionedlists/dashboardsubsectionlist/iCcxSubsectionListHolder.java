package com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist;

import android.app.Activity;
import android.view.View;
import android.view.View.OnLongClickListener;

import com.obvenix.healthmonitor.ccxmonitor.entity.Entity;

/**
 * Callback the adapter uses to build or refill a row view. It receives the recycled view, which
 * may be null, along with the item, its position and the menu settings.
 */
public interface iCcxSubsectionListHolder {

	public View setViewObjects(Activity context,
			View newView,
			int rowLayoutResourceId, iCcxDashboardSubsectionItem ceii,
			Entity ccxSubsectionEntryItem,
			int position,
			boolean hasAdditionalMenu,
			OnLongClickListener memberAdditionalMenuListener);

}
