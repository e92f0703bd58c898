package com.obvenix.healthmonitor.ccxmonitor;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

/**
 * Activity for containing whole {@link MemberEmergenciesCalendarFragment}
 */
public class MemberEmergenciesActivity extends FragmentActivity {

    /**
     * Common variables
     */
    private static final String TAG = "MemberEmergenciesActy";
    private Context mContext;
    private CcxGlobals ccxGlobals = CcxGlobals.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // Check if Calendar Fragment exists or not
        // If not, then create and add the Calendar Fragment to current activity
        if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            // After recreation the fragment manager restores the tagged fragment itself. Adding it
            // only when it is missing avoids stacking a second calendar over the restored one.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(android.R.id.content, new MemberEmergenciesCalendarFragment(), TAG);
            fragmentTransaction.commit();
        }

    }

    @Override
    public boolean onNavigateUp() {
        // This is called when the Home (Up) button is pressed
        // in the Action Bar.
        finish();
        return true;
    }

}
