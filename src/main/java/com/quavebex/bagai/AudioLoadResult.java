package com.quavebex.bagai;

/**
 * A live stream station's status as its status page tells it.
 */
public class AudioLoadResult {
	private static final AudioLoadResult EMPTY = new AudioLoadResult(0, 0, 0, 0, 0, 0, "");

	/** 1 while a source is on air, 0 when the station is offline. */
	public final int serverStatus;
	public final int currentListeners;
	public final int uniqueListeners;
	public final int peakListeners;
	public final int maxListeners;
	/** In kbps. */
	public final int bitrate;
	private final String songTitle;

	public AudioLoadResult(int serverStatus, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
		this.serverStatus = serverStatus;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * Never null; empty when nothing is playing.
	 */
	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * The one shared result that stands for "no status": the station could not be reached or its
	 * page could not be read. Callers compare against it by identity.
	 */
	public static AudioLoadResult empty() {
		return EMPTY;
	}
}
