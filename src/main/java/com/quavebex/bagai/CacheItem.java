package com.quavebex.bagai;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the cached copy of a track (a file under the cache directory),
 * its download or playing status and the position playback resumes from.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Download states and, for the item being played, the player's state. */
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public Status status = Status.NONE;
	/** True while fileName holds the whole downloaded track. */
	public boolean cached;
	/** Name of the cached copy in the cache directory, "" when none. */
	public String fileName = "";
	public int size;
	/** Milliseconds playback resumes from. */
	public int savedPosition;

	/** The shared item reported for a key the map does not hold; never change it. */
	public static CacheItem empty() {
		return EMPTY;
	}
}
