/*
 * Checks that MemberDashboardRecyclerViewAdapter.onCreateViewHolder, given a bare FrameLayout
 * parent, returns a holder whose five views are all found in the inflated record row.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    @Test
    public void dashboardRecordRowInflatesWithItsViews() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        MemberDashboardRecyclerViewAdapter.DataObjectHolder holder =
                new MemberDashboardRecyclerViewAdapter().onCreateViewHolder(parent, 0);

        assertNotNull(holder.label);
        assertNotNull(holder.dateTime);
        assertNotNull(holder.additionalInfo);
        assertNotNull(holder.labelUom);
        assertNotNull(holder.icon);
        // Checking identity rather than presence ties the label field to the recordValue view and
        // not to some other view in the row.
        assertSame(holder.label, holder.itemView.findViewById(R.id.recordValue));
    }
}
