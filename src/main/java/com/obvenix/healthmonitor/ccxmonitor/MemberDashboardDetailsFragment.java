/*
 * Shows one dashboard row for the member whose index is selected in CcxGlobals. onCreateView
 * builds that row through setItems and hands the list to a CcxDashboardEntryAdapter with its
 * additional menu turned on. setItems wraps the member's latest details, picks a row layout and
 * device icon from the device model, and picks a battery icon from the charge percent.
 * updateUIControls rebuilds the row inside the adapter while holding the adapter's lock.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.CcxDashboardEntryAdapter;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.CcxDashboardRowItem;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxDashboardSubsectionItem;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.ArrayList;

public class MemberDashboardDetailsFragment extends ListFragment {

    private static final String TAG = "MemberEmergenciesActy";
    public static Fragment INVOKE_FRAGMENT = null;
    private Context mContext;
    private ProgressBar mProgressView;
    private ListView mainView;
    private CcxDashboardEntryAdapter adapter;
    private CcxGlobals ccxGlobals = CcxGlobals.getInstance();

    private ArrayList<iCcxDashboardSubsectionItem> items = new ArrayList<iCcxDashboardSubsectionItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.listfragment_listview, container, false);

        mContext = getActivity();

        // The row list must exist before the adapter is built from it.
        setItems();
        adapter = new CcxDashboardEntryAdapter(getActivity(), items);
        adapter.setHasAdditionalMenu(true);
        setListAdapter(adapter);
        return v;
    }

    private void setItems() {

        // A fresh list is made on each call; updateUIControls copies it into the adapter with
        // addAll.
        items = new ArrayList<iCcxDashboardSubsectionItem>();
        int idx = CcxGlobals.getInstance().getSelectedMemberIdx();
        CcxDashboardRowItem item = new CcxDashboardRowItem(CcxGlobals.getInstance().getMembersLatestDetails(idx));
        item.setSelectedMemberIdx(idx);
        String deviceModel = item.getValue("deviceModel");
        int resId = getLayoutId(deviceModel);
        item.setRowLayoutResourceId(resId);

        resId = Utilities.getDeviceIconResourceId(deviceModel);
        item.setDeviceIconResourceId(resId);

        String chargePercent = item.getValue("chargepercent");
        chargePercent = chargePercent.trim();

        // Only plain unsigned decimals are kept: "85", "85.5", "85." and ".5" pass, while "85%" or
        // "-3" become "0". The value is then truncated, so "85.9" gives icon level 85.
        if(chargePercent == null || chargePercent.isEmpty() || !chargePercent.matches("[0-9]+\\.?[0-9]*|\\.[0-9]+"))
            chargePercent = "0";
        resId = Utilities.getBatteryIndicatorIconResourceId((int)Double.parseDouble(chargePercent));
        item.setBatteryIconResourceId(resId);

        items.add(0, item);
    }

    /**
     * A null model is treated as empty, and every model, known or not, maps to
     * fragment_ccx_member_dashboard.
     */
    private static int getLayoutId(String deviceModel) {
        if(deviceModel==null)
            deviceModel = "";

        deviceModel = deviceModel.trim();

        if(deviceModel.equals("W2015"))
            return R.layout.fragment_ccx_member_dashboard;
        if(deviceModel.equals("W2016"))
            return R.layout.fragment_ccx_member_dashboard;
        if(deviceModel.equals("W03"))
            return R.layout.fragment_ccx_member_dashboard;
        if(deviceModel.equals("G06"))
            return R.layout.fragment_ccx_member_dashboard;
        if(deviceModel.equals("C100"))
            return R.layout.fragment_ccx_member_dashboard;
        if(deviceModel.equals("GW03"))
            return R.layout.fragment_ccx_member_dashboard;
        if(deviceModel.equals("GT03"))
            return R.layout.fragment_ccx_member_dashboard;
        if(deviceModel.equals("GK03"))
            ;

        return R.layout.fragment_ccx_member_dashboard;
    }

    private void updateUIControls()
    {
        // Clearing, rebuilding, re-adding and notifying run as one step under the adapter's lock,
        // so a caller holding the same lock never sees the list half rebuilt.
        synchronized(adapter) {
            adapter.clear();
            setItems();
            adapter.addAll(items);
            adapter.notifyDataSetChanged();

            // Records the dashboard as the place the user came from, in the shared static field.
            CcxGlobals.FROM_ACTIVITY = "DASHBOARD";
        }
    }
}
