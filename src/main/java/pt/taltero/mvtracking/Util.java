/*
 * Keeps the library's registration state (user app id, push registration id, device token, saved
 * app and OS versions) in the app's default shared preferences, and builds the registration
 * request for the backend. getURL in MVTracking picks between getRegisterUser1stTime for a device
 * with no user app id and doAppAndOSVerifications for a known one. Each returns a map from
 * hashToSaveUserVars holding the request "url" and the values to store. register_user sends that
 * url, adds the server's app_user_id to the map and passes it to saveUserVars. Getters return a
 * fixed default when a key was never written.
 */
package pt.taltero.mvtracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

public class Util {

    /**
     * Every getter and setter here uses this one default preferences store, so these keys sit
     * beside any other settings the app keeps there.
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    public static String getSavedAppVersion(Context context) {
        return getGCMPreferences(context).getString("app_version", "");
    }
    /**
     * The default "0" means no user app id; isUserRegistered and the callers compare against this
     * exact string.
     */
    public static String getUserAppId(Context context) {
        return getGCMPreferences(context).getString("app_user_id", "0");
    }

    public static String getRegId(Context context) {
        return getGCMPreferences(context).getString("user_reg_id", "");
    }

    public static void setRegId(Context context, String reg_id) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_reg_id", reg_id);
        editor.commit();
    }

    /**
     * After this, getRegId returns "0" rather than its empty default, while app_user_id and the
     * saved versions stay as they were.
     */
    public static void resetSavedVars(Context c) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_reg_id", "0");
        editor.putString("user_device_token", "");
        editor.commit();
    }

    public static boolean isUserRegistered(Context context) {
        return !(getUserAppId(context).equals("0"));
    }


    /* *************************************************************************************
     * *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */

    private static boolean isAppVersionTheSame(Context c) {

        String versionName = UtilPhone.getAppVersion(c);

        // The saved version defaults to "", so before anything is saved this comparison fails
        // unless the version name itself is empty.
        if (versionName.equals( getSavedAppVersion(c) ) ) {
            return true;
        } else {
            return false;
        }
    }
    public static String getOSVersion(Context context) {
        return getGCMPreferences(context).getString("os_version", "");
    }

    private static boolean isOSVersionTheSame(Context c) {

        String os = UtilPhone.getOSVersion();

        if (os.equals( getOSVersion(c) ) ) {
            return true;
        } else {
            return false;
        }
    }

    /* *************************************************************************************
     * *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */


    public static void saveUserVars(Context context, HashMap<String, String> data) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String app_user_id = data.get("app_user_id");
        Log.i("mvtracking", "user_app_id1.5: " + app_user_id);

        // Nothing is written without an app id, so a map from the unchanged-versions branch, which
        // carries a null id, saves only after a caller puts the server's id into it.
        if (app_user_id != null) {

            String appVersion = data.get("app_version");
            String osVersion = data.get("os_version");

            String userDeviceToken = data.get("user_device_token");

            SharedPreferences.Editor editor = prefs.edit();

            // A null version keeps the stored value, so a branch that detected only one change
            // leaves the other saved version untouched.
            if (osVersion == null)
                osVersion = getOSVersion(context);

            if (appVersion == null)
                appVersion = getSavedAppVersion(context);

            editor.putString("app_user_id", app_user_id);
            editor.putString("app_version", appVersion);
            editor.putString("os_version", osVersion);

            editor.putString("user_device_token", userDeviceToken);

            editor.commit();
        }

    }

    public static HashMap<String, String> hashToSaveUserVars(Context context,
                                                             String app_user_id,
                                                             String appVersion,
                                                             String osVersion,
                                                             String userDeviceToken,
                                                             String url) {

        HashMap<String, String> vals = new HashMap<>();

        // The same fallback as saveUserVars, so the map already holds the values that will later
        // be written.
        if (osVersion == null) {
            osVersion = getOSVersion(context);
        }

        if (appVersion == null) {
            appVersion = getSavedAppVersion(context);
        }

        vals.put("app_user_id", app_user_id);
        vals.put("app_version", appVersion);
        vals.put("os_version", osVersion);

        vals.put("user_device_token", userDeviceToken);

        // esta variavel aqui nao deve ser rectificada
        vals.put("url", url);

        return vals;
    }

    /* *************************************************************************************
     * *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */

    public static HashMap<String, String> doAppAndOSVerifications(Context c, String base_url) {
        String url = "";
        HashMap<String, String> map = null;

        String user_app_id = getUserAppId(c);
        String appVersion = null, osVersion = null, userDeviceToken = "";

        // current app version same as the one saved
        if ( isAppVersionTheSame(c) && isOSVersionTheSame(c) ) {
            // Both versions match what was saved, so the request is a plain check-in for the known
            // user.
            url = base_url + "?registered=1&app_user_id=" + user_app_id;
            // Cleared only after the URL is built; the map's null id makes saveUserVars skip
            // storing unless the server's id is added.
            user_app_id = null;

            map = hashToSaveUserVars(c, user_app_id, appVersion, osVersion, null, url);
        }

        // app version is different
        else if ( !isAppVersionTheSame(c) ) {

            // The app version is checked before the OS, so when both changed only this branch runs
            // and the map carries the saved OS version. Example: saved "1.2", current "1.3", user
            // 42 gives base_url?registered=2&app_user_id=42&app_version=1.3.
            appVersion = UtilPhone.getAppVersion(c);

            url = base_url + "?registered=2&app_user_id=" + user_app_id + "&app_version=" + appVersion;

            map = hashToSaveUserVars(c, user_app_id, appVersion, osVersion, userDeviceToken, url);
        }

        // mesma versao de app, mas o SO mudou de versao
        else if ( !isOSVersionTheSame(c) ) {

            // Reached only when the app version matches and the OS differs; the new OS version
            // goes into the map, but the URL carries only the user id.
            osVersion = UtilPhone.getOSVersion();

            url = base_url + "?registered=1&app_user_id=" + user_app_id;

            map = hashToSaveUserVars(c, user_app_id, appVersion, osVersion, userDeviceToken, url);
        }

        return map;
    }


    /* *************************************************************************************
     * *************************************************************************************
     * *************************************************************************************
     * ************************************************************************************* */
    public static String escape(String urlToEncode) {
        String result = "";

        try {
            URL url = new URL(urlToEncode);
            // The multi-argument URI constructor quotes characters illegal in each part, so a
            // device name like "My Phone" reaches the server as "My%20Phone".
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            result = uri.toURL().toString();

        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // A string that fails to parse as a URL yields "" instead of an exception.
        return result;
    }

    public static HashMap<String, String> getRegisterUser1stTime(Context c, String base_url) {

        String deviceId = Settings.Secure.getString(
                c.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // A null ANDROID_ID becomes "", so the query still has a device_id parameter with an empty
        // value.
        if (deviceId == null)
            deviceId = "";

        String deviceName = UtilPhone.getDeviceName();
        String model = android.os.Build.MODEL;
        String os_version = UtilPhone.getOSVersion();
        String app_version = UtilPhone.getAppVersion(c);

        String url = "";
        url = base_url + "?registered=0&device_id=" + deviceId + "&name=" + deviceName + "&model="
                + model + "&os_name=Android&os_version=" + os_version + "&app_version=" + app_version;

        url = escape(url);
        String userDeviceToken = "";

        // The app id is "" rather than null, so saveUserVars would store it as is; register_user
        // replaces it with the id the server returns before saving.
        return hashToSaveUserVars(c, "", app_version, os_version, userDeviceToken, url);
    }

}
