/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in the status field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can answer without a service instance. The static currentPlaylist carries
 * state between intents: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it, so EXPAND
 * and SAVE need an earlier LOAD or setCurrentPlaylist. CANCEL is acted on in onStartCommand, which
 * flags and cancels the active loader or builder.
 */
package com.valnetia.lagunatalpopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438784_PlaylistManager extends IntentService {
   private LocalBroadcastManager broadcastManager;
   /**
    * These four fields are volatile because onStartCommand and onDestroy read or change them on
    * the main thread while onHandleIntent writes them on the worker thread.
    */
   private volatile PlaylistStatus status;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile boolean cancelRequested;
   /**
    * Shared by all instances; holds the last loaded or expanded playlist, which EXPAND and SAVE
    * then use.
    */
   private static Playlist currentPlaylist;

   public Audio438784_PlaylistManager() {
      super("Audio438784_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * The zero max age makes loadPlaylist accept the saved file however old it is; without this
    * extra, onHandleIntent would apply a one-day limit.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio438784_PlaylistManager.class);
      intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns a playlist only when the file loads, is neither cancelled nor failed, and passes the
    * age check; otherwise it returns null, and a cancelled or failed load leaves the status at
    * LOADING for onHandleIntent to resolve.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // The clock is read before loading, so time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis();
            this.loader.loadFile(this, fileName);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Example: maxAgeMillis 86400000 and a file saved 30 hours earlier gives age
               // 108000000, over the limit, so the result is STALE with no playlist; a
               // savedAtMillis later than now gives a negative age and is stale too.
               long age = now - this.loader.savedAtMillis;
               // a non-positive maximum age accepts a playlist of any age
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.buildPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               // AudioService learns of the playlist before onHandleIntent broadcasts
               // PLAYLIST_LOADED.
               AudioService.onPlaylistLoaded(playlist);
            }
         } catch (FileNotFoundException notFound) {
            // FileNotFoundException is caught ahead of its superclass IOException, so a missing
            // file yields NOT_FOUND rather than ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
         } catch (IOException ioError) {
            ioError.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
         }
      }

      return playlist;
   }

   /**
    * The preference file name is the action prefix without its final dot. setStatus stores the
    * constant's name(), which valueOf maps back; a stored string naming no constant would make
    * valueOf throw IllegalArgumentException. With no STATUS key yet, UNKNOWN is returned.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = wrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   public static String getActionPrefix() {
      return "com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
    * broadcast. Otherwise the loader field is replaced by one wrapping the playlist, and because
    * status is SAVING during the write, onDestroy leaves that loader uncancelled.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
      } else {
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader != null) {
            try {
               this.loader.saveToFile(this, fileName);
               this.setStatus(PlaylistStatus.SAVED);
               Intent intent = new Intent();
               intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(intent);
            } catch (IOException ioError) {
               ioError.printStackTrace();
               this.setStatus(PlaylistStatus.ERROR_SAVING);
               this.broadcastError(fileName, null);
            }
         }
      }

   }

   /**
    * Updates the field and the shared preference together; commit() writes synchronously, so a
    * readStatus right afterwards sees the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   /**
    * Each error broadcast carries the current status name so receivers can tell which failure
    * occurred, which means setStatus must run first; file name and playlist id are added only when
    * non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      return readStatus(wrapper) == PlaylistStatus.EXPANDING;
   }

   /**
    * LOADING and EXPANDING both count as loading, and SAVING and EXPANDING both count as saving,
    * so during an expansion isLoading, isSaving and isExpanding all return true.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set before any intent is handled, since the helpers send through broadcastManager
      // with no null check.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader writing a file (status SAVING) is left alone, so destroying the service does not
      // mark a save as cancelled; a pending or running load is cancelled.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if((getActionPrefix() + "action.LOAD").equals(action)) {
            // LOADING is recorded before validation so isLoading is true as soon as work starts; a
            // missing or empty file name then ends in ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME");
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }
            Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation outranks the result: a CANCEL that set cancelRequested or the loader
            // state during loadPlaylist is reported as CANCELLED_LOADING even if a playlist was
            // built.
            if(this.cancelRequested || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
            } else if(loaded == null) {
               Intent notLoaded = new Intent();
               notLoaded.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
               notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
               notLoaded.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.STATUS", this.status.name());
               notLoaded.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(notLoaded);
            } else if(loaded != null) {
               Intent loadedIntent = new Intent();
               loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // currentPlaylist changes only on success, so a failed load keeps the previous
               // playlist available to EXPAND and SAVE.
               currentPlaylist = loaded;
               loadedIntent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", fileName);
               loadedIntent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
               this.broadcastManager.sendBroadcast(loadedIntent);
            }
         } else if((getActionPrefix() + "action.EXPAND").equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // With no current playlist, EXPAND ends in ERROR_EXPANDING and an error broadcast
            // carrying neither file name nor id.
            Playlist source = currentPlaylist;
            if(source != null) {
               String sourceId = source.id;
               Playlist expanded = null;
               // All four array resource ids must be supplied; each defaults to 0, and
               // Resources.getStringArray throws Resources.NotFoundException for an id with no
               // array.
               int filesResId = intent.getIntExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String fileName = intent.getStringExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME");
               boolean saveAfterExpanding = false;
               // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a name other than
               // empty; a null name still passes this test, and savePlaylist then ends in
               // ERROR_SAVING.
               if(!"".equals(fileName)) {
                  boolean saveRequested = intent.getBooleanExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                  saveAfterExpanding = false;
                  if(saveRequested) {
                     saveAfterExpanding = true;
                  }
               }

               if(this.cancelRequested) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else if(source != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The builder starts from the source's id and name and copies its descriptive
                     // fields, so the expanded playlist keeps the source's identity, with the four
                     // arrays passed through addTracks.
                     this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = this.expander;
                        builder.description = source.description;
                        builder.artworkUrl = source.artworkUrl;
                        builder.author = source.author;
                        builder.websiteUrl = source.websiteUrl;
                        builder.ownerName = source.ownerName;
                        expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // The builder can be cancelled from onStartCommand or onDestroy while build runs,
               // so this check comes before the result is used.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, sourceId);
               } else if(expanded != null) {
                  // On success AudioService is notified, then currentPlaylist is replaced and
                  // PLAYLIST_EXPANDED is broadcast; an optional save afterwards moves the status
                  // on to SAVED or ERROR_SAVING.
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedIntent = new Intent();
                     expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     expandedIntent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedIntent);
                  }

                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, sourceId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if((getActionPrefix() + "action.SAVE").equals(action)) {
            // Saves whatever currentPlaylist holds; with none, savePlaylist reports ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME"));
         } else {
            (getActionPrefix() + "action.CANCEL").equals(action);
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // CANCEL is acted on here, on the main thread, because onHandleIntent handles intents one
      // after another and would see it only after the current load or expansion had finished.
      // onHandleIntent checks the flag and the loader state once loadPlaylist returns; stopSelf
      // asks the service to stop, which runs onDestroy's own cancellation. The intent is still
      // passed to super and queued.
      if(intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
         this.cancelRequested = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
