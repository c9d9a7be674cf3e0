package pt.pelbelix.exames;

import android.app.Application;
import android.content.Context;

import pt.pelbelix.exames.threads.UserStateThread;
import pt.taltero.mvtracking.MVTracking;

/**
 * The application. Reads the back-end base URL (setting server_url) once, sends screens and
 * actions to the tracking service and runs the user state thread.
 */
public class PEApp extends Application {

	/**
	 * Null until onCreate runs. Every URL built below depends on it.
	 */
	private static String serverUrl;

	@Override
	public void onCreate() {
		super.onCreate();
		serverUrl = getString(R.string.server_url);
	}

	/** Base URL of the back-end, ending in "/". */
	public static String getServerUrl() {
		return serverUrl;
	}

	/** MVTracking derives its other URLs from this one by replacing "trackRegisterUser". */
	public static String getMVTrackingRegister() {
		return serverUrl + "mvtracking/trackRegisterUser";
	}

	private static String getMVTrackingTracks() {
		return serverUrl + "mvtracking/track";
	}

	public static void trackScreen(Context appContext, String screen) {
		MVTracking.getInstance(appContext).track_screen(appContext, getMVTrackingTracks(), screen);
	}

	public static void trackAction(Context appContext, String category, String action, String label) {
		// track_action takes action before category, the reverse of this method's parameters.
		MVTracking.getInstance(appContext).track_action(appContext, getMVTrackingTracks(), action, category, label);
	}

	public static void trackAction(Context appContext, String category, String action, String label, String value) {
		MVTracking.getInstance(appContext).track_action(appContext, getMVTrackingTracks(), action, category, label, value);
	}

	/** Called each time the dashboard is created, so a running thread is left alone. */
	public void startUserStateThread() {
		// The flag is set before the thread starts, so a second call returns here.
		if (UserStateThread.isRunning) return;
		UserStateThread.isRunning = true;
		new Thread(new UserStateThread("PEApp")).start();
	}

	public void stopUserStateThread() {
		// Only clears the flag. The thread is not interrupted.
		UserStateThread.isRunning = false;
	}
}
