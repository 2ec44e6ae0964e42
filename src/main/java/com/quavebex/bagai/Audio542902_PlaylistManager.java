/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread.
 * Each outcome goes out as a local broadcast and is recorded as a PlaylistStatus, both in a field
 * and in SharedPreferences, where the static helpers read it from any component. A load stores its
 * result in the static currentPlaylist, which expand reads and replaces and save writes out, so a
 * load or setCurrentPlaylist must come first. Cancel requests act in onStartCommand on the main
 * thread: they flag the running loader or expander, which the worker checks afterwards, and the
 * volatile fields carry that hand-off.
 */
package com.quavebex.bagai;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542902_PlaylistManager extends IntentService
{
   public static final String ACTION_LOAD = "com.quavebex.bagai.Audio542902.PlaylistManager.action.LOAD";

   public static final String ACTION_SAVE = "com.quavebex.bagai.Audio542902.PlaylistManager.action.SAVE";

   public static final String ACTION_EXPAND = "com.quavebex.bagai.Audio542902.PlaylistManager.action.EXPAND";

   public static final String ACTION_CANCEL = "com.quavebex.bagai.Audio542902.PlaylistManager.action.CANCEL";

   /**
    * Carries EXTRA_FILENAME and the EXTRA_PLAYLIST_ID of the loaded playlist.
    */
   public static final String BROADCAST_PLAYLIST_LOADED = "com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.PLAYLIST_LOADED";

   public static final String BROADCAST_PLAYLIST_SAVED = "com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.PLAYLIST_SAVED";

   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

   /**
    * Carries EXTRA_STATUS and EXTRA_FILENAME so the receiver learns why nothing was loaded.
    */
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

   /**
    * Carries EXTRA_STATUS plus whichever of filename or playlist id is known.
    */
   public static final String BROADCAST_ERROR = "com.quavebex.bagai.Audio542902.PlaylistManager.broadcast.ERROR";

   public static final String EXTRA_FILENAME = "com.quavebex.bagai.PlaylistManager.extra.FILENAME";

   public static final String EXTRA_PLAYLIST_ID = "com.quavebex.bagai.PlaylistManager.extra.PLAYLIST_ID";

   public static final String EXTRA_FILES_RES_ID = "com.quavebex.bagai.PlaylistManager.extra.FILES_RES_ID";

   public static final String EXTRA_TITLES_RES_ID = "com.quavebex.bagai.PlaylistManager.extra.TITLES_RES_ID";

   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavebex.bagai.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavebex.bagai.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   public static final String EXTRA_MAX_AGE_MILLISECS = "com.quavebex.bagai.PlaylistManager.extra.MAX_AGE_MILLISECS";

   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavebex.bagai.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

   public static final String EXTRA_STATUS = "com.quavebex.bagai.PlaylistManager.extra.STATUS";

   private static final String CLASS_NAME = "com.quavebex.bagai.Audio542902.PlaylistManager";

   /**
    * One day; used when a load intent has no max-age extra.
    */
   public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

   /**
    * Zero turns off the age check in loadPlaylist, whose test needs a positive limit.
    */
   private static final long NO_MAX_AGE_MILLISECS = 0L;

   private static final String STATUS_KEY = "STATUS";

   /**
    * Static, so it outlives each service instance within the process and is shared with the static
    * accessors at the end.
    */
   private static Playlist currentPlaylist = null;

   /**
    * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   private volatile boolean cancelled;

   private LocalBroadcastManager broadcastManager;

   /**
    * Holds the loader of the current load or, during a save, the loader wrapping the playlist
    * being written.
    */
   private volatile Playlist.PlaylistLoader loader;

   private volatile Playlist.PlaylistExpander expander;

   /**
    * Builds a load request with age checking off, so an old file still loads.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio542902_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE_MILLISECS);
      return intent;
   }

   public Audio542902_PlaylistManager()
   {
      super("Audio542902_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      this.loader = new Playlist.PlaylistLoader();

      try
      {
         // Taken before loading, so the age is measured against when the load began.
         long nowMillis = System.currentTimeMillis();
         this.loader.load(this, filename);
         // A cancelled or failed load returns null without touching the status, which leaves the
         // caller's LOADING in place.
         if (!this.loader.isCancelled() && this.loader.state != Playlist.PlaylistLoader.LoadState.FAILED)
         {
            // Example: with the one-day limit, a file modified two days earlier gives 172800000,
            // above 86400000, so the result is STALE and null. A negative age, with the
            // modification time ahead of now, also counts as stale.
            long differenceBetweenPlaylistAgeAndNow = nowMillis - this.loader.modifiedMillis;
            if (maxAgeMillis > 0 && (differenceBetweenPlaylistAgeAndNow < 0 || differenceBetweenPlaylistAgeAndNow > maxAgeMillis))
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            else
            {
               Playlist newPlaylist = new Playlist(this.loader, this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService gets the playlist here, before onHandleIntent broadcasts it.
               AudioService.onPlaylistLoaded(newPlaylist);
               return newPlaylist;
            }
         }
         return null;
      }
      catch (FileNotFoundException e)
      {
         // FileNotFoundException subclasses IOException, so this catch must stay before the
         // general one.
         setStatus(PlaylistStatus.NOT_FOUND);
         return null;
      }
      catch (IOException e)
      {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
         return null;
      }
   }

   /**
    * A missing playlist or a null or empty filename is reported as ERROR_SAVING without writing
    * anything.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);
         // Saving wraps the playlist in a loader and overwrites the loader field, which is why
         // onDestroy skips cancelling while the status is SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
            return;

         try
         {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }

   /**
    * Every status change is persisted so that readStatus, run from another component, sees it;
    * commit writes synchronously before the next step.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      this.status = newStatus;
      saveStatus(STATUS_KEY, newStatus);
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String subKey, PlaylistStatus value)
   {
      SharedPreferences prefs = getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString(subKey, value.name());
            editor.commit();
         }
      }
   }

   private void broadcastError(String filename, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (filename != null)
         intent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onDestroy()
   {
      // On destruction a pending or running load is marked cancelled, unless a save owns the
      // loader field.
      if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.state==Playlist.PlaylistLoader.LoadState.PENDING || this.loader.state==Playlist.PlaylistLoader.LoadState.RUNNING))
         this.loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;

      if (this.expander != null && (this.expander.state==Playlist.PlaylistExpander.ExpandState.PENDING || this.expander.state==Playlist.PlaylistExpander.ExpandState.RUNNING))
         this.expander.cancel();

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         int filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;
         String filename; boolean saveAfterExpanding;
         if (ACTION_LOAD.equals(action))
         {
            // The status is persisted before work starts, so isLoading reports true while the file
            // is read.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename != null && !"".equals(filename))
            {
               final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
               // Checked after the load: a cancel that arrived meanwhile turns even a successful
               // result into CANCELLED_LOADING, and currentPlaylist is left unchanged, although
               // AudioService already received the playlist.
               if (!this.cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))
               {
                  if (loadedPlaylist != null)
                  {
                     Intent loadIntent = new Intent();
                     loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = loadedPlaylist;
                     loadIntent.putExtra(EXTRA_FILENAME, filename);
                     loadIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                     broadcastManager.sendBroadcast(loadIntent);
                  }
                  else
                  {
                     Intent loadIntent = new Intent();
                     loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                     // the loader reported FAILED.
                     loadIntent.putExtra(EXTRA_STATUS, this.status.name());
                     loadIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(loadIntent);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null)
            {
               final String id = playlist.id;
               // All four array ids are needed, because the default 0 names no resource.
               filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               saveAfterExpanding = false;
               // Saving is considered only when the filename is not empty; a null filename passes
               // this test and then ends as ERROR_SAVING in savePlaylist.
               if (!"".equals(filename))
                  saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist expandedPlaylist = null;
               if (this.cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
               }
               else if (playlist != null)
               {
                  Resources r = getResources();
                  if (r != null)
                  {
                     // The expander takes the current playlist's id, name, base path, defaults and
                     // owner class, and gets this service as its context.
                     this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     this.expander.context = this;
                     if (this.expander != null)
                     {
                        final String[] files = r.getStringArray(filesResourceId);
                        final String[] titles = r.getStringArray(titlesResourceId);
                        final String[] descriptions = r.getStringArray(descriptionsResourceId);
                        final String[] trackTypes = r.getStringArray(trackTypesResourceId);
                        expander.basePath = playlist.basePath;
                        expander.defaultDescription = playlist.defaultDescription;
                        expander.defaultTitle = playlist.defaultTitle;
                        expander.defaultTrackType = playlist.defaultTrackType;
                        expander.activityClassName = playlist.ownerClassName;
                        // Expansion runs on this worker thread; a cancel meanwhile flags the
                        // expander, and that flag is checked just below.
                        expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                     }
                     else
                        expandedPlaylist = null;
                  }
                  else
                     expandedPlaylist = null;
               }
               // A cancel during expansion wins over any result, so nothing from it is stored in
               // currentPlaylist.
               if (this.expander != null && this.expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, id);
               }
               else if (expandedPlaylist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService receives the expanded playlist, as the broadcast does.
                  AudioService.onPlaylistExpanded(expandedPlaylist);
                  Intent expandIntent = new Intent();
                  expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The expanded playlist replaces the loaded one, so a later save writes the
                  // expanded form.
                  currentPlaylist = expandedPlaylist;
                  expandIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                  broadcastManager.sendBroadcast(expandIntent);
                  // When this runs, the final status becomes SAVED or ERROR_SAVING instead of
                  // EXPANDED.
                  if (saveAfterExpanding)
                     savePlaylist(expandedPlaylist, filename);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, id);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // Saves whatever currentPlaylist holds at this moment, whether it came from a load, an
            // expand or setCurrentPlaylist.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }
         else
         {
            if (ACTION_CANCEL.equals(action))
            {
               // cancellation is handled in onStartCommand
            }
         }
      }
   }

   /**
    * Runs on the main thread as soon as a request arrives, unlike onHandleIntent, which queues
    * work behind the running request; this lets a cancel reach a running loader or expander.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            this.cancelled = true;
            if (this.loader != null)
               this.loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (this.expander != null)
               this.expander.cancel();
            stopSelf();
         }
      }
      // The cancel intent still goes to super, so it is queued and later reaches onHandleIntent,
      // where it does nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Returns UNKNOWN when no status was ever stored. valueOf needs the stored text to be an enum
    * constant name, which saveStatus writes with name().
    */
   static PlaylistStatus readStatus(ContextWrapper cw)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = cw.getSharedPreferences(CLASS_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains(STATUS_KEY))
         status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      return status;
   }

   static boolean isExpanding(ContextWrapper cw)
   {
      return readStatus(cw) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here and as saving in isSaving.
    */
   static boolean isLoading(ContextWrapper cw)
   {
      final PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper cw)
   {
      final PlaylistStatus status = readStatus(cw);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Shared prefix of the action and broadcast strings, not of the extra keys.
    */
   public static String getActionPrefix()
   {
      return "com.quavebex.bagai.Audio542902.PlaylistManager.";
   }

   /**
    * Lets other code seed the playlist that expand and save work on without a load.
    */
   static void setCurrentPlaylist(Playlist p)
   {
      currentPlaylist = p;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
}
