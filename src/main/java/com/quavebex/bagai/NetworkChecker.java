/*
 * Reports whether a network is connected by asking ConnectivityManager through the context that
 * init stores, so init must run before isAvailable.
 */
package com.quavebex.bagai;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether a network is connected. AudioCacheService.onCreate hands it the application context.
 */
public class NetworkChecker {
	private static Context appContext;

	static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public static boolean isAvailable() {
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network yields null, which counts as unavailable.
		return info != null && info.isConnected();
	}
}
