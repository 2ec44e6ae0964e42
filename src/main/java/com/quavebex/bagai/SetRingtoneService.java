package com.quavebex.bagai;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track to the public folder of a sound type, adds it to MediaStore as that kind of
 * sound and makes it the default for the type. Answers with a local RINGTONE_SET or ERROR
 * broadcast. The track is read from the assets (under the playlist folder), from a file, or from
 * its cached copy; a remote track that is not cached is an error.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "com.quavebex.bagai.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.quavebex.bagai.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.quavebex.bagai.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.quavebex.bagai.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.quavebex.bagai.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String action = BROADCAST_ERROR;
		try {
			InputStream in = open(item, folder);
			if (in != null) {
				String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
						: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
				String name = Uri.parse(item.url).getLastPathSegment();
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				Uri uri;
				if (Build.VERSION.SDK_INT >= 29) {
					// Scoped storage: MediaStore makes the file in the folder and opens it for writing.
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					copy(in, getContentResolver().openOutputStream(uri));
				}
				else {
					File dir = Environment.getExternalStoragePublicDirectory(dirName);
					dir.mkdirs();
					File file = new File(dir, name);
					copy(in, new FileOutputStream(file));
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				}
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				action = BROADCAST_RINGTONE_SET;
			}
		} catch (IOException e) {
			// Reported below as ERROR.
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	/** The track's data, or null for a remote track with no cached copy. */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		String path = cache != null ? cache.getCachedPath(item.url) : null;
		if (path == null && !item.isDownloadable()) {
			path = Uri.parse(item.url).getPath();
		}
		return path != null ? new FileInputStream(path) : null;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
