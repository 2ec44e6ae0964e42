package com.quavebex.bagai;

import android.app.PendingIntent;

/**
 * What the cache service offers its clients: the state of cached items by key (the track's url)
 * and the download and delete requests.
 */
public interface CacheServiceApi {
	/** Told of every change to a cache item; filename is the item's key. */
	interface StatusListener {
		void onStatusChanged(String filename, CacheItem.Status status);
	}

	boolean hasItem(String key);
	boolean isItemCached(String key);
	String getCachePath();
	String getItemPath(String key);
	String getItemFilename(String key);
	CacheItem getCacheItem(String key);
	void setItemSize(String key, int byteCount);
	void setItemFlag(String key, boolean flag);
	void setItemStatus(String key, CacheItem.Status status);
	void setItemStatusAndSize(String key, int byteCount, CacheItem.Status status);
	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean downloadItem(String fromUri);
	boolean deleteCacheItem(String fromUri);
	void setSavedPosition(String url, int ms);
}
