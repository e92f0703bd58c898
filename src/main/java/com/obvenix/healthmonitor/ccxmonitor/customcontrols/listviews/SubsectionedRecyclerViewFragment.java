/*
 * Variant of RecyclerViewFragment that wraps the row adapter in a SubsectionedRecyclerViewAdapter
 * together with a list of sections. It keeps its own copies of the fields and overrides their
 * accessors, so values set through this class are what its onCreateView and setAdapter read. The
 * two resource ids, the holder class and the section layout ids must be set before the view is
 * created. onCreateView then inflates the layout, configures a fixed-size linear list and builds
 * the sectioned adapter; setDataItems rebuilds it whenever the list already exists.
 */
package com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.SubsectionedRecyclerViewAdapter.Section;
import com.obvenix.healthmonitor.ccxmonitor.entity.ListViewRowEntity;

import java.util.ArrayList;
import java.util.List;

public class SubsectionedRecyclerViewFragment extends RecyclerViewFragment {
    /**
     * These fields shadow the private fields of the same names in RecyclerViewFragment; inherited
     * methods not overridden here, such as getAdapter, read the superclass copies instead.
     */
    private int recyclerviewFragmentLayoutResourceId;
    private int recyclerViewResourceId;
    private Class itemViewHolderClass;
    private ArrayList<? extends ListViewRowEntity> dataItems = new ArrayList<>();
    private ItemViewHolderOnClickListener itemOnClickListener;
    private RecyclerView recyclerView;
    /**
     * Section layout and title TextView id passed to SubsectionedRecyclerViewAdapter; set both
     * before onCreateView.
     */
    private int recyclerViewSectionLayoutResId;
    private int recyclerViewSectionTitleTextViewRestId;

    private SubsectionedRecyclerViewAdapter mSectionedAdapter;

    public void setRecyclerViewSectionLayoutResId(int recyclerViewSectionLayoutResId) {
        this.recyclerViewSectionLayoutResId = recyclerViewSectionLayoutResId;
    }

    public void setRecyclerViewSectionTitleTextViewRestId(int recyclerViewSectionTitleTextViewRestId) {
        this.recyclerViewSectionTitleTextViewRestId = recyclerViewSectionTitleTextViewRestId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(recyclerviewFragmentLayoutResourceId, container, false);

        recyclerView = view.findViewById(recyclerViewResourceId);

        // Tells RecyclerView that item changes do not change the list's own size, so it can skip
        // relaying out the list itself.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        setAdapter();
        return view;
    }

    /**
     * Every call uses the same five sections with these numbers and titles, whatever dataItems
     * holds.
     */
    public void setAdapter() {
        List<Section> sections = new ArrayList<Section>();

        //Sections
        sections.add(new Section(0, "Section 1"));
        sections.add(new Section(5, "Section 2"));
        sections.add(new Section(12, "Section 3"));
        sections.add(new Section(14, "Section 4"));
        sections.add(new Section(20, "Section 5"));

        //Add your adapter to the sectionAdapter
        Section[] dummy = new Section[sections.size()];
        // The inner EasyRecyclerAdapter gets the same arguments as in the superclass; the
        // sectioned adapter receives it along with the section layout and title ids.
        mSectionedAdapter = new
                SubsectionedRecyclerViewAdapter(getActivity(), recyclerViewSectionLayoutResId, recyclerViewSectionTitleTextViewRestId
                , new EasyRecyclerAdapter<>(getActivity(), (Class<ItemViewHolder>) itemViewHolderClass, dataItems, itemOnClickListener));
        mSectionedAdapter.setSections(sections.toArray(dummy));

        //Apply this adapter to the RecyclerView
        recyclerView.setAdapter(mSectionedAdapter);
    }

    /**
     * Calls setAdapter() at once, so recyclerView must already exist; the two ids are read only by
     * the next onCreateView.
     */
    public void setAdapter(int pRecyclerviewFragmentLayoutResourceId, int pRecyclerViewResourceId, Class pItemViewHolderClass
            , ItemViewHolderOnClickListener pItemOnClickListener) {

        recyclerviewFragmentLayoutResourceId = pRecyclerviewFragmentLayoutResourceId;
        recyclerViewResourceId = pRecyclerViewResourceId;
        itemViewHolderClass = pItemViewHolderClass;
        itemOnClickListener = pItemOnClickListener;
        setAdapter();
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
     * Rebuilds the adapter only once the view exists; before that the list is kept and used when
     * onCreateView calls setAdapter().
     */
    public void setDataItems(ArrayList<? extends ListViewRowEntity> dataItems) {
        this.dataItems = dataItems;
        if (recyclerView != null) {
            setAdapter();
        }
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
}
