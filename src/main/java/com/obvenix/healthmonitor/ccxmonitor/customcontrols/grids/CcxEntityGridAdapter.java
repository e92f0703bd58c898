/*
 * A RecyclerView adapter that fills each row from a ListViewRowEntity by matching view ids in a
 * row layout to entity field names. onCreateViewHolder inflates the layout again for each holder,
 * and a breadth-first walk records every view of it in rowViewComponentViews. onBindViewHolder
 * goes through those ids, looks each one up in resourceAttributeMapper and fills the matching view
 * in the bound row according to its type: text from getValue, images from the entity's drawable,
 * plus click listeners. The mapper, listeners, date format and font flag are read at bind time, so
 * they need to be set before rows are bound.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.grids;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.HorizontalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.obvenix.healthmonitor.ccxmonitor.R;
import com.obvenix.healthmonitor.ccxmonitor.entity.ListViewRowEntity;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CcxEntityGridAdapter<T extends ListViewRowEntity> extends RecyclerView.Adapter {
    private LayoutInflater inflater = null;
    private Context context;
    private List<T> data;
    /**
     * Maps a view id in the row layout to the field name passed to getValue; views whose ids are
     * absent from the map are left untouched during binding.
     */
    private HashMap<Integer,String> resourceAttributeMapper = new HashMap<>();
    /**
     * Every view of the most recently inflated row layout, in breadth-first order with the root
     * first; only their ids are used, and the views themselves are never bound.
     */
    private List<View> rowViewComponentViews = null;
    private View listRowView;
    private int listRowViewResourceId = 0;
    private View.OnClickListener cellOnClickListner = null;
    private View.OnFocusChangeListener mItemFocusChangeListener = null;
    private String dateformat = "dd/MM/yyyy";
    private boolean overrideFontToSeqeoui = false;
    /**
     * When set, only the view with this id receives cellOnClickListner; when null, that listener
     * goes to mapped image views whose entity has no listener of its own.
     */
    private Integer cellOnClickResourceId = null;
    private HorizontalGridView mHorizontalGridView;

    public CcxEntityGridAdapter(Context c, List<T> data) {
        context = c;
        this.data = data;
        // This constructor inflates nothing and leaves listRowViewResourceId at 0, so a real
        // layout id must be set before onCreateViewHolder runs.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public CcxEntityGridAdapter(Context c,  List<T> data, int listRowViewResourceId){
        context = c;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
        this.listRowViewResourceId = listRowViewResourceId;
        // Inflating here fills rowViewComponentViews immediately, so the id list exists before the
        // first view holder is created.
        inflateRowView(getListRowViewResourceId());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each holder gets a fresh inflation, which also replaces rowViewComponentViews; the ids
        // stay the same because the views come from the same layout.
        inflateRowView(getListRowViewResourceId());

        View v;
        if(getListRowView()==null) {
            v = getListRowView();
        } else {
            v= getListRowView();
        }
        // Focusable in touch mode as well, so mItemFocusChangeListener can fire after touches and
        // under key navigation alike.
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.setOnFocusChangeListener(mItemFocusChangeListener);
        ViewHolder viewHolder = new ViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        View view = holder.itemView;
        view.setContentDescription("Item Number : " + position);
        // For a position outside data, or a null entry, only the content description changes and
        // the row keeps its old contents.
        if(position >= 0 && position < data.size() ) {
            T item = data.get(position);
            if (item != null) {
                // The date format is pushed onto the entity before any getValue call, so date
                // fields are formatted with it.
                item.setDateFormat(getDateformat());
                for (int viewIndex = 0; viewIndex < getRowViewComponentViews().size(); viewIndex++) {
                    int viewResourceId = getRowViewComponentViews().get(viewIndex).getId();
                    // Views without an id report View.NO_ID (-1) and are skipped, as are ids that
                    // have no entry in the mapper.
                    if (viewResourceId > 0) {
                        Integer ResourceId = new Integer(viewResourceId);
                        if (resourceAttributeMapper.containsKey(ResourceId)) {
                            String fieldName = resourceAttributeMapper.get(ResourceId);
                            View showWhichView = view.findViewById(viewResourceId);
                            // The google_address view always shows the entity's address, whatever
                            // field name is mapped to it.
                            if (viewResourceId == R.id.google_address) {
                                TextView textView = ((TextView) holder.itemView.findViewById(viewResourceId));
                                textView.setText(item.getAddress());
                            } else if (showWhichView instanceof TextView) {
                                TextView textView = ((TextView) holder.itemView.findViewById(viewResourceId));
                                textView.setText(item.getValue(fieldName));

                                // Field names starting with Utilities.TIME. get the Crysta font,
                                // loaded from assets on every bind; other text gets the Segoe UI
                                // font only when the override flag is on.
                                if (fieldName.startsWith("Utilities.TIME.")) {
                                    Typeface fontFace = Typeface.createFromAsset(context.getAssets(), "fonts/Crysta.ttf");
                                    ((TextView) holder.itemView.findViewById(viewResourceId)).setTypeface(fontFace);
                                } else if (isOverrideFontToSeqeoui()) {
                                    ((TextView) holder.itemView.findViewById(viewResourceId)).setTypeface(Utilities.FONT_SEGOEUI_REGULAR(context));
                                }
                            } else if (showWhichView instanceof ImageView) {
                                ImageView imageView = (ImageView) holder.itemView.findViewById(viewResourceId);
                                // Image views show the entity's drawable, and the entity's own
                                // click listener takes precedence over the adapter-wide one.
                                imageView.setImageResource(item.getEntityDrawableResourceId());

                                if (item.getOnClickListener() != null) {
                                    holder.itemView.findViewById(viewResourceId).setOnClickListener(item.getOnClickListener());
                                } else if (cellOnClickResourceId == null && cellOnClickListner != null) {
                                    holder.itemView.findViewById(viewResourceId).setOnClickListener(cellOnClickListner);
                                    holder.itemView.findViewById(viewResourceId).setContentDescription("ItemId: " + position);
                                }
                            } else if (showWhichView instanceof Button) {

                            } else if (showWhichView instanceof ImageButton) {
                                ImageButton imageButton = (ImageButton) holder.itemView.findViewById(viewResourceId);
                                imageButton.setImageResource(item.getEntityDrawableResourceId());

                                if (item.getOnClickListener() != null) {
                                    holder.itemView.findViewById(viewResourceId).setOnClickListener(item.getOnClickListener());
                                } else if (cellOnClickResourceId == null && cellOnClickListner != null) {
                                    holder.itemView.findViewById(viewResourceId).setOnClickListener(cellOnClickListner);
                                    holder.itemView.findViewById(viewResourceId).setContentDescription("ItemId: " + position);
                                }
                            }

                            // This runs after the type branches, so on the chosen
                            // cellOnClickResourceId view the adapter listener replaces any entity
                            // listener set just above.
                            if (cellOnClickResourceId != null && cellOnClickResourceId.intValue() == ResourceId.intValue() && cellOnClickListner != null) {
                                holder.itemView.findViewById(viewResourceId).setOnClickListener(cellOnClickListner);
                                holder.itemView.findViewById(viewResourceId).setContentDescription("ItemId: " + position);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds only itemView; binding looks up each child by id every time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View v) {
            super(v);
        }
    }


    @Override
    public int getItemCount() {
        // data must not be null, since the constructors store the list exactly as given.
        return data.size();
    }

    public int getCount() {
        return data.size();
    }

    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position;
    }

    public HashMap<Integer,String> getResourceAttributeMapper() {
        return resourceAttributeMapper;
    }

    public void setResourceAttributeMapper(HashMap<Integer,String> resourceAttributeMapper) {
        this.resourceAttributeMapper = resourceAttributeMapper;
    }

    /**
     * Breadth-first: a root with children A and B, where A holds C, yields root, A, B, C. A view
     * that is not a ViewGroup ends its branch.
     */
    private List<View> getAllChildrenBFS(View v) {
        List<View> visited = new ArrayList<View>();
        List<View> unvisited = new ArrayList<View>();
        unvisited.add(v);

        while (!unvisited.isEmpty()) {
            // Removing from the front makes the unvisited list behave as a FIFO queue.
            View child = unvisited.remove(0);
            visited.add(child);
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup parent = (ViewGroup) child;
            int totalCount = parent.getChildCount();
            for (int pos = 0; pos < totalCount; pos++) {
                unvisited.add(parent.getChildAt(pos));
            }
        }

        return visited;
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


    /**
     * Unlike the overload below, this one inflates only when the stored id is positive.
     */
    private void inflateRowView() {
        if(getListRowViewResourceId() > 0) {
            listRowView = inflater.inflate(getListRowViewResourceId(), null);
            rowViewComponentViews = getAllChildrenBFS(getListRowView());
        }
    }

    private void inflateRowView(int listRowViewResourceId) {
        setListRowViewResourceId(listRowViewResourceId);
        // With a null parent, the layout_ attributes on the row's root element are not applied.
        listRowView = inflater.inflate(getListRowViewResourceId(), null);
        rowViewComponentViews = getAllChildrenBFS(getListRowView());
    }

    public View getListRowView() {
        return listRowView;
    }

    public List<T> getData() {
        return data;
    }

    /**
     * Replacing the list does not notify the RecyclerView; the caller must do that.
     */
    public void setData(List<T> data) {
        this.data = data;
    }

    public View.OnClickListener getCellOnClickListner() {
        return cellOnClickListner;
    }

    public void setCellOnClickListner(View.OnClickListener cellOnClickListner) {
        this.cellOnClickListner = cellOnClickListner;
    }

    public View.OnFocusChangeListener getItemFocusChangeListener() {
        return mItemFocusChangeListener;
    }

    public void setItemFocusChangeListener(View.OnFocusChangeListener itemFocusChangeListener) {
        this.mItemFocusChangeListener = itemFocusChangeListener;
    }

    public String getDateformat() {
        return dateformat;
    }

    public void setDateformat(String dateformat) {
        this.dateformat = dateformat;
    }

    public boolean isOverrideFontToSeqeoui() {
        return overrideFontToSeqeoui;
    }

    public void setOverrideFontToSeqeoui(boolean overrideFontToSeqeoui) {
        this.overrideFontToSeqeoui = overrideFontToSeqeoui;
    }

    public Integer getCellOnClickResourceId() {
        return cellOnClickResourceId;
    }

    public void setCellOnClickResourceId(Integer cellOnClickResourceId) {
        this.cellOnClickResourceId = cellOnClickResourceId;
    }

}
