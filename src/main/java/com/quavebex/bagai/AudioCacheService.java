/*
 * Keeps an in-memory AudioCacheMap of audio items for one named cache file at a time and hands the
 * slow work to separate loader, saver, downloader and updater services through intents. Requests
 * arrive either as binder calls to the CacheServiceApi methods or as start commands. Each
 * service's results come back as local broadcasts to the four inner receivers registered in
 * onCreate. Those receivers update the current map, keep a count of downloads in flight that holds
 * the service in the foreground, and rebroadcast outcomes under AudioCache actions. A save starts
 * when that count falls to zero and the map has changed since the last completed save, judged by
 * two timestamps, and also on destroy or on request. A static table maps filenames to maps:
 * startSaver registers the map before naming it in the saver intent, and the LOADED handler looks
 * maps up by the loaded filename.
 */
package com.quavebex.bagai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One cache is current at a time: currentFilename names it and cacheMap holds it. Apart from
 * onCreate and onDestroy, only loadCacheMap, closeCache and the merge path of the LOADED handler
 * change which map is current.
 */
public class AudioCacheService extends Service implements CacheServiceApi {
    /**
     * Static, so it is shared across service instances and with any caller of the public static
     * getCacheMap. It is created lazily as a ConcurrentHashMap on the first registration, and
     * getCacheMap returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;       // Cache maps by filename.
    
    // Default capacity is 1024 items.
    private final static int defaultCapacity = 1024;
    /**
     * Package-visible accessor for the 1024 capacity that each AudioCacheMap built here receives,
     * whether in the field initializer, onCreate or loadCacheMap.
     */
    static int getDefaultCapacity() { return defaultCapacity; }
    
    /**
     * Stamped with the wall-clock time by the status listener and by the LOADED handler, and
     * compared with lastSaveTime to decide whether a save is needed.
     */
    private long lastChangeTime;    // Time of last status change.
    private long lastSaveTime;      // Time of last save to file.
    /**
     * Recorded in startSaver when a save intent goes out. For example, a save started at 1000, a
     * change at 1500 and SAVED at 2000 leave lastSaveTime at 1000, which is below 1500, so the
     * next check saves again.
     */
    private long saveStartTime;     // Time the save in flight started.
    /**
     * Raised once per started download in startForegroundNotification and lowered when a counted
     * download finishes, is cancelled or fails. It is clamped back to 0 if it goes negative, and
     * reaching 0 triggers saveIfNeeded and leaves the foreground.
     */
    private int  downloadCount;     // Downloading count is for foreground service.
    /**
     * Keys of downloads started by download() or reported as DOWNLOADING. Every removal site sets
     * it back to null once the last key leaves, and isPending treats null as empty.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or empty. startSaver refuses a second save
     * for the same name, and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Name under which the current cacheMap is registered, or empty when no cache is current.
     * download stamps it into each download intent so the downloader's broadcasts can be matched
     * back to this cache.
     */
    String currentFilename = "";
    /**
     * Name of the file the loader is working on. loadCache will not restart a load of that same
     * name, and the CANCELLED, FILE_NOT_FOUND and ERROR handlers act only for this name.
     */
    private String loadingFilename;
    // Loaded once the current save has finished.
    private String pendingLoadFilename = "";
    
