package com.quavebex.bagai;

/**
 * Gets a track's info once loaded; null when there is none.
 */
public interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo info);
}
