/*
 * Writes exceptions and errors, with their stack traces, to the Android error log under one tag.
 */
package util;

import android.util.Log;

public class Logger {
	private static final String TAG = "Forum";

	public static void logException(Exception ex) {
		Log.e(TAG, "Exception", ex);
	}

	public static void logError(Error error) {
		Log.e(TAG, "Error", error);
	}
}
