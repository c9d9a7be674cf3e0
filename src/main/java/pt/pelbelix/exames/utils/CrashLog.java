/*
 * Wraps Android's Log so that every message goes out under the one APP_NAME tag, prefixed with the
 * tag given at build time, for example "IndicatorHelper - setState() - pos: 2 state: 1".
 */
package pt.pelbelix.exames.utils;

import android.util.Log;

public class CrashLog {

    public static final String APP_NAME = "PortoEditoraApp";

    private String classTag;

    public CrashLog(String classTag) {
        this.classTag = classTag;
    }

    public static CrashLog build(String classTag) {
        return new CrashLog(classTag);
    }

    public void i(String msg) {
        Log.i(APP_NAME, prepClassTag() + msg);
    }

    public void e(String msg) {
        Log.e(APP_NAME, prepClassTag() + msg);
    }

    public String prepClassTag() {
        return classTag + " - ";
    }

    /**
     * Logs at error level and returns the same prefixed text, so callers can put it in the
     * exception they send to Crashlytics.
     */
    public String buildCrashlyticsMsg(String msg) {
        String finalMsg = classTag + " - " + msg;
        Log.e(APP_NAME, finalMsg);
        return finalMsg;
    }
}
