package com.quavebex.bagai;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: assets (under the playlist's folder), cached copies, files
 * and http URLs, live streams included. Commands arrive as started intents (the get*Action()
 * values); state, now-playing text, position, track and errors go out as local broadcasts. The
 * service runs in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.quavebex.bagai.audio.action.";
	private static final String EXTRA_PREFIX = "com.quavebex.bagai.extra.";
	private static final String BROADCAST_PREFIX = "com.quavebex.bagai.broadcast.";
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Network tracks that fail are tried again this many times, RETRY_DELAY_MS apart.
	 */
	private static final int RETRY_LIMIT = 2;
	private static final long RETRY_DELAY_MS = 2000;

	/**
	 * The running service, for the static playlist callbacks.
	 */
	private static AudioService instance;

	/**
	 * Retries made since the last user action; the activity resets it.
	 */
	public int retryCount;
	/**
	 * True while the current track is prepared again after an error; it then resumes at
	 * restartPosition. The activity clears it when the user takes over.
	 */
	private boolean restarting;
	private int restartPosition;

	private Playlist playlist;
	private MediaPlayer player;
	private State state = State.Stopped;
	private boolean prepared;
	private boolean streaming;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable restartRunnable = new Runnable() {
		@Override public void run() {
			if (playlist != null) play(playlist.getCurrentIndex());
		}
	};

	@Override public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override public void onDestroy() {
		handler.removeCallbacks(restartRunnable);
		releasePlayer();
		if (instance == this) instance = null;
		super.onDestroy();
	}

	@Override public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		}
		else if (getPauseAction().equals(action)) {
			pause();
		}
		else if (getStopAction().equals(action)) {
			stop();
			stopSelf();
		}
		else if (getNextAction().equals(action)) {
			if (playlist != null) play(playlist.next(Playlist.AdvanceReason.MANUAL));
		}
		else if (getPreviousAction().equals(action)) {
			if (playlist != null) play(playlist.previous());
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX (-1: the current track, else the first), resuming it when it is paused. A
	 * PLAYLIST_ID other than the held playlist's sends PLAYLIST_LOAD_INTENT and waits for
	 * onPlaylistLoaded().
	 */
	private void onPlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String id = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			if (loadIntent == null) return;
			pendingPlaylistId = id;
			pendingIndex = index;
			setNowPlayingText(intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
			try {
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
			}
			return;
		}
		if (playlist == null) return;
		if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
		if (state == State.Paused && playlist.isCurrentIndex(index)) {
			player.start();
			setState(State.Playing);
		}
		else {
			play(index);
		}
	}

	/**
	 * Receives a playlist the Playlist Manager loaded; a PLAY waiting for it goes on. May be
	 * called from a worker thread.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override public void run() {
				AudioService service = instance;
				if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.playlist = loaded;
					service.play(service.pendingIndex == -1 ? 0 : service.pendingIndex);
				}
			}
		});
	}

	/**
	 * Receives a playlist the Playlist Manager expanded; a PLAY waiting for it goes on, as after
	 * onPlaylistLoaded().
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	/**
	 * Releases the current track and plays the one at index; an index that is not valid stops.
	 */
	private void play(int index) {
		handler.removeCallbacks(restartRunnable);
		releasePlayer();
		if (playlist == null || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url);
		setState(State.Preparing);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
			String cachedPath = cache != null ? cache.getCachedPath(currentItem.url) : null;
			streaming = false;
			if (currentItem.isAsset()) {
				String path = currentItem.url;
				if (playlist.folder != null && playlist.folder.length() > 0) {
					path = playlist.folder + "/" + path;
				}
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else if (cachedPath != null) {
				player.setDataSource(cachedPath);
			}
			else {
				streaming = currentItem.isDownloadable();
				player.setDataSource(currentItem.url);
			}
			player.prepareAsync();
		}
		catch (IOException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	@Override public void onPrepared(MediaPlayer mp) {
		prepared = true;
		int position = restarting ? restartPosition : getSavedPosition();
		restarting = false;
		if (position > 0 && !currentItem.type.isLiveStream()) {
			seekTo(position);
		}
		mp.start();
		setState(State.Playing);
	}

	/**
	 * Goes on by the playlist's repeat and shuffle modes; the finished track starts from the
	 * beginning next time.
	 */
	@Override public void onCompletion(MediaPlayer mp) {
		prepared = false;
		setSavedPosition(0);
		play(playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_END) : -1);
	}

	/**
	 * A network track is tried again up to RETRY_LIMIT times; otherwise the service stops and
	 * broadcasts ERROR.
	 */
	@Override public boolean onError(MediaPlayer mp, int what, int extra) {
		if (streaming && retryCount < RETRY_LIMIT) {
			retryCount++;
			restartPosition = prepared ? mp.getCurrentPosition() : 0;
			restarting = true;
			releasePlayer();
			setState(State.Preparing);
			handler.postDelayed(restartRunnable, RETRY_DELAY_MS);
			return true;
		}
		restarting = false;
		releasePlayer();
		setState(State.Stopped);
		Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_service_error, nowPlayingText));
		broadcast(intent);
		return true;
	}

	private void pause() {
		if (state == State.Playing) {
			player.pause();
			setSavedPosition(player.getCurrentPosition());
			setState(State.Paused);
		}
	}

	private void stop() {
		handler.removeCallbacks(restartRunnable);
		releasePlayer();
		setState(State.Stopped);
		setNowPlayingText("");
	}

	/**
	 * Releases the player, first saving where a prepared track stands.
	 */
	private void releasePlayer() {
		if (player != null) {
			if (prepared) setSavedPosition(player.getCurrentPosition());
			player.release();
			player = null;
		}
		prepared = false;
	}

	private int getSavedPosition() {
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
		return cache != null ? cache.getSavedPosition(currentItem.url) : 0;
	}

	private void setSavedPosition(int ms) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
		if (cache != null && currentItem != null && !currentItem.type.isLiveStream()) {
			cache.setSavedPosition(currentItem.url, ms);
		}
	}

	/**
	 * Broadcasts the state and keeps the service in the foreground while it plays.
	 */
	private void setState(State newState) {
		state = newState;
		if (playlist != null) playlist.playerState = newState;
		if (newState == State.Playing) {
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		else {
			stopForeground(newState == State.Stopped);
		}
		Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
		broadcast(intent);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The now-playing notification; a tap reopens the playlist's activity.
	 */
	private android.app.Notification buildNotification() {
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_channel_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(true);
		if (playlist != null && playlist.ownerClassName != null) {
			Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
			intent.putExtra("fromNotification", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
		}
		return builder.build();
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setRestarting(boolean restarting) {
		this.restarting = restarting;
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	public boolean isPrepared() {
		return prepared;
	}

	/**
	 * Length of the track in ms; -1 when unknown.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/**
	 * Playback position in ms; -1 when unknown.
	 */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True when the current track plays from the network rather than an asset or a local file.
	 */
	public boolean isStreaming() {
		return streaming;
	}

	public State getState() {
		return state;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
			intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
			broadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
