/*
 * Shows an audio playlist in a RecyclerView and drives playback and caching through two bound
 * services, AudioService and AudioCacheService. onCreate either builds the playlist straight from
 * string-array resources or asks the Audio542902_PlaylistManager service to load or expand it;
 * that service answers with local broadcasts handled by PlaylistManagerReceiver. onStart binds
 * both services and registers the three local receivers, and onStop undoes each of those steps, so
 * the two methods must stay paired. The player controls are synced from the service in
 * refreshPlayerUi and kept current by AudioServiceReceiver broadcasts and a once-a-second seek bar
 * poll. Context-menu actions cover setting a track as ringtone, notification or alarm sound behind
 * a two-step permission flow, sharing, downloads, playback control and a pair of track info
 * dialogs.
 */
package com.quavebex.bagai;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the button click listener for the music controls and both AudioListAdapter callbacks.
 * refreshPlaylistView passes this activity to the adapter for each role, so row taps arrive in
 * onTrackClick and long-press menus in onCreateTrackMenu.
 */
public class Audio542902 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackMenuListener {

	/**
	 * Static, so one reachability object is shared by every instance of this activity;
	 * isParentReachable queries it with the "material" key.
	 */
	private static AndromoActivity.ParentReachability reachability = new AndromoActivity.ParentReachability();

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	protected LinearLayoutManager layoutManager;

	/**
	 * Created anew each time the cache service connects and cancelled in onStop; its
	 * doInBackground reads this activity's fields from a worker thread.
	 */
	private CacheSyncTask cacheSyncTask;

	private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	protected RecyclerView recyclerView;

	/**
	 * Both service references come from the binder's serviceReference in the ServiceConnection
	 * callbacks and stay null until then. That is why nearly every playback path checks
	 * audioService or audioCacheService for null before using it.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
	 * as bindService is called. onStart binds only when both are false, so a pending bind is not
	 * issued twice, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * True only for a fresh launch that did not come from a notification. It is cleared once a
	 * track has been started by onServiceConnected or refreshPlaylistView, so autoplay happens at
	 * most once per launch.
	 */
	private boolean autoPlayOnStart;

	private Playlist playlist;
	/**
	 * Track index taken from the "AutoPlayTrack" intent extra, with -1 meaning none; it takes
	 * priority over autoPlayOnStart and is reset to -1 after use.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance;
	private CacheServiceApi cacheConnection;
    /**
     * Hold a sound request while permission dialogs or the settings screen are open. The request
     * code is 1 for ringtone, 2 for notification sound and 3 for alarm, and the index is the
     * playlist row. Both return to -1 when the request finishes, is declined or is cancelled.
     */
    private int pendingRequestCode = -1, pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is kept and its text replaced, so a new message updates the same toast
	 * instead of making a fresh one each time.
	 */
	private Toast toast = null;

	private static boolean enabled = true;

	/**
	 * The refresh menu item exists only after onCreateOptionsMenu. Until then showRefreshAction
	 * records the request in startProgressWhenReady, which is also saved in the instance state so
	 * a spinner request survives recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
	 * and is saved in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Switches for the track context-menu entries and the share toolbar action; onCreateTrackMenu
	 * adds an entry and onContextItemSelected acts on it only while its switch is true.
	 */
	private boolean ringtoneMenu = true;
    private boolean notificationMenu = true;
    private boolean alarmMenu = true;
	private boolean shareMenu = true;
	private boolean shareAction = true;
	/**
	 * ARGB tints for the control icons, starting as translucent white. applyToolbarColors replaces
	 * them from the toolbar theme or the toolbar swatch, and the shuffle and repeat indicators
	 * switch between the two to show on or off.
	 */
	private int activeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
	/**
	 * True when the playlist comes from the playlist manager rather than only from local
	 * resources; it decides loading in onCreate, saving in onStop and the status check in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	// Track info popup.
	private View trackInfoView;
	/**
	 * State of the track info popup, saved in onSaveInstanceState and read back in onCreate so the
	 * dialog content and its scroll position survive recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up. onPrepareDialog reads it to
	 * start the task, and a non-null value after recreation counts as showing info in onCreate.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask infoTask;
	int trackInfoScrollY;
	/**
	 * Compared with a live-stream URL by isNewHtml to decide whether Shoutcast info must be
	 * fetched; it is saved and restored with the instance state.
	 */
	volatile String lastHtml;
	String infoGenre;
	String loadErrorMessage;

	/**
	 * Position of this class in the activity_000_classes array, or -1 when absent;
	 * ActivityTitles.get uses it to name the activity in share text.
	 */
	int activityIndex = -1;

