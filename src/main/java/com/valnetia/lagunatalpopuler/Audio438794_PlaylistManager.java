/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action.
 * LOAD reads a file through a PlaylistLoader and may reject it by age. EXPAND rebuilds the static
 * current playlist with tracks taken from string-array resources. SAVE writes the current playlist
 * to a file. Each outcome is recorded through setStatus, both in a volatile field and in shared
 * preferences, so the static read helpers report progress without a service instance. A CANCEL
 * intent is acted on in onStartCommand on the main thread, where it flags the active loader or
 * builder.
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

public class Audio438794_PlaylistManager extends IntentService {
    /**
     * Every ACTION_ and MESSAGE_ constant below begins with this prefix, which getActionPrefix
     * exposes.
     */
    private static final String ACTION_PREFIX = "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.";
    private static final String ACTION_SAVE = "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.action.CANCEL";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String MESSAGE_PLAYLIST_LOADED = "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String MESSAGE_PLAYLIST_NOT_LOADED = "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String MESSAGE_PLAYLIST_EXPANDED = "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String MESSAGE_PLAYLIST_SAVED = "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String MESSAGE_ERROR = "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys do not begin with ACTION_PREFIX, so they cannot be built from
     * getActionPrefix; senders and receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the staleness test in loadPlaylist; when a LOAD intent lacks
     * this extra, MAX_AGE_MILLISECS is used instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.STATUS";
    /**
     * The status is stored here under PREF_STATUS as the enum constant's name and is parsed back
     * by readStatus.
     */
    private static final String PREF_FILE = "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000, so a LOAD without an age extra rejects files saved more
     * than one day earlier.
     */
    private static final long MAX_AGE_MILLISECS = 86400000;
    /**
     * Static, so it outlives the service instance, which IntentService stops once its queue is
     * empty; EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /* Volatile because it's accessed from different threads (the worker thread
     * and the main thread). */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so once it is set, every later
     * LOAD or EXPAND handled by this instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * loadPlaylist runs its staleness test only when maxAgeMillis is above zero, so the 0 stored
     * here accepts a file whatever its save time.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio438794_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); /* no age restriction */
        return i;
    }

    /**
     * These checks read the persisted status rather than the field, so any component can call
     * them; they return whatever setStatus last committed, and that value stays in place after the
     * service stops.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; otherwise PlaylistStatus.valueOf parses the
     * stored name and throws IllegalArgumentException if it matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREF_STATUS)) {
            String enumStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(enumStr);
        }
        return status;
    }

    public Audio438794_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Audio438794_PlaylistManager");
    }

    /**
     * Returns null on cancellation, failure, staleness or an I/O exception. The status becomes
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays unchanged when the loader reports itself
     * cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(this.playlistLoader != null) {
            try {
                // now is taken before loadFile, so the time spent reading the file does not count
                // toward the age.
                long now = System.currentTimeMillis();
                this.playlistLoader.loadFile(this, filename);
                if(this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    return(playlist);   /* playlist == null */
                }
                else {
                    // Example: with maxAgeMillis 86,400,000 and a file saved 90,000,000 ms before
                    // now, age exceeds the limit and the result is STALE. A negative age, meaning
                    // a save time after now, is also treated as stale.
                    long age = now - this.playlistLoader.savedAtMillis;
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return(playlist);   /* playlist == null */
                    }
                    else {
                        // The status becomes FRESH and AudioService is told here, but the static
                        // currentPlaylist changes only in onHandleIntent after this returns.
                        playlist = this.playlistLoader.buildPlaylist(this );
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file gives NOT_FOUND without a stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
        // The broadcast carries the filename only when it is not null.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is written through a new PlaylistLoader that wraps it, which also
            // replaces the field that onDestroy and CANCEL inspect.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.saveToFile(this, filename);
                // PLAYLIST_SAVED is sent only after saveToFile returns without an exception, and
                // it names the file written.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(MESSAGE_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first for this instance. commit() then writes the preference
     * synchronously, so readStatus elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus _status) {
        this.status = _status;
        SharedPreferences prefs = this.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, _status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from this.status, so callers must run setStatus before this to report
     * the right cause. The filename and the playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(MESSAGE_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both EXPAND and SAVE use this value, so it must be set, by LOAD or by setCurrentPlaylist,
     * before those intents are handled. Otherwise EXPAND reports ERROR_EXPANDING and SAVE reports
     * ERROR_SAVING.
     */
    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        /* called once, the first time the service gets created */
        super.onCreate();
        // The broadcast manager is obtained here, before any intent is handled, so every send on
        // the worker thread finds it set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled directly unless the status is SAVING, so a save
        // under way is left running. A pending or running expansion is cancelled in every case.
        if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null &&
                (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService#onHandleIntent(Intent)
     * This method executes on a background thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before anything else, so isLoadingOrExpanding reports true
                // for the whole load; a null or empty filename then ends in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist;
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is tested before the null result, so a stopped load reports
                    // CANCELLED_LOADING through MESSAGE_ERROR rather than PLAYLIST_NOT_LOADED.
                    if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if(playlist == null) {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader itself reported failure.
                        Intent intent_nextPlaylistNotLoaded = new Intent();
                        intent_nextPlaylistNotLoaded.setAction(MESSAGE_PLAYLIST_NOT_LOADED);
                        intent_nextPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intent_nextPlaylistNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                        intent_nextPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent_nextPlaylistNotLoaded);
                    }
                    else {
                        if(playlist != null) {
                            Intent intent_nextPlaylistLoaded = new Intent();
                            intent_nextPlaylistLoaded.setAction(MESSAGE_PLAYLIST_LOADED);
                            intent_nextPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver of
                            // PLAYLIST_LOADED can fetch the new playlist with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            intent_nextPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                            intent_nextPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent_nextPlaylistLoaded);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // EXPAND needs a current playlist. Without one, it ends below with ERROR_EXPANDING
                // and an error broadcast that carries neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                Playlist playlist = null;
                Playlist currentPlaylist = getCurrentPlaylist();
                if(currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    /* The Intent holds resource ids for the expansion (which is basically
                     * comprised of N resources). */
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra gives 0, and getStringArray throws
                    // Resources.NotFoundException for an id that names no array resource.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    /* The Intent optionally holds a filename to which the original
                     * playlist + its expansion should be saved. */
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename leaves saveAfterExpanding false. A null filename still
                    // reads the flag, and savePlaylist then reports ERROR_SAVING when the flag is
                    // true.
                    if(!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resource is read.
                    if(this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else {
                        if(currentPlaylist != null) {
                            Resources res = getResources();
                            if(res != null) {
                                /* Create a PlaylistBuilder from the original Playlist's header. */
                                this.playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                        currentPlaylist.name);
                                if(this.playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    Playlist.PlaylistBuilder expander = this.playlistExpander;
                                    // Besides the id and name passed to the constructor, these
                                    // header fields are copied from the current playlist before
                                    // the tracks from the four arrays are added.
                                    expander.description = currentPlaylist.description;
                                    expander.author = currentPlaylist.author;
                                    expander.artworkUrl = currentPlaylist.artworkUrl;
                                    expander.websiteUrl = currentPlaylist.websiteUrl;
                                    expander.ownerName = currentPlaylist.ownerName;
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled builder takes precedence over a built result, so a playlist
                    // finished just as CANCEL arrived is dropped and reported as
                    // CANCELLED_EXPANDING.
                    if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. The static currentPlaylist is
                        // switched to it only below.
                        AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null) {
                            Intent intent_nextPlaylistExpanded = new Intent();
                            intent_nextPlaylistExpanded.setAction(MESSAGE_PLAYLIST_EXPANDED);
                            intent_nextPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the static playlist is swapped before
                            // PLAYLIST_EXPANDED is sent, so receivers see the expanded version.
                            Audio438794_PlaylistManager.currentPlaylist = playlist;
                            intent_nextPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent_nextPlaylistExpanded);
                        }
                        // Saving follows the EXPANDED broadcast, so the status then moves to
                        // SAVING and then SAVED or ERROR_SAVING; a failed save does not undo the
                        // expansion.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // This branch covers a build that returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                String filename;
                // SAVING is set here even when savePlaylist then rejects a null playlist or
                // filename and switches to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                /* cancelling is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before IntentService queues the intent, so a CANCEL reaches
        // a load or expansion that the worker is still running. The queued CANCEL is then ignored
        // by onHandleIntent.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if(this.playlistLoader != null) {
                // The loader is cancelled by setting its state directly, and the builder through
                // cancel(). onDestroy, reached after stopSelf, repeats this for anything still
                // pending or running.
                this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return(super.onStartCommand(intent, flags, startId));
    }
}
