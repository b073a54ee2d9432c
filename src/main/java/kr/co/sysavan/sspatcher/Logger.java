/*
 * Wraps android.util.Log error, debug, info and warning calls behind one static switch, so nothing
 * is written until enabled is set.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

public class Logger {
	/**
	 * False by default; every method checks it, so calls from FileUtil and PrefUtil print nothing
	 * until it is turned on.
	 */
	public static boolean enabled;
	
	/* [ Error messages ] */
	public static void error(String TAG, String message) {
		if (enabled) {
			Log.e(TAG, message);
		}
	}
	
	/** Error messages with a Throwable object */
	public static void errorWithThrowable(String TAG, String message, Throwable tr) {
		if (enabled) {
			Log.e(TAG, message, tr);
		}
	}
	
	/* [ Debug messages ] */
	public static void debug(String TAG, String message) {
		if (enabled) {
			Log.d(TAG, message);
		}
	}
	
	/* [ Information messages ] */
	public static void info(String TAG, String message) {
		if (enabled) {
			Log.i(TAG, message);
		}
	}

	/* [ Warning messages ] */
	public static void warning(String TAG, String message) {
		if (enabled) {
			Log.w(TAG, message);
		}
	}
}
