package com.quavebex.bagai;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with a current index and shuffle and repeat modes. Built locally by a
 * PlaylistExpander, expanded (entries that are .m3u playlists become their tracks) by the Playlist
 * Manager, and saved and loaded as JSON by a PlaylistLoader.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
	public enum LoadMode { AUTOMATIC, MANUAL }
	public enum AdvanceReason { MANUAL, TRACK_END }

	public String id, name, title, type, folder, basePath, defaultDescription, defaultTitle, defaultTrackType, ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public LoadMode loadMode;
	public PlaylistExpander.ExpandState expandState;
	public ArrayList<AudioItem> items = new ArrayList<>();
	/** Item indices in play order, or null. */
	public ArrayList<Integer> shuffleOrder;
	public AudioService.State playerState = AudioService.State.Stopped;
	private int currentIndex = -1;

	Playlist() {
	}

	/** Builds the playlist a PlaylistLoader has loaded. */
	public Playlist(PlaylistLoader loader, Context context) {
		JSONObject json = loader.json;
		id = string(json, "id");
		name = string(json, "name");
		title = string(json, "title");
		type = string(json, "type");
		folder = string(json, "folder");
		basePath = string(json, "basePath");
		defaultDescription = string(json, "defaultDescription");
		defaultTitle = string(json, "defaultTitle");
		defaultTrackType = string(json, "defaultTrackType");
		ownerClassName = string(json, "ownerClassName");
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode"));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
		if (!json.isNull("loadMode")) loadMode = LoadMode.valueOf(json.optString("loadMode"));
		if (!json.isNull("expandState")) expandState = PlaylistExpander.ExpandState.valueOf(json.optString("expandState"));
		currentIndex = json.optInt("currentIndex", -1);
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			AudioItem item = new AudioItem(string(o, "url"), string(o, "title"), string(o, "description"), AudioItem.Type.valueOf(o.optString("type")));
			item.album = string(o, "album");
			item.artist = string(o, "artist");
			item.year = string(o, "year");
			items.add(item);
		}
		array = json.optJSONArray("shuffleOrder");
		if (array != null) {
			shuffleOrder = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) shuffleOrder.add(array.optInt(i));
		}
	}

	private static String string(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject().put("id", id).put("name", name).put("title", title).put("type", type)
				.put("folder", folder).put("basePath", basePath).put("defaultDescription", defaultDescription)
				.put("defaultTitle", defaultTitle).put("defaultTrackType", defaultTrackType).put("ownerClassName", ownerClassName)
				.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
				.put("loadMode", loadMode == null ? null : loadMode.name())
				.put("expandState", expandState == null ? null : expandState.name()).put("currentIndex", currentIndex);
		JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			array.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
					.put("album", item.album).put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
		}
		json.put("items", array);
		if (shuffleOrder != null) json.put("shuffleOrder", new JSONArray(shuffleOrder));
		return json;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Same list: same id. */
	public boolean matches(Playlist other) {
		return other != null && EqualityUtils.areEqual(id, other.id);
	}

	/**
	 * Moves to the next track in play order. At a track's end ONE_TRACK keeps the track and OFF
	 * stops (-1, the index is left) after the last one; otherwise the order wraps.
	 */
	public int next(AdvanceReason reason) {
		if (items.isEmpty()) return -1;
		if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return currentIndex;
		int position = playPosition() + 1;
		if (position >= items.size()) {
			if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.OFF) return -1;
			position = 0;
		}
		return currentIndex = playIndex(position);
	}

	/** Moves to the previous track in play order, wrapping to the last. */
	public int previous() {
		if (items.isEmpty()) return -1;
		int position = playPosition() - 1;
		return currentIndex = playIndex(position < 0 ? items.size() - 1 : position);
	}

	/** The current index's place in play order, -1 when none. */
	private int playPosition() {
		if (shuffleMode != ShuffleMode.SHUFFLE || currentIndex == -1) return currentIndex;
		if (shuffleOrder == null) shuffle();
		return shuffleOrder.indexOf(currentIndex);
	}

	private int playIndex(int position) {
		if (shuffleMode != ShuffleMode.SHUFFLE) return position;
		if (shuffleOrder == null) shuffle();
		return shuffleOrder.get(position);
	}

	public void shuffle() {
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) shuffleOrder.add(i);
		Collections.shuffle(shuffleOrder);
	}

	/** The item's url, which is also its cache key. */
	public String getItemUri(int index) {
		return isValidIndex(index) ? items.get(index).url : null;
	}

	/** True when the app's playlist holds an entry that is itself a playlist. */
	public static boolean isExpandable(Context context) {
		for (String type : context.getResources().getStringArray(R.array.Audio542902_track_types)) {
			if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) return true;
		}
		return false;
	}

	/** Playlists are compared and handed over on the main thread only. */
	public static void checkState() {
		if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Playlist used off the main thread");
	}

	/**
	 * Builds a playlist from the resource arrays: addItems() and build() for a local list; expand()
	 * also replaces each entry of type "playlist" (an .m3u asset or URL) by the tracks it lists.
	 */
	public static class PlaylistExpander {
		public enum ExpandState { PENDING, RUNNING, LOCAL, EXPANDED, FAILED, CANCELLED }

		public String id, name, basePath, defaultDescription, defaultTitle, defaultTrackType, activityClassName;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		/** Goes into the built playlist. */
		public ExpandState expandState;
		/** Progress of expand(). */
		public volatile ExpandState state = ExpandState.PENDING;
		/** Reads .m3u assets. */
		public Context context;
		private final ArrayList<AudioItem> items = new ArrayList<>();

		public PlaylistExpander(Context context) {
			this.context = context;
		}

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds one item per file; a missing or empty title, description or type takes the default. */
		public void addItems(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], or(titles, i, defaultTitle), or(descriptions, i, defaultDescription),
						AudioItem.Type.parse(or(types, i, defaultTrackType))));
			}
		}

		private static String or(String[] values, int i, String fallback) {
			return i < values.length && values[i] != null && values[i].length() > 0 ? values[i] : fallback;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.basePath = basePath;
			playlist.defaultDescription = defaultDescription;
			playlist.defaultTitle = defaultTitle;
			playlist.defaultTrackType = defaultTrackType;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.expandState = expandState;
			playlist.ownerClassName = activityClassName;
			playlist.items.addAll(items);
			return playlist;
		}

		/** Adds the items and expands the playlist entries; an .m3u that cannot be read fails it all. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = ExpandState.RUNNING;
			addItems(files, titles, descriptions, types);
			ArrayList<AudioItem> expanded = new ArrayList<>();
			try {
				for (AudioItem item : items) {
					if (isCancelled()) return this;
					if (item.type == AudioItem.Type.PLAYLIST) readM3u(item.url, expanded);
					else expanded.add(item);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				if (state == ExpandState.RUNNING) state = ExpandState.FAILED;
				return this;
			}
			items.clear();
			items.addAll(expanded);
			if (state == ExpandState.RUNNING) state = expandState = ExpandState.EXPANDED;
			return this;
		}

		/** Adds the tracks of an .m3u: '#EXTINF:length,title' names the next one, other '#' lines are comments. */
		private void readM3u(String url, ArrayList<AudioItem> out) throws IOException {
			InputStream in = AudioItem.isAssetUrl(url) ? context.getAssets().open(url) : new URL(url).openStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String title = null;
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
						title = line.substring(line.indexOf(',') + 1).trim();
					}
					else if (line.length() > 0 && !line.startsWith("#")) {
						out.add(new AudioItem(resolve(url, line), title != null ? title : defaultTitle, defaultDescription, AudioItem.Type.AUDIO));
						title = null;
					}
				}
			}
			finally {
				reader.close();
			}
		}

		/** path relative to the folder of base (an asset path or a URL); absolute paths are kept. */
		static String resolve(String base, String path) throws IOException {
			if (!AudioItem.isAssetUrl(base)) return new URL(new URL(base), path).toString();
			return AudioItem.isAssetUrl(path) ? base.substring(0, base.lastIndexOf('/') + 1) + path : path;
		}

		/** A playlist of the expanded items, or null when expand() failed or was cancelled. */
		public Playlist toPlaylist() {
			return state == ExpandState.EXPANDED ? build() : null;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files, or loads one; modifiedMillis is the time it was
	 * saved, kept in the file.
	 */
	public static class PlaylistLoader {
		public enum LoadState { PENDING, RUNNING, LOADED, SAVED, FAILED, CANCELLED }

		public volatile LoadState state = LoadState.PENDING;
		public long modifiedMillis;
		private Playlist playlist;
		private JSONObject json;

		/** For load(). */
		public PlaylistLoader() {
		}

		/** For save(). */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
				}
				finally {
					in.close();
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				modifiedMillis = json.getLong("modifiedMillis");
				if (state == LoadState.RUNNING) state = LoadState.LOADED;
			}
			catch (IOException | JSONException e) {
				if (state == LoadState.RUNNING) state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException)e : new IOException(e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			state = LoadState.RUNNING;
			try {
				byte[] bytes = playlist.toJson().put("modifiedMillis", modifiedMillis = System.currentTimeMillis()).toString().getBytes("UTF-8");
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(bytes);
				}
				finally {
					out.close();
				}
				state = LoadState.SAVED;
			}
			catch (IOException | JSONException e) {
				state = LoadState.FAILED;
				throw e instanceof IOException ? (IOException)e : new IOException(e);
			}
		}
	}
}
