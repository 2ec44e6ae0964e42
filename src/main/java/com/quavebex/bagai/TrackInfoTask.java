package com.quavebex.bagai;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background tasks that fetch a track's info for the track info dialog. The activity
 * keeps the running one so it can cancel it; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
	/**
	 * Gets the tags read from the track; a tag the track lacks is null or empty.
	 */
	public interface Listener {
		void onTrackInfo(String title, String album, String artist, String year);
	}

	/**
	 * Reads the title, album, artist and year tags, in that order, from a retriever whose data
	 * source is set.
	 */
	static String[] readTags(MediaMetadataRetriever retriever) {
		return new String[] {
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
		};
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (IOException e) {
			// Nothing more to free.
		}
	}
}
