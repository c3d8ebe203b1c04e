/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the shared current playlist with tracks from string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. Each phase is
 * written through writeStatus to a private SharedPreferences "STATUS" key, so the static
 * readStatus, isLoading, isExpanding and isSaving helpers can report progress from any
 * ContextWrapper. Results go out as local broadcasts carrying the filename, playlist id or status
 * name. A CANCEL intent is caught in onStartCommand on the caller's thread, which flags and
 * cancels the active loader or builder; the worker then checks those flags after its steps. The
 * static currentPlaylist is shared process-wide and is replaced by setCurrentPlaylist or by the
 * loaded and expanded broadcast helpers.
 */
package com.valnetia.lagunatalpopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438795_PlaylistManager extends IntentService {

    /**
     * Obtained in onCreate; every broadcast helper sends through it, so they assume onCreate has
     * already run.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Mirror of the last value passed to writeStatus; the not-loaded and error broadcasts send its
     * name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand sets these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    private static Playlist currentPlaylist;

    public Audio438795_PlaylistManager() {
        super("Audio438795_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Sets the max age to 0, which loadPlaylist treats as no age limit, so any successfully
        // read file counts as FRESH.
        Intent intent = new Intent("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.action.LOAD", null, context, Audio438795_PlaylistManager.class);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, because an expand request
        // may end in a save.
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix() {
        return "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if ((builder != null) && ((builder.isPending()) || (builder.isRunning()))) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.action.LOAD".equals(action)) {
                String stringExtra;
                long maxAgeMillisecs;

                // LOADING stays the stored status if the loader is cancelled or fails without
                // throwing, since loadPlaylist writes nothing in that case.
                writeStatus(PlaylistStatus.LOADING);
                stringExtra = intent.getStringExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, which is 24 hours.
                maxAgeMillisecs = intent.getLongExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((stringExtra != null) && (!"".equals(stringExtra))) {
                    Playlist playlist = loadPlaylist(stringExtra, maxAgeMillisecs);

                        // Cancellation is checked first, so a cancelled load reports
                        // CANCELLED_LOADING even when a playlist was built.
                        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((builder != null) && (builder.isCancelled()))) {
                            writeStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(stringExtra, null);
                        } else if (playlist != null) {
                            broadcastLoaded(playlist, stringExtra);
                        } else broadcastNotLoaded(stringExtra);
                } else {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                }
            } else if ("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.action.EXPAND".equals(action)) {
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;

                writeStatus(PlaylistStatus.EXPANDING);
                // Takes a local snapshot so that a concurrent setCurrentPlaylist cannot swap the
                // source in the middle of expansion.
                Playlist originalPlaylist = currentPlaylist;

                if (originalPlaylist != null) {
                    Playlist expandedPlaylist;
                    String originalPlaylistId = originalPlaylist.id;

                    // Missing extras default to 0, which is not a valid resource ID.
                    filesResId = intent.getIntExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null filename still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(originalPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // The builder is checked again because a CANCEL can arrive while
                    // expandPlaylist is running.
                    if ((builder != null) && (builder.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (expandedPlaylist != null) {
                        writeStatus(PlaylistStatus.EXPANDED);
                        // Called with the expanded playlist, before broadcastExpanded swaps
                        // currentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so the stored status moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.action.SAVE".equals(action)) {
                String stringExtra;

                writeStatus(PlaylistStatus.SAVING);
                stringExtra = intent.getStringExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME");
                // If there is no current playlist, savePlaylist writes ERROR_SAVING and broadcasts
                // an error.
                savePlaylist(currentPlaylist, stringExtra);
            } else if ("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each start request arrives, whereas
        // onHandleIntent runs queued intents one by one, so a CANCEL takes effect while earlier
        // work is still running.
        if ((intent != null) && ("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (builder != null) {
                builder.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed to super and queued, but onHandleIntent does nothing
        // with it.
        return(super.onStartCommand(intent, flags, startId));
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist playlist = null;

        // Stored in the field so that onStartCommand and onDestroy can cancel it from another
        // thread.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long timestamp = System.currentTimeMillis();

                loader.loadFile(this, filename);

                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long loaderTimestamp = loader.savedAtMillis;
                    long elapsedTime = timestamp - loaderTimestamp;
                    // Example: with maxAgeMillisecs 86400000 and a file saved 1000 ms ago,
                    // elapsedTime is 1000 and the playlist is FRESH; a save time in the future
                    // gives a negative elapsedTime and STALE.
                    if ((maxAgeMillisecs <= 0) || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMillisecs))) {
                        playlist = loader.buildPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before broadcastLoaded makes it the
                        // current playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else writeStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return(playlist);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            writeStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy skips cancelling the loader while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.saveToFile(this, filename);
                    writeStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached when the playlist is null, the filename is null or empty, or the write throws.
        writeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist playlistExpanded = null;
        Resources resources = getResources();

        if (resources != null) {
            if (playlist != null) {
                // The new playlist keeps the source's id and name and copies its five descriptive
                // fields; its tracks come from the four resource arrays.
                builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (builder != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] types = resources.getStringArray(trackTypesResId);

                    builder.description = playlist.description;
                    builder.artworkUrl = playlist.artworkUrl;
                    builder.author = playlist.author;
                    builder.websiteUrl = playlist.websiteUrl;
                    builder.ownerName = playlist.ownerName;
                    playlistExpanded = builder.addTracks(files, titles, descriptions, types).build();
                }
            }
        }

        return playlistExpanded;
    }

    private void writeStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                // commit writes synchronously, so a readStatus from elsewhere sees the new status
                // as soon as this returns.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(Playlist playlist, String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so receivers that call getCurrentPlaylist
        // see the new playlist.
        currentPlaylist = playlist;
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String playlistFilename) {
        Intent intent = new Intent();
        intent.setAction("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", playlistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and playlist id extras are added only when they are non-null, so receivers
        // should expect either one to be missing.
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.STATUS", status.name());

        if (playlistFilename != null) {
            intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", playlistFilename);
        }

        if (playlistId != null) {
            intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
