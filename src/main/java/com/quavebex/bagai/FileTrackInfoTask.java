package com.quavebex.bagai;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track given by a file path or URL in the background. A track the retriever
 * cannot open or read reports all tags as null.
 */
public class FileTrackInfoTask extends TrackInfoTask<String, String[]> {
	private final Listener listener;

	public FileTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override protected String[] doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A path, a file: URI or a network URL.
			retriever.setDataSource(urls[0]);
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			return new String[4];
		}
		finally {
			release(retriever);
		}
	}

	@Override protected void onPostExecute(String[] tags) {
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
	}
}
