package com.quavebex.bagai;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name. Answers SAVED or
 * ERROR with FILENAME. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** A service started with startForegroundService must enter the foreground. */
	static void enterForeground(Service service) {
		service.startForeground(R.id.audio_cache_save_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.saving_cache))
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		enterForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.quavebex.bagai.extra.FILENAME");
		Intent result = new Intent("com.quavebex.bagai.AudioCacheSaver.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.quavebex.bagai.extra.FILENAME", filename);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map != null) {
			try {
				map.writeTo(getFileStreamPath(filename));
				result.setAction("com.quavebex.bagai.AudioCacheSaver.broadcast.SAVED");
			} catch (IOException e) {
				// Answered as ERROR.
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
