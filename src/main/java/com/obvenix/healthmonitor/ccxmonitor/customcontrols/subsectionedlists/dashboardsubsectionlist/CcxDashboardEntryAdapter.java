/*
 * Feeds dashboard items to an Android list view and binds each row through a holder that the
 * caller supplies. Items come either from a ready list or from a string array that is turned into
 * one-entry rows. getCount and getView both read the items field. setViewHolder must be called
 * before any row is drawn, because getView uses the holder without a null check.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class CcxDashboardEntryAdapter extends ArrayAdapter<iCcxDashboardSubsectionItem> {

	private ArrayList<iCcxDashboardSubsectionItem> items;
	private Activity context;
	/**
	 * Each adapter keeps the holder its screen set, so another screen's holder never binds these rows.
	 */
	private iCcxSubsectionListHolder holder;

	private static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Assigned by each constructor.
	 */
	private LayoutInflater vi;

	private int lineDrawableResourceId;

	private boolean hasAdditionalMenu = false;
	private OnLongClickListener memberAdditionalMenuListener;

	public CcxDashboardEntryAdapter(Activity context, ArrayList<iCcxDashboardSubsectionItem> items) {
		// The same list object goes to ArrayAdapter and to items, so at this point both refer to
		// one list.
		super(context, 0, items);
		this.context = context;

		this.items = items;
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public CcxDashboardEntryAdapter(Activity context, String[] row) {
		// ArrayAdapter gets its own empty list here, so inherited methods such as getItem read
		// that list, not the rows built below.
		super(context, 0, new ArrayList<iCcxDashboardSubsectionItem>());
		this.context = context;

		items = new ArrayList<iCcxDashboardSubsectionItem>();

		if (row != null && row.length > 0) {
			for (int i = 0; i < row.length; i++) {
				// Each string becomes a row keyed by its index, so {"a","b"} gives rows {"0":"a"}
				// and {"1":"b"}. A null or empty array leaves no rows.
				CcxDashboardRowItem newItem = new CcxDashboardRowItem("" + i, row[i]);
				items.add(newItem);
			}
		}
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Position indexes this field, which also gives the row count.
		iCcxDashboardSubsectionItem ceii = items.get(position);

		// Only CcxDashboardRowItem entries are bound and tagged; any other item returns
		// convertView unchanged.
		if (ceii != null && ceii instanceof CcxDashboardRowItem) {
			// If it's not a section, it's a row item.
			CcxDashboardRowItem ccxRow = (CcxDashboardRowItem) ceii;

			// The holder may reuse v or build a new view from the row's own layout id, and its
			// return value replaces v. The item is passed twice, once as the list interface and
			// once as the entity.
			v = holder.setViewObjects(this.context,
					v,
					ccxRow.getRowLayoutResourceId(),
					ceii,
					ccxRow,
					position,
					hasAdditionalMenu,
					getMemberAdditionalMenuListener());

			// Every row view is tagged with this adapter's holder.
			v.setTag(holder);
		}

		return v;
	}

	public ArrayList<iCcxDashboardSubsectionItem> getItems() {
		return items;
	}

	/**
	 * Replaces only this class's list: the list held by ArrayAdapter is left as it was, and no
	 * data-change notification is sent.
	 */
	public void setItems(ArrayList<iCcxDashboardSubsectionItem> items) {
		this.items = items;
	}

	public int getLineDrawableResourceId() {
		return lineDrawableResourceId;
	}

	public void setLineDrawableResourceId(int lineDrawableResourceId) {
		this.lineDrawableResourceId = lineDrawableResourceId;
	}

	public boolean isHasAdditionalMenu() {
		return hasAdditionalMenu;
	}

	public void setHasAdditionalMenu(boolean hasAdditionalMenu) {
		this.hasAdditionalMenu = hasAdditionalMenu;
	}

	public OnLongClickListener getMemberAdditionalMenuListener() {
		return memberAdditionalMenuListener;
	}

	public void setMemberAdditionalMenuListener(OnLongClickListener memberAdditionalMenuListener) {
		this.memberAdditionalMenuListener = memberAdditionalMenuListener;
	}

	public void setViewHolder(iCcxSubsectionListHolder holder) {
		this.holder = holder;
	}

}
