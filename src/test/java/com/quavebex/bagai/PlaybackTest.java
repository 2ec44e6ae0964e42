/*
 * Drives the player screen and its AudioService together, using Host to launch the launcher
 * activity, look up the live service and advance the main looper's clock. Most tests first call
 * launch, which stores the screen and the service in fields and waits for autoplay; the helpers
 * click, menu and row then act on views and run the host so the service's replies reach the screen
 * before anything is asserted. Local tracks are reported as 3000 ms long by Host, so running a
 * little over 3 s carries playback past a track's end. The last two tests work on the service
 * alone or on the formatter, without a screen.
 */
package com.quavebex.bagai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Playback through Audio542902 and the AudioService the host joins to it (tracks last 3 s). */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Set only by launch, so every test that reads it calls launch first.
	 */
	private Audio542902 activity;
	/**
	 * Host keeps one instance per service class per application and never destroys one that is not
	 * an IntentService, so this stays the same object for the whole test.
	 */
	private AudioService service;

	/** Launches the app and waits for its autoplay. */
	private void launch(Intent extras, int track) {
		activity = Host.<Audio542902>launch(extras).get();
		service = Host.service(AudioService.class);
		// Autoplay is asynchronous, so both conditions are polled; until fails the test if the
		// service is not playing the given index within 10 s.
		Host.until(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(track));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// With 0 the idle loop in run does not execute, but its final step still delivers the
		// intents and main-looper work the click caused.
		Host.run(0);
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		Host.run(0);
	}

	private String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private View row(int index) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// The RecyclerView binds holders only for laid-out positions; scrolling and then running
		// 100 ms lets layout happen so the holder lookup finds one.
		list.scrollToPosition(index);
		Host.run(100);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private String prefs(String key) {
		// Mode 0 is MODE_PRIVATE; the value is null when the key was never written.
		return activity.getSharedPreferences("com.quavebex.bagai.AudioActivity", 0).getString(key, null);
	}

	@Test public void playPauseAndStop() {
		launch(null, 0);
		// Half a second of playback gives the pause a nonzero position to keep.
		Host.run(500);
		click(R.id.pause);
		int position = service.getPosition();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// A second in pause is expected to leave the current-time label invisible; resuming is
		// expected to show it again.
		Host.run(1000);
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertTrue(service.getPosition() >= position);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		// Stop is expected to reset the title to no_track, the time to 0:00 and bring back the
		// play button.
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test public void prevAndNextGoThroughTheServiceOnlyWhenItHoldsThisPlaylist() {
		launch(null, 0);
		click(R.id.next);
		assertEquals("Evening Tone", service.getCurrentItem().title);
		click(R.id.prev);
		assertEquals("Morning Tone", service.getCurrentItem().title);
		Playlist playlist = service.getPlaylist();
		// Detaches the service from the playlist kept above; next is then expected to move only
		// that playlist's index to 1 and activate row 1, while the service stays on Morning Tone.
		service.setPlaylist(null);
		click(R.id.next);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Morning Tone", service.getCurrentItem().title);
		assertTrue(row(1).isActivated());
	}

	@Test public void rowTapAndAutoPlayTrackPlayThatTrack() {
		// AutoPlayTrack 1 makes autoplay start on index 1, which launch waits for.
		launch(new Intent().putExtra("AutoPlayTrack", 1), 1);
		row(0).performClick();
		Host.until(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(0));
		assertTrue(row(0).isActivated());
		assertTrue(!row(1).isActivated());
		assertEquals("Morning Tone", text(R.id.track_title));
	}

	@Test public void seekBarFollowsPlaybackAndSeeks() {
		launch(null, 0);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertEquals(3000, seekBar.getMax());
		assertEquals("0:03", text(R.id.time_total));
		// After 1500 ms the label reads 0:01, since the formatter truncates to whole seconds.
		Host.run(1500);
		assertEquals("0:01", text(R.id.time_current));
		// Calls the listener directly with fromUser true, as a drag would, so the service is
		// expected to seek to 2000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		Host.run(0);
		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test public void shuffleTogglesIsKeptAndOrdersTheServicesList() {
		launch(null, 0);
		click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
		Playlist playlist = service.getPlaylist();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		for (int i = 0; i < 3; i++) {
			// The next index follows the current index's position in shuffleOrder, wrapped by
			// size: with shuffleOrder [3, 0, 4, 1, 2] and current index 4, the position is 2, so
			// the expected index is shuffleOrder[3], which is 1.
			int expected = playlist.shuffleOrder.get((playlist.shuffleOrder.indexOf(playlist.getCurrentIndex()) + 1) % playlist.size());
			click(R.id.next);
			assertEquals(playlist.getItem(expected), service.getCurrentItem());
		}
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
	}

	@Test public void repeatCyclesIsKeptAndReplaysOneTrack() {
		launch(null, 0);
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// 3500 ms passes the 3 s end; in ONE_TRACK mode index 0 is expected to play again instead
		// of advancing.
		Host.run(3500);
		assertTrue(service.isPlaying() && service.getPlaylist().isCurrentIndex(0));
		// Each tap moves to the next repeat mode, from ONE_TRACK to all songs to off, each
		// announced by its own toast.
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs("REPEAT_MODE"));
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
	}

	@Test public void unplayableAddressShowsTheServicesError() {
		launch(null, 0);
		int live = service.getPlaylist().size() - 1;
		// Registers an IOException for this source, so setting it as the data source throws and
		// Host's http probe is never reached.
		ShadowMediaPlayer.addException(DataSource.toDataSource(service.getPlaylist().getItemUri(live)), new IOException("Connection refused"));
		row(live).performClick();
		// The service is expected to stop and the title to show audio_service_error filled with
		// the track's title.
		Host.run(5000);
		assertTrue(service.isStopped());
		assertEquals(activity.getString(R.string.audio_service_error, "Bagai Live"), text(R.id.track_title));
	}

	@Test public void shareAndGoToCurrentTrack() {
		launch(null, 0);
		menu(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Morning Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
		// A context item with id 1 in group 4 is expected to share the track at index 1, Evening
		// Tone.
		RoboMenuItem share = new RoboMenuItem(1);
		share.setGroupId(4);
		activity.onContextItemSelected(share);
		assertEquals("Listening to Evening Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** Starts the service on a list of asset tracks, the last one without a title. */
	private static Playlist play(AudioService service, int index, String... urls) {
		Playlist playlist = new Playlist();
		// Files starting with tone_c get a null title and the rest their upper-cased url, so the
		// now-playing text falls back to the file name for the untitled one.
		for (String url : urls) playlist.items.add(new AudioItem(url, url.startsWith("tone_c") ? null : url.toUpperCase(), "", AudioItem.Type.AUDIO));
		service.setPlaylist(playlist);
		// The TRACK_INDEX extra picks the track; the following run(0) delivers the intent to
		// onStartCommand of the existing instance.
		RuntimeEnvironment.getApplication().startService(new Intent(service.getPlayAction(), null, RuntimeEnvironment.getApplication(), AudioService.class)
				.putExtra("com.quavebex.bagai.extra.TRACK_INDEX", index));
		Host.run(0);
		return playlist;
	}

	@Test public void trackEndAdvancesByRepeatAndShuffleModes() {
		// No screen is launched; looking the service up attaches Host, which creates the bindable
		// services for this application.
		AudioService service = Host.service(AudioService.class);
		Playlist playlist = play(service, 2, "tone_a.ogg", "tone_b.ogg", "tone_c.ogg");
		assertEquals("tone_c.ogg", service.getNowPlayingText());
		// Index 2 is the last track, so after its 3 s end with the default repeat mode the service
		// is expected to stop and clear its now-playing text.
		Host.run(3100);
		assertTrue(service.isStopped());
		assertEquals("", service.getNowPlayingText());
		playlist = play(service, 2, "tone_a.ogg", "tone_b.ogg", "tone_c.ogg");
		// ALL_TRACKS wraps from the last index to index 0, whose title is TONE_A.OGG.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		Host.run(3100);
		assertEquals("TONE_A.OGG", service.getNowPlayingText());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		Host.run(3000);
		assertTrue(service.isPlaying() && playlist.isCurrentIndex(0));
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With order [2, 0, 1], current index 0 sits at position 1, so the next track is at
		// position 2, index 1.
		playlist.shuffleOrder = new java.util.ArrayList<>(Arrays.asList(2, 0, 1));
		Host.run(3000);
		assertTrue(service.isPlaying() && playlist.isCurrentIndex(1));
	}

	@Test public void timesAreFormattedAsMinutesAndSeconds() {
		// Under an hour the format is m:ss, from an hour h:mm:ss; 59999 ms truncates to 0:59, not
		// 1:00.
		assertEquals("0:00", TimeFormatter.format(0));
		assertEquals("0:59", TimeFormatter.format(59999));
		assertEquals("1:01", TimeFormatter.format(61000));
		assertEquals("10:00", TimeFormatter.format(600000));
		assertEquals("1:00:00", TimeFormatter.format(3600000));
	}
}
