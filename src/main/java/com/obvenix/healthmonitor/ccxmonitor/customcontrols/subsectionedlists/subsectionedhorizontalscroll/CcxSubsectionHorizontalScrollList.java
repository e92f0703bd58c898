/*
 * Builds one horizontally scrolling row of entity cells for a subsectioned list. Callers set the
 * resource ids and the items list through the setters, then call createView. createView inflates
 * the row layout, finds the leanback HorizontalGridView in it, wires a CcxEntityGridAdapter with
 * the cell layout and the icon and label mapping, and attaches the listeners. The click, focus and
 * scroll listeners are fields, so every cell the adapter builds shares them and the one background
 * map.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.subsectionedhorizontalscroll;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.OnChildSelectedListener;
import androidx.recyclerview.widget.RecyclerView;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.grids.CcxEntityGridAdapter;
import com.obvenix.healthmonitor.ccxmonitor.entity.HorizontalScrollItemsList;
import com.obvenix.healthmonitor.ccxmonitor.entity.ListViewRowEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class CcxSubsectionHorizontalScrollList implements iCcxSubsectionItem {
    private int horizontalGridLayoutResourceId;
    private int horizontalGridViewResourceId;
    private int horizontalGridMenuIconResourceId;
    private int horizontalGridMenuLabelResourceId;
    private HorizontalScrollItemsList<? extends ListViewRowEntity> itemsList;
    private Context context;
    private HorizontalGridView mHorizontalGridView;
    private View horizontalListView;
    private int position;
    private int horizontalGridCellLayoutResourceId;
    private CcxEntityGridAdapter<? extends ListViewRowEntity> itemListAdapter;
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;

    private static final boolean DEBUG = true;
    /**
     * Twenty-six characters long; log calls use substring(0, 20), which gives
     * "CcxSs-HorizontalScro".
     */
    private static final String TAG = "CcxSs-".concat("HorizontalScrollList");


    private RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (DEBUG) {
                // The indexes match RecyclerView's state constants 0, 1 and 2, so newState 1 logs
                // DRAGGING; a value of 3 or more is logged as the raw number rather than indexing
                // past the array.
                String[] states={"IDLE","DRAGGING","SETTLING"};
                Log.v(TAG.substring(0, 20), "onScrollStateChanged "
                        + ((newState < states.length)?states[newState]: newState));
            }
            mScrollState = newState;
        }
    };

    /**
     * Keeps each focused cell's background from before it was highlighted. A null background is
     * stored too, so containsKey, not a null check, tells whether one is saved.
     */
    private final Map<View, Drawable> mItemBackgrounds = new WeakHashMap<>();

    private View.OnFocusChangeListener mItemFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Gaining focus highlights the background. Losing focus restores the earlier background.
            if(hasFocus) {
                // Saves only on the first gain, so a second gain before a loss cannot overwrite
                // the saved background with the yellow highlight.
                if (!mItemBackgrounds.containsKey(v)) mItemBackgrounds.put(v, v.getBackground());
                v.setBackground(new ColorDrawable(Color.YELLOW));
            } else if (mItemBackgrounds.containsKey(v)) {
                // remove both restores the background and clears the entry, so the next gain saves
                // afresh; a loss with no saved entry leaves the background as it is.
                v.setBackground(mItemBackgrounds.remove(v));
            }
        }
    };

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Makes the clicked cell focusable and redraws it, so it can take focus and show the
            // highlight from mItemFocusChangeListener.
            v.setFocusable(true);
            v.invalidate();

            if(v.getContentDescription() != null){
                Integer.parseInt(v.getContentDescription().toString().replace("ItemId: ","").trim());
            }
        }
    };

    /**
     * Only the context is set here; the resource ids stay 0 and itemsList stays null until their
     * setters run, and createView reads all of them.
     */
    public CcxSubsectionHorizontalScrollList(Context context) {
        this.context = context;
    }

    @Override
    public boolean isSection() {
        return false;
    }

    public View createView() {
        // The cast requires context to be an Activity. The layout is inflated without a parent, so
        // the caller must attach the returned view.
        View hScrollView = ((Activity) context).getLayoutInflater().inflate(horizontalGridLayoutResourceId, null, false);
        mHorizontalGridView = (HorizontalGridView) hScrollView.findViewById(horizontalGridViewResourceId);
        mHorizontalGridView.setWindowAlignment(HorizontalGridView.WINDOW_ALIGN_BOTH_EDGE);
        // Keeps the focused cell 35 percent in from the window's left edge.
        mHorizontalGridView.setWindowAlignmentOffsetPercent(35f);
        mHorizontalGridView.setOnChildSelectedListener(
                new OnChildSelectedListener() {
                    @Override
                    public void onChildSelected(ViewGroup parent, View view, int position, long id) {
                        if (DEBUG)
                            Log.d(TAG.substring(0, 20), "onChildSelected position=" + position + " id=" + id);
                    }
                });
        // Each call makes a new adapter over itemsList.ITEMS and replaces the earlier grid and
        // adapter fields; the row layout id goes here, and the cell layout is set on the next
        // line.
        itemListAdapter = new CcxEntityGridAdapter<>((Activity) context, itemsList.ITEMS, horizontalGridLayoutResourceId);
        itemListAdapter.setListRowViewResourceId(horizontalGridCellLayoutResourceId);
        // Maps each cell child view id to what it shows; if the icon and label ids are equal, the
        // label entry replaces the icon entry.
        HashMap<Integer, String> entityRowResourceAttributeMap = new HashMap<>();
        entityRowResourceAttributeMap.put(horizontalGridMenuIconResourceId, "R.id.menu_icon");
        entityRowResourceAttributeMap.put(horizontalGridMenuLabelResourceId, "Label");
        itemListAdapter.setResourceAttributeMapper(entityRowResourceAttributeMap);
        itemListAdapter.setCellOnClickListner(mItemClickListener);
        itemListAdapter.setItemFocusChangeListener(mItemFocusChangeListener);
        mHorizontalGridView.setAdapter(itemListAdapter);
        // mScrollState is one field, so if several views built by this object scroll, it holds
        // whichever grid reported last.
        mHorizontalGridView.addOnScrollListener(mScrollListener);
        return hScrollView;
    }

    public int getHorizontalGridLayoutResourceId() {
        return horizontalGridLayoutResourceId;
    }

    public void setHorizontalGridLayoutResourceId(int horizontalGridLayoutResourceId) {
        this.horizontalGridLayoutResourceId = horizontalGridLayoutResourceId;
    }

    public int getHorizontalGridViewResourceId() {
        return horizontalGridViewResourceId;
    }

    public void setHorizontalGridViewResourceId(int horizontalGridViewResourceId) {
        this.horizontalGridViewResourceId = horizontalGridViewResourceId;
    }

    public int getHorizontalGridMenuIconResourceId() {
        return horizontalGridMenuIconResourceId;
    }

    public void setHorizontalGridMenuIconResourceId(int horizontalGridMenuIconResourceId) {
        this.horizontalGridMenuIconResourceId = horizontalGridMenuIconResourceId;
    }

    public int getHorizontalGridMenuLabelResourceId() {
        return horizontalGridMenuLabelResourceId;
    }

    public void setHorizontalGridMenuLabelResourceId(int horizontalGridMenuLabelResourceId) {
        this.horizontalGridMenuLabelResourceId = horizontalGridMenuLabelResourceId;
    }

    public HorizontalScrollItemsList<? extends ListViewRowEntity> getItemsList() {
        return itemsList;
    }

    public void setItemsList(HorizontalScrollItemsList<? extends ListViewRowEntity> itemsList) {
        this.itemsList = itemsList;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Null until createView has run; after that it is the adapter of the most recently created
     * view.
     */
    public CcxEntityGridAdapter<? extends ListViewRowEntity> getItemListAdapter() {
        return itemListAdapter;
    }

    public int getHorizontalGridCellLayoutResourceId() {
        return horizontalGridCellLayoutResourceId;
    }

    public void setHorizontalGridCellLayoutResourceId(int horizontalGridCellLayoutResourceId) {
        this.horizontalGridCellLayoutResourceId = horizontalGridCellLayoutResourceId;
    }
}
