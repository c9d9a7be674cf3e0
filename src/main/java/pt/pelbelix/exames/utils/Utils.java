/*
 * Static helpers shared by the app's screens: they inflate a background, reach the sliding
 * navigation drawer through MainActivity and the fragment in R.id.menu_frame, read the logged
 * user, pack and tokens from the settings table, and build the logout and login navigation. The
 * logout methods only stop work: they post a stop event for downloads through EventBus and stop
 * the user state thread. The navigation helpers that restart the screen stack are separate and
 * stop nothing themselves. Every settings read opens and closes its own helper, so no database
 * handle is kept between calls. The remaining methods format results, dates and MD5 hashes and
 * split long strings for logcat.
 */
package pt.pelbelix.exames.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import pt.pelbelix.exames.PEApp;
import pt.pelbelix.exames.R;
import pt.pelbelix.exames.activities.LoginActivity;
import pt.pelbelix.exames.activities.LogoutActivity;
import pt.pelbelix.exames.activities.MainActivity;
import pt.pelbelix.exames.datahelper.sqlitehelper.SettingSQLiteHelper;
import pt.pelbelix.exames.datahelper.sqlitehelper.UserSH;
import pt.pelbelix.exames.eventbus.StopDownloadThreadsEvent;
import pt.pelbelix.exames.fragments.NavDrawerFragment;
import pt.pelbelix.exames.models.User;
import pt.pelbelix.exames.models.utils.CurrentUserPack;
import pt.taltero.lib.util.Log;
import pt.taltero.lib.util.views.ViewInitializer;

public class Utils {
	private static final String TAG = "Utils - ";
	/**
	 * Used by every static method here and by getAppVersion; buildCrashlyticsMsg on it formats the
	 * text that is passed to Crashlytics.logException.
	 */
	private static CrashLog log = CrashLog.build(Utils.class.getSimpleName());

	// Background

	public static void inflateBackgroundImageOnly(Context appContext, View rootView, FrameLayout flBackground) {
        Log.i(TAG + "inflateBackgroundImageOnly()");

		LayoutInflater inflater = (LayoutInflater)appContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.background, flBackground, true);

		ViewInitializer vInit = new ViewInitializer(rootView);
        ImageView ivPortoEditora = (ImageView)vInit.get(R.id.iv_porto_editora);
        ImageView ivPelbeLix = (ImageView)vInit.get(R.id.iv_escola_virtual);

