package com.obvenix.healthmonitor.ccxmonitor.connectors;

/**
 * A connection to a device (USB, Bluetooth).
 */
public interface iConnect {

    boolean isConnected();

    void connect();

    void disconnect();
}