	private int rotation = -1;
	/**
	 * blinkVisible flips on every tick, so the current-time label alternates between visible and
	 * invisible while playback is paused; startBlinking and stopBlinking control the timer.
	 */
	private boolean blinkVisible = false;
	private final Handler uiHandler = new Handler();
	private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
		@Override public void run() {
			// currentTimeView is found lazily by setCurrentTime, so a tick can arrive before the
			// view has been looked up.
			if (currentTimeView == null) return;
			if (blinkVisible) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
			else {
				currentTimeView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fetched first because onStart registers all three receivers with it and onStop
		// unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set a custom title after calling super.onCreate().
		setToolbarTitle(R.string.Audio542902_activity_title);

		// Check if we have music controls in layout.
		ViewStub stub = findViewById(R.id.music_controls);
		// Only layouts with a music_controls stub get the controls. With NO_ID the inflated root
		// keeps whatever id the music_controls layout gives it rather than taking one from the
		// stub; if inflation yields nothing the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields are cached here and reused by updatePlayPauseButtons, so each button
		// is looked up once.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The audio_main layout must contain the recycler view, as it is used without a null
		// check. setHasFixedSize tells RecyclerView that adapter changes do not alter its own
		// size.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Save the Activity index.
		if (activityIndex == -1) {
			// Finds this class in activity_000_classes by comparing package-qualified names.
			// Example: package com.quavebex.bagai and entry "Audio542902" match
			// com.quavebex.bagai.Audio542902. The index stays -1 when there is no match.
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String name = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;
			for (int i = 0; i < classNames.length; i++) {
				if (name.equals(prefix + classNames[i])) {
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		// If we have a saved state, restore settings from that state.
		boolean showedInfo = false;
		// showedInfo becomes true when the info dialog was open or an info fetch was pending;
		// onCreate then passes an age of 0 to loadPlaylist further down instead of the default
		// maximum age.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showedInfo = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) showedInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved title back right away keeps the label filled until the service
			// reconnects and refreshPlayerUi runs.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we have an intent extra from a notification.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay is suppressed when opened from a notification or recreated from saved state.
		// Example: a first launch from the launcher gives true; rotating the screen brings a saved
		// state and thus false.
		if (fromNotification || savedInstanceState != null) {
			autoPlayOnStart = false;
		}
		else {
			autoPlayOnStart = true;
		}

		// See if the Playlist Manager is busy.
		if (Audio542902_PlaylistManager.isLoading(this)) {
			// If this is a new instance, see if we expect to return a playlist.
			if (savedInstanceState == null) {
				// A new instance cannot see the refresh state of the instance that started the
				// busy load, so it derives it from Playlist.isExpandable; a recreated instance has
				// already restored both values from the bundle.
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}

			// Check if we are expanding.
			if (Audio542902_PlaylistManager.isExpanding(this)) {
				// Show a "refresh" action.
				showRefreshAction();
			}
		}
		else {
			// An expandable playlist is loaded from its saved JSON file, and the PLAYLIST_LOADED
			// or PLAYLIST_NOT_LOADED broadcast finishes the job later; otherwise the playlist is
			// built here synchronously from resources.
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Accept a saved playlist up to a day old, unless track info was being shown.
				loadPlaylist(showingTrackInfo || showedInfo ? 0 : Audio542902_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			}
			else {
				// Create the playlist from the local playlist strings.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist sets the same id string and settings, so playlists built locally
				// and by the manager carry one id.
				expander.id = "Audio542902/playlist_0";
				expander.expandState = Playlist.PlaylistExpander.ExpandState.LOCAL;

				// Get the item arrays.
				Resources resources = getResources();
				// The four string arrays are read separately and handed to addItems together.
				String[] files = resources.getStringArray(R.array.Audio542902_track_files);
				String[] titles = resources.getStringArray(R.array.Audio542902_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio542902_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio542902_track_types);

				// Add the playlist elements.
				expander.addItems(files, titles, descriptions, types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				// Shuffle and repeat modes come from getShuffleMode and getRepeatMode, which read
				// the saved preferences first.
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();

				// Refresh the whole list.
				refreshPlaylistView();
			}
		}

		// Setup the volume control to control music.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up an ad if necessary.
		AppUtils.setupContentAd(this, findViewById(R.id.contentAdLayout));

		// Get the current device rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation stays -1 when no display is returned.
		if (display != null) {
			rotation = display.getRotation();
		}

		// Apply default colors.
		applyToolbarColors(-1);
	}

	/**
	 * Saves the list scroll position, player state and current track on every pause, so
	 * restoreListPosition can bring the list back to the same place.
	 */
	@Override public void onPause() {
    	super.onPause();

		// Save the Activity state.
		saveListPosition();
		// Cleared here and set again by onRetainCustomNonConfigurationInstance, which runs only
		// when the activity is being recreated for a configuration change.
		retainingInstance = false;
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override public void onResume() {
    	super.onResume();
	}

	@Override public void onBackPressed() {
		super.onBackPressed();
	}

	@Override protected void onUserLeaveHint() {
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request codes 1 to 3 match the ones saveWithPermission passes to requestPermissions. Only
	 * the first result is checked, since a single permission is asked for. setAsSound reads
	 * pendingIndex before the pending values are reset at the end, and the reset runs for every
	 * code, including ones handed to super.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
        	default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    		break;
		}
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

    /**
     * Second step of setting a sound: the storage write permission. Either a rationale dialog asks
     * first and requests on OK, or the permission is requested directly and
     * onRequestPermissionsResult continues, or it is already granted and setAsSound runs at once.
     * The pending code and index are stored first because the dialog and permission callbacks read
     * them later.
     */
    private void saveWithPermission(int requestCode, int index) {
        // Save the request code and index.
        pendingRequestCode = requestCode;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user.
                // After the user sees the explanation, try again to request
                // the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives this listener to both buttons, so which
                                // tells OK apart from Cancel; anything but OK clears the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, so the result comes
                                        // back to onRequestPermissionsResult with the same code 1,
                                        // 2 or 3.
                                        ActivityCompat.requestPermissions(Audio542902.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // User has declined the Request. Reset settings.
                                        pendingRequestCode = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override public void onCancel(DialogInterface dialog) {
                                // User has declined the Request. Reset settings.
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // response to requestPermissions() is handled by onRequestPermissionsResult(),
                // which will call setAsSound().
            }
        }
        else {
            // Permission has already been granted.
            switch (requestCode) {
                // Any code other than 1, 2 or 3 sets nothing, but the pending values are still
                // cleared below.
                case 1: setAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(index, RingtoneManager.TYPE_ALARM); break;
            }

            // Reset settings.
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

	/**
	 * Null or empty messages are ignored, which lets setShuffleMode and setRepeatMode take null
	 * from the options menu and change a mode without a toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Forces the label visible after stopping, since the timer may have stopped during an
	 * invisible phase.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Schedules the first tick through the timer's own handler and interval. The running flag
	 * keeps repeated calls, such as several Paused broadcasts, from posting the runnable again.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.intervalMillis);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, and appends the URL after a
	 * space when it may be shared. Example: title "Song", album "A", year "1999" gives "Song (A,
	 * 1999)". Without a title only the URL is used. The result is wrapped in the listening_to
	 * string; with neither title nor URL it is empty.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		// Built up piece by piece, with commas only between parts that are present. Example: title
		// "Song", no album, artist "B" and year "2001" give "Song (B, 2001)".
		String nowPlayingText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				nowPlayingText = audioItem.title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) nowPlayingText += ", " + artist;
						if (hasYear) nowPlayingText += ", " + year;
					}
					else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) nowPlayingText += ", " + year;
					}
					else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (audioItem.isUrlShareable()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += audioItem.url;
				}
			}
			else if (audioItem.url != null && audioItem.url.length() > 0) {
				// With no title the URL is used even when isUrlShareable is false, unlike the
				// titled case, where it is appended only when shareable.
				nowPlayingText = audioItem.url;
			}
		}
		// Returns an empty string rather than an empty listening_to sentence, so callers can test
		// length() and fall back to the activity title.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Given -1 from onCreate, the active color is derived from the toolbar theme's label color;
	 * otherwise the swatch edge color is used. The inactive color starts equal to it and is
	 * replaced by a theme-based variant when the theme resolves. Play, pause, prev, next, the
	 * title and both times get the active color; shuffle and repeat get the inactive one until
	 * their indicator methods run.
	 */
	private void applyToolbarColors(int toolbarEdgeColor) {
		if (toolbarEdgeColor == -1) {
			// Derive the active color from the toolbar theme.
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				activeColor = ThemeUtils.getEdgeColor(ThemeUtils.getThemeLabelColor(this, themeResId));
			}
		}
		else {
			activeColor = toolbarEdgeColor;
		}
		// When toolbar_theme does not resolve, active and inactive stay equal, so the shuffle and
		// repeat icons look the same on and off.
		inactiveColor = activeColor;
		int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			int rgbLabel = ThemeUtils.getThemeLabelColor(this, themeResId);
			inactiveColor = ThemeUtils.getInactiveColor(rgbLabel, activeColor);
		}

		ImageView imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Looked up lazily in onCreate and updatePlayPauseButtons and then kept.
	 */
	private ImageButton playButton, pauseButton;

	/**
	 * When both buttons exist exactly one is visible: pause only when playing was requested and
	 * the service holds this playlist, play otherwise. A missing button is simply skipped.
	 */
	private void updatePlayPauseButtons(boolean tryPlaying) {
		boolean playing = tryPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called when the toolbar is available.
	 *
	 */
	@Override protected void onToolbarSwatchReady(int statusBarColor, int toolbarEdgeColor) {
		// -1 means no status bar color; then only the icon and text colors are updated.
		if (statusBarColor != -1) {
			// Save the color.
			toolbarColor = statusBarColor;

			// Add the color to the music controls.
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(toolbarEdgeColor);
	}

	/**
	 * Last status bar color from the toolbar swatch, also painted on the music controls
	 * background.
	 */
	private int toolbarColor;

	@Override
	protected void setContentView() {
		// Inflate our UI from its XML layout description.
		setContentView(R.layout.audio_main);
	}

	@Override protected boolean isParentReachable() {
		return reachability.isReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio542902_activity_title);
	}

	@Override protected boolean isDetailActivity() {
		return false;
	}

	@Override protected boolean isToolbarEnabled() {
		return true;
	}

	@Override protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binding and receiver registration are guarded by the fields that onStop resets, so a start
	 * after a stop reconnects everything, while a repeated start does not bind or register twice.
	 */
	@Override public void onStart() {
		super.onStart();

		// Get the player type.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start the audio service if it hasn't been.
		if (!serviceBound && !bindRequested) {
			// Set before bindService so a second onStart before onServiceConnected does not bind
			// again.
			bindRequested = true;
			Intent serviceIntent = new Intent("com.quavebex.bagai.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.quavebex.bagai.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect the receivers.
		if (audioServiceReceiver == null) {
			// The audio service broadcasts handled by AudioServiceReceiver; they travel through
			// LocalBroadcastManager, so only senders in this app reach it.
			IntentFilter audioServiceIntentFilter = new IntentFilter("com.quavebex.bagai.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("com.quavebex.bagai.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("com.quavebex.bagai.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("com.quavebex.bagai.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("com.quavebex.bagai.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, audioServiceIntentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.quavebex.bagai.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.quavebex.bagai.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}
		// Answers to loadPlaylist and expandPlaylist arrive here. Between onStop and onStart this
		// receiver is unregistered and they reach no code in this activity, which is why onRestart
		// reads the manager's stored status instead.
		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Refresh the player's UI to make sure everything is up to date.
		refreshPlayerUi();
	}

	/**
	 * Reverses onStart: the playlist is saved, the cache sync task cancelled, both services
	 * unbound, the receivers unregistered and cached views dropped.
	 */
	@Override public void onStop() {
		super.onStop();

		// Save playlist settings if required.
		if (playlistExpandable && !Audio542902_PlaylistManager.isSaving(this)) {
			// Skipped while the manager is already saving, so two saves are not started at once.
			savePlaylist();
		}

		// Cancel any cache sync task running.
		if (cacheSyncTask != null) {
			// cancel(true) makes the worker loop stop at its next isCancelled check and keeps
			// onPostExecute from touching the list.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect and disable the service binder.
		if (serviceBound || bindRequested) {
			// A bind still pending or cut off is undone too. Both flags are reset so the next
			// onStart() binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// onStart() binds the cache service whenever it is not bound, so a bind is always done
		// or pending here.
		unbindService(cacheServiceConnection);
		cacheBound = false;

		// Disconnect the receivers.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear UI controls.
		titleView = null;
		// Dropping seekBar also stops seekBarUpdater, which returns early when the seek bar is
		// null; titleView is looked up again by the next setTrackTitle.
		seekBar = null;

		// Hide "refresh" action.
		hideRefreshAction();
	}

	/**
	 * Every key written here is one that onCreate reads back. The info dialog's scroll offset is
	 * taken live from its scroll view, so the reopened dialog scrolls to the same place.
	 */
	@Override public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * True for a non-null value that differs from lastHtml. Example: with lastHtml null, any
	 * non-null URL counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Needs the bound cache service for its cache directory and a non-empty file name, and the
	 * file must exist under that directory. CacheSyncTask calls it from its worker thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(), fileName).exists();
	}

    /**
     * Checks run in order, and each failure shows a long toast and stops: storage mounted,
     * playlist present, valid index, not a live stream, and for ringtones a phone-capable device.
     * The work itself is done by SetRingtoneService, which gets the item, the playlist folder and
     * the ringtone type; its result actions are the ones SetRingtoneReceiver is registered for.
     */
    private void setAsSound(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// isPhone also answers true when no TelephonyManager is returned, so only devices
				// reporting PHONE_TYPE_NONE are refused.
				if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// "Not supported on Wi-Fi-only devices."
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Use the intent service to set the ringtone/sound in the background.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.quavebex.bagai.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.quavebex.bagai.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.quavebex.bagai.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			// No playlist.
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws for any other value;
	 * setAsSound is only reached with those three.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int stringResId = 0;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: stringResId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: stringResId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: stringResId = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringResId);
	}

	/**
	 * First step of setting a sound when system settings cannot yet be written. WRITE_SETTINGS is
	 * granted on a system settings screen for this package, opened after a confirm dialog;
	 * onActivityResult with code 50 then calls saveWithPermission, which moves on to the storage
	 * permission.
	 */
	private void requestSettingsPermission(int requestCode, int index) {
        // This app needs permission to set the ringtone/sound, but WRITE_SETTINGS
        // is different from other permissions, so we can't simply ask for permission.
        // We have to launch Settings and handle the onActivityResult() callback.
        pendingRequestCode = requestCode;

        // Launch a confirmation dialog first.
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
	        new DialogInterface.OnClickListener() {
    	        @Override public void onClick(DialogInterface dialog, int which) {
        	        switch (which) {
            	        case DialogInterface.BUTTON_POSITIVE:
							// Launch Settings to allow us to get WRITE_SETTINGS permission.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.quavebex.bagai"));
							// Code 50 is the case onActivityResult checks.
							startActivityForResult(intent, 50);
	    	                break;
    	    	        default:
							// User has declined the Request. Reset settings.
							pendingRequestCode = -1;
							pendingIndex = -1;
	        	            break;
		            }
    		    }
   			},
			new DialogInterface.OnCancelListener() {
				@Override public void onCancel(DialogInterface dialog) {
					// User has declined the Request. Reset settings.
					pendingRequestCode = -1;
					pendingIndex = -1;
				}
			}
   		);
	}

	/**
	 * Builds an OK/Cancel dialog; the cancel listener covers dismissal by the back button or an
	 * outside touch, where no button listener fires.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * resultCode is not consulted; canWriteSettings is asked instead, and the pending request
	 * continues only when both pending values are set.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Check if we have WRITE_SETTINGS permission.
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingIndex != -1) {
						// Call saveWithPermission for the pending index.
						saveWithPermission(pendingRequestCode, pendingIndex);
					}
				}
				else {
					// We did not get permission. Reset settings.
					pendingRequestCode = -1;
					pendingIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Settings.System.canWrite exists only from API 23; earlier versions are treated as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhone() {
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only a read-write mount counts here, whereas CacheSyncTask also accepts a read-only mount
	 * because it only checks that files exist.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the info task and the service reference are dropped here; unbinding already happened in
	 * onStop.
	 */
	@Override public void onDestroy() {
     	if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

    /**
     * Runs before onStart when the activity comes back from being stopped. For a manager-backed
     * playlist the manager's stored status picks the action: EXPANDED starts expandPlaylist, SAVED
     * loads the saved file with the default age, and any other status does nothing.
     */
    @Override protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AppUtils.onActivityRestart();

			// Check playlist status.
			PlaylistStatus status = Audio542902_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Cache the playlist for 1 day.
				loadPlaylist(Audio542902_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AppUtils.setupContentAd(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Play and pause go to the service. Previous and next go to the service only while it holds
	 * this playlist; otherwise they move the local playlist's current index and redraw the list.
	 * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
	 * toast.
	 */
	@Override public void onClick(View v) {
		if (v == null) return;
		switch (v.getId()) {
			case R.id.play:
                if (audioService != null) {
					// The service gets this playlist before the play request so the track index
					// refers to it, and its retry counter restarts at 0.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the index defaults to 0.
					serviceIntent.putExtra("com.quavebex.bagai.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.quavebex.bagai.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);
                    getAnalyticsEventName(); // The string is ignored for now.
                    getActivityTitleForAnalytics(); // The string is ignored for now.
				}
				break;
 			case R.id.pause:
               	if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
 			case R.id.stop:
               	if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
 			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						// No playlist.
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
 			case R.id.next:
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						// No playlist.
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
 			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL counts as on, so the toggle always lands on one
				// of the two.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
 			case R.id.indicator_repeat:
				switch (getRepeatMode()) {
					case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
				}
				break;
		}
	}

	/**
	 * True when the service is bound, a playlist exists and Playlist.matches says the service
	 * holds it; it says nothing about whether audio is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
 		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * When the service holds this playlist, the seek bar is enabled, sized to the duration and
	 * moved to the position, the times and title are filled, and a once-a-second update starts if
	 * audio is playing. Otherwise every control is reset to zero and no_track, blinking stops and
	 * the list is redrawn. Nothing happens when the layout has no seek bar.
	 */
	private void refreshPlayerUi() {
		// Get the seekBar.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Sync with the player.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the label only when no label is cached yet or
					// it is empty or shows no_track, so an error message set by a broadcast stays
					// visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// -1 from getPosition or getDuration means unknown and is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int time = audioService.getDuration();
					if (time != -1) {
						setTotalTime(TimeFormatter.format(time));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is installed on each refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						// Only user drags count. The seek is forwarded only while the service
						// still holds this playlist; the time label follows the thumb either way.
						@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							if (fromUser && audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
						@Override public void onStartTrackingTouch(SeekBar seekBar) {
						}
						@Override public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// The idle branch also redraws the list, so rows are rebound from the current
				// data.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service reports playing; it stops on its own once
	 * playback stops, the service reference is gone or onStop has dropped the seek bar.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override public void run() {
			if (audioService == null || seekBar == null) return;
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.format(position));
			}
			else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) seekBar.postDelayed(seekBarUpdater, 1000);
		}
	};

	/**
	 * On connect the service reference is taken from the binder and the UI synced. The playlist is
	 * then reconciled: an empty service gets this playlist, a service holding a matching playlist
	 * gives its copy to this activity and the adapter, and a service playing some other playlist
	 * is left alone. Pending autoplay runs after that, and finally the shuffle and repeat
	 * indicators are drawn.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
			// The result is checked for null before use below.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			// Refresh the player.
			refreshPlayerUi();
			// Paused playback of this playlist starts the time label blinking straight away.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					// The service does not have a playlist. Give it this one.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setRestarting(false);
				}
				else if (playlist.matches(newPlaylist)) {
					// We got an updated playlist.
					playlist = newPlaylist;
					audioService.retryCount = 0;
					audioService.setRestarting(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(newPlaylist);
					}
				}

				// Autoplay the first track if autoplay is set and we're not playing.
				if (autoPlayTrack >= 0) {
					// autoPlayTrack wins over autoPlayOnStart, and both are cleared so a later
					// reconnect does not start playback again. This only runs when the playlist
					// exists; a playlist still loading from the manager is autoplayed later by
					// refreshPlaylistView.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					playTrackAt(0);
					autoPlayOnStart = false;
				}
			}

			// Update player settings if we have them.
			updateShuffleIndicator(getShuffleMode());
			// Redrawn on every connect from the current modes, since onCreate does not draw the
			// indicators.
			updateRepeatIndicator(getRepeatMode());
		}

		// called when the connection with the service disconnects unexpectedly
        @Override public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; bindRequested stays set, so onStart does not issue a
			// second bind and onStop still unbinds.
			serviceBound = false;
        }
	};

	/**
	 * On connect, the default cache file becomes the service's open cache, a leftover per-activity
	 * cache file is merged into it by AudioCacheLoader, and a CacheSyncTask brings the list's
	 * cache and playback marks up to date.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			// Load the default cache file, saving and closing any other open cache first.
			String cacheFilename = "audio_cache.dat";
			if (cacheFilename.length() > 0) {
				// Four cases: no cache map loads the file; a map with no current file name loads
				// it with true; a different open file is saved and closed before the default is
				// loaded; the same file already open is left as is.
				if (audioCacheService.cacheMap != null) {
					if (!cacheFilename.equals(audioCacheService.currentFilename)) {
						if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0) {
							audioCacheService.loadCacheMap(cacheFilename, true);
						}
						else {
							audioCacheService.saveCache(audioCacheService.currentFilename);
							audioCacheService.closeCache(audioCacheService.currentFilename);
							audioCacheService.loadCacheMap(cacheFilename, false);
						}
					}
				}
				else {
					audioCacheService.loadCacheMap(cacheFilename, false);
				}
			}

			// See if we left track cache information; merge it into the default cache.
			String trackCacheFilename = "Audio542902_cache.dat";
			// The per-activity file is merged only when the cache service has not recorded it as
			// missing and it is not the file currently open.
			if (trackCacheFilename.length() > 0 && !AudioCacheService.wasNotFound(audioCacheService, trackCacheFilename)
					&& !trackCacheFilename.equals(audioCacheService.currentFilename)) {
				Intent loaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				loaderIntent.putExtra("com.quavebex.bagai.extra.FILENAME", trackCacheFilename);
				loaderIntent.putExtra("com.quavebex.bagai.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(loaderIntent);
			}

			// Bring the list's cache flags and playing state up to date.
			cacheSyncTask = new CacheSyncTask();
			// onStop cancels this task; a reconnect creates a new one and overwrites the field.
			cacheSyncTask.owner = Audio542902.this;
			cacheSyncTask.execute();
		}
		// called when the connection with the service disconnects unexpectedly
        @Override public void onServiceDisconnected(ComponentName name) {
			// Cleared so the next onStart binds the cache service again.
			cacheBound = false;
			cacheConnection = null;
        }
	};

	///////////////////////////////////////////////////////////////////////////
	//
	// Options menu code.
	//
	///////////////////////////////////////////////////////////////////////////

	@Override public boolean onCreateOptionsMenu(Menu menu) {
        // The share action is shown on the toolbar with its icon only when shareAction is set, and
        // the refresh item is kept only when needRefreshAction is. A spinner requested before the
        // menu existed is applied now that refreshMenuItem is available.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			// Get a reference to the refresh icon.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the submenu entries matching the current shuffle
	 * and repeat modes.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Defaults to the off entry if the mode matches no case.
				int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF: id = R.id.repeat_mode_off; break;
      				case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
    	return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Items that set handled return true; others go to super. Repeat entries are handled only when
	 * a playlist exists. The shuffle entries change the mode but leave handled false, so they
	 * still reach super afterwards. Menu-driven changes pass a null message, so no toast appears.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.goto_current_track:
				// Only shows a toast; the list is not scrolled.
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.share:
				// Share the current track information.
				String nowPlayingText = "";
				// The service's text is preferred whenever its player is prepared, even if it
				// holds another playlist; then the playlist's current item, and finally the
				// activity title. Example: text "Song" with a shareable URL "u" gives the
				// listening_to sentence for "Song", then a space and "u".
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrlShareable()) {
						if (nowPlayingText.length() > 0) nowPlayingText += " ";
						nowPlayingText += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(audioItem);
				}
				if (nowPlayingText.length() == 0) {
					// There is no current item.
					nowPlayingText = getString(R.string.listening_to, ActivityTitles.get(Audio542902.this, activityIndex));
				}

				// Launch an intent to share the text.
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				sendIntent.setType("text/plain");
				startActivity(sendIntent);

				// Flag as handled.
				handled = true;
				break;
			// The scroll position is saved before expanding because PLAYLIST_EXPANDED rebuilds the
			// list and refreshPlaylistView restores the saved position.
			case R.id.refresh:
				// Save the current position.
				saveListPosition();

				// Expand the playlist again.
				expandPlaylist();

        	    getAnalyticsEventName(); // The string is ignored for now.
            	getActivityTitleForAnalytics(); // The string is ignored for now.

				// Flag as handled.
				handled = true;
				break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, draws the indicator,
	 * stores the mode name under PLAYLIST_MODE and shows the message, if any. commit writes the
	 * preference to disk before returning.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    	if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
    	if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isShuffled = false;
          		if (playlist != null) {
					// If the lists match OK, assume the playlist is already shuffled.
					if (playlist != null) {
						// The local shuffle order is copied to the service so both follow the same
						// order, but only when the sizes agree or the service list is empty.
						// Example: 10 order entries and 10 service items copy; 10 and 12 make the
						// service shuffle on its own.
						if (playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
							servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
							isShuffled = true;
						}
					}
				}
				if (!isShuffled) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Preferences in "com.quavebex.bagai.AudioActivity" outlive the playlist, so
		// getShuffleMode reads the mode back for later playlists and launches.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat: service, local playlist, indicator, then the
	 * REPEAT_MODE preference and the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE only retints the current drawable with the active color; the other cases also reset
	 * the drawable and use the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleImageButton = findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleImageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			   	default:
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS both end with the
	 * active tint, while OFF or anything else uses the plain drawable with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			switch (mode) {
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
			   	default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The item id carries the playlist index and the group id the action, as set in
	 * onCreateTrackMenu. Groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 act on
	 * downloads and playback. Every listed group returns true even if its switch is off or it did
	 * nothing; unknown groups go to super.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			Intent intent;
			switch (item.getGroupId()) {
				case 1: // Ringtone
			    	// Sound settings need two permissions in turn: WRITE_SETTINGS is checked first
			    	// here, and saveWithPermission then checks storage.
			    	if (ringtoneMenu) {
        			    // Our primary intent was to set the ringtone. This is only applicable
            			// to devices with phones.

						// Check if the app has permission to write system settings yet.
						if (canWriteSettings()) {
							// We have permission.
						   	saveWithPermission(1, index);
						}
						else {
							// We need permission.
							requestSettingsPermission(1, index);
						}
					}
		            break;
        		case 2: // Notification
		    	    if (notificationMenu) {
						// Check if the app has permission to write system settings yet.
						if (canWriteSettings()) {
							// We have permission.
					        saveWithPermission(2, index);
						}
						else {
							// We need permission.
							requestSettingsPermission(2, index);
						}
					}
			        break;
	        	case 3: // Alarm
		            if (alarmMenu) {
						// Check if the app has permission to write system settings yet.
						if (canWriteSettings()) {
							// We have permission.
           		 			saveWithPermission(3, index);
						}
						else {
							// We need permission.
							requestSettingsPermission(3, index);
						}
					}
		    	    break;
        		case 4: // Share
		    	    // The share text comes from getNowPlayingText for the selected row, with the
		    	    // activity title as fallback when it is empty.
		    	    if (shareMenu) {
						intent = null;
						if (playlist != null) {
    	   					AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String nowPlayingText = getNowPlayingText(audioItem);
								String shareText;
								if (nowPlayingText.length() == 0) {
									shareText = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
								}
								else {
									shareText = nowPlayingText;
								}

								// Prepare an intent to share the text.
								intent = new Intent();
								intent.setAction(Intent.ACTION_SEND);
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
								intent.setType("text/plain");
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							// No playlist.
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
		    	    break;
        		case 6: // Track Info
					// The item is stored and the progress dialog shown; preparing dialog 3 in
					// onPrepareDialog starts the fetch.
					if (playlist != null) {
    	   				AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;

				//=====================================================================
				//
				// Audio Service menu items.
				//
				//=====================================================================
				case 11: // Download and Play Audio
					// Download and play, only for downloadable items that are not live streams. A
					// PLAY intent for this track is wrapped in a PendingIntent and handed over
					// together with the download request.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();

							String trackTitle = audioItem.title;

							// Prepare an intent that starts the AudioService and plays the track once it is downloaded.
							Intent playIntent = new Intent("com.quavebex.bagai.audio.action.PLAY", null, this, AudioService.class);
							// The extras describe the track index, the playlist id, the manager
							// prefix, the title when present and a PendingIntent that loads the
							// saved playlist JSON; each PendingIntent takes its own request code
							// from RequestCodes.next().
							playIntent.putExtra("com.quavebex.bagai.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.quavebex.bagai.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.quavebex.bagai.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.quavebex.bagai.extra.PLAYLIST_MANAGER_PREFIX", Audio542902_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.quavebex.bagai.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Audio542902_PlaylistManager.createLoadIntent(this, "Audio542902_playlist.json");
							playIntent.putExtra("com.quavebex.bagai.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// A bound cache service is called directly; otherwise the service
								// is started with a DOWNLOAD intent carrying the URL, the autoplay
								// flag and the same PendingIntent.
								if (audioCacheService != null) {
									// Download and try to autoplay.
									audioCacheService.download(audioItem.url, false, true, autoplayIntent);
								}
								else {
									// Start the cache service and tell it to download and autoplay this track.
									Intent downloadIntent = new Intent("com.quavebex.bagai.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.quavebex.bagai.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.quavebex.bagai.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.quavebex.bagai.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName(); // The string is ignored for now.
								getActivityTitleForAnalytics(); // The string is ignored for now.
							}
							else {
								// Unable to get an autoplay intent.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // Download Audio
					// Plain download, with the same checks as above but no autoplay.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadItem(audioItem.url);
							}
							else {
								// Start the cache service and tell it to download this track.
								Intent downloadIntent = new Intent("com.quavebex.bagai.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.quavebex.bagai.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.quavebex.bagai.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13: // Cancel Download
					// Needs the bound cache service, a loaded cache map and a non-empty URL. The
					// cancel intent goes to FileDownloader with the URL, the current time and the
					// open cache file name.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.url;
							if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
								CacheItem.Status state = audioCacheService.getCacheItem(url).status;
								// Only queued or running downloads can be cancelled.
								if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
									Intent cancelIntent = new Intent("com.quavebex.bagai.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.quavebex.bagai.extra.FROM_URI", url);
									cancelIntent.putExtra("com.quavebex.bagai.extra.TIMESTAMP", System.currentTimeMillis());
									cancelIntent.putExtra("com.quavebex.bagai.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFilename);
									audioCacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				case 14: // Play Audio
				// Groups 14 and 15 both play the row.
				case 15: // Play Audio
					playTrackAt(index);
					getAnalyticsEventName(); // The string is ignored for now.
					getActivityTitleForAnalytics(); // The string is ignored for now.
					break;
				case 16: // Pause Audio
					// Pause and stop act only when the row is the service's current track in this
					// playlist; the retry and restart state is cleared first.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setRestarting(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17: // Stop Audio
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setRestarting(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case 18: // Rewind
					// Rewind on the current track seeks the service to 0 and zeroes its saved
					// position; on any other row only the cache service's saved position is
					// zeroed. Example: rewinding row 3 while row 5 plays leaves playback alone,
					// resets row 3's saved position and redraws the list.
					if (audioService != null && playlist != null) {
						boolean stopped = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.retryCount = 0;
							audioService.setRestarting(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setSavedPosition(playlist.getItemUri(index), 0);
							}
							stopped = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setSavedPosition(playlist.getItemUri(index), 0);
							stopped = true;
						}
						if (stopped) {
							// Refresh the adapter.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // Delete Cache
					// A bound cache service deletes the entry directly; otherwise it is started
					// with a DELETE intent for the URL.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioCacheService != null) {
								// Remove the cached data.
								audioCacheService.deleteCacheItem(audioItem.url);
							}
							else {
								// Start the cache service and tell it to remove the cached data.
								Intent removeIntent = new Intent("com.quavebex.bagai.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								removeIntent.putExtra("com.quavebex.bagai.extra.FROM_URI", audioItem.url);
								startService(removeIntent);
							}
						}
					}
					break;
				default:
					// Handle other context actions here.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		// Reached for an item id of -1.
		return super.onContextItemSelected(item);
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Popup Dialog code.
	//
	///////////////////////////////////////////////////////////////////////////

	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.quavebex.bagai.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.quavebex.bagai.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Managed dialogs: the platform builds each id once here and calls onPrepareDialog before
	 * every showing, until removeDialog drops it. Id 2 is the track info dialog built around
	 * trackInfoView; id 3 is the indeterminate progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				// Inflate the track info view.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				// Add action buttons.
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int id) {
						// Both OK and cancel clear showingTrackInfo, so a closed dialog is not
						// restored after recreation.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes dialog 3 so it is built again
						// next time.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For id 2 the view is filled from the trackInfo fields; for id 3 the info fetch is started.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Set the title.
				if (showingTrackInfo && trackInfoView != null) {
					// The title always shows, falling back to track_has_no_title. Each optional
					// section below is shown with its heading and divider only when its text is
					// non-empty; otherwise all three views are hidden.
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View child = trackInfoView.findViewById(R.id.artist_heading);
					View child2 = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (child != null) child.setVisibility(View.VISIBLE);
						if (child2 != null) child2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (child != null) child.setVisibility(View.GONE);
						if (child2 != null) child2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					child = trackInfoView.findViewById(R.id.album_heading);
					child2 = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (child != null) child.setVisibility(View.VISIBLE);
						if (child2 != null) child2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (child != null) child.setVisibility(View.GONE);
						if (child2 != null) child2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					child = trackInfoView.findViewById(R.id.year_heading);
					child2 = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (child != null) child.setVisibility(View.VISIBLE);
						if (child2 != null) child2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (child != null) child.setVisibility(View.GONE);
						if (child2 != null) child2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					child = trackInfoView.findViewById(R.id.shoutcast_heading);
					child2 = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (child != null) child.setVisibility(View.VISIBLE);
						if (child2 != null) child2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (child != null) child.setVisibility(View.GONE);
						if (child2 != null) child2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					child = trackInfoView.findViewById(R.id.description_heading);
					child2 = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (child != null) child.setVisibility(View.VISIBLE);
						if (child2 != null) child2.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore the saved scroll position.
							ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
							if (sv != null) {
								// Posted so the scroll runs after the dialog has been laid out; sv
								// is effectively final, which lets the runnable capture it.
								sv.post(new Runnable() {
									@Override public void run() {
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (child != null) child.setVisibility(View.GONE);
						if (child2 != null) child2.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			case 3: // Getting track info.
				// Live streams ask a ShoutcastInfoTask for server details when the URL is new;
				// other items read tags through an asset or file TrackInfoTask. Each path ends by
				// removing dialog 3 and showing dialog 2.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.url)) {
							pendingTrackInfoItem = item;
							ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
								@Override public void onShoutcastInfo(AudioLoadResult result) {
									showTrackInfo(item, result);
								}
							});
							infoTask = shoutcastInfoTask;
							shoutcastInfoTask.execute(item.url);
						}
						else {
							// Show the same info.
							showTrackInfo(item, AudioLoadResult.empty());
						}
					}
					else {
						// Get the data.
						pendingTrackInfoItem = item;
						// Tag results fill the dialog: an empty tag title falls back to the
						// playlist title, the Shoutcast section is cleared and the description
						// comes from the playlist item.
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override public void onTrackInfo(String title, String album, String artist, String year) {
								infoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						// Asset tracks are opened through the AssetManager with the playlist
						// folder prefixed. Example: folder "music" and url "a.mp3" give
						// "music/a.mp3". If openFd throws, the dialog shows only what the playlist
						// knows.
						if (item.isAsset()) {
							AssetTrackInfoTask assetLoadTask = new AssetTrackInfoTask(listener);
							infoTask = assetLoadTask;
							try {
								// Get the file path.
								String path = item.url;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								assetLoadTask.execute(getAssets().openFd(path));
							}
							catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingTrackInfoItem = null;
								// Posted instead of run inline, so the dialog changes happen after
								// onPrepareDialog has returned.
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override public void run() {
											// Show what the playlist knows about the track.
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						}
						else {
							FileTrackInfoTask task = new FileTrackInfoTask(listener);
							infoTask = task;
							task.execute(item.url);
						}
					}
				}
				else {
					// We have no track info item.
					if (uiHandler != null) {
						// With no item there is nothing to fetch, so only the progress dialog is
						// closed.
						uiHandler.post(new Runnable() {
							@Override public void run() {
								infoTask = null;
								pendingTrackInfoItem = null;
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Takes the Shoutcast result and switches dialogs on the UI thread through uiHandler. The
	 * empty result is recognised by identity with AudioLoadResult.empty(), and then only the
	 * playlist title and description show. Otherwise the song title is appended after a blank
	 * line, so "Radio" and "Tune" give "Radio", two line separators, then "Tune", and the
	 * Shoutcast section lists status, listeners, peak, maximum and bitrate.
	 */
	void showTrackInfo(final AudioItem item, final AudioLoadResult result) {
		infoTask = null;
		pendingTrackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override public void run() {
					removeDialog(3);
					if (result != null && result != AudioLoadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						String status = "";
						// A non-zero serverStatus picks the online heading; the remaining lines
						// are the same in both branches.
						if (result.serverStatus != 0) {
							status = getString(R.string.metadata_status_online) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
						}
						else {
							status = getString(R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
						}
						trackInfoShoutcast = status;
					}
					else {
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
					}
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Receiver code.
	//
	///////////////////////////////////////////////////////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED maps
		 * the state name to AudioService.State, updates the controls and redraws the list;
		 * POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR update the
		 * title.
		 */
		@Override public void onReceive(Context context, Intent intent) {
			// If we are not playing this playlist, ignore the broadcast.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;

			if ("com.quavebex.bagai.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.quavebex.bagai.extra.STATE");
				intent.getIntExtra("com.quavebex.bagai.extra.PLAYER_TYPE", 0);
				AudioService.State state;
				state = AudioService.State.valueOf(stateName);
				switch (state) {
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the time blink; Playing refreshes
					// everything and stops it.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					// The title is blanked unless it already shows no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// Preparing already shows the pause button and the service's now-playing text
					// before playback starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					default: break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.quavebex.bagai.broadcast.POSITION_CHANGED".equals(action)) {
				// Set the seek bar.
                if (seekBar != null) {
					// Updated only while the seek bar is held, which is between onStart and
					// onStop.
					int position = intent.getIntExtra("com.quavebex.bagai.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
                }
			}
			else if ("com.quavebex.bagai.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingTitle = intent.getStringExtra("com.quavebex.bagai.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text arriving after the service has
				// stopped is replaced by an empty title when a real title is showing. Example:
				// "Song B" arrives, the state is Stopped and the label shows "Song A", so the
				// label becomes empty.
				if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
					nowPlayingTitle = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					// The audio service stopped during the update time period. Erase the old nowPlayingTitle.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingTitle = "";
					}
				}
				setTrackTitle(nowPlayingTitle);
			}
			else if ("com.quavebex.bagai.broadcast.ERROR".equals(action)) {
				// A null message leaves the title unchanged.
				String error = intent.getStringExtra("com.quavebex.bagai.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Last text given to setTrackTitle, kept even without a view; it is saved in the instance
	 * state and compared with no_track to decide whether a title may be overwritten.
	 */
	private String statusText;

	/**
	 * Views are looked up lazily and kept, so callers need not know whether the layout is ready;
	 * the text is stored even when the view is missing.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Playlist manager replies. LOADED and EXPANDED both adopt the manager's current playlist,
	 * keep the current repeat and shuffle modes, pass the list to the service and rebuild the
	 * adapter; LOADED then saves and refreshes the player, while EXPANDED hides the spinner.
	 * NOT_LOADED falls back to expanding, and an ERROR with ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Save the current state.
				boolean playerWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// playerWasPlaying is computed before playlist is replaced, so the match is
				// against the old playlist; a service without any playlist also counts.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the new playlist.
				Playlist newPlaylist = Audio542902_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// savePlaylist hands the loaded list, with the current modes applied, back to
					// the manager for saving.
					savePlaylist();
					if (playerWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Refresh the player's UI to make sure everything is up to date.
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from resources by expandPlaylist.
				expandPlaylist();
			}
			else if ("com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Save the current state.
				boolean playerWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the new playlist.
				Playlist newPlaylist = Audio542902_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playerWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Hide the "refresh" icon.
				hideRefreshAction();
			}
			else if ("com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// NOP because we don't care about the "saved" event.
			}
			else if ("com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.quavebex.bagai.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The extra must hold a PlaylistStatus constant name for valueOf.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							// Hide the "refresh" icon.
							hideRefreshAction();
							break;
						default:
							// Unknown error status.
							break;
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Track List code.
	//
	///////////////////////////////////////////////////////////////////////////

	@Override public void onTrackClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;

		// Play the selected track.
		playTrackAt(position);

		getAnalyticsEventName(); // The string is ignored for now.
		getActivityTitleForAnalytics(); // The string is ignored for now.
	}

	/**
	 * Moves the playlist cursor, checks through the adapter that the row has an item, then gives
	 * the service this playlist and a PLAY request with the index. Nothing is sent while the
	 * service reference is null.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(index);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setRestarting(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			serviceIntent.putExtra("com.quavebex.bagai.extra.TRACK_INDEX", index);
			startService(serviceIntent);

			// Reset the title.
			titleView = null;

			// Ensure the service is started and bound.
			if (!serviceBound) {
				// When not bound, the same intent binds the service and onServiceConnected
				// refreshes the UI; when bound, the UI is refreshed now, and the cleared titleView
				// makes refreshPlayerUi take the service's title.
				bindRequested = true;
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Menu item ids carry the row index and group ids the action, which onContextItemSelected
	 * decodes. Track info is offered only when the row has an item; the ringtone entry also needs
	 * a phone-capable device.
	 */
	@Override public void onCreateTrackMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenu && isPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenu) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenu) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenu) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Playlist code.
	//
	///////////////////////////////////////////////////////////////////////////

	private void expandPlaylist() {
		// Create the intent to start the Playlist Manager service.
		Intent managerIntent = new Intent("com.quavebex.bagai.Audio542902.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio542902_PlaylistManager.class);

		// Set up the parameters to expand the playlist automatically.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// A fresh playlist shell with the fixed id and current modes is handed to the manager
		// through setCurrentPlaylist, and the manager service gets the resource ids of the four
		// track arrays, the file to save to and the save-after-expanding flag. The answer comes as
		// PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
		expander.id = "Audio542902/playlist_0";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();

		// Send the list of resources to the manager.
		Audio542902_PlaylistManager.setCurrentPlaylist(expander.build());
		managerIntent.putExtra("com.quavebex.bagai.PlaylistManager.extra.FILES_RES_ID", R.array.Audio542902_track_files);
		managerIntent.putExtra("com.quavebex.bagai.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio542902_track_titles);
		managerIntent.putExtra("com.quavebex.bagai.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio542902_track_descriptions);
		managerIntent.putExtra("com.quavebex.bagai.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio542902_track_types);

		// Set an auto-save flag.
		managerIntent.putExtra("com.quavebex.bagai.PlaylistManager.extra.FILENAME", "Audio542902_playlist.json");
		managerIntent.putExtra("com.quavebex.bagai.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		// Make the "refresh" icon spin until we get an update.
		showRefreshAction();
	}

	/**
	 * Asks the manager to load the saved JSON file no older than ageMS; it answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long ageMS) {
		// Create the intent to start the Playlist Manager service.
		Intent managerIntent = new Intent("com.quavebex.bagai.Audio542902.PlaylistManager.action.LOAD", null, this, Audio542902_PlaylistManager.class);
		managerIntent.putExtra("com.quavebex.bagai.PlaylistManager.extra.FILENAME", "Audio542902_playlist.json");
		managerIntent.putExtra("com.quavebex.bagai.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMS);
		startService(managerIntent);
	}

	private void savePlaylist() {
		// Create the intent to start the Playlist Manager service.
		Intent managerIntent = new Intent("com.quavebex.bagai.Audio542902.PlaylistManager.action.SAVE", null, this, Audio542902_PlaylistManager.class);
		managerIntent.putExtra("com.quavebex.bagai.PlaylistManager.extra.FILENAME", "Audio542902_playlist.json");
		// The activity's playlist is given to the manager before the SAVE request is started.
		Audio542902_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * Hands a new playlist to the bound service while keeping its place. If the activity's
	 * playlist differs from the service's and the service's playlist does not match the new one,
	 * nothing is handed over. Otherwise the service's current track is located in the new list and
	 * made current, the player state is copied and the service gets the new list. A service with
	 * no playlist simply receives it.
	 */
	private void updatePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				Playlist current = playlist;
				boolean unchanged = true;
				// The two count as unchanged when they are the same object or every listed field
				// is equal.
				if (current != servicePlaylist) {
					if (current instanceof Playlist) {
						if (!EqualityUtils.areEqual(servicePlaylist.title, current.title) || !EqualityUtils.areEqual(servicePlaylist.id, current.id)
								|| !EqualityUtils.areEqual(servicePlaylist.type, current.type) || !EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
								|| !EqualityUtils.areEqual(servicePlaylist.shuffleMode, current.shuffleMode) || !EqualityUtils.areEqual(servicePlaylist.expandState, current.expandState)
								|| !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode) || !EqualityUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
								|| !EqualityUtils.areEqual(servicePlaylist.items, current.items) || !EqualityUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							unchanged = false;
						}
					}
					else {
						unchanged = false;
					}
				}
				if (!unchanged) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}

					// Find the service's current track in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						index = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String url = currentItem.url;
								if (newPlaylist.items != null && url != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index still at -1 leaves the new list's current index as built.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
	 * position. Pending autoplay runs only when the service is bound: the requested or first track
	 * plays if the service is stopped, or paused on another playlist, since && binds tighter than
	 * ||. Without an autoplay request the method returns before clearing autoPlayOnStart.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Start playing the track if AutoPlay is set.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playThisPlaylist = playlist.matches(audioService.getPlaylist());
				// Example: the service is paused on this same playlist, so nothing plays, but
				// autoPlayTrack is still reset.
				if (audioService.isStopped() || audioService.isPaused() && !playThisPlaylist) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean playThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playThisPlaylist) {
					playTrackAt(0);
				}
			}
			else {
				return;
			}
			autoPlayOnStart = false;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Infrastructure code.
	//
	///////////////////////////////////////////////////////////////////////////

	private SharedPreferences getPrefs() {
		// Get access to the app's preferences file.
		return getSharedPreferences("com.quavebex.bagai.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference yields a mode whenever preferences are available, defaulting to
	 * SEQUENTIAL, so the playlist, service and SEQUENTIAL fallbacks apply only when getPrefs
	 * returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Get any shuffle mode saved in shared preferences.
		Playlist.ShuffleMode mode = loadSavedShuffleMode();

		// Get the default shuffle mode.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A stored name must match a ShuffleMode constant for valueOf.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// Get any repeat mode saved in shared preferences.
		Playlist.RepeatMode mode = loadSavedRepeatMode();

		// Get the default repeat mode.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null){
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	/**
	 * Uses the activity's own preferences from getPreferences, separate from the file holding the
	 * modes; with nothing saved the list scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences properties = getPreferences(Context.MODE_PRIVATE);
		if (properties != null) {
			int listIndex = properties.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
    }

	/**
	 * The first fully visible row is stored, with -1, as when no row is fully visible, stored as
	 * 0. The player state and current track go into the same preferences.
	 */
	private void saveListPosition() {

		if (layoutManager != null) {

			// Save the current list position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// Persist the current scroll position, state, and current track.
			SharedPreferences properties = getPreferences(Context.MODE_PRIVATE);
			if (properties != null) {
				SharedPreferences.Editor editor = properties.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * With the menu present, the refresh item's view becomes a ProgressBar spinner; otherwise the
	 * request is remembered and applied by onCreateOptionsMenu.
	 */
	private void showRefreshAction() {

		// If the menu has not yet been created, save the refresh request.
		boolean progressPending;

		// Get a reference to the refresh icon.
		if (refreshMenuItem != null) {
			// Start the progress.
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			progressPending = false;
		}
		else {
			// We can't complete the request yet. Save the request.
			progressPending = true;
		}

		// Save the state.
		startProgressWhenReady = progressPending;
	}

	/**
	 * Clearing the action view brings back the item's icon, and any remembered request is dropped.
	 */
	private void hideRefreshAction() {
		// Hide the refresh action.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}

		// Save the state.
		startProgressWhenReady = false;
	}

	/**
	 * Runs on an AsyncTask worker thread and reads the owner's playlist and services directly. For
	 * each row it reconciles the cache entry with the file on storage, starts queued downloads
	 * when allowed, and corrects the playing, streaming and paused marks to match the service. It
	 * returns whether anything changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio542902 owner;

		@Override protected Boolean doInBackground(Void... params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;

			if (ownerPlaylist != null && owner.audioCacheService != null) {
				// Get the disk state.
				String sdState = Environment.getExternalStorageState();
				// A read-only mount counts because the files only need to exist.
				boolean sdAvailable = Environment.MEDIA_MOUNTED.equals(sdState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdState);

				// Check if we are allowed to start downloads.
				boolean downloadsAllowed = DownloadSettings.isDownloadAllowed();

				if (owner.audioService != null) {
					boolean isPlayingThisPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					AudioItem playingItem;
					if (isPlayingThisPlaylist) {
						playingItem = owner.audioService.getCurrentItem();
					}
					else {
						// Stands in when the service plays another list; the state updates below
						// also require isPlayingThisPlaylist, so no row gets a playing mark from
						// it.
						playingItem = AudioItem.empty();
					}
					int count = owner.playlist.size();
					changed = false;
					for (int index = 0; index < count; index++) {
						if (isCancelled()) break;
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem == null) continue;
						String url = audioItem.url;
						boolean match = false;
						// URLs are compared after normalizeUrl and ignoring case, so addresses
						// differing only in letter case match.
						if (playingItem != null && audioItem.url != null && playingItem.url != null) {
							match = AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(playingItem.url));
						}

						if (owner.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
							// A cached flag without its file is cleared. A DOWNLOADED entry
							// without the flag gets it when the file exists and is reset to NONE
							// when not; either way that counts as a change.
							if (cacheItem.cached) {
								// Clear the cached flag if the file is gone.
								if (!(sdAvailable && owner.isCachedFileAvailable(cacheItem.fileName))) {
									owner.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							}
							else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								if (sdAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
									owner.audioCacheService.setItemFlag(url, true);
								}
								else {
									// Clear the cache entirely.
									owner.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
								changed = true;
							}

							// If download is allowed and the current audio is queued, start downloading.
							CacheItem.Status state = cacheItem.status;
							// A QUEUED entry starts downloading when downloads are allowed and the
							// item qualifies. An entry still marked PLAYING or STREAMING that is
							// not the service's current track in this playlist is set to STOPPED.
							if (downloadsAllowed && state == CacheItem.Status.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									owner.audioCacheService.downloadItem(audioItem.url);
								}
							}
							else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isPlayingThisPlaylist || !match)) {
								// The player isn't playing this item off this playlist. Clear the playing state.
								owner.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
								changed = true;
							}
						}

						// If the player is playing this item, update the playing state.
						if (isPlayingThisPlaylist && match) {
							// The service's current row is marked STREAMING or PLAYING while it
							// plays and PAUSED while paused; other states leave it unchanged.
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setItemStatus(url, CacheItem.Status.STREAMING);
								}
								else {
									owner.audioCacheService.setItemStatus(url, CacheItem.Status.PLAYING);
								}
								changed = true;
							}
							else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file reconciliation runs: no
					// downloads start and no playing marks change.
					int count = owner.playlist.size();
					changed = false;
					for (int index = 0; index < count; index++) {
						if (isCancelled()) break;
						AudioItem audioItem = owner.playlist.getItem(index);
						if (audioItem == null) continue;
						String url = audioItem.url;

						if (owner.audioCacheService.hasItem(url)) {
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
							// Entries whose flag agrees with the file, or that were never
							// downloaded, are skipped without counting a change.
							if (cacheItem.cached) {
								if (sdAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
									continue;
								}
								// Clear the cached flag.
								owner.audioCacheService.setItemFlag(url, false);
							}
							else {
								if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								if (sdAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
									owner.audioCacheService.setItemFlag(url, true);
								}
								else {
									// Clear the cache entirely.
									owner.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}

			return changed;
		}

		/**
		 * Skipped after cancel(true) in onStop; the list is redrawn only when some entry changed.
		 */
		@Override protected void onPostExecute(Boolean changed) {
			if (!isCancelled()) {
				// Notify the list that the data set has changed.
				if (changed && owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override protected void onCancelled() {
		}
	}
}
