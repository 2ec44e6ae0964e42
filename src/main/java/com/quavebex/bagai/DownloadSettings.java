package com.quavebex.bagai;

/**
 * Whether queued downloads may start now: the app has no download setting of its own, so that is
 * whenever a network is connected.
 */
public class DownloadSettings {
	public static boolean isDownloadAllowed() {
		return NetworkChecker.isAvailable();
	}
}
