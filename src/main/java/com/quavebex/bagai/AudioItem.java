/*
 * Holds one track's url, title, description, album, artist, year and type, and decides from the
 * url alone whether the track is an asset or an http(s) resource. Two items count as the same
 * track when their urls match after normalizeUrl(), while equals() compares url, title,
 * description and type. Parcel support writes every field in a fixed order, and CREATOR reads them
 * back in that same order.
 */
package com.quavebex.bagai;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset, a file or a URL, with what is known about it.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		AUDIO, LIVE_STREAM, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** Parses a value of R.array.Audio542902_track_types: "audio", "live" or "playlist". */
		public static Type parse(String name) {
			// Matching ignores case; any other value, null included, falls through to AUDIO.
			if ("live".equalsIgnoreCase(name)) return LIVE_STREAM;
			if ("playlist".equalsIgnoreCase(name)) return PLAYLIST;
			return AUDIO;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

	public String url, title, description, album, artist, year;
	public Type type = Type.AUDIO;

	public AudioItem(String url, String title, String description, Type type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	/** An asset path: no scheme and no leading '/'. */
	static boolean isAssetUrl(String url) {
		return url != null && !url.startsWith("/") && Uri.parse(url).getScheme() == null;
	}

	public boolean isAsset() {
		return isAssetUrl(url);
	}

	public boolean isDownloadable() {
		return isHttp();
	}

	public boolean isUrlShareable() {
		return isHttp();
	}

	private boolean isHttp() {
		String u = url == null ? "" : url.toLowerCase(Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && b != null && EqualityUtils.areEqual(normalizeUrl(a.url), normalizeUrl(b.url));
	}

	/** Trims the url and lower-cases its scheme and host. */
	public static String normalizeUrl(String url) {
		if (url == null) return null;
		url = url.trim();
		int scheme = url.indexOf("://");
		// With no "://", or with it at the very start, only the trim is applied.
		if (scheme <= 0) return url;
		int host = scheme + 3, end = host;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) end++;
		host = Math.max(host, url.lastIndexOf('@', end - 1) + 1);
		return url.substring(0, scheme).toLowerCase(Locale.US) + url.substring(scheme, host)
				+ url.substring(host, end).toLowerCase(Locale.US) + url.substring(end);
	}

	@Override public boolean equals(Object o) {
		// Album, artist and year are ignored; hashCode uses the same four fields, so equal items
		// hash alike.
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem)o;
		return EqualityUtils.areEqual(url, other.url) && EqualityUtils.areEqual(title, other.title)
				&& EqualityUtils.areEqual(description, other.description) && type == other.type;
	}

	@Override public int hashCode() {
		return java.util.Arrays.hashCode(new Object[] { url, title, description, type });
	}

	@Override public int describeContents() {
		return 0;
	}

	/**
	 * The write order must match the reads in createFromParcel, and type goes out as its enum name
	 * for Type.valueOf.
	 */
	@Override public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override public AudioItem createFromParcel(Parcel in) {
			// AUDIO is only a placeholder; the real type is read last, after album, artist and
			// year.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.AUDIO);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
