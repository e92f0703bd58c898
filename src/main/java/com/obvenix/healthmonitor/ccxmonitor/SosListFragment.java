/*
 * Shows a comma-separated string of SOS numbers as list rows, one row for each piece of the
 * string. A caller calls setContext first and then setListContent. setListContent rebuilds the
 * items and installs a new adapter on every call; its view holder is built from the stored
 * context, which is why setContext comes first. Tapping a row only shows the row's position in a
 * toast.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxDashboardSubsectionItem;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.subsectionlist.CcxSosNumberEntryAdapter;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.subsectionlist.CcxSosNumbersListRowItem;

import java.util.ArrayList;

public class SosListFragment extends ListFragment implements AdapterView.OnItemClickListener {
    private CcxSosNumberEntryAdapter adapter;
    private ArrayList<iCcxDashboardSubsectionItem> items = new ArrayList<iCcxDashboardSubsectionItem>();
    private String listStr;
    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sos_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemClickListener(this);

    }

    /**
     * Needs the fragment to be attached, because the adapter takes getActivity(). Each call
     * replaces the previous list and adapter rather than adding to them.
     */
    public void setListContent(String listStrParam) {
        this.listStr = listStrParam;
        setItems();
        adapter = new CcxSosNumberEntryAdapter(getActivity(), items);
        adapter.setHasAdditionalMenu(false);
        adapter.setLineDrawableResourceId(R.drawable.horizontal_divider_dotted);
        adapter.setViewHolder(new CcxSosNumbersListViewHolder(mContext));
        setListAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Toast.makeText(getActivity(), "Item: " + position, Toast.LENGTH_SHORT).show();
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * Pieces are not trimmed, so "111, 222" gives the rows "111" and " 222". String.split drops
     * trailing empty pieces, so "111,222," gives two rows, while a leading comma gives an empty
     * first row. Null or blank input leaves the list empty.
     */
    private void setItems() {
        items = new ArrayList<>();
        if (listStr != null && !listStr.trim().isEmpty()) {
            String[] arr = listStr.split(",");
            for (int i = 0; i < arr.length; i++) {
                CcxSosNumbersListRowItem rowItem = new CcxSosNumbersListRowItem(arr[i]);
                rowItem.setRowLayoutResourceId(R.layout.sos_numbers_row);
                items.add(i, rowItem);
            }
        }
    }
}
