package com.quavebex.bagai;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track in the background and closes its descriptor. An asset the
 * retriever cannot read reports all tags as null.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
	private final Listener listener;

	public AssetTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override protected String[] doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e) {
			return new String[4];
		}
		finally {
			release(retriever);
			try {
				file.close();
			}
			catch (IOException e) {
				// Already closed.
			}
		}
	}

	@Override protected void onPostExecute(String[] tags) {
		listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
	}
}
