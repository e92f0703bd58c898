/*
 * Binds a list of Entity objects to list rows by matching view ids in a row layout against a map
 * from view id to attribute name. The custom-layout constructor inflates the layout once and walks
 * it breadth-first to collect its views. getView then uses those ids to find the matching views in
 * each row it inflates or recycles, filling text views from the entity's named attribute and image
 * views from its drawable id. Rows drawn before setResourceAttributeMapper is called get no
 * values, because the default map is empty.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.entity.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CcxEntityListAdapter <T extends Entity>extends BaseAdapter{

	private List<T>data;
	private Context context;
	private LayoutInflater inflater = null;
    /**
     * Keys are view ids from the row layout and values are attribute names passed to
     * Entity.getValue; a view whose id is not a key keeps its inflated content.
     */
    private HashMap<Integer,String> resourceAttributeMapper = new HashMap<Integer,String>();
    private View listRowView;
    private List<View>rowViewComponentViews = null;
    /**
     * Zero means no custom layout has been given, in which case getView falls back to
     * R.layout.row.
     */
    private int listRowViewResourceId = 0;
    

		public CcxEntityListAdapter(Context c, List<T> objs) {
		context = c;
		this.data = objs;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	/**
	 * Constructor used when a custom listview row layout is used
	 */
	public CcxEntityListAdapter(Context c, List<T> data, int listViewRowResourceId) {
		context = c;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
		this.setListRowViewResourceId(listViewRowResourceId);
		inflateRowView();
		// The template row is only used to learn which ids exist; the rows that are shown are
		// separate inflations made in getView.
		this.rowViewComponentViews = getAllChildrenBFS(getListRowView());

	}
	public int getCount() {
		return data.size();
	}

	public T getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		// The list position doubles as the row id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// With no resource id set, inflateRowView leaves listRowView unchanged, so the null
			// check below is what triggers the fallback layout.
			inflateRowView();
			convertView = getListRowView();
			if(convertView == null){
				// The fallback also stores R.layout.row as the resource id, so later calls inflate
				// it directly.
				inflateRowView(R.layout.row);
				convertView = getListRowView();
			}

		}
		Entity e = data.get(position);
		for(int i=0;i<getRowViewComponentViews().size();i++){
			int componentResourceId = getRowViewComponentViews().get(i).getId();;
			// Views without an id report View.NO_ID, which is -1, and are skipped.
			if(componentResourceId > 0){
				Integer resourceConverted = new Integer(componentResourceId);
				if(resourceAttributeMapper.containsKey(resourceConverted) ){
					View cmpnent = convertView.findViewById(componentResourceId);

					// The address view shows the entity's address whatever attribute name is
					// mapped to it.
					if(componentResourceId == R.id.google_address){
						TextView txtVw = (TextView)cmpnent;
						txtVw.setText(e.getAddress());
					}
					else{

						// Text views show the mapped attribute's value; image views ignore the
						// attribute name and show the entity's own drawable.
						if(cmpnent instanceof TextView){
							TextView txtVw = (TextView)cmpnent;
							String attributeName = resourceAttributeMapper.get(resourceConverted);
							txtVw.setText(e.getValue(attributeName));

						}
						else if(cmpnent instanceof ImageView){	
							ImageView imgVw = (ImageView)cmpnent;
							int drawableResourceId = e.getEntityDrawableResourceId();
							imgVw.setImageResource(drawableResourceId);
						}
						else if(cmpnent instanceof Button){
							
						}
						else if(cmpnent instanceof ImageButton){
						}

					}

				}
			}

		}
		return convertView;

	}
	public HashMap<Integer,String> getResourceAttributeMapper() {
		return resourceAttributeMapper;
	}

	public void setResourceAttributeMapper(
			HashMap<Integer,String> resourceAttributeMapper) {
		this.resourceAttributeMapper = resourceAttributeMapper;
	}
	
	public View getView(int resourceId){
		View v = null;
		Integer resourceConverted = new Integer(resourceId);
		if(getResourceAttributeMapper() != null && getResourceAttributeMapper().containsKey(resourceConverted)){
			
		}
		return v;
	}
	/**
	 * Returns all of the user interface components provided in the custom list view
	 */
	private List<View> getAllChildrenBFS(View root) {
		// The root comes first, then its children, then grandchildren: a LinearLayout holding a
		// TextView and a FrameLayout that wraps an ImageView yields [LinearLayout, TextView,
		// FrameLayout, ImageView].
		List<View> viewCollection = new ArrayList<View>();
		List<View> list = new ArrayList<View>();
	    list.add(root);
	    while (!list.isEmpty()) {
	        View child = list.remove(0);
	        viewCollection.add(child);
	        // Leaf views stop here; only ViewGroups add their children to the queue.
	        if (!(child instanceof ViewGroup)) { continue; }
	        ViewGroup group = (ViewGroup) child;
	        final int childCount = group.getChildCount();
	        for (int i=0; i<childCount; i++) list.add(group.getChildAt(i));
	    }
	    return viewCollection;
	}
	public List<View> getRowViewComponentViews() {
		return rowViewComponentViews;
	}
	public void setRowViewComponentViews(List<View> rowViewComponentViews) {
		this.rowViewComponentViews = rowViewComponentViews;
	}
	
	public int getListRowViewResourceId() {
		return listRowViewResourceId;
	}
	public void setListRowViewResourceId(int listRowViewResourceId) {
		this.listRowViewResourceId = listRowViewResourceId;
	}
	private void inflateRowView(){
		// Does nothing when the id is zero or negative, leaving any earlier row view in place.
		if(this.getListRowViewResourceId()>0)
			listRowView = inflater.inflate(this.getListRowViewResourceId(), null);
	}
	private void inflateRowView(int resourceId){
		this.setListRowViewResourceId(resourceId);
		listRowView = inflater.inflate(this.getListRowViewResourceId(), null);
	}
	private View getListRowView(){
		return listRowView;
	}
	public List<T> getData() {
		return data;
	}
	public void setData(List<T> data) {
		this.data = data;
	}
	
}
