package com.obvenix.healthmonitor.ccxmonitor.connectors.bluetooth;

import android.bluetooth.BluetoothSocket;

/**
 * The one Bluetooth connection to the health device, shared by the screens and SendService.
 * ConnectActivity fills it.
 */
public class MyBluetooth {
    public static BluetoothSocket blueSocket;
    public static boolean isConnected = false;
}
