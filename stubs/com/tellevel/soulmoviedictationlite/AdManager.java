/*
 * Stand-in for the ad service, which is not rebuilt here. MainActivity creates it and calls it at
 * each step of its life; none of these calls shows anything or reaches a network.
 */
package com.tellevel.soulmoviedictationlite;

import android.app.Activity;
import android.util.Log;

public class AdManager {
	private static final String TAG = "AdManager";

	public void init(Activity activity, String language) {
		Log.i(TAG, "ads off (" + language + ")");
	}

	public void startAdSolution() {
	}

	public void endAdSolution() {
	}

	public void doDestory() {
	}
}
