package com.quavebex.bagai;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time, sending DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) and then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE).
 * Every broadcast carries the request's extras. A response of a type in UNACCEPTABLE_MIME_TYPES
 * is an error. A failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
	private static final String CANCEL = "com.quavebex.bagai.FileDownloader.action.CANCEL";
	private static final long PROGRESS_INTERVAL_MS = 250;

	/** Cancel times by url: a request for that url made no later than its time is cancelled. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * CANCEL is taken here, since onHandleIntent is busy with the running download; it still goes
	 * through the queue, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra("com.quavebex.bagai.extra.FROM_URI"),
					intent.getLongExtra("com.quavebex.bagai.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancelTimes.get(fromUri);
		return cancelTime != null && cancelTime >= timestamp;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.quavebex.bagai.extra.FROM_URI");
		long timestamp = intent.getLongExtra("com.quavebex.bagai.extra.TIMESTAMP", 0);
		if (isCancelled(fromUri, timestamp)) {
			send(reply("CANCELLED", intent));
			return;
		}
		send(reply("DOWNLOADING", intent));
		File file = new File(intent.getStringExtra("com.quavebex.bagai.extra.TO_PATH"));
		Intent result = reply("ERROR", intent);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.quavebex.bagai.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.quavebex.bagai.extra.UNACCEPTABLE_MIME_TYPES");
			if (code != HttpURLConnection.HTTP_OK) {
				result.putExtra("com.quavebex.bagai.extra.ERROR_MESSAGE", getString(R.string.download_failed_http, code, fromUri));
			} else if (unacceptable != null && unacceptable.contains(mimeType)) {
				result.putExtra("com.quavebex.bagai.extra.ERROR_MESSAGE", getString(R.string.download_unacceptable_type, mimeType, fromUri));
			} else {
				result = copy(connection, file, intent, fromUri, timestamp) ? reply("DOWNLOADED", intent) : reply("CANCELLED", intent);
			}
		} catch (IOException e) {
			result.putExtra("com.quavebex.bagai.extra.ERROR_MESSAGE", getString(R.string.download_failed, fromUri));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (!result.getAction().endsWith("DOWNLOADED")) {
			file.delete();
		}
		send(result);
	}

	/** Copies the body into file, sending PROGRESS; false when cancelled. */
	private boolean copy(HttpURLConnection connection, File file, Intent request, String fromUri, long timestamp) throws IOException {
		long total = connection.getContentLength();
		long done = 0;
		long lastProgress = -PROGRESS_INTERVAL_MS;
		byte[] buffer = new byte[16384];
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			for (int count; (count = in.read(buffer)) >= 0; ) {
				if (isCancelled(fromUri, timestamp)) {
					return false;
				}
				out.write(buffer, 0, count);
				done += count;
				if (SystemClock.uptimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
					lastProgress = SystemClock.uptimeMillis();
					send(reply("PROGRESS", request).putExtra("com.quavebex.bagai.extra.PROGRESS_BYTES", done)
							.putExtra("com.quavebex.bagai.extra.TOTAL_BYTES", total));
				}
			}
		}
		send(reply("PROGRESS", request).putExtra("com.quavebex.bagai.extra.PROGRESS_BYTES", done)
				.putExtra("com.quavebex.bagai.extra.TOTAL_BYTES", total < 0 ? done : total));
		return true;
	}

	private static Intent reply(String name, Intent request) {
		Intent intent = new Intent("com.quavebex.bagai.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
