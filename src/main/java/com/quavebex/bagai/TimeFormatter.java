package com.quavebex.bagai;

/**
 * Formats playback times.
 */
public class TimeFormatter {
	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Example: 61000 gives "1:01".
	 */
	public static String format(int ms) {
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
