package com.quavebex.bagai;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved in the app's file FILENAME and registers it under that name with
 * AudioCacheService. Answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE
 * as given.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.quavebex.bagai.extra.FILENAME");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.quavebex.bagai.extra.FILENAME", filename);
		result.putExtra("com.quavebex.bagai.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.quavebex.bagai.extra.MERGE_AND_DELETE", false));
		File file = getFileStreamPath(filename);
		if (!file.exists()) {
			result.setAction("com.quavebex.bagai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		} else {
			try {
				AudioCacheService.registerCacheMap(filename, AudioCacheMap.readFrom(file));
				result.setAction("com.quavebex.bagai.AudioCacheLoader.broadcast.LOADED");
			} catch (IOException e) {
				result.setAction("com.quavebex.bagai.AudioCacheLoader.broadcast.ERROR");
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
