package com.quavebex.bagai;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by key (the track's url), in the order they were added. Past its capacity the map
 * drops its oldest item and deletes that item's cached file. Cached files live in one directory
 * on external storage. Every method is synchronized: the service, the sync task and the saver
 * use a map from different threads.
 */
public class AudioCacheMap {
	/** Told when the map deletes a cached file; filename is the item's key. */
	public interface DeleteListener {
		void onFileDeleted(String filename, String path, boolean succeeded);
	}

	/** Holds nothing: with capacity 0 every new item is dropped at once. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int capacity;
	private final String directory;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	DeleteListener deleteListener;
	CacheServiceApi.StatusListener statusListener;

	public AudioCacheMap(int capacity, DeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		directory = new File(Environment.getExternalStorageDirectory(), "Android/data/" + getClass().getPackage().getName() + "/cache/audio").getPath();
	}

	public String getDirectory() {
		return directory;
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** The item under key, or the shared CacheItem.empty(). */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(String key) {
		return getItem(key).cached;
	}

	public synchronized String getFilename(String key) {
		return getItem(key).fileName;
	}

	/** Full path of the item's file, "" when it has none. */
	public synchronized String getPath(String key) {
		String fileName = getItem(key).fileName;
		return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
	}

	/** Keeps only the file name: an item's file is always in the cache directory. */
	public synchronized void setPath(String key, String path) {
		obtain(key).fileName = new File(path).getName();
	}

	/**
	 * A path in the cache directory for a new download of key: the url's last segment, numbered
	 * when an existing file or another item already uses that name.
	 */
	public synchronized String nextPath(String key) {
		String name = key.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0) {
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; new File(directory, name).exists() || isNameTaken(name, key); i++) {
			name = stem + "-" + i + extension;
		}
		return new File(directory, name).getPath();
	}

	private boolean isNameTaken(String name, String key) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (!entry.getKey().equals(key) && entry.getValue().fileName.equals(name)) {
				return true;
			}
		}
		return false;
	}

	public synchronized void setCached(String key, boolean cached) {
		CacheItem item = obtain(key);
		if (item.cached != cached) {
			item.cached = cached;
			changed(key, item);
		}
	}

	public synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = obtain(key);
		if (item.status != status) {
			item.status = status;
			changed(key, item);
		}
	}

	public synchronized void setSize(String key, int byteCount) {
		obtain(key).size = byteCount;
	}

	public synchronized void setSizeAndStatus(String key, int byteCount, CacheItem.Status status) {
		setSize(key, byteCount);
		setStatus(key, status);
	}

	/** Absolute path of the cached copy when the item is cached and its file exists, else null. */
	public synchronized String getCachedPath(String url) {
		CacheItem item = getItem(url);
		File file = new File(directory, item.fileName);
		return item.cached && item.fileName.length() > 0 && file.exists() ? file.getAbsolutePath() : null;
	}

	/** Milliseconds playback of url resumes from, 0 when none. */
	public synchronized int getSavedPosition(String url) {
		return getItem(url).savedPosition;
	}

	/** A position of 0 only clears: it adds no item. */
	public synchronized void setSavedPosition(String url, int ms) {
		if (ms != 0 || items.containsKey(url)) {
			CacheItem item = obtain(url);
			if (item.savedPosition != ms) {
				item.savedPosition = ms;
				changed(url, item);
			}
		}
	}

	/**
	 * Takes in the other map's items. For a key both hold, the other map's item wins unless only
	 * this map's item is cached.
	 */
	public void merge(AudioCacheMap other) {
		LinkedHashMap<String, CacheItem> others;
		synchronized (other) {
			others = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
				CacheItem mine = items.get(entry.getKey());
				if (mine == null || entry.getValue().cached || !mine.cached) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
			while (items.size() > capacity) {
				evict(items.keySet().iterator().next());
			}
		}
	}

	/** The item under key, added (and the oldest dropped past capacity) when missing. */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			if (items.size() > capacity) {
				evict(items.keySet().iterator().next());
			}
		}
		return item;
	}

	private void evict(String key) {
		CacheItem item = items.remove(key);
		if (item.cached && item.fileName.length() > 0) {
			File file = new File(directory, item.fileName);
			boolean deleted = file.delete();
			if (deleteListener != null) {
				deleteListener.onFileDeleted(key, file.getPath(), deleted);
			}
		}
	}

	private void changed(String key, CacheItem item) {
		if (statusListener != null) {
			statusListener.onStatusChanged(key, item.status);
		}
	}

	/** Reads a map written by writeTo. */
	@SuppressWarnings("unchecked")
	static AudioCacheMap readFrom(File file) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			map.items.putAll((Map<String, CacheItem>) in.readObject());
			return map;
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
	}

	synchronized void writeTo(File file) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeObject(items);
		}
	}
}
