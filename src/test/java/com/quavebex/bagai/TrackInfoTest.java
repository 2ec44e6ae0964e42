/*
 * Checks the track info dialog that Audio542902 opens from context menu group 6: which tags it
 * shows for asset, file and live-stream tracks, what it falls back to, and how it behaves when
 * cancelled or recreated. launch waits for all five playlist items, and tests find items by title
 * with index, then often rewrite an item's url or description in place so the next fetch reads
 * another source. info selects the entry and waits on activity.showingTrackInfo, and shown reads
 * the title plus five optional fields. Tags come from ShadowMediaMetadataRetriever keyed by data
 * source, and live status comes from a StationServer on a loopback port.
 */
package com.quavebex.bagai;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quavebex.stubs.StationServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info dialog, reached through the track context menu's "Track info". */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Multi-line dialog texts are expected to be joined with the platform line separator.
	 */
	private static final String NL = System.getProperty("line.separator");
	private ActivityController<Audio542902> controller;
	private Audio542902 activity;
	private AudioListAdapter adapter;

	@Before public void launch() {
		controller = Host.launch(null);
		activity = controller.get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Waits for exactly five items, the playlist size the title lookups depend on.
		Host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
		adapter = (AudioListAdapter)list.getAdapter();
	}

	private int index(String title) {
		for (int i = 0; ; i++) {
			// Returns the first adapter position whose title matches exactly.
			if (adapter.getItem(i).title.equals(title)) return i;
		}
	}

	/** Picks "Track info" for the track, then waits for the fetch to end and the info dialog. */
	private Dialog info(int index) {
		ask(index);
		Host.until(() -> activity.showingTrackInfo);
		return ShadowDialog.getLatestDialog();
	}

	private void ask(int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		// Group 6 is the Track info entry, and the item id is the playlist position.
		item.setGroupId(6);
		activity.onContextItemSelected(item);
	}

	/** A field's text, or null when its heading, line and text are all hidden. */
	private static String field(Dialog dialog, int heading, int line, int text) {
		// The text view's visibility decides the result, and heading and line must agree with it,
		// so a half-hidden field fails here.
		boolean shown = dialog.findViewById(text).getVisibility() == View.VISIBLE;
		assertEquals(shown, dialog.findViewById(heading).getVisibility() == View.VISIBLE);
		assertEquals(shown, dialog.findViewById(line).getVisibility() == View.VISIBLE);
		return shown ? ((TextView)dialog.findViewById(text)).getText().toString() : null;
	}

	/** Title, artist, album, year, station status and description as the dialog shows them. */
	private static String[] shown(Dialog dialog) {
		assertTrue(dialog.isShowing());
		// The title has no heading or line and is read without a visibility check, so it is never
		// null in the result.
		return new String[] {((TextView)dialog.findViewById(R.id.title_text)).getText().toString(),
				field(dialog, R.id.artist_heading, R.id.artist_line, R.id.artist_text),
				field(dialog, R.id.album_heading, R.id.album_line, R.id.album_text),
				field(dialog, R.id.year_heading, R.id.year_line, R.id.year_text),
				field(dialog, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text),
				field(dialog, R.id.description_heading, R.id.description_line, R.id.description_text)};
	}

	private void close(Dialog dialog) {
		dialog.cancel();
		Host.run(0);
		// Checking the flag is cleared lets the next info call wait for a fresh dialog instead of
		// seeing the old flag.
		assertFalse(activity.showingTrackInfo);
	}

	private static void assertShown(Dialog dialog, String... expected) {
		assertArrayEquals(expected, shown(dialog));
	}

	@Test public void assetTrackShowsItsTags() {
		// Every asset descriptor maps to the single source key "asset", so the tags below answer
		// whichever asset is opened.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Dawn");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "The Quartet");
		ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_YEAR, "2021");
		Dialog dialog = info(index("Morning Tone"));
		// Album and station status are absent, and the description comes from the playlist.
		assertShown(dialog, "Dawn", "The Quartet", null, "2021", null, "A calm A tone to start the day.");
		close(dialog);

		// No title tag: the playlist's title.
		ShadowMediaMetadataRetriever.reset();
		// After reset no tags remain, so the playlist's own title fills the title field.
		assertShown(info(index("Evening Tone")), "Evening Tone", null, null, null, null, "A low E tone for the evening.");
	}

	@Test public void fileTrackShowsItsTags() {
		AudioItem item = adapter.getItem(index("Evening Tone"));
		// A path url makes this a file track whose tags are looked up by that path.
		item.url = "/sdcard/Music/dusk.ogg";
		ShadowMediaMetadataRetriever.addMetadata(item.url, METADATA_KEY_ARTIST, "Dusk Band");
		assertShown(info(index("Evening Tone")), "Evening Tone", "Dusk Band", null, null, null, "A low E tone for the evening.");
	}

	@Test public void liveStreamShowsStationStatus() throws Exception {
		AudioItem live = adapter.getItem(index("Bagai Live"));
		// Port 0 lets the server pick a free port; listeners are capped at 8 and the given song
		// title is reported.
		StationServer station = new StationServer(0, "Ann, Bo - Night Song", 8);
		live.url = "http://localhost:" + station.port() + "/stream";
		// Reading from the stream registers one listener, so the status shows counts of 1 while
		// the dialog is built.
		try (InputStream listener = new URL(live.url).openStream()) {
			listener.read(new byte[64]);
			Dialog dialog = info(index("Bagai Live"));
			// The title joins the playlist title, a blank line and the song title; 64 kbps follows
			// from the server's 8000 eight-bit samples a second.
			assertShown(dialog, "Bagai Live" + NL + NL + "Ann, Bo - Night Song", null, null, null,
					"Station is online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
					+ "Maximum listeners: 8" + NL + "Bitrate: 64 kbps", "The live station.");
			close(dialog);
		}
		finally {
			station.stop();
		}
		// The station is down: what the playlist knows.
		assertShown(info(index("Bagai Live")), "Bagai Live", null, null, null, null, "The live station.");
	}

	@Test public void cancellingStopsTheFetch() throws Exception {
		AudioItem live = adapter.getItem(index("Bagai Live"));
		ServerSocket silent = new ServerSocket(0);   // takes the connection, never answers
		live.url = "http://localhost:" + silent.getLocalPort() + "/stream";
		ask(index("Bagai Live"));
		// The task is captured before cancelling, because the activity drops infoTask on cancel,
		// as asserted below.
		TrackInfoTask<?, ?> task = activity.infoTask;
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		progress.cancel();
		Host.run(0);
		assertTrue(task.isCancelled());
		assertNull(activity.infoTask);
		silent.close();   // the fetch now fails and ends
		// Once the socket closes the fetch fails and ends; the queued work is then run again so
		// any late result could surface, yet no info dialog may appear.
		Host.until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		Host.run(100);
		assertFalse(activity.showingTrackInfo);
		assertSame(progress, ShadowDialog.getLatestDialog());
	}

	@Test public void turningKeepsContentAndScroll() {
		StringBuilder description = new StringBuilder("Long notes");
		// Two hundred extra lines make the text taller than the scroll view, so the scroll to 300
		// is not clamped.
		for (int i = 0; i < 200; i++) description.append('\n').append("note ").append(i);
		adapter.getItem(index("Morning Tone")).description = description.toString();
		Dialog dialog = info(index("Morning Tone"));
		Host.run(100);
		ScrollView scroll = dialog.findViewById(R.id.scrollview);
		scroll.scrollTo(0, 300);
		assertEquals(300, scroll.getScrollY());
		String[] before = shown(dialog);

		// After recreation the latest dialog must belong to the new activity and keep its fields
		// and scroll offset.
		controller.recreate();
		activity = controller.get();
		Host.run(100);
		dialog = ShadowDialog.getLatestDialog();
		assertSame(activity, dialog.getOwnerActivity());
		assertArrayEquals(before, shown(dialog));
		assertEquals(300, ((ScrollView)dialog.findViewById(R.id.scrollview)).getScrollY());
	}

	/** Turning while an asset's tags are read, as the playlist loads anew: the fetch goes on. */
	@Test public void turningWhileATracksInfoLoads() {
		CountDownLatch hold = new CountDownLatch(1);
		// The blocking job holds AsyncTask's serial executor, so work queued there after it waits
		// until recreation is done.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			}
			catch (InterruptedException e) {
				// Let the fetch go.
			}
		});
		try {
			ask(index("Morning Tone"));
			controller.recreate();
			activity = controller.get();
		}
		finally {
			// Counting down in finally frees the executor even if recreation throws.
			hold.countDown();
		}
		Host.until(() -> activity.showingTrackInfo);
		assertShown(ShadowDialog.getLatestDialog(), "Morning Tone", null, null, null, null, "A calm A tone to start the day.");
	}

	@Test public void statusPageParsing() {
		// The seven fields read as current 2, status 0, peak 5, max 32, unique 3, bitrate 128,
		// then the song title, which keeps its comma because everything after the sixth comma is
		// the title.
		AudioLoadResult result = ShoutcastInfoTask.parse("<html><body>2,0,5,32,3,128,A, B - C</body></html>");
		assertEquals("0 2 3 5 32 128 A, B - C", result.serverStatus + " " + result.currentListeners + " "
				+ result.uniqueListeners + " " + result.peakListeners + " " + result.maxListeners + " "
				+ result.bitrate + " " + result.getSongTitle());
		// An empty seventh field gives an empty title, not null.
		assertEquals("", ShoutcastInfoTask.parse("0,1,0,32,0,64,").getSongTitle());
		// Pages in another form stand for no status.
		for (String page : new String[] {"", "<html><body>Not found</body></html>", "1,1,5", "a,1,5,32,3,128,x"}) {
			// Malformed pages must return the shared empty() instance itself; the page is the
			// failure message.
			assertSame(page, AudioLoadResult.empty(), ShoutcastInfoTask.parse(page));
		}
		// An offline station still lists its counts.
		AudioItem live = adapter.getItem(index("Bagai Live"));
		// Status 0 from the parsed page shows "Station is offline" but still lists the counts.
		activity.showTrackInfo(live, result);
		Host.until(() -> activity.showingTrackInfo);
		assertEquals("Station is offline" + NL + "Listeners: 2 (3 unique)" + NL + "Peak listeners: 5" + NL
				+ "Maximum listeners: 32" + NL + "Bitrate: 128 kbps", shown(ShadowDialog.getLatestDialog())[4]);
	}

	@Test public void unreadableTracksShowWhatThePlaylistKnows() {
		adapter.getItem(index("Morning Tone")).url = "missing.ogg";   // no such asset
		// A missing asset leaves only the playlist's title and description.
		Dialog dialog = info(index("Morning Tone"));
		assertShown(dialog, "Morning Tone", null, null, null, null, "A calm A tone to start the day.");
		close(dialog);

		AudioItem item = adapter.getItem(index("Evening Tone"));
		item.url = "/sdcard/Music/broken.ogg";
		ShadowMediaMetadataRetriever.addMetadata(item.url, METADATA_KEY_TITLE, "Never Read");
		// The retriever throws for this path, so even the title tag added above is dropped in
		// favour of the playlist's title.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item.url), new IllegalArgumentException());
		assertShown(info(index("Evening Tone")), "Evening Tone", null, null, null, null, "A low E tone for the evening.");
	}
}
