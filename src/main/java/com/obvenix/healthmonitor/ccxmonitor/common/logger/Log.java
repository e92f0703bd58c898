package com.obvenix.healthmonitor.ccxmonitor.common.logger;

/**
 * The app's logger; it writes to android.util.Log.
 */
public class Log {

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
