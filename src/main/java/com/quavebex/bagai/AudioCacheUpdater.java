package com.quavebex.bagai;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the file PATH downloaded for KEY in the cache file
 * AUDIO_CACHE_FILENAME (the map registered under that name, else the file's own) and saves it.
 * Answers SAVED or ERROR carrying every extra it was given.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.quavebex.bagai.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.quavebex.bagai.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.quavebex.bagai.extra.KEY");
		Intent result = new Intent("com.quavebex.bagai.AudioCacheUpdater.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		File file = getFileStreamPath(filename);
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			}
			map.setPath(key, intent.getStringExtra("com.quavebex.bagai.extra.PATH"));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.writeTo(file);
			result.setAction("com.quavebex.bagai.AudioCacheUpdater.broadcast.SAVED");
		} catch (IOException e) {
			// Answered as ERROR.
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
