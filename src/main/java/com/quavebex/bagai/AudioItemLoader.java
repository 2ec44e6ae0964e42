package com.quavebex.bagai;

/**
 * Loader of a track's stream status; only its listener type is used.
 */
public class AudioItemLoader {
	/**
	 * Gets the loaded status, or an error message with its code.
	 */
	public interface ItemLoadListener {
		void onLoaded(AudioLoadResult result);

		void onError(String message, int code);
	}
}
