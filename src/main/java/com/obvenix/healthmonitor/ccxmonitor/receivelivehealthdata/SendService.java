/*
 * Ties a Bluetooth data session to the broadcast actions "connect" and "disconnect". When the
 * service is created it registers a receiver for both actions. Each broadcast either hands the
 * name and streams of the socket held in MyBluetooth to StaticSend, or stops StaticSend.
 * Separately, a static health-data string and a static listener list let any caller replace the
 * string and notify every registered listener. Both static fields are shared by all instances.
 */
package com.obvenix.healthmonitor.ccxmonitor.receivelivehealthdata;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.obvenix.healthmonitor.ccxmonitor.connectors.bluetooth.MyBluetooth;
import com.fennolor.base.InputStreamReader;
import com.fennolor.base.OutputStreamSender;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SendService extends Service {
    private static Handler mHandler;

    private static String myHealthData="";

    /**
     * The list is static, so it is shared across service instances; add does no duplicate check,
     * so a listener added twice is notified twice.
     */
    private static List<HealthdataStringChangedListener> listeners=new ArrayList<HealthdataStringChangedListener>();

    private HealthdataStringChangedListener healthDataListener;

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Each start request replaces this instance's listener; onDestroy removes it.
        listeners.remove(healthDataListener);
        addMyHealthDataChangeListener(healthDataListener = new HealthdataStringChangedListener() {
            @Override
            public void OnMyHealthdataStringChanged() {

            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // "disconnect" may arrive after the service is stopped, so the session ends here too.
        unregisterReceiver(senderReceiver);
        listeners.remove(healthDataListener);
        startSender(false);
        super.onDestroy();
    }

    private void init() {
        registerSender();
    }

    /**
     * 开始发送
     * @param start 是否连接
     */
    private void startSender(boolean start) {
        if (start) {
            try {
                // With no stored socket, a "connect" broadcast does nothing; if getting a stream
                // throws IOException, the trace is printed and no session starts.
                if (MyBluetooth.blueSocket != null) {
                    StaticSend.startSend(this, MyBluetooth.blueSocket.getRemoteDevice().getName(),
                            new InputStreamReader(MyBluetooth.blueSocket.getInputStream()),
                            new OutputStreamSender(MyBluetooth.blueSocket.getOutputStream()),
                            mHandler);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            StaticSend.StopSend();
        }
    }

    /**
     * 注册发送处理
     * "connect" (a socket is in MyBluetooth) starts the session, "disconnect" ends it.
     */
    private void registerSender() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("connect");
        intentFilter.addAction("disconnect");
        registerReceiver(senderReceiver, intentFilter);
    }

    /**
     * Field initializers run before onCreate, so this receiver already exists when init registers
     * it.
     */
    private final BroadcastReceiver senderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only "connect" passes true; "disconnect", the only other action in the filter, stops
            // sending.
            startSender("connect".equals(intent.getAction()));
        }
    };

    /**
     * 下面是对healthdata监视的方法，若数据有变化可被监视到
     */
    public static String getMyHealthData() {
        return myHealthData;
    }

    public static void setMyHealthData(String heathDataString) {
        SendService.myHealthData = heathDataString;
        // Listeners run on the caller's thread in the order they were added; changing the list
        // while this loop runs throws ConcurrentModificationException.
        for(HealthdataStringChangedListener l:listeners){
            l.OnMyHealthdataStringChanged();
        }
    }

    public static void addMyHealthDataChangeListener(HealthdataStringChangedListener l){
        listeners.add(l);
    }

    protected interface HealthdataStringChangedListener {
        public void OnMyHealthdataStringChanged();
    }

}
