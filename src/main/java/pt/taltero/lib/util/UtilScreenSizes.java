package pt.taltero.lib.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class UtilScreenSizes {

	private static final String TAG = "UtilScreenSizes";		
	
	private static final int SCREEN_PHONE = 0;
	private static final int SCREEN_TABLET_7 = 1;
	private static final int SCREEN_TABLET_10 = 2;


	/**
	 * Returns if device is a tablet.
	 * It is considered a tablet for displays with at least 600dp
	 * 
	 * @param appContext
	 * @return
	 */
	public static boolean isTablet(Context appContext){
		int screenSizeCode = getScreenSizeCode(appContext);

		return (screenSizeCode != SCREEN_PHONE);
	}


	/**
	 * Returns one of:
	 * SCREEN_PHONE, SCREEN_TABLET_7, SCREEN_TABLET_10
	 */
	private static int getScreenSizeCode(Context appContext){
		DisplayMetrics metrics = 
				appContext.getResources().getDisplayMetrics();

		int widthPixels = metrics.widthPixels;
		int heightPixels = metrics.heightPixels;
		float scaleFactor = metrics.density;

		// Example: 1080 px at density 3.0 gives 360 dp.
		float widthDp = widthPixels / scaleFactor;
		float heightDp = heightPixels / scaleFactor;

		Log.i(TAG, "getScreenSizeCode() - widthDp = " + widthDp  );

		// The shorter side is used, so rotation doesn't change the result.
		float smallestWidth = Math.min(widthDp, heightDp);

		float xlargeSize = 720;
		float largeSize = 600;				

		// 720 dp or more gives SCREEN_TABLET_10, 600 to 719 gives SCREEN_TABLET_7, and anything
		// else gives SCREEN_PHONE.
		return (smallestWidth >= xlargeSize)? SCREEN_TABLET_10: (smallestWidth >= largeSize)? SCREEN_TABLET_7: SCREEN_PHONE;	
	}

}
