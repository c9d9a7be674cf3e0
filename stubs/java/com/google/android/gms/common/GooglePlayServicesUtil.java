package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Google Play services availability check, which no registry serves: Play
 * services are never present here.
 */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// A fixed result; Play services gives SUCCESS where they are installed and current.
		return ConnectionResult.SERVICE_MISSING;
	}
}
