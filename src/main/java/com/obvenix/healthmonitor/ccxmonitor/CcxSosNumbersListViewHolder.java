/*
 * Binds one row of an SOS numbers list, implementing the iCcxSubsectionListHolder contract. The
 * constructor takes the layout inflater from the given context; setViewObjects inflates a
 * sos_numbers_row view, fills it from the row item, applies the Segoe UI font and returns the view
 * for the list to display.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxDashboardSubsectionItem;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.dashboardsubsectionlist.iCcxSubsectionListHolder;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.subsectionlist.CcxSosNumbersListRowItem;
import com.obvenix.healthmonitor.ccxmonitor.entity.Entity;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

public class CcxSosNumbersListViewHolder implements iCcxSubsectionListHolder {
    /**
     * These fields point at the views of the most recently bound row and are overwritten on each
     * call.
     */
    TextView sosnumber = null;
    CheckBox sosNumbersmssent = null;
    CheckBox sosNumbercalled = null;
    private Context context;
    private LayoutInflater layoutInflater;


    public CcxSosNumbersListViewHolder(Context _context) {
        this.context = _context;
        layoutInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View setViewObjects(Activity activity, View convertView,   int pos,
                               iCcxDashboardSubsectionItem row, Entity entityObject,
                               int appropriateCcxModuleId, boolean inEditMode, View.OnLongClickListener onLongClickListener) {
        // A fresh row is inflated on every call, so the passed convertView is not reused; with a
        // null parent the layout root's own layout parameters are not applied.
        convertView = layoutInflater.inflate(R.layout.sos_numbers_row, null);

        // The entity must be a CcxSosNumbersListRowItem, otherwise the cast throws
        // ClassCastException.
        CcxSosNumbersListRowItem thisEntityObject = (CcxSosNumbersListRowItem) entityObject;

        sosnumber = (TextView) convertView.findViewById(R.id.sosnumber);
        sosNumbersmssent = (CheckBox) convertView.findViewById(R.id.sosNumbersmssent);
        sosNumbercalled = (CheckBox) convertView.findViewById(R.id.sosNumbercalled);

        if (null != sosnumber) {
            sosnumber.setText(thisEntityObject.getRowText());
            sosnumber.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(activity));
        }
        if (null != sosNumbersmssent) {
            // Both checkboxes start unchecked on every bind; nothing from the entity sets their
            // state.
            sosNumbersmssent.setChecked(false);
            sosNumbersmssent.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(activity));
        }
        if (null != sosNumbercalled) {
            sosNumbercalled.setChecked(false);
            sosNumbercalled.setTypeface(Utilities.FONT_SEGOEUI_REGULAR(activity));
        }
        return convertView;
    }
}
