/*
 * Builds analytics hits as ordered string maps and sends them through one Tracker, which is
 * created lazily on first use and shared by every method. Screen views carry a type and a screen
 * name; events carry category, action and label, plus an optional value.
 */
package pt.pelbelix.exames.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.Tracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends screen views and events (names in GAN) to the analytics tracker. May be called from any
 * thread; the activity is not used.
 */
public class UtilAnalytics {

	private static Tracker tracker;

	/**
	 * Synchronized, so two threads calling at once cannot each create their own Tracker; every
	 * send path reaches the tracker only through here.
	 */
	private static synchronized Tracker getTracker() {
		if (tracker == null)
			tracker = new Tracker();
		return tracker;
	}

	public static void sendScreenView(Activity activity, String screenName) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("type", "screenview");
		hit.put("screen", screenName);
		getTracker().send(hit);
	}

	public static void sendEvent(Activity activity, String category, String action, String label) {
		getTracker().send(buildEvent(category, action, label));
	}

	public static void sendEvent(Activity activity, String category, String action, String label, long value) {
		Map<String, String> hit = buildEvent(category, action, label);
		// The long value is sent as its decimal string, for example 42 becomes "42".
		hit.put("value", String.valueOf(value));
		getTracker().send(hit);
	}

	private static Map<String, String> buildEvent(String category, String action, String label) {
		// LinkedHashMap keeps insertion order, so "type" always comes first in the hit.
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("type", "event");
		hit.put("category", category);
		hit.put("action", action);
		hit.put("label", label);
		return hit;
	}
}
