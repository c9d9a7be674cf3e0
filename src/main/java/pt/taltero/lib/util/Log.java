package pt.taltero.lib.util;

/**
 * Static logging over android.util.Log, used only while LOG is true.
 * One-argument forms log under TAG; in the others the class tag goes before the message, as in Show.
 */
public class Log {

	/**
	 * Checked on every call, so setting it false silences every form, including the ones that add
	 * a class tag.
	 */
	public static boolean LOG = true;
	public static String TAG = "TalteroLib";

	public static void i(String msg) {
		if (LOG) android.util.Log.i(TAG, msg);
	}

	public static void w(String msg) {
		if (LOG) android.util.Log.w(TAG, msg);
	}

	public static void e(String msg) {
		if (LOG) android.util.Log.e(TAG, msg);
	}

	/**
	 * Logs "classTag - msg" under TAG. For example, ("Net", "up") logs "Net - up".
	 */
	public static void i(String classTag, String msg) {
		i(classTag + " - " + msg);
	}

	public static void d(String classTag, String msg) {
		if (LOG) android.util.Log.d(TAG, classTag + " - " + msg);
	}

	public static void w(String classTag, String msg) {
		w(classTag + " - " + msg);
	}

	public static void e(String classTag, String msg) {
		e(classTag + " - " + msg);
	}

	public static void e(String classTag, String msg, Throwable tr) {
		if (LOG) android.util.Log.e(TAG, classTag + " - " + msg, tr);
	}
}
