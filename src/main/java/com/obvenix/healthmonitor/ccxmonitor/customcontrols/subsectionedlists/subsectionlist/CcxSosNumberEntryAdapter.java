/*
 * Feeds SOS number rows to a list widget. Rows come either from a given list or from plain
 * strings. getCount, getItem and getView read this adapter's own items list. getView hands each
 * CcxSosNumbersListRowItem to the view holder set through setViewHolder, which fills or recycles
 * the row view and receives the additional-menu flag and the long-click listener.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.subsectionlist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxDashboardSubsectionItem;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxSubsectionListHolder;

import java.util.ArrayList;

public class CcxSosNumberEntryAdapter extends ArrayAdapter<iCcxDashboardSubsectionItem> {

    private static final String IMAGE_CACHE_DIR = "thumbs";
    private Activity context;
    private ArrayList<iCcxDashboardSubsectionItem> items;
    /**
     * The inflater and the holder are static, so every instance shares them and the last
     * constructor or setViewHolder call applies to all adapters.
     */
    private static LayoutInflater vi;
    private static iCcxSubsectionListHolder holder;
    private int lineDrawableResourceId;
    private boolean hasAdditionalMenu;
    private View.OnLongClickListener memberAdditionalMenuListener;

    public CcxSosNumberEntryAdapter(Activity context, ArrayList<iCcxDashboardSubsectionItem> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CcxSosNumberEntryAdapter(Activity context, String[] strings){
        // The superclass gets its own empty list, so ArrayAdapter's add and remove do not reach
        // items; the overrides below read items instead.
        super(context, 0, new ArrayList<iCcxDashboardSubsectionItem>());

        items= new ArrayList<iCcxDashboardSubsectionItem>();
        if(strings!=null && strings.length>0){
            // Each string becomes a row keyed by its index: {"112", "999"} gives rows holding
            // {"0"="112"} and {"1"="999"}. A null or empty array leaves the list empty.
            for(int i = 0; i < strings.length; i++){
                CcxSosNumbersListRowItem rowItem =
                        new CcxSosNumbersListRowItem("" + i , strings[i]);
                items.add(rowItem);
            }
        }
        vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /** The count and the rows both come from items, so setItems changes what the list shows. */
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public iCcxDashboardSubsectionItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        iCcxDashboardSubsectionItem item = items.get(position);
        // Rows of any other type, or null rows, return the given convertView unchanged, which may
        // be null.
        if(item!=null && item instanceof CcxSosNumbersListRowItem){
            CcxSosNumbersListRowItem rowItem = (CcxSosNumbersListRowItem) item;
            // The holder builds or reuses the view from the row's own layout id, so different rows
            // can use different layouts.
            convertView = holder.setViewObjects(context, convertView, rowItem.getRowLayoutResourceId(), item, rowItem, position, hasAdditionalMenu, getMemberAdditionalMenuListener());
            convertView.setTag(holder);
        }
        return convertView;
    }

    public void setViewHolder(iCcxSubsectionListHolder viewHolder){
        CcxSosNumberEntryAdapter.holder = viewHolder;
    }

    public ArrayList<iCcxDashboardSubsectionItem> getItems() {
        return items;
    }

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

    public View.OnLongClickListener getMemberAdditionalMenuListener() {
        return memberAdditionalMenuListener;
    }

    public void setMemberAdditionalMenuListener(View.OnLongClickListener memberAdditionalMenuListener) {
        this.memberAdditionalMenuListener = memberAdditionalMenuListener;
    }
}
