/*
 * Tests how the Playlist Manager service loads, expands, saves and cancels playlists, and how the
 * screen takes up its results, by recording the manager's local broadcasts. Before each test,
 * listen clears the current playlist and registers a receiver that turns every status or error
 * broadcast into a short string in heard. The send helper starts the manager, waits until enough
 * broadcasts were heard and Host has ended the manager, then compares the exact sequence, so a
 * missing, extra or reordered broadcast fails. Other tests cover the saved file's age rule, m3u
 * parsing and a JSON round trip of a playlist's fields.
 */
package com.quavebex.bagai;

import static com.quavebex.bagai.Audio542902_PlaylistManager.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Saved and expanded playlists: Audio542902 with its Playlist Manager, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Kept in the app's files directory, where launch expects the saved playlist and saveFile
	 * writes it.
	 */
	private static final String FILE = "Audio542902_playlist.json";
	/**
	 * The titles the shipped resource arrays expand to, in list order.
	 */
	private static final List<String> EXPANDED_TITLES = asList("Morning Tone", "Evening Tone", "Noon Tone", "Night Tone", "Bagai Live");
	private final List<String> heard = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			String status = intent.getStringExtra(EXTRA_STATUS);
			// Strips the prefix and the 10 characters of "broadcast.", then appends any status: a
			// NOT_LOADED broadcast with status NOT_FOUND becomes PLAYLIST_NOT_LOADED:NOT_FOUND,
			// and the error action becomes ERROR:ERROR_LOADING.
			heard.add(intent.getAction().substring(getActionPrefix().length() + 10) + (status == null ? "" : ":" + status));
		}
	};
	private Application app;

	@Before public void listen() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Starts every test with no current playlist, so an expand with nothing set is expected to
		// fail.
		setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter(BROADCAST_ERROR);
		for (String name : new String[] { "LOADED", "NOT_LOADED", "EXPANDED", "SAVED" }) filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_" + name);
		// An intent that carries a category matches only a filter listing it, so the default
		// category is added.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	private static List<String> titles(Audio542902 activity) {
		List<String> titles = new ArrayList<>();
		AudioListAdapter adapter = (AudioListAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
		// A null adapter before the list arrives yields an empty list, which simply fails the
		// equality check and keeps until polling.
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) titles.add(adapter.getItem(i).title);
		return titles;
	}

	/** The manager has handled all it was given. */
	private static boolean ended() {
		// Host removes an IntentService's instance once it has stopped itself after its last start
		// id, so null here means every intent it was given has been handled.
		return Host.service(Audio542902_PlaylistManager.class) == null;
	}

	private PlaylistStatus status() {
		return readStatus(app);
	}

	/** Launches the app and waits for its list to show these titles and its playlist to be saved. */
	private ActivityController<Audio542902> launch(List<String> titles) {
		ActivityController<Audio542902> controller = Host.launch(null);
		// The save follows the list being shown, so both are waited for before heard is inspected.
		Host.until(() -> titles(controller.get()).equals(titles) && heard.contains("PLAYLIST_SAVED"));
		return controller;
	}

	/** A one-track playlist with the app's id. */
	private Playlist one(String title) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// Gives the playlist the same id the app's own playlist uses.
		expander.id = "Audio542902/playlist_0";
		expander.addItems(new String[] { "tone_a.ogg" }, new String[] { title }, new String[0], new String[] { "audio" });
		return expander.build();
	}

	/** Saves one(title) as the app's playlist file, as if at the given time. */
	private void saveFile(String title, long modifiedMillis) throws Exception {
		new Playlist.PlaylistLoader(one(title)).save(app, FILE);
		File file = new File(app.getFilesDir(), FILE);
		// Overwrites modifiedMillis in the saved JSON to set the file's age: 60000 ms ago counts
		// as fresh, while 25 hours ago or an hour ahead count as stale.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8)).put("modifiedMillis", modifiedMillis);
		Files.write(file.toPath(), json.toString().getBytes(UTF_8));
	}

	/** Starts the manager and runs the host until it has ended; these broadcasts must have been heard. */
	private void send(Intent intent, String... broadcasts) {
		// Cleared first so only this intent's broadcasts are compared.
		heard.clear();
		app.startService(intent);
		// Waiting on the count alone could compare before late broadcasts arrive, and on ended
		// alone before any arrive, so both are required.
		Host.until(() -> heard.size() >= broadcasts.length && ended());
		assertEquals(asList(broadcasts), heard);
	}

	private Intent intent(String action) {
		return new Intent(action, null, app, Audio542902_PlaylistManager.class);
	}

	private Intent expand() {
		// The four array resources give files, titles, descriptions and track types for the
		// expansion.
		return intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio542902_track_files).putExtra(EXTRA_TITLES_RES_ID, R.array.Audio542902_track_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio542902_track_descriptions).putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio542902_track_types);
	}

	@Test public void firstLaunchExpandsShowsAndSavesThePlaylist() {
		launch(EXPANDED_TITLES);
		// On a first launch no file exists, so loading reports NOT_FOUND, then the shipped lists
		// are expanded and saved in that order.
		assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertTrue(new File(app.getFilesDir(), FILE).exists());
	}

	@Test public void nextLaunchWithinADayShowsTheSavedPlaylist() throws Exception {
		saveFile("Saved Tone", System.currentTimeMillis() - 60000);
		launch(asList("Saved Tone"));
		assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
	}

	@Test public void refreshSpinsUntilTheExpansionOrItsErrorArrives() {
		Audio542902 activity = launch(EXPANDED_TITLES).get();
		MenuItem refresh = ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// No action view at rest; while refreshing, the item is expected to show a ProgressBar
		// until the result arrives.
		assertNull(refresh.getActionView());
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		Host.until(() -> refresh.getActionView() == null);
		assertTrue(heard.contains("PLAYLIST_EXPANDED"));
		Host.until(() -> status() == PlaylistStatus.SAVED);

		shadowOf(activity).clickMenuItem(R.id.refresh);
		// Cleared right after the tap, before the host runs the manager, so the expansion fails
		// with ERROR_EXPANDING while the list keeps the titles it already had.
		setCurrentPlaylist(null); // nothing left for the manager to expand
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		Host.until(() -> refresh.getActionView() == null);
		assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
		assertEquals(EXPANDED_TITLES, titles(activity));
	}

	@Test public void aResultWhileStoppedIsPickedUpOnRestart() {
		ActivityController<Audio542902> controller = launch(EXPANDED_TITLES);
		controller.pause().stop();
		// Waits for the launch's own manager work to finish, so the save below is the only result
		// arriving while the screen is stopped.
		Host.until(PlaylistManagerTest::ended);
		setCurrentPlaylist(one("Saved While Stopped"));
		send(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, FILE), "PLAYLIST_SAVED");
		// A result arriving while stopped is not expected to change the list until the screen
		// restarts.
		assertEquals(EXPANDED_TITLES, titles(controller.get()));
		controller.restart().resume();
		Host.until(() -> titles(controller.get()).equals(asList("Saved While Stopped")));
	}

	@Test public void managerActionsByIntent() {
		// An empty playlist with id p, so expanding has something to work on.
		setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
		send(expand(), "PLAYLIST_EXPANDED");
		assertEquals(PlaylistStatus.EXPANDED, status());
		Playlist expanded = getCurrentPlaylist();
		assertEquals("p", expanded.id);
		send(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "s.json"), "PLAYLIST_SAVED");
		send(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "s.json"), "PLAYLIST_LOADED");
		// A fresh load sets status FRESH and brings back the same items that were saved.
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(expanded.items, getCurrentPlaylist().items);
		// With SAVE_AFTER_EXPANDING and a filename, the expansion is followed by a save, giving
		// SAVED as the final status.
		send(expand().putExtra(EXTRA_FILENAME, "e.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true), "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status());
	}

	/** A PLAY waiting for the service's playlist goes on in the list that the manager expanded. */
	@Test public void aWaitingPlayGoesOnInTheExpandedPlaylist() {
		AudioService player = Host.service(AudioService.class);
		setCurrentPlaylist(new Playlist.PlaylistExpander("Audio542902/playlist_0", "P").build());
		// The PLAY carries the playlist id, track index 3 and a PendingIntent that runs the
		// expansion; the service is expected to play the fourth expanded title once the manager is
		// done.
		app.startService(new Intent(player.getPlayAction(), null, app, AudioService.class).putExtra("com.quavebex.bagai.extra.PLAYLIST_ID", "Audio542902/playlist_0")
				.putExtra("com.quavebex.bagai.extra.TRACK_INDEX", 3).putExtra("com.quavebex.bagai.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, expand(), 0)));
		Host.until(() -> heard.contains("PLAYLIST_EXPANDED") && ended());
		// One more step delivers the service's follow-up work after the manager has ended.
		Host.run(0);
		assertEquals(EXPANDED_TITLES.get(3), player.getCurrentItem().title);
	}

	@Test public void managerErrorsAndCancels() {
		// Without a filename loading is an error, while a missing file is a NOT_LOADED status
		// rather than an error.
		send(intent(ACTION_LOAD), "ERROR:ERROR_LOADING");
		send(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "none.json"), "PLAYLIST_NOT_LOADED:NOT_FOUND");
		send(intent(ACTION_SAVE), "ERROR:ERROR_SAVING");
		// No current playlist is set at this point, so expanding fails.
		send(expand(), "ERROR:ERROR_EXPANDING");
		setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
		// Expansion succeeds but the save that follows has no filename, so an expansion broadcast
		// is followed by a saving error.
		send(expand().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true), "PLAYLIST_EXPANDED", "ERROR:ERROR_SAVING");

		heard.clear();
		app.startService(intent(ACTION_CANCEL));
		// Both intents are queued before the host runs, so the cancel is expected to reach the
		// expansion that follows it.
		app.startService(expand());
		Host.until(() -> !heard.isEmpty() && ended());
		assertEquals("ERROR:CANCELLED_EXPANDING", heard.get(0));
		// A second cancel is expected to cancel the next operation too, here a load of a missing
		// file, which reports cancelled instead of NOT_FOUND.
		app.startService(intent(ACTION_CANCEL));
		send(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "none.json"), "ERROR:CANCELLED_LOADING");
	}

	@Test public void savedPlaylistsOlderThanTheAgeGivenOrFromTheFutureAreStale() throws Exception {
		// 25 hours exceeds the one-day limit the load intent checks.
		saveFile("Old Tone", System.currentTimeMillis() - 25 * 3600000L);
		send(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE), "PLAYLIST_NOT_LOADED:STALE");
		// The intent from createLoadIntent carries no age limit, so the same old file loads.
		send(createLoadIntent(app, FILE), "PLAYLIST_LOADED"); // no age check
		assertEquals("Old Tone", getCurrentPlaylist().items.get(0).title);
		saveFile("Future Tone", System.currentTimeMillis() + 3600000);
		send(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, FILE), "PLAYLIST_NOT_LOADED:STALE");
	}

	@Test public void m3uCommentsTitlesAndRelativePaths() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/lists/a.m3u", exchange -> {
			// The list has a header, a plain comment, EXTINF titles, a blank line, an absolute
			// address, a root-relative path and a padded relative path; relative paths are
			// expected to resolve against the list's own folder, root paths against the host.
			byte[] body = "#EXTM3U\n# note\n#EXTINF:3,First\none.ogg\n\n#EXTINF:-1,Radio\nhttp://Example.ORG/live\n/top.ogg\n  sub/two.ogg  \n".getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort();
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
			expander.defaultTitle = "Untitled";
			List<String> items = new ArrayList<>();
			// Only the first source gets a title from the titles array; items from the lists take
			// their EXTINF titles or defaultTitle, and the local more.m3u is expected to add the
			// Noon and Night tones.
			for (AudioItem item : expander.expand(new String[] { "tone_a.ogg", base + "/lists/a.m3u", "more.m3u" }, new String[] { "A" }, new String[0],
					new String[] { "audio", "playlist", "playlist" }).toPlaylist().items) items.add(item.title + " " + item.url);
			assertEquals(asList("A tone_a.ogg", "First " + base + "/lists/one.ogg", "Radio http://Example.ORG/live", "Untitled " + base + "/top.ogg",
					"Untitled " + base + "/lists/sub/two.ogg", "Noon Tone tone_c.ogg", "Night Tone tone_d.ogg"), items);

			// A list the server does not have yields no playlist at all.
			assertNull(new Playlist.PlaylistExpander("x", "X").expand(new String[] { base + "/none.m3u" }, new String[0], new String[0], new String[] { "playlist" }).toPlaylist());
		}
		finally {
			server.stop(0);
		}
	}

	@Test public void jsonRoundTripKeepsEveryComparedField() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.id = "id";
		expander.expandState = Playlist.PlaylistExpander.ExpandState.LOCAL;
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.activityClassName = "Owner";
		expander.addItems(new String[] { "a.ogg", "http://h/b" }, new String[] { "A", "B" }, new String[] { "dA", "" }, new String[] { "audio", "live" });
		// No title is set, so the round trip must also keep a null title.
		Playlist p = expander.build(); // title stays null
		p.type = "T";
		p.folder = "f";
		p.shuffle();
		p.setCurrentIndex(1);
		new Playlist.PlaylistLoader(p).save(app, "rt.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(app, "rt.json");
		Playlist q = new Playlist(loader, app);
		// Current index 1 is compared as a value because shuffling does not change it once it is
		// set afterwards.
		assertArrayEquals(new Object[] { p.title, p.id, p.type, p.folder, p.shuffleMode, p.expandState, p.repeatMode, p.ownerClassName, p.items, p.shuffleOrder, 1 },
				new Object[] { q.title, q.id, q.type, q.folder, q.shuffleMode, q.expandState, q.repeatMode, q.ownerClassName, q.items, q.shuffleOrder, q.getCurrentIndex() });
		// An empty description is expected to come back as null, and the live track type as a live
		// stream.
		assertNull(q.items.get(1).description);
		assertTrue(q.items.get(1).type.isLiveStream());
	}
}
