package com.calmenix.zahirhabibullahapp;

import android.util.Log;

/**
 * Stand-in for the analytics service: it writes each event to Logcat (tag "Analytics") and sends
 * nothing.
 */
public final class Analytics {

	static final String TAG = "Analytics";

	private Analytics() {
	}

	/** Logs one event, e.g. ("Audio", "Play", "Audio153562"). */
	public static void trackEvent(String category, String action, String label) {
		Log.i(TAG, category + " / " + action + " / " + label);
	}
}