    private CacheServiceApi.StatusListener externalListener;
    private NotificationManager notificationManager;
    /**
     * Built lazily once and reused, so each progress update only changes the text and progress on
     * the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Set in onCreate. Every broadcast helper and every receiver registration goes through it, so
     * these broadcasts stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Given to every AudioCacheMap this service creates or adopts. It turns the map's delete
     * results into a DELETED broadcast, or into an ERROR broadcast carrying a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String filename, String path, boolean succeeded)
        {
            if (succeeded) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Initial map, used before any file is loaded. onCreate keeps it unless it is null or EMPTY,
     * and attaches statusListener, which this initializer does not do.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity, deleteListener);
    /**
     * Attached to the current map. Every status change stamps lastChangeTime, which is what makes
     * isChangedSinceSave true, and then goes out as a STATUS_CHANGE broadcast with the status enum
     * sent as its name string.
     */
    private CacheServiceApi.StatusListener statusListener = new CacheServiceApi.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.Status status)
        {
            lastChangeTime = System.currentTimeMillis();
            // Broadcast status changes...
            Intent intent = new Intent();
            intent.setAction("com.quavebex.bagai.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.quavebex.bagai.extra.STATUS", status.name());
            intent.putExtra("com.quavebex.bagai.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            // ...and also call listener:
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };
    
    /**
     * Each call raises downloadCount, and each matching end event lowers it. startForeground
     * reuses the same notification id every time, so the single notification is replaced rather
     * than stacked.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++downloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Null or empty filenames are ignored. A null map removes the entry, and a second registration
     * under the same name replaces the first.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0) {
            if (cacheMapsByName == null) {
                cacheMapsByName = new ConcurrentHashMap<>();
            }
            if (cacheMapsByName != null) {
                if (cacheMap != null) {
                    cacheMapsByName.put(filename, cacheMap);
                } else {
                    cacheMapsByName.remove(filename);
                }
            }
        }
    }
    
    /**
     * Reads the flag that markNotFound writes in the private AudioCacheService preferences under
     * "notfound_" plus the filename, and returns false when the file was never marked. The
     * filename must not be null here.
     */
    static boolean wasNotFound(Context context, String filename)
    {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }
    
    /**
     * The map is registered under the filename before the intent is sent, because the saver intent
     * carries only the name. A request for a file already being saved is dropped, not queued;
     * changes made meanwhile still count as unsaved because lastSaveTime only ever takes
     * saveStartTime. startForegroundService lets the saver start from the background on Android O
     * and later.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        // Skip if this file is already being saved.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.quavebex.bagai.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }
    
    /**
     * Returns null for a null or empty name and before the first registration.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if (filename != null && filename.length() > 0 && cacheMapsByName != null) {
            return cacheMapsByName.get(filename);
        }
        return null;
    }
    
    /**
     * apply writes to disk asynchronously, but SharedPreferences updates its in-memory copy at
     * once, so a wasNotFound call right after this already sees the flag.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * lastSaveTime is set only when the saver reports SAVED, to the time that save started, so a
     * save still in flight, and a change made while it was, still count as a change.
     */
    private void saveIfNeeded()
    {
        // Saves only under currentFilename. When no cache is current, the empty name makes
        // startSaver do nothing.
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }
    
    /**
     * Both times start at 0, so nothing counts as changed before the first status change. For
     * example, lastChangeTime 1500 against lastSaveTime 1000 counts as a change.
     */
    private boolean isChangedSinceSave()
    {
        // If lastChangeTime > lastSaveTime, a save is needed.
        return (lastChangeTime > lastSaveTime);
    }
    
    /**
     * Sent by download in place of a download when the item is flagged cached and its file exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.bagai.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.bagai.extra.FROM_URI", fromUri);
        intent.putExtra("com.quavebex.bagai.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The audio_cache channel id matches the channel created in onCreate. The notification is
     * ongoing and alerts only once, so repeated progress updates neither make it dismissable nor
     * alert again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Adding a key that is already present changes nothing, so a DOWNLOADING report after
     * download() leaves a single entry.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    
    /**
     * Saves the current map under whatever name is given. Because startSaver registers the map
     * under that name, saving under a name other than currentFilename also registers the current
     * map there.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }
    
    /**
     * A null key or a null set both mean not pending.
     */
    final boolean isPending(String key)
    {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }
    
    /**
     * Results for a filename other than savingFilename are ignored, so a late report from an older
     * save cannot clear a newer one. Every matching result clears savingFilename and then starts
     * any load deferred in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.quavebex.bagai.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.quavebex.bagai.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals(savingFilename)) {
                        // This is now in memory and file, as it was when the save started.
                        lastSaveTime = saveStartTime;
                        // Broadcast save.
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.quavebex.bagai.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.quavebex.bagai.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcast(savedIntent);
                        // Done
                        savingFilename = "";
                        // If pendingLoadFilename, switch to that:
                        if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                            // loadCache clears pendingLoadFilename itself when the names match.
                            // The clear that follows covers the case where loadCache did nothing
                            // because that name was already loading.
                            loadCache(pendingLoadFilename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            } else if ("com.quavebex.bagai.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quavebex.bagai.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime alone, so the changes still count as
                    // unsaved and the next check saves again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.quavebex.bagai.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quavebex.bagai.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A failed save likewise leaves lastSaveTime unchanged, and this error
                    // broadcast carries no filename.
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    
    /**
     * LOADED is handled in three ways: a merge-and-delete load of another file, a load of the
     * current file, and a load of some other file that was asked for by name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.quavebex.bagai.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.quavebex.bagai.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // On a merge-and-delete load, the loaded map takes in the in-memory map and
                    // becomes the current one, re-registered under currentFilename. Its source
                    // file is then deleted, flagged not found and dropped from the table, so its
                    // contents live on only in the current cache.
                    if (intent.getBooleanExtra("com.quavebex.bagai.extra.MERGE_AND_DELETE", false)) {
                        // Find the map, merge, delete and mark not found.
                        boolean wasMerged = false;
                        // The current file is never merged into itself. If the loaded map isn't
                        // registered, nothing changes and no LOADED broadcast goes out.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                // Set listeners:
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                AudioCacheMap currentCacheMap = cacheMap;
                                if (map != currentCacheMap && currentCacheMap != null) {
                                    map.merge(currentCacheMap);  // merge
                                }
                                // From here the loaded map is current. If currentFilename is
                                // empty, registerCacheMap skips the registration below, and once
                                // the old entry is removed this field is the only reference the
                                // service holds to the map.
                                cacheMap = map;
                                // Register the merged map under the current filename:
                                registerCacheMap(currentFilename, cacheMap);
                                // Remove old file.
                                File reloadedFile = getFileStreamPath(filename);
                                String reloadedPath = reloadedFile.getAbsolutePath();
                                // FileDeleter runs with a callback that ignores its result, and
                                // the not-found flag and table removal below go ahead without
                                // waiting for the delete.
                                if (reloadedFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback()
                                    {
                                        @Override
                                        public final void onDeleted(boolean didDelete) {
                                        }
                                    }).execute(reloadedPath);
                                }
                                // Mark the merged file as not found.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMapsByName != null) {
                                    cacheMapsByName.remove(filename);
                                }
                                wasMerged = true;
                            }
                        }
                        if (wasMerged) {
                            // The merge changed the current map, so a change is stamped and the
                            // next save check writes it.
                            lastChangeTime = System.currentTimeMillis();
                            // Broadcast load.
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // loadCacheMap looks the name up in the table. If the map is found, it
                        // takes in the in-memory map and becomes current; if it is absent, a fresh
                        // map is registered and another load is started.
                        loadCacheMap(filename, true);
                        // Done
                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // Stamped so that the loaded result counts as changed and is written at
                        // the next save check.
                        lastChangeTime = System.currentTimeMillis();
                        // Broadcast load.
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another file asked for by name: it stays registered under that name
                        // for a later loadCacheMap.
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.quavebex.bagai.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quavebex.bagai.extra.FILENAME");
                // Loader results for any file other than loadingFilename are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.quavebex.bagai.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.quavebex.bagai.extra.FILENAME");
                // For a merge-and-delete load, the missing file is only flagged, so wasNotFound
                // reports it later, and no error broadcast goes out.
                if (intent.getBooleanExtra("com.quavebex.bagai.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    // Broadcast the general error.
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.quavebex.bagai.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quavebex.bagai.extra.FILENAME");
                // Errors during a merge-and-delete load produce no broadcast; only the tracked
                // load reports an error.
                if (!intent.getBooleanExtra("com.quavebex.bagai.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }
    
    /**
     * Matches each downloader broadcast to this service through the cache filename stamped into
     * the download intent. A result for another file is still applied to the current map when that
     * map already holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.quavebex.bagai.extra.AUDIO_CACHE_FILENAME");
            // A download started while another cache was current carries that cache's name, so
            // current is false for it after a switch.
            final boolean current = (filename != null && filename.equals(currentFilename));
            if ("com.quavebex.bagai.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavebex.bagai.extra.FROM_URI");
                // The key joins pendingDownloads here as well, so later end events for it are
                // treated as belonging to this service.
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    String path = intent.getStringExtra("com.quavebex.bagai.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    // Broadcast
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.quavebex.bagai.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.quavebex.bagai.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.quavebex.bagai.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.quavebex.bagai.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavebex.bagai.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The current map records the finished file as cached with DOWNLOADED status,
                    // the autoplay intent is sent once, the key leaves pendingDownloads, and the
                    // count may drop.
                    if (current || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.quavebex.bagai.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Do autoplay
                        if (intent.getBooleanExtra("com.quavebex.bagai.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.bagai.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // intent is cancelled.
                                }
                            }
                        }
                        // Check if this should decrement count on this or another file.
                        boolean forThisFile = (current || isPending(fromUri));
                        // Remove pendingDownloads now because this is the last count update.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Broadcast DOWNLOADED status
                        broadcastDownloaded(fromUri, path);
                        // Update notification and save.
                        if (forThisFile) {
                            --downloadCount;
                            // For example, with two downloads running, the first end takes the
                            // count from 2 to 1 with no save. The second takes it to 0, saves if
                            // anything changed and removes the foreground notification.
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                    // Let the updater record the download in the cache file it belongs to.
                    if (!current) {
                        // A download whose cache is not current is also recorded by
                        // AudioCacheUpdater in that cache's own file. This runs even when the
                        // current map held the key and was updated above.
                        String path = intent.getStringExtra("com.quavebex.bagai.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("com.quavebex.bagai.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Forwards all of the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, before the named extras below are set. AUTOPLAY
                                // is dropped when the current map holds the key: it fired above.
                                serviceIntent.putExtras(intent.getExtras());
                                if (cacheMap.contains(fromUri)) serviceIntent.removeExtra("com.quavebex.bagai.extra.AUTOPLAY");
                            }
                            // The named extras are put after the copy, so they override any
                            // same-named extras carried over from the downloader.
                            serviceIntent.putExtra("com.quavebex.bagai.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.quavebex.bagai.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.quavebex.bagai.extra.PATH", path);
                            // The updater's results come back through AudioCacheUpdaterReceiver,
                            // which onCreate registers for the SAVED, CANCELLED and ERROR actions.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.quavebex.bagai.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavebex.bagai.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    // Missing sizes default to 0. The long values are cast to int because
                    // setProgress takes ints.
                    long bytesComplete = intent.getLongExtra("com.quavebex.bagai.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.quavebex.bagai.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.quavebex.bagai.extra.TO_PATH");
                    if (path == null) path = "";
                    else {
                        // Only the last path segment is shown: for example, /files/audio/7.mp3
                        // shows as 7.mp3. A backslash is looked for only when there is no slash,
                        // and a path with neither is shown whole.
                        int separator = path.lastIndexOf('/');
                        if (separator < 0) {
                            separator = path.lastIndexOf('\\');
                        }
                        if (separator >= 0) {
                            path = path.substring(separator + 1);
                        }
                    }
                    // Update notification:
                    // Note, indeterminate progress is `setProgress(0, 0, true)`
                    Notification notification = getNotificationBuilder().setContentText(path)
                            .setProgress((int) bytesTotal, (int) bytesComplete, false)
                            .build();
                    // Posted under the same id as startForeground, so the progress replaces the
                    // foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.quavebex.bagai.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavebex.bagai.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    // The status is recorded whenever the key belongs to the current map. The
                    // count drops only for a download of the current file or a pending one, the
                    // same rule as for DOWNLOADED.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (current || isPending(fromUri)) {
                        // Remove pendingDownloads now because this is the last count update.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Update notification and save.
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.quavebex.bagai.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.quavebex.bagai.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    // The downloader's message travels in the FILE extra of the ERROR broadcast;
                    // broadcastError sends an empty FILE instead.
                    String errorMessage = intent.getStringExtra("com.quavebex.bagai.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Send broadcast with specific error.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.quavebex.bagai.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.quavebex.bagai.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        // Broadcast general error.
                        broadcastError();
                    }
                    if (current || isPending(fromUri)) {
                        // Remove pendingDownloads now because this is the last count update.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Update notification and save.
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Handles the updater's results for downloads whose cache was not current. Here only keys
     * still in pendingDownloads lower downloadCount, so a key that FileDownloaderReceiver already
     * removed is not counted down a second time.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.quavebex.bagai.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.bagai.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.quavebex.bagai.extra.PATH");
                    // Do autoplay:
                    if (intent.getBooleanExtra("com.quavebex.bagai.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavebex.bagai.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // intent is cancelled.
                            }
                        }
                    }

                    if (isPending(key)) {
                        // Remove pendingDownloads now because this is the last count update.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Update notification and save:
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    } else {
                        // The key is not pending, so the count was already lowered or was never
                        // raised here; the DOWNLOADED broadcast still goes out.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.quavebex.bagai.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.bagai.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An updater cancellation sends no broadcast; only the pending set, the count
                    // and the save check are updated.
                    if (isPending(key)) {
                        // Remove pendingDownloads now because this is the last count update.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Update notification and save:
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.quavebex.bagai.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quavebex.bagai.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An updater error is handled the same way as a cancellation, with no
                    // broadcast.
                    if (isPending(key)) {
                        // Remove pendingDownloads now because this is the last count update.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Update notification and save:
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
    
    //////////////////////////////////////////////////////////////////////////////
    // CacheServiceApi behaviors.
    //
    
    public final boolean hasItem(String key)
    {
        // Each accessor falls back to false, an empty string or CacheItem.empty() when cacheMap is
        // null, which happens only after onDestroy. After closeCache, the calls go to
        // AudioCacheMap.EMPTY instead.
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }
    
    public final boolean isItemCached(String key)
    {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }
    
    public final String getCachePath()
    {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }
    
    public final String getItemPath(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }
    
    public final String getItemFilename(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getFilename(key);
        }
        return "";
    }
    
    public final CacheItem getCacheItem(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }
    
    /**
     * Starts AudioCacheLoader for the name and records it in loadingFilename. A request for the
     * name already loading does nothing, while a different name replaces loadingFilename, so only
     * the newest load's cancellation or failure is reported.
     */
    final void loadCache(String filename)
    {
        // Don't load same one again or while loading.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quavebex.bagai.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A load started directly also satisfies a deferred request for the same name.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }
    
    /**
     * Makes the named map current and sets currentFilename in both cases. If the name isn't
     * registered, an empty map is registered and becomes current at once, the previous map is
     * replaced rather than merged, and a load starts; its LOADED result reaches the current-file
     * branch, which calls this method again. mergeFromCurrent applies only when the map is found.
     */
    final void loadCacheMap(String filename, boolean mergeFromCurrent)
    {
        // Find cacheMap in HashMap; load from file if needed.
        AudioCacheMap givenCacheMap = getCacheMap(filename);
        if (givenCacheMap == null) {
            // Not in HashMap. Construct now.
            cacheMap = new AudioCacheMap(defaultCapacity, deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            // Found. Update callbacks and use it.
            givenCacheMap.deleteListener = deleteListener;
            givenCacheMap.statusListener = statusListener;
            if (mergeFromCurrent) {
                AudioCacheMap currentCacheMap = cacheMap;
                // Skipped when the found map already is the current one, so a map never merges
                // into itself.
                if (currentCacheMap != null && givenCacheMap != currentCacheMap) {
                    givenCacheMap.merge(currentCacheMap);  // merge
                }
            }
            cacheMap = givenCacheMap;
        }
        currentFilename = filename;
    }
    
    /**
     * Stops using the named cache if it is the current one. Its map stays registered, so a save
     * already started still finds it, and no cache is current until the next loadCacheMap.
     */
    final void closeCache(String filename)
    {
        // Listeners are detached first so the outgoing map no longer stamps lastChangeTime or
        // sends broadcasts. EMPTY replaces it rather than null, so the API methods still have a
        // map to call.
        if (filename != null && filename.equals(currentFilename) && cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
            cacheMap = AudioCacheMap.EMPTY;
            currentFilename = "";
        }
    }
    
    /**
     * The setters write through to the current map and do nothing once cacheMap is null after
     * onDestroy.
     */
    public final void setItemSize(String key, int byteCount)
    {
        if (cacheMap != null) {
            cacheMap.setSize(key, byteCount);
        }
    }
    
    public final void setItemFlag(String key, boolean flag)
    {
        if (cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }
    
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    
    public final void setItemStatusAndSize(String key, int byteCount, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setSizeAndStatus(key, byteCount, status);
        }
    }
    
    /**
     * Returns true when a download was started, was already pending, or was not needed because the
     * cached file exists. Returns false for a null or empty uri, a null map, or no network. A
     * flagged item whose file is gone falls through to a fresh download.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean started = false;
        // Checked before anything else, so a repeat request, even one with overwrite set, does not
        // start a second download.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // put cacheMap item first, then start download
            boolean downloadThis = true;
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getPath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    downloadThis = false;
                    // No overwrite; update cacheMap. Broadcast an ALREADY_IN_CACHE message.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    started = true;
                }
            }
            if (downloadThis && NetworkChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                (new File(cacheMap.getDirectory())).mkdirs();
                // The path from nextPath is stored in the map before the intent reads it back, so
                // the map and the downloader use the same path.
                String nextPath = cacheMap.nextPath(fromUri);
                cacheMap.setPath(fromUri, nextPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.quavebex.bagai.extra.FROM_URI", fromUri);
                intent.putExtra("com.quavebex.bagai.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.quavebex.bagai.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.quavebex.bagai.extra.AUTOPLAY", autoplay);
                // Stamping currentFilename lets the downloader's results find this cache even
                // after the current cache has changed.
                intent.putExtra("com.quavebex.bagai.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.quavebex.bagai.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.quavebex.bagai.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE sent to the downloader is false whatever was passed in; overwrite only
                // controls the already-in-cache shortcut above.
                intent.putExtra("com.quavebex.bagai.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                // Responses typed text/html are listed as unacceptable for this audio download.
                intent.putStringArrayListExtra("com.quavebex.bagai.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // Only a download that starts raises the count; its end lowers it.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Foreground is entered before the downloader starts, and the key is added to
                // pendingDownloads afterwards, so every download counted here is also pending.
                startForegroundNotification(notification);
                startService(intent);
                addPendingDownload(fromUri);
                started = true;
            }
        }
        return started;
    }
    
    public final boolean downloadItem(String fromUri)
    {
        return download(fromUri, false, false, null);
    }
    
    /**
     * Returns true whenever the item is flagged cached, even though the delete finishes later; its
     * outcome arrives as a DELETED or ERROR broadcast from the callback. With no network,
     * NetworkChecker.isAvailable fails the entry check and nothing happens. A flagged item whose
     * file is missing is just unflagged and set READY, with no broadcast.
     */
    public final boolean deleteCacheItem(final String fromUri)
    {
        // A broadcast will be sent on result of delete.
        boolean success = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()) {
            if (cacheMap.isCached(fromUri)) {
                final String filePath = cacheMap.getPath(fromUri);
                // Double-check for existence:
                if (filePath != null && filePath.length() > 0) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback()
                        {
                            @Override
                            public final void onDeleted(boolean didDelete) {
                                if (didDelete) {
                                    // The callback reads the cacheMap field when the delete
                                    // finishes, which may be a different map if the current cache
                                    // changed meanwhile.
                                    cacheMap.setCached(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                                    // Broadcast file deletion.
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    // Broadcast error.
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // Clear bit if file does not exist.
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                success = true;
            }
        }
        return success;
    }
    
    /**
     * The position in ms playback of url resumes from; 0 clears it.
     */
    public final void setSavedPosition(String url, int ms)
    {
        if (cacheMap != null) {
            cacheMap.setSavedPosition(url, ms);
        }
    }
    //
    // CacheServiceApi behaviors.
    //////////////////////////////////////////////////////////////////////////////
    
    final void broadcastCancelled(String filename)
    {
        // Used for both save and load cancellations; the FILENAME extra is what tells receivers
        // which file was involved.
        Intent intent = new Intent();
        intent.setAction("com.quavebex.bagai.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.bagai.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sent for merges, for loads of the current file and for loads of other named files alike.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.bagai.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.bagai.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(String filename, String path)
    {
        // The key travels in FROM_URI and the file path in TO_PATH, the same extras the download
        // broadcasts use.
        Intent intent = new Intent();
        intent.setAction("com.quavebex.bagai.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.bagai.extra.FROM_URI", filename);
        intent.putExtra("com.quavebex.bagai.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDownloaded(String key, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.quavebex.bagai.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.bagai.extra.FROM_URI", key);
        intent.putExtra("com.quavebex.bagai.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastError()
    {
        // FILE is left empty when there is no file or message to report.
        Intent intent = new Intent();
        intent.setAction("com.quavebex.bagai.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.bagai.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastErrorMessage(String filename, String message)
    {
        // The message goes in ERROR_MESSAGE and the key or filename in FILE.
        Intent intent = new Intent();
        intent.setAction("com.quavebex.bagai.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavebex.bagai.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quavebex.bagai.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    // Overrides
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    // Overrides
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }
    
    // Overrides
    @Override
    public void onCreate() {
        super.onCreate();
        // localBroadcastManager and notificationManager are set first, because the receivers
        // registered below and any download notification depend on them.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NetworkChecker.init(this);
        
        // On Android O and later, the audio_cache channel must exist before the builder's
        // notifications can show. It is low importance, hidden on the lock screen, and has no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Construct cacheMap if needed.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // After closeCache has left EMPTY, a fresh map replaces it; otherwise the field's
            // initial map is kept.
            cacheMap = new AudioCacheMap(defaultCapacity, deleteListener);
        }
        // The listener sends through localBroadcastManager, which is set at the top of this
        // method, so status changes are broadcast from here on.
        cacheMap.statusListener = statusListener;
        // Register broadcast receivers.
        if (fileDownloaderReceiver == null) {
            // Each registration is guarded by its field, which onDestroy sets back to null after
            // unregistering.
            IntentFilter filter = new IntentFilter("com.quavebex.bagai.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quavebex.bagai.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quavebex.bagai.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quavebex.bagai.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quavebex.bagai.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.bagai.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quavebex.bagai.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quavebex.bagai.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Registering the saver receiver also resets savingFilename, so no save is
                // considered in flight.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.bagai.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quavebex.bagai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quavebex.bagai.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quavebex.bagai.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is considered in flight once the loader receiver is
                // registered.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavebex.bagai.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quavebex.bagai.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quavebex.bagai.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    
    // Overrides
    @Override
    public void onDestroy()
    {
        // The receivers are unregistered before the final save, so this instance never sees that
        // save's result. savingFilename is cleared first, so startSaver does not skip the final
        // save even if one for the same file was in flight. The map stays in the static table,
        // where startSaver registered it, after this field is set to null.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfNeeded();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    
    // Overrides
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    
    // Overrides
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the intent's action, so it expects an intent with an action, and unknown
        // actions are ignored. START_NOT_STICKY means a killed service is not restarted just to
        // redeliver the intent.
        String action = intent.getAction();
        if (action.equals("com.quavebex.bagai.AudioCache.action.START")) {
            // Nothing to do.
        } else if (action.equals("com.quavebex.bagai.AudioCache.action.SAVE_CACHE")) {
            // Save in background.
            // Save the given filename; not necessarily the current one:
            String filename = intent.getStringExtra("com.quavebex.bagai.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. If both are empty, startSaver
            // receives no usable name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // If ONLY_IF_CHANGED is true, save only when changed since the last save:
            if (!intent.getBooleanExtra("com.quavebex.bagai.extra.ONLY_IF_CHANGED", false) || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.quavebex.bagai.AudioCache.action.LOAD_CACHE")) {
            // Load in background.
            // Load the given filename; not necessarily the current one:
            String filename = intent.getStringExtra("com.quavebex.bagai.extra.FILENAME");
            // The load falls back to currentFilename the same way, and loadCache ignores an empty
            // name or a name that is already loading.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Load filename:
            loadCache(filename);
        } else if (action.equals("com.quavebex.bagai.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if (action.equals("com.quavebex.bagai.AudioCache.action.DOWNLOAD")) {
            // Takes the same path as the API call; its return value is not used here.
            download(intent.getStringExtra("com.quavebex.bagai.extra.FROM_URI"),
                    intent.getBooleanExtra("com.quavebex.bagai.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.quavebex.bagai.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.quavebex.bagai.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.quavebex.bagai.AudioCache.action.DELETE")) {
            // Same as the API call: the result comes back later as a broadcast, and the returned
            // flag is not used.
            deleteCacheItem(intent.getStringExtra("com.quavebex.bagai.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }
    
    // Overrides
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
}
