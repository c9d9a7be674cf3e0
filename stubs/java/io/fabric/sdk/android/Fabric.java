package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the Fabric SDK, which no registry serves: with() only logs the kits it is given.
 */
public class Fabric {

	/**
	 * Starts no kit and returns nothing; Fabric.with starts each kit and returns the Fabric
	 * instance.
	 */
	public static void with(Context context, Object... kits) {
		Log.i("Fabric", "with " + Arrays.toString(kits));
	}
}
