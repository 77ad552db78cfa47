/*
 * Wraps android.util.Log's d, i, w and e behind one static switch.
 */
package com.jalvovik.util;

import android.util.Log;

/**
 * The app's log calls; disable() switches them all off.
 */
public class LogSnap {
	private static boolean mEnabled = true;

	public static void disable() {
		// Nothing sets the flag back, so once disabled the logs stay off for the process.
		// ReportError logs directly and is not affected.
		mEnabled = false;
	}

	public static void d(String tag, String msg) {
		if (mEnabled)
			Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		if (mEnabled)
			Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (mEnabled)
			Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (mEnabled)
			Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (mEnabled)
			Log.e(tag, msg, tr);
	}
}
