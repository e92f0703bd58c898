/*
 * Callback for a click on a row's image, receiving that row's entity.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews;

import com.obvenix.healthmonitor.ccxmonitor.entity.ListViewRowEntity;

public interface ItemViewHolderOnClickListener {
	void onImageClicked(final ListViewRowEntity row);
}
