package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker (Play services), which no registry serves: logs each
 * hit it is given.
 */
public class Tracker {
	private static final String TAG = "Analytics";

	/**
	 * Only logs; the Analytics tracker queues the hit to be sent.
	 */
	public void send(Map<String, String> hit) {
		Log.i(TAG, "hit " + hit);
	}
}
