/*
 * Joins the place, the message and the exception class with " : " into one error line under the
 * tag ReportError, whatever LogSnap's switch says.
 */
package com.jalvovik.util;

import android.util.Log;

/**
 * Reports an error caught in the app's own code as one error log line.
 */
public class ReportError {
	private static final String TAG = "ReportError";

	public static void OnErr(String where, String message, String exceptionClass) {
		Log.e(TAG, where + " : " + message + " : " + exceptionClass);
	}
}
