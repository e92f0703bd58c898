/*
 * Implements the iConnect contract for a USB link tied to an Activity, and reports connection
 * state from a private flag that starts false.
 */
package com.obvenix.healthmonitor.ccxmonitor.connectors.usb;

import android.app.Activity;

import com.obvenix.healthmonitor.ccxmonitor.connectors.iConnect;

public class MyUsb implements iConnect {
    Activity currentActivity = null;
    private boolean isConnected = false;

    public MyUsb(Activity activity){
        this.currentActivity = activity;
    }

    @Override
    public final boolean isConnected() {
        return isConnected;
    }

    @Override
    public void connect() {

    }

    @Override
    public void disconnect() {

    }
}
