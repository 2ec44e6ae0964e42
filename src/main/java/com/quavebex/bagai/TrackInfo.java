package com.quavebex.bagai;

/**
 * Tags of a track shown in the track info dialog.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String genre;
}
