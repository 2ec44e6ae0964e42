/*
 * Runs the app against a local HTTP server and drives the screen's context-menu actions, then
 * checks AudioCacheService's item status, the files in the cache folder, notifications and the
 * saved cache map. A few tests start services by intent or use AudioCacheMap on its own. The
 * fields are shared within a test: hits counts the requests the server gets, and release lets
 * stalled /slow downloads finish. launch must run before addTrack and act, since it sets
 * controller and playlist. tearDown clears the registered map and frees any stalled request, so
 * the next test starts clean.
 */
package com.quavebex.bagai;

import static org.junit.Assert.*;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

/** Downloads into the cache, the cache file, and the screen's cache actions. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * The same file name SetRingtoneService looks up when it opens a track's cached copy.
	 */
	private static final String CACHE = "audio_cache.dat";
	/**
	 * The older cache file name; at start the app merges it into CACHE and deletes it.
	 */
	private static final String OLD_CACHE = "Audio542902_cache.dat";
	private HttpServer server;
	/**
	 * Counts every request the server gets, so a test can prove a cached track was not fetched
	 * again.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * A one-shot latch: once counted down, every /slow request, current or later, finishes without
	 * stalling.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio542902> controller;
	private Playlist playlist;

	/** A server of 40000-byte tracks: .html as text/html, /missing as 404, /slow stalls halfway until released. */
	@Before public void setUp() throws Exception {
		// Makes code that checks the storage state see it as mounted, so downloads are not refused
		// for lack of storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port; url() reads it back from the server's address.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// A cached pool gives each exchange its own thread, so a stalled /slow request does not
		// hold up the others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
			// Even a 404 or a text/html answer declares and sends the full 40000 bytes, so a
			// refused download has to come from the status or the type, not from a short body.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 40000);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[20000]);
				// Flushing sends the first 20000 bytes before the stall, so the download shows
				// progress while it waits.
				out.flush();
				// If the latch is not released, await gives up after 10 s and the rest is sent
				// anyway.
				if (path.startsWith("/slow")) release.await(10, TimeUnit.SECONDS);
				out.write(new byte[20000]);
			} catch (Exception e) {
				// The client went away.
			}
		});
		server.start();
	}

	/** The map registry outlives the test. */
	@After public void tearDown() {
		AudioCacheService.registerCacheMap(CACHE, null);
		// Frees any /slow handler still waiting before the server stops; stop(0) does not wait for
		// open exchanges.
		release.countDown();
		server.stop(0);
	}

	private String url(String name) {
		return "http://localhost:" + server.getAddress().getPort() + "/" + name;
	}

	private void launch() {
		controller = Host.launch(null);
		RecyclerView list = (RecyclerView)controller.get().findViewById(R.id.recycler);
		// Also waits for the cache service's map, since the status and cache checks below read it.
		Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && cache().cacheMap != null);
		// Tracks are added to this object and then acted on by index, which relies on it being the
		// playlist the screen shows.
		playlist = Audio542902_PlaylistManager.getCurrentPlaylist();
	}

	/** Adds a track of the local server to the shown playlist; returns its index. */
	private int addTrack(String name) {
		playlist.items.add(new AudioItem(url(name), name, "", AudioItem.Type.AUDIO));
		// The new track is last, so its index is size - 1.
		return playlist.size() - 1;
	}

	private void act(int action, int index) {
		// The menu item's id is the row index and its group id is the action code, the two things
		// onContextItemSelected reads here.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(action);
		// A false result means the screen did not handle that action.
		assertTrue(controller.get().onContextItemSelected(item));
		// Lets the work the action posted run before the caller checks anything.
		Host.step();
	}

	private static AudioCacheService cache() {
		return Host.service(AudioCacheService.class);
	}

	private CacheItem.Status status(String name) {
		// Throws if the cache service has no item for that URL.
		return cache().getCacheItem(url(name)).status;
	}

	@Test public void downloadShowsProgressCachesTheFileAndSavesTheMap() throws Exception {
		launch();
		int index = addTrack("slow.mp3");
		act(12, index);
		NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The download is stalled halfway, so progress is above 0, and the maximum 40000 matches
		// the Content-Length the server sent.
		Host.until(() -> {
			Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
			return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0
					&& shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 40000;
		});
		// Still downloading: the latch has not been released yet.
		assertEquals(CacheItem.Status.DOWNLOADING, status("slow.mp3"));
		release.countDown();
		Host.until(() -> cache().isItemCached(url("slow.mp3")));
		File file = new File(cache().getItemPath(url("slow.mp3")));
		// The cached file lies directly in the cache folder.
		assertEquals(new File(cache().getCachePath()), file.getParentFile());
		assertEquals(40000, file.length());
		assertEquals(CacheItem.Status.DOWNLOADED, status("slow.mp3"));
		File saved = app.getFileStreamPath(CACHE);
		// Waits for the saver service to finish too, so the file read next is a complete write.
		Host.until(() -> saved.exists() && Host.service(AudioCacheSaver.class) == null);
		assertTrue(AudioCacheMap.readFrom(saved).isCached(url("slow.mp3")));

		// A cached track is not fetched again, nor does it keep the service in the foreground.
		act(12, index);
		// A second request for a cached track ends in READY without a fetch, which the single hit
		// confirms.
		Host.until(() -> status("slow.mp3") == CacheItem.Status.READY);
		assertEquals(1, hits.get());
		assertTrue(shadowOf(cache()).isForegroundStopped());
		assertTrue(file.exists());
	}

	@Test public void refusedDownloadsAreErrorsAndLeaveNoFile() {
		launch();
		// page.html is refused by its text/html type and missing.mp3 by its 404, though both send
		// a full body.
		for (String name : new String[] {"page.html", "missing.mp3"}) {
			act(12, addTrack(name));
			Host.until(() -> status(name) == CacheItem.Status.ERROR);
			assertFalse(cache().isItemCached(url(name)));
			// No partial file is left at the path the item would use.
			assertFalse(new File(cache().getItemPath(url(name))).exists());
		}
	}

	@Test public void downloadAndPlayPlaysTheCachedCopy() {
		launch();
		int index = addTrack("b.mp3");
		act(11, index);
		AudioService player = Host.service(AudioService.class);
		// Waits until the player has both started and moved to the new track.
		Host.until(() -> player.isPlaying() && playlist.isCurrentIndex(index));
		assertTrue(cache().isItemCached(url("b.mp3")));
		// Not streaming plus a single request shows playback came from the downloaded copy.
		assertFalse(player.isStreaming());
		assertEquals(1, hits.get());
	}

	@Test public void cancelStopsARunningDownload() {
		launch();
		int index = addTrack("slow.mp3");
		act(12, index);
		Host.until(() -> status("slow.mp3") == CacheItem.Status.DOWNLOADING);
		// The path is read while the download runs, because after the cancel the item is no longer
		// cached.
		String path = cache().getItemPath(url("slow.mp3"));
		act(13, index);
		// The stalled request is released after the cancel, so the handler thread can end.
		release.countDown();
		Host.until(() -> status("slow.mp3") == CacheItem.Status.CANCELLED);
		assertFalse(cache().isItemCached(url("slow.mp3")));
		// The partial file is checked only once FileDownloader has stopped.
		Host.until(() -> Host.service(FileDownloader.class) == null);
		assertFalse(new File(path).exists());
	}

	@Test public void deleteRemovesTheCachedFile() {
		launch();
		int index = addTrack("c.mp3");
		act(12, index);
		Host.until(() -> cache().isItemCached(url("c.mp3")));
		File file = new File(cache().getItemPath(url("c.mp3")));
		act(19, index);
		Host.until(() -> !cache().isItemCached(url("c.mp3")));
		assertFalse(file.exists());
	}

	@Test public void rewindSeeksToZeroAndClearsSavedPositions() {
		launch();
		AudioService player = Host.service(AudioService.class);
		act(14, 0);
		Host.until(player::isPlaying);
		// Lets 1500 ms of playback pass, so the position is at least 1000 before the rewinds.
		Host.run(1500);
		String playing = playlist.getItemUri(0);
		String other = playlist.getItemUri(1);
		cache().setSavedPosition(playing, 1200);
		cache().setSavedPosition(other, 2500);

		// Rewinding a row that is not playing clears its saved 2500 but leaves the player's
		// position alone.
		act(18, 1);
		assertEquals(0, AudioCacheService.getCacheMap(CACHE).getSavedPosition(other));
		assertTrue(player.getPosition() >= 1000);
		// Rewinding the playing row seeks the player to 0 and also clears its saved 1200.
		act(18, 0);
		assertEquals(0, player.getPosition());
		assertEquals(0, AudioCacheService.getCacheMap(CACHE).getSavedPosition(playing));
	}

	@Test public void cacheMapSurvivesRestartAndTheOldFileIsMergedIn() throws Exception {
		String oldUrl = "http://localhost/old.mp3";
		// An old-name file holding a single position, with default capacity and no deletion
		// callback.
		AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
		old.setSavedPosition(oldUrl, 777);
		old.writeTo(app.getFileStreamPath(OLD_CACHE));
		launch();
		// The old file is deleted once the app has merged it in.
		Host.until(() -> !app.getFileStreamPath(OLD_CACHE).exists());
		assertEquals(777, AudioCacheService.getCacheMap(CACHE).getSavedPosition(oldUrl));
		assertTrue(AudioCacheService.wasNotFound(app, OLD_CACHE));

		// Saves through the intent action, so the next step has a file on disk to reload from.
		app.startService(new Intent("com.quavebex.bagai.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		Host.until(() -> app.getFileStreamPath(CACHE).exists());
		// A new process: no map in memory, a new service loads the file.
		controller.pause().stop().destroy();
		// Ending the old service and clearing the registered map leave nothing in memory for the
		// new service to reuse.
		cache().onDestroy();
		AudioCacheService.registerCacheMap(CACHE, null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		// Loading goes through the LOAD_CACHE action with the file name, as a new start of the
		// service would.
		fresh.onStartCommand(new Intent("com.quavebex.bagai.AudioCache.action.LOAD_CACHE").putExtra("com.quavebex.bagai.extra.FILENAME", CACHE), 0, 1);
		Host.until(() -> AudioCacheService.getCacheMap(CACHE) != null);
		// The merged 777 survived the save and reload, so it was written to CACHE itself.
		assertEquals(777, AudioCacheService.getCacheMap(CACHE).getSavedPosition(oldUrl));
	}

	/** A change made while the map is being saved counts as unsaved; another cache file loads each time it is asked for. */
	@Test public void saveAndLoadOfCacheFiles() throws Exception {
		AudioCacheService service = cache();
		List<String> saved = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.quavebex.bagai.AudioCache.broadcast.SAVED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {
				saved.add(intent.getStringExtra("com.quavebex.bagai.extra.FILENAME"));
			}
		}, filter);
		service.saveCache(CACHE);
		// The wait makes the change below come after the save has begun.
		Thread.sleep(5); // the change comes after the save started
		service.setItemStatus(url("a.mp3"), CacheItem.Status.QUEUED);
		Host.until(() -> saved.size() == 1);
		// With ONLY_IF_CHANGED the save still runs, because the change made during the first save
		// counts as unsaved; hence the two SAVED broadcasts.
		service.onStartCommand(new Intent("com.quavebex.bagai.AudioCache.action.SAVE_CACHE").putExtra("com.quavebex.bagai.extra.FILENAME", CACHE)
				.putExtra("com.quavebex.bagai.extra.ONLY_IF_CHANGED", true), 0, 1);
		Host.until(() -> Host.service(AudioCacheSaver.class) == null);
		assertEquals(asList(CACHE, CACHE), saved);

		// Two rounds write 100 and then 200 to the same other.dat; the second load must read the
		// file again instead of keeping the first map.
		for (int ms : new int[] {100, 200}) {
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			map.setSavedPosition("k", ms);
			map.writeTo(app.getFileStreamPath("other.dat"));
			service.onStartCommand(new Intent("com.quavebex.bagai.AudioCache.action.LOAD_CACHE").putExtra("com.quavebex.bagai.extra.FILENAME", "other.dat"), 0, 1);
			// Waits for the loader service to end before reading the loaded map.
			Host.until(() -> Host.service(AudioCacheLoader.class) == null);
			assertEquals(ms, AudioCacheService.getCacheMap("other.dat").getSavedPosition("k"));
		}
	}

	@Test public void syncClearsGoneFilesAndMarksThePlayingItem() {
		launch();
		act(14, 0);
		AudioService player = Host.service(AudioService.class);
		Host.until(player::isPlaying);
		int index = addTrack("gone.mp3");
		// Points gone.mp3 at a path in the cache folder where no file is ever made.
		cache().cacheMap.setPath(url("gone.mp3"), cache().getCachePath() + "/gone.mp3");
		cache().setItemFlag(url("gone.mp3"), true);

		// The sync starts when the screen connects to the cache service again.
		controller.pause().stop();
		controller.restart().resume();
		// The sync must clear the entry with no file and mark the track now playing as PLAYING.
		Host.until(() -> !cache().isItemCached(url("gone.mp3")) && cache().getCacheItem(playlist.getItemUri(0)).status == CacheItem.Status.PLAYING);
		// The track stays in the playlist; only its cache entry is cleared.
		assertTrue(playlist.isValidIndex(index));
	}

	@Test public void mapPastCapacityDeletesTheOldestFileAndMergeKeepsCachedItems() throws Exception {
		String[] deleted = new String[1];
		// Capacity 2; the callback records the key only when the deletion reports success.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted[0] = ok ? key : null);
		// Creates the map's folder so createNewFile below can succeed.
		new File(map.getDirectory()).mkdirs();
		File file = new File(map.nextPath("a"));
		assertTrue(file.createNewFile());
		map.setPath("a", file.getPath());
		map.setCached("a", true);
		map.setStatus("b", CacheItem.Status.QUEUED);
		// A third key, after "a" and "b", passes the capacity of 2, so the oldest, "a", is removed
		// along with its file.
		map.setSavedPosition("c", 10);
		assertEquals("a", deleted[0]);
		assertFalse(file.exists() || map.contains("a"));

		AudioCacheMap other = new AudioCacheMap(2, null);
		other.setStatus("b", CacheItem.Status.PLAYING);
		map.setCached("b", true);
		// Here other's "b" is PLAYING but not cached; after the merge the map still has "b" as
		// cached.
		map.merge(other);
		assertTrue(map.isCached("b"));
		other.setCached("b", true);
		// Once other's "b" is cached as well, the merge takes its PLAYING status.
		map.merge(other);
		assertEquals(CacheItem.Status.PLAYING, map.getItem("b").status);
	}
}
