/*
 * Binds one Emergency to a row of a sectioned list. The row shows the emergency's type icon, its
 * time and a street address looked up from its coordinates, and taps on the icon are reported to
 * the host. The LayoutId and ViewId annotations name the layout and the view behind each field.
 * Clicks reach the host only through an EmergencyHolderListener.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.location.Address;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.ItemViewHolder;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.ItemViewHolderOnClickListener;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.PositionInfo;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.annotations.LayoutId;
import com.obvenix.healthmonitor.ccxmonitor.customcontrols.listviews.annotations.ViewId;
import com.obvenix.healthmonitor.ccxmonitor.entity.Emergency;
import com.obvenix.healthmonitor.ccxmonitor.utility.Utilities;

import java.util.Locale;

@LayoutId(R.layout.emergency_item_layout)
public class EmergencySubsectionedViewHolder extends ItemViewHolder<Emergency>
{
    @ViewId(R.id.image_view_emergency_type)
    ImageView imageViewEmergencyType;

    @ViewId(R.id.text_view_emergency_datetime)
    TextView textViewEmergencyDatetime;

    @ViewId(R.id.text_view_emergency_location)
    TextView textViewEmergencyLocation;

    /**
     * Interface can be implemented by the activity (or whatever class inflates the layout with the
     * RecyclerView). This gives the possibility to handle logic from your activity.
     */
    public interface EmergencyHolderListener extends ItemViewHolderOnClickListener
    {
        void onImageClicked(Emergency emergency);
    }

    public EmergencySubsectionedViewHolder(View itemView)
    {
        super(itemView);
    }

    /**
     * Fills the row each time it is bound. The address lookup runs inline on every bind, so the
     * location text is whatever Utilities.AddressOf returns, or stays empty if the lookup throws.
     */
    @Override
    public void onSetValues(Emergency emergency, PositionInfo positionInfo)
    {
        Address address = new Address(Locale.ENGLISH);
        address.setLatitude(emergency.getLatititude());
        String location = "";
        try
        {
            // Any lookup failure leaves the location empty, so binding the row always continues.
            location = Utilities.AddressOf(emergency.getLatititude(), emergency.getLongitude());
        }
        catch (Exception e)
        {

        }
        address.setLongitude(emergency.getLongitude());
        imageViewEmergencyType.setImageResource(emergency.getIconResource());
        textViewEmergencyDatetime.setText(Utilities.TIME.format(emergency.getEmergencyDateTime().getTime()));
        textViewEmergencyLocation.setText(location);
    }

    @Override
    public void onSetListeners()
    {
        imageViewEmergencyType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The null check lets the row work with hosts that provide no such listener. When
                // a listener exists, it receives the item currently bound to this row, not the one
                // bound when the click listener was set.
                EmergencyHolderListener listener = getListener(EmergencyHolderListener.class);
                if (listener != null)
                {
                    listener.onImageClicked(getItem());
                }
            }
        });
    }
}
