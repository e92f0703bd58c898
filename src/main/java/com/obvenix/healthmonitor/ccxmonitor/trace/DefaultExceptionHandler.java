/*
 * Wraps another uncaught-exception handler. On an uncaught throwable it starts a background thread
 * that prints the stack trace into a string. It then passes the thread and throwable straight to
 * the wrapped handler, without waiting for that background thread.
 */
package com.obvenix.healthmonitor.ccxmonitor.trace;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
	public static String PHONE_MODEL   = "unknown";
	public static String ANDROID_VERSION = "unknown";
	public static String APP_VERSION   = "unknown";
	public static String APP_PACKAGE   = "unknown";
	public static String URL = "";
	
	public static String FILES_PATH;
	
	private final static String TAG = "UNHANDLED_EXCEPTION";
	
	
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	
	// constructor
	public DefaultExceptionHandler(Thread.UncaughtExceptionHandler pDefaultExceptionHandler) {
		// Stored so that uncaughtException can hand every throwable on to it.
		defaultExceptionHandler = pDefaultExceptionHandler;
	}

	@Override
	public void uncaughtException(Thread t, final Throwable e) {

		new Thread() {
			@Override
			public void run() {
				try {

					StringWriter result = new StringWriter();
					PrintWriter printWriter = new PrintWriter(result);
					e.printStackTrace(printWriter);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();

		// passes off to the original handler and lets the application stop
		defaultExceptionHandler.uncaughtException(t, e);


	}
}
