package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics SDK, which no registry serves: logs what it is given and never
 * throws.
 */
public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.w(TAG, "logException", throwable);
	}

	public static void log(int priority, String tag, String msg) {
		// Logs under the tag "Crashlytics"; Crashlytics.log writes to logcat under the given tag.
		Log.println(priority, TAG, tag + ": " + msg);
	}

	public static void setString(String key, String value) {
		Log.i(TAG, "setString " + key + " = " + value);
	}
}
