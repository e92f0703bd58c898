/*
 * Hosts a vertical RecyclerView inside a fragment and fills it with an EasyRecyclerAdapter built
 * from a row-entity list, an item view holder class and a click listener. The layout id and the
 * RecyclerView id must be set before the fragment's view is created. onCreateView inflates the
 * layout, finds the list, gives it a LinearLayoutManager and then calls setAdapter(). The plain
 * setters only store values; a new adapter is built only by the setAdapter methods, which read the
 * stored fields and need recyclerView to exist.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvenix.healthmonitor.ccxmonitor.entity.ListViewRowEntity;

import java.util.ArrayList;

public class RecyclerViewFragment extends Fragment {
    /**
     * Layout inflated in onCreateView; it must contain a RecyclerView whose id is
     * recyclerViewResourceId.
     */
    private int recyclerviewFragmentLayoutResourceId;
    private int recyclerViewResourceId;
    private Class itemViewHolderClass;
    /**
     * Starts as an empty list, so an adapter built before setDataItems shows no rows.
     */
    private ArrayList<? extends ListViewRowEntity> dataItems = new ArrayList<>();
    private ItemViewHolderOnClickListener itemOnClickListener;
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(recyclerviewFragmentLayoutResourceId, container, false);

        recyclerView = view.findViewById(recyclerViewResourceId);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        setAdapter();
        return view;
    }

    public void setAdapter() {

        EasyRecyclerAdapter adapter = new EasyRecyclerAdapter<>(getActivity(), (Class<ItemViewHolder>) itemViewHolderClass, dataItems, itemOnClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Stores all four settings, then builds a new adapter at once. The two resource ids take
     * effect only on the next onCreateView, and recyclerView must already exist or the last line
     * throws NullPointerException.
     */
    public void setAdapter(int pRecyclerviewFragmentLayoutResourceId, int pRecyclerViewResourceId, Class pItemViewHolderClass
            , ItemViewHolderOnClickListener pItemOnClickListener) {

        recyclerviewFragmentLayoutResourceId = pRecyclerviewFragmentLayoutResourceId;
        recyclerViewResourceId = pRecyclerViewResourceId;
        itemViewHolderClass = pItemViewHolderClass;
        itemOnClickListener = pItemOnClickListener;

        EasyRecyclerAdapter adapter = new EasyRecyclerAdapter<>(getActivity(), (Class<ItemViewHolder>) itemViewHolderClass, dataItems, itemOnClickListener);
        recyclerView.setAdapter(adapter);
    }

    public int getRecyclerviewFragmentLayoutResourceId() {
        return recyclerviewFragmentLayoutResourceId;
    }

    public void setRecyclerviewFragmentLayoutResourceId(int recyclerviewFragmentLayoutResourceId) {
        this.recyclerviewFragmentLayoutResourceId = recyclerviewFragmentLayoutResourceId;
    }

    public int getRecyclerViewResourceId() {
        return recyclerViewResourceId;
    }

    public void setRecyclerViewResourceId(int recyclerViewResourceId) {
        this.recyclerViewResourceId = recyclerViewResourceId;
    }

    public Class getItemViewHolderClass() {
        return itemViewHolderClass;
    }

    public void setItemViewHolderClass(Class itemViewHolderClass) {
        this.itemViewHolderClass = itemViewHolderClass;
    }

    public ArrayList<? extends ListViewRowEntity> getDataItems() {
        return dataItems;
    }

    /**
     * Only replaces the field; the list on screen shows the new items after setAdapter() builds an
     * adapter from it.
     */
    public void setDataItems(ArrayList<? extends ListViewRowEntity> dataItems) {
        this.dataItems = dataItems;
    }

    public ItemViewHolderOnClickListener getItemOnClickListener() {
        return itemOnClickListener;
    }

    public void setItemOnClickListener(ItemViewHolderOnClickListener itemOnClickListener) {
        this.itemOnClickListener = itemOnClickListener;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    /**
     * The cast holds while the attached adapter is one set by setAdapter; returns null if no
     * adapter is attached.
     */
    public EasyRecyclerAdapter getAdapter()
    {
        return (EasyRecyclerAdapter) recyclerView.getAdapter();
    }


}