        // Only the background layout itself stays visible, because both image views found in it
        // are hidden right after inflation.
        ivPortoEditora.setVisibility(View.GONE);
        ivPelbeLix.setVisibility(View.GONE);

	}


	// Navigation Drawer

	public static void setSelectedGeneralRow(FragmentActivity fragActivity, int rowType) {
		// The cast is unchecked, so the fragment in R.id.menu_frame must be a NavDrawerFragment;
		// any other type throws ClassCastException, and an empty frame gives a null f and a
		// NullPointerException on the next line.
		NavDrawerFragment f = (NavDrawerFragment) fragActivity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		f.setSelectedGeneralRow(rowType);
	}

	public static NavDrawerFragment getNavDrawerFragment(FragmentActivity fragActivity) {
		return (NavDrawerFragment) fragActivity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
	}

	public static ListView getNavDrawerListView(FragmentActivity fragActivity) {
		// The fragment in menu_frame must be a ListFragment whose view has already been created,
		// because getListView reads that view.
		ListFragment f = (ListFragment) fragActivity.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		return f.getListView();
	}

	public static void toggleNavDrawer(Activity activity) {
		// The drawer helpers all assume the activity is a MainActivity and throws
		// ClassCastException otherwise; the drawer is the SlidingMenu that MainActivity owns.
		MainActivity mainAct = (MainActivity) activity;
		SlidingMenu sm = mainAct.getSlidingMenu();
		sm.toggle();
	}


	public static SlidingMenu getNavDrawer(Activity activity) {
		MainActivity mainAct = (MainActivity) activity;
		return mainAct.getSlidingMenu();
	}

	public static void enableNavigationDrawer(Activity activity, boolean enabled) {
		MainActivity mainAct = (MainActivity) activity;
		SlidingMenu sm = mainAct.getSlidingMenu();
		// Passing false turns off the drawer's sliding, passing true turns it back on.
		sm.setSlidingEnabled(enabled);
	}

	public static void homeButtonClicked(FragmentActivity fragActivity) {

		FragmentManager fm = fragActivity.getSupportFragmentManager();

		// An empty back stack means no fragment transaction sits on top, so the home button opens
		// or closes the drawer; otherwise it behaves like back and pops only the latest entry.
		if(fm.getBackStackEntryCount() == 0) {
			// This is the Home Page, show Menu
			toggleNavDrawer(fragActivity);
		}
		else { 
			// Remove current fragment
			fm.popBackStack();
		}

	}


	// Resources

	public static int getColor(Context appContext, int colorId) {
		// Resolves the color without a theme; an unknown id throws Resources.NotFoundException.
		return appContext.getResources().getColor(colorId);
	}


	// Toasts

	public static void showNoConnectionToast(Context actContext) {
        String text = "N\u00e3o \u00e9 poss\u00edvel obter liga\u00e7\u00e3o ao servidor. Verifique a sua liga\u00e7\u00e3o \u00e0 Internet.";
		int duration = Toast.LENGTH_SHORT;
		Toast.makeText(actContext, text, duration).show();
	}

	// Logout method
	
	public static void logout(Application app, Context appContext) {
		// Full logout: it stops the threads and then sends the user state, but leaves the settings
		// table untouched, so the logged user and tokens stay stored.
		logoutInternal(app, appContext, true);
	}
	
	public static void logoutDontSendUserState(Application app, Context appContext) {
		// Stops the same threads without sending user state, then empties the settings table that
		// supplies logged_user, current_pack, current_token and keycloak_token to the getters
		// below.
		logoutInternal(app, appContext, false);

        // clear all settings
        log.i("logoutDontSendUserState() - clearing all settings");
        SettingSQLiteHelper settingHelper = new SettingSQLiteHelper(appContext);
        settingHelper.open();
        settingHelper.truncateTable();
        settingHelper.close();
	}


	/**
	 * Order matters: downloads are told to stop first, the user state thread is stopped next, and
	 * the one-off sync starts only after both, and only when sendUserState is true.
	 */
	private static void logoutInternal(Application app, Context appContext, boolean sendUserState) {

        log.i("logoutInternal() - sendUserState: " + sendUserState);

        // stop all download threads
        EventBus.getDefault().post(new StopDownloadThreadsEvent());

        // stop user state thread
        log.i("logoutInternal() - stopping user state thread");
        // app must be the PEApp instance, which owns the user state thread; any other Application
        // throws ClassCastException here.
        PEApp peApp = (PEApp)app;
        peApp.stopUserStateThread();

        // send user state
        if(sendUserState) {
            log.i("logoutInternal() - sending user state");
            UserStateSync.startSyncOnNewThreadLogout(appContext);
        }
	}

	public static void goToLoginActivityClearBackstack(Activity activity) {
        // The message is empty because no dialog is shown; with showLogoutDialog false,
        // FROM_LOGOUT becomes true.
        goToLoginActivityClearBackstackInternal(activity, false, "");
	}

    public static void goToLoginActShowLogoutDialog(Activity activity, String logoutMsg) {
        goToLoginActivityClearBackstackInternal(activity, true, logoutMsg);
    }

    /**
     * Both login entry points end here. For example goToLoginActShowLogoutDialog(a, msg) puts
     * showLogoutDialog true, logoutMsg msg and FROM_LOGOUT false, while
     * goToLoginActivityClearBackstack puts false, "" and true; FROM_INSIDE is true in both cases.
     */
    private static void goToLoginActivityClearBackstackInternal(Activity activity, boolean showLogoutDialog, String logoutMsg) {

        Intent intent = new Intent(activity, LoginActivity.class);

        // create bundle with info to show logout dialog or not
        intent.putExtra("showLogoutDialog", showLogoutDialog);
        intent.putExtra("logoutMsg", logoutMsg);
        // FROM_LOGOUT sends LoginActivity on to LogoutActivity, so it is left out when the dialog must stay.
        intent.putExtra("FROM_LOGOUT", !showLogoutDialog);
        intent.putExtra("FROM_INSIDE", true);

		// CLEAR_TOP removes activities above an existing LoginActivity in the task, and NEW_TASK
		// lets the start work from any context. finish then closes the calling activity so it is
		// not left behind the login screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Uses the same flag pair and finish as the login path, but without any extras.
	 */
	public static void goToLogoutActivityClearBackstack(Activity activity) {
		Intent intent = new Intent(activity, LogoutActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	
	// Folder getters
	
	public static File getResourcesFolder(Context appContext) {
		// Both folders sit under the app's private files directory and are only built as File
		// objects here; nothing creates them on disk.
		return new File(appContext.getFilesDir().getAbsolutePath() + "/resources");
	}
	
	public static File getTempFolder(Context appContext) {
		return new File(appContext.getFilesDir().getAbsolutePath() + "/temp");
	}
	
	/**
	 * Deletes only the direct children. A child that is itself a non-empty directory fails
	 * File.delete and stays, and dir itself is kept. A dir that is not a directory is left as it
	 * is, and the results of delete are ignored.
	 */
	public static void deleteAllFiles(File dir) {
        log.i("deleteAllFiles() - dir: " + dir.getAbsolutePath());
	    if (dir.isDirectory()) { 
	        String[] children = dir.list(); 
	        for (int i = 0; i < children.length; i++) { 
	            File child = new File(dir, children[i]);
	            child.delete();  
	        } 
	    } 
	    return; 
	}
	
	
	// Getters
	
	public static User getCurrentUser(Context appContext) {
		// Two lookups in sequence: the logged_user setting gives the id, then UserSH loads the
		// User for that id. Each helper is closed before the next one is opened.
		SettingSQLiteHelper settingHelper = new SettingSQLiteHelper(appContext);
		settingHelper.open();
		String userId = settingHelper.getSettingValue("logged_user");
		settingHelper.close();

		UserSH userSH = new UserSH(appContext);
		userSH.open();
		User user = userSH.getUser(userId);
		userSH.close();
		
		return user;
		
	}
	
	/**
	 * Reads both ids during one open of the settings helper and wraps them without loading the
	 * User or the pack themselves.
	 */
	public static CurrentUserPack getCurrentUserPack(Context appContext) {
		SettingSQLiteHelper settingHelper = new SettingSQLiteHelper(appContext);
		settingHelper.open();
		String userId = settingHelper.getSettingValue("logged_user");
		String packId = settingHelper.getSettingValue("current_pack");
		settingHelper.close();

		return new CurrentUserPack(userId, packId);
	}

	/**
	 * current_token and keycloak_token are separate settings, so each token getter opens the
	 * helper for a single read.
	 */
	public static String getToken(Context appContext) {
		SettingSQLiteHelper settingHelper = new SettingSQLiteHelper(appContext);
		settingHelper.open();
		String token = settingHelper.getSettingValue("current_token");
		settingHelper.close();
		return token;
	}

	public static String getKeyCloakToken(Context appContext) {
		SettingSQLiteHelper settingHelper = new SettingSQLiteHelper(appContext);
		settingHelper.open();
		String token = settingHelper.getSettingValue("keycloak_token");
		settingHelper.close();
		return token;
	}


	// Result Stuff

	public static String formatResult(int evalType, int value) {
		String res;
		// evalType 1 means points stored in tenths. Dividing by 10.f keeps the fraction, so 125
		// becomes 12.5 and rounds to 13, and 129 rounds to 13 where integer division would give
		// 12. Any other evalType, including the -1 from convertEvalTypeStrToInt, is shown as a
		// percentage, so 75 gives 75%.
		if (evalType == 1) {
            // POINTS
            float fv = value / 10.f;
            res = "" + Math.round(fv);
        } else {
            // PERCENTAGE
            res = value + "%";
		}

		return res;
	}
	
	public static void showOkDialog(Context actContext, String title, String message, String ok) {

		// The listener only dismisses the dialog; nothing else reacts to the button.
		DialogInterface.OnClickListener okButtonClicked =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				};


		// actContext has to be an Activity context, because an AlertDialog needs a window to
		// attach to.
		AlertDialog.Builder builder = new AlertDialog.Builder(actContext);
		builder.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", okButtonClicked);
		builder.show();
	}
	
	public static void startCrashlytics(Context actContext) {
		// Fabric.with sets up the Crashlytics kit that the Crashlytics.logException calls in this
		// file and in WidgetReplacer report through.
		Fabric.with(actContext, new Crashlytics());
	}


	/**
	 * createdOn is a Unix time in seconds held as text, so 86400 becomes 86400000 ms before the
	 * Date is built. The day is formatted in the device's default time zone, and non-numeric text
	 * throws NumberFormatException.
	 */
	public static String getHistoryFormattedDate(String createdOn) {
		// multiply by 1000 to make it java compatible
		long createdOnLong = Long.parseLong(createdOn) * 1000;
		
		Date date = new Date(createdOnLong);
		
	    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	    return sdf.format(date);
		
	}

	/**
	 * The comparison is against this exact moment minus seven days, not the start of that day. A
	 * value 6 days 23 hours old gives true, and one 7 days 1 hour old gives false.
	 */
	public static boolean dateInLast7Days(String createdOn) {
		// multiply by 1000 to make it java compatible
		long createdOnLong = Long.parseLong(createdOn) * 1000;

		Date date = new Date(createdOnLong);

	    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	    sdf.setLenient(false);

		// get current date (in time)
		Calendar currentDateBefore7Days = Calendar.getInstance();
		currentDateBefore7Days.add(Calendar.DAY_OF_YEAR, -7);

		return date.after(currentDateBefore7Days.getTime());
	}
	
	public static long getCurrentTime() {
		return System.currentTimeMillis();
	}


	public static String getDeviceId(Context appContext) {
		// Reads the platform's ANDROID_ID from secure settings; appContext only supplies the
		// content resolver.
		return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getDeviceName(Context appContext) {
		// appContext is not read; the manufacturer and model build constants are joined by a
		// single space.
		return Build.MANUFACTURER + " " + Build.MODEL;
	}


	/**
	 * Unlike the other helpers this is an instance method, so it needs a Utils object. Flags 0
	 * asks for no optional PackageInfo fields. A missing package is printed and reported, and the
	 * method then returns null.
	 */
	public PackageInfo getAppVersion(Context appContext) {

		PackageManager packageManager = appContext.getPackageManager();
		String packageName = appContext.getPackageName();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(packageName,0);
		}
		catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            String msg = "getAppVersion() - ERROR, exception caught. Exception: " + e.toString();
            Crashlytics.logException(new Exception(log.buildCrashlyticsMsg(msg)));
		}

        return packageInfo;
    }


    /**
     * Each byte is masked with 0xFF so negative bytes format as two hex digits instead of a
     * sign-extended int, and %02x keeps leading zeros. Byte 0x0A gives 0a and byte -1 gives ff, so
     * the 16 bytes always make 32 characters. getBytes uses the platform default charset, and a
     * null message throws NullPointerException.
     */
    public static String md5(String message) {

        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");

            digest.update(message.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (byte aMessageDigest : messageDigest) {
                hexString.append(String.format("%02x", 0xFF & aMessageDigest));
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            log.e("md5() - ERROR, NoSuchAlgorithmException was launched. Will return null.");
        }

        // Reached only when MD5 is unavailable, so callers get null instead of an exception.
        return null;
    }

	/**
	 * Splits the text into 1000-character pieces logged under the tag ExamesLog, because logcat
	 * cuts off very long entries. For example, 2500 characters give splits 2 and the pieces
	 * 0-1000, 1000-2000 and 2000-2500. The log parameter only writes the header line.
	 */
	public static void showLongString(CrashLog log, String longString) {

        log.i("showLongString() - ");
		int maxLogSize = 1000;
		int splits = longString.length() / maxLogSize;

		for (int i = 0; i <= splits; i++) {
			int start = i * maxLogSize;
			int end = start + maxLogSize;
			if(end > longString.length()) {
				end = longString.length();
			}

			android.util.Log.i("ExamesLog", longString.substring(start, end));
		}
	}

    /**
     * Uses the same chunking as the overload above, without the header line.
     */
    public static void showLongString(String longString) {

        int maxLogSize = 1000;
        int splits = longString.length() / maxLogSize;

        for (int i = 0; i <= splits; i++) {
            int start = i * maxLogSize;
            int end = start + maxLogSize;
            if(end > longString.length()) {
                end = longString.length();
            }

            android.util.Log.i("ExamesLog", longString.substring(start, end));
        }
    }

    /**
     * Logs the file one line at a time through the class CrashLog. A missing file shows up as
     * FileNotFoundException, which is caught with the other IOExceptions, so nothing reaches the
     * caller.
     */
    public static void showFileContents(String filePath) {

        File file = new File(filePath);

        log.i("showFileContents() - Reading file in path: " + filePath);
        BufferedReader br;

        try {
            br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                log.i(line);
            }
            br.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            log.e("showFileContents() - ERROR, an exception occured: " + e.toString());
        }
    }

	public static String calculateMD5(File updateFile) {

		// Each failing stage (getting the digest, opening the file, reading it) is reported to
		// Crashlytics and gives null, so callers only tell a hash string apart from null.
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
            String msg = "calculateMD5() - Exception while getting digest: " + e.toString();
            Crashlytics.logException(new Throwable(log.buildCrashlyticsMsg(msg)));
			return null;
		}

		InputStream is;
		try {
			is = new FileInputStream(updateFile);
		}
		catch (FileNotFoundException e) {
            String msg = "calculateMD5() - Exception while getting FileInputStream: " + e.toString();
            Crashlytics.logException(new Throwable(log.buildCrashlyticsMsg(msg)));
			return null;
		}

		// Reads in 8 KB chunks so the whole file is never held in memory; the loop stops when read
		// returns -1 at end of file.
		byte[] buffer = new byte[8192];
		int read;
		try { 
			while( (read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			// Signum 1 keeps the 16 bytes positive. toString(16) drops leading zeros, so a digest
			// that starts with byte 0x00 gives 30 hex digits, and the %32s padding, with spaces
			// turned into zeros, restores them to 32.
			BigInteger bigInt = new BigInteger(1, md5sum);
			String output = bigInt.toString(16);
			// Fill to 32 chars
			output = String.format("%32s", output).replace(' ', '0');
			return output;
		}

		catch (IOException e) {
            String msg = "calculateMD5() - Unable to process file for MD5 exception: " + e.toString();
            Crashlytics.logException(new Throwable(log.buildCrashlyticsMsg(msg)));
		}
        finally {
			try {
				// The finally block also runs on success, so the stream is closed before the hash
				// returned inside try reaches the caller.
				is.close();
			}
			catch (IOException e) {
                String msg = "calculateMD5() - Exception on closing MD5 input stream: " + e.toString();
                Crashlytics.logException(new Throwable(log.buildCrashlyticsMsg(msg)));
			}
		}

		return null;

	}

	/**
	 * Dividing by 1000.0 lets Math.round see the fraction: 1499 ms gives 1 and 1500 ms gives 2,
	 * where integer division would give 1 for both.
	 */
	public static String getTimestampInSeconds(long timestampMs) {
		// Rounds to the nearest second.
		return "" + Math.round(timestampMs / 1000.0);
	}
	
	/**
	 * Uses the same 0/1 mapping as convertEvalTypeStrToInt. Any other int gives NO TYPE, which
	 * that method maps back to -1.
	 */
	public static String convertEvalTypeIntToStr(int evalTypeInt) {

		String evalTypeStr = "NO TYPE";

		if (evalTypeInt == 0) {
            evalTypeStr = "PERCENTAGE"; 
        } else if (evalTypeInt == 1) {
            evalTypeStr = "POINTS";
        }

		return evalTypeStr;
	}

	/**
	 * Matching is exact through equals, so null or any other string, including a different case
	 * such as points, gives -1.
	 */
	public static int convertEvalTypeStrToInt(String evalTypeStr) {

		int evalTypeInt = -1;

		if(evalTypeStr != null) {
            if (evalTypeStr.equals("POINTS")) {
                evalTypeInt = 1;
            } else if (evalTypeStr.equals("PERCENTAGE")) {
                evalTypeInt = 0;
            }
        }

		return evalTypeInt;
	}

	public static boolean isValidEvalTypeStr(String evalTypeStr) {

		// Only the exact strings POINTS and PERCENTAGE are valid; NO TYPE and null are not.
		int evalTypeInt = convertEvalTypeStrToInt(evalTypeStr);
		if(evalTypeInt == -1) {
			return false;
		}

		return true;
	}

}
