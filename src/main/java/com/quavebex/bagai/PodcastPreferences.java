package com.quavebex.bagai;

import android.content.Context;

/**
 * Player settings.
 */
public class PodcastPreferences {
	/**
	 * STREAM is the only player type.
	 */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
