/*
 * Stand-in for the analytics service, which is not rebuilt here: a screen view is only logged.
 */
package com.tellevel.ui;

import android.content.Context;
import android.util.Log;

public class Analytics {
	private static final String TAG = "Analytics";

	public enum TrackerName {
		APP_TRACKER
	}

	private static Analytics sInstance;

	public static synchronized Analytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new Analytics();
		}
		return sInstance;
	}

	public void sendScreenView(TrackerName tracker, String screen) {
		Log.i(TAG, tracker + ": " + screen);
	}
}
