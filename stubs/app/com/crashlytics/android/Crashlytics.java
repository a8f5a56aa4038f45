// Stand-in for the Crashlytics crash-report service, which cannot be reached here: it only logs.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void logException(Throwable throwable) {
		Log.w(TAG, "exception", throwable);
	}

	public static void setLong(String key, long value) {
		Log.i(TAG, key + " = " + value);
	}
}
