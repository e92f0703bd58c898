/*
 * Lists the bonded devices of the default adapter and connects to the one the user picks. onCreate
 * fills devices and the shown labels in the same loop, so a clicked row's position is also its
 * index in devices. A click starts a worker thread that opens an RFCOMM socket. On success the
 * thread stores the socket in MyBluetooth's static fields, then returns result 1 and finishes on
 * the UI thread. On failure it closes the socket and shows a toast, and the activity stays open
 * for another choice.
 */
package com.obvenix.healthmonitor.ccxmonitor;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.obvenix.healthmonitor.ccxmonitor.connectors.bluetooth.MyBluetooth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists the bonded Bluetooth devices; the chosen one is connected over RFCOMM (serial port profile)
 * and shared through MyBluetooth. Result code 1 means connected.
 */
public class ConnectActivity extends ListActivity {
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Entry i is the device shown in row i of the list, because both are filled together in
     * onCreate.
     */
    private final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth hardware the activity ends at once without setting a result.
        if (adapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        List<String> names = new ArrayList<String>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            devices.add(device);
            names.add(device.getName() + "\n" + device.getAddress());
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        final BluetoothDevice device = devices.get(position);
        // connect() blocks, so it runs off the main thread.
        new Thread("ConnectBluetooth") {
            public void run() {
                BluetoothSocket socket = null;
                try {
                    socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                    // Blocks until the link is up or throws; any exception, including one from
                    // creating the socket, lands in the catch below.
                    socket.connect();
                    MyBluetooth.blueSocket = socket;
                    MyBluetooth.isConnected = true;
                    // setResult and finish are posted to the UI thread because this code runs on
                    // the worker thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(1);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    // socket is still null when creating it threw; otherwise the half-opened
                    // socket is closed and any close error is dropped.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // The toast is posted to the UI thread, and the activity is not finished, so
                    // the user can pick another device.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ConnectActivity.this, "Could not connect", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }
}
