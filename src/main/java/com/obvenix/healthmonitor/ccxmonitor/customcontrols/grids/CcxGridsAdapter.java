package com.obvenix.healthmonitor.ccxmonitor.customcontrols.grids;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obvenix.healthmonitor.ccxmonitor.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Set;

public class CcxGridsAdapter extends BaseAdapter {

	private Context mContext;
	private HashMap<Long, String> dayEventValues = new HashMap<Long, String>();
	Calendar calendar;
	DateFormat dateFormat;
	private View previousView;
	/**
	 * Per instance, so each adapter keeps its own rows. setItem or setItems on one instance
	 * changes getCount and getView for that instance only.
	 */
	private HashMap<Integer,HashMap<Integer,View>>cellItems = new HashMap<Integer,HashMap<Integer,View>>();
	/**
	 * Public, per instance. It is replaced on every construction and on every getView call, so it
	 * only holds the map of the cell bound most recently.
	 */
	public HashMap<Integer, View> cellContent = new HashMap<Integer, View>();
	private int gridLayoutResourceId;
	private int cellLayoutResourceId;
	private String cellKeyValue;

	public CcxGridsAdapter(Context c) {
		super();
		mContext = c;
		this.initGridsAdapter(null);

	}

	public CcxGridsAdapter(Context c, int gridResId, int cellResId) {
		super();
		mContext = c;
		this.setGridLayoutResourceId(gridResId);
		this.setCellLayoutResourceId(cellResId);
		this.initGridsAdapter(null);
		
	}

	public void initGridsAdapter(onCcxGridsViewListener oCcxGridView) {
		
		// Constructing any adapter replaces the shared cellContent map, dropping the one other
		// instances last filled.
		cellContent = new HashMap<Integer, View>();

	}
	
	public int getCount() {
		// This is the number of stored positions, not the highest position plus one. A position
		// that was never set gives null from getItem.
		return cellItems.size();
	}

	public HashMap<Integer,View> getItem(int position) {
		HashMap<Integer,View> x = cellItems.get(new Integer(position));
		return x;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A cell layout id of 0 means none was given, so the default cell layout is used.
			if(getCellLayoutResourceId() != 0){
				convertView = inflater.inflate(
						getCellLayoutResourceId(), null);	
			}
			else{
				convertView = inflater.inflate(
						R.layout.ccxgridcell_item, null);
			}

		}
		// Each id in the stored map makes the inflated cell's matching child visible.
		HashMap<Integer,View> item = getItem(position);
		if(item == null){
			return convertView;
		}
		cellContent = item;
	    Set < Integer > keys = cellContent.keySet();
	    
	    for (final Integer key: keys)
        {
	    	View vw =  (View)convertView.findViewById(key);
	    	if(vw != null){
	    		vw.setVisibility(View.VISIBLE);
	    	}
        }
		return convertView; 

	}

	public Resources getGridLayout(int i) {
		return null;

	}

	public void refreshGridValues(){
		
	}
	public void adaptersetDate(onCcxGridsViewListener oCcxGridView) {

	}

	/**
	 * Only one view is highlighted at a time. The earlier selection gets the list background back
	 * before the new view gets the selected one. view must not be null.
	 */
	public View setSelected(View view) {
		if (previousView != null) {
			previousView.setBackgroundResource(R.drawable.list_item_background);

		}
		previousView = view;
		view.setBackgroundResource(R.drawable.calendar_cel_selectl);
		return view;
	}

	public String getSelectedDate() {
		return cellKeyValue;
	}

	public int getGridLayoutResourceId() {
		return gridLayoutResourceId;
	}

	public void setGridLayoutResourceId(int gridLayoutResourceId) {
		this.gridLayoutResourceId = gridLayoutResourceId;
	}

	public int getCellLayoutResourceId() {
		return cellLayoutResourceId;
	}

	public void setCellLayoutResourceId(int cellLayoutResourceId) {
		this.cellLayoutResourceId = cellLayoutResourceId;
	}

	public void setItem(int position, HashMap<Integer, View> item){
		cellItems.put(new Integer(position), item);
	}
	
	public void setItems(HashMap<Integer, HashMap<Integer, View>> items){
		// The passed map is kept as is, and becomes the rows of this instance.
		cellItems = items;
		
	}
	
}
