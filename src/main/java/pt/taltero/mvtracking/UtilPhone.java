package pt.taltero.mvtracking;

import android.content.Context;
import android.os.Build;

/**
 * Dados do telefone e da app; nunca devolvem null.
 */
public class UtilPhone {

    /** versionName da app, ou "" se não for possível obtê-lo. */
    public static String getAppVersion(Context c) {
        try {
            String v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            // versionName can be left unset in the manifest, hence the null check.
            return v != null ? v : "";
        } catch (Exception e) {
            return "";
        }
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "";
    }

    public static String getDeviceName() {
        // For example, manufacturer "M" and model "X1" give "M X1".
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
