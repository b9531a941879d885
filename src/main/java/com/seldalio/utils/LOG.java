/*
 * Thin wrapper over android.util.Log that writes a message only when logme is set and the platform
 * reports the tag loggable at that level.
 */
package com.seldalio.utils;

import android.util.Log;

public class LOG {
	
	/**
	 * Starts false as a static default; while it is false, every method returns at once.
	 */
	private static boolean logme;

	public static void d(String TAG, String msg) {
		if ( !logme ) return;
		if ( Log.isLoggable(TAG, Log.DEBUG) ) Log.d(TAG, msg);
		
	}
	public static void e(String TAG, String msg) {
		if ( !logme ) return;
		if ( Log.isLoggable(TAG, Log.ERROR) ) Log.e(TAG, msg);
		
	}
	public static void i(String TAG, String msg) {
		if ( !logme ) return;
		if ( Log.isLoggable(TAG, Log.INFO) ) Log.i(TAG, msg);
		
	}
	public static void v(String TAG, String msg) {
		if ( !logme ) return;
		if ( Log.isLoggable(TAG, Log.VERBOSE) ) Log.v(TAG, msg);
		
	}
	public static void w(String TAG, String msg) {
		if ( !logme ) return;
		if ( Log.isLoggable(TAG, Log.WARN) ) Log.w(TAG, msg);
		
	}
}
