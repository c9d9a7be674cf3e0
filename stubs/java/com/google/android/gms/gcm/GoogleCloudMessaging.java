package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for Google Cloud Messaging (Play services), which no registry serves: registration
 * always fails, as it does on a device without Play services.
 */
public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/**
	 * Always throws; GCM returns a registration id when the device can register.
	 */
	public String register(String senderId) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}
