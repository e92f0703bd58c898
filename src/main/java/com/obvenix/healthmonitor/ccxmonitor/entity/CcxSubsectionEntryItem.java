/*
 * List entry with a label, a sublabel, an optional icon and an optional click listener, which the
 * horizontal subsection list reads through the iCcxSubsectionItem methods.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import android.view.View;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.subsectionedlists.subsectionedhorizontalscroll.iCcxSubsectionItem;

public class CcxSubsectionEntryItem extends ListViewRowEntity implements iCcxSubsectionItem{

    public String label;
    public String sublabel;

    public View.OnClickListener clickListener;

    /**
     * Leaves label, sublabel and the listener null.
     */
    public CcxSubsectionEntryItem() {}

    public CcxSubsectionEntryItem(final String label, final String sublabel) {
        this.label = label;
        this.sublabel = sublabel;
    }
    /**
     * Same as the two-argument constructor, plus an icon stored through setIconResource.
     */
    public CcxSubsectionEntryItem(final String label, final String sublabel, final Integer iconResourceId) {
        this.label = label;
        this.sublabel = sublabel;

        this.setIconResource(iconResourceId);
    }

    public String getValueFromJson(String key) {
        return getValue(key);
    }

    public void setJson(String json){
        super.setJson(json);
    }

    @Override
    public int getEntityDrawableResourceId() {
        // Returns whatever icon setIconResource stored.
        return super.getIconResource();
    }

    @Override
    public boolean isSection() {
        // Always reports itself as an item, never a section.
        return false;
    }

    @Override
    public View.OnClickListener getOnClickListener() {
        // Null until setClickListener is called.
        return clickListener;
    }

    public void setClickListener(View.OnClickListener listener){
        this.clickListener = listener;
    }
}
