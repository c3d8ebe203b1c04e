package com.valnetia.lagunatalpopuler;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valnetia.lagunatalpopuler.AudioService.PlaybackState;
import com.valnetia.lagunatalpopuler.Playlist.AdvanceReason;
import com.valnetia.lagunatalpopuler.Playlist.PlaylistType;
import com.valnetia.lagunatalpopuler.Playlist.RepeatMode;
import com.valnetia.lagunatalpopuler.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The class serves as its own click listener for the control buttons and as item click listener
 * and context menu creator for PlaylistAdapter; refreshPlaylistAdapter passes this activity into
 * the adapter for all three roles.
 */
public class Audio438798 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for five service actions and removed in onStop, so it only reacts
     * while the activity is started; each action updates the title, seek bar, time text and
     * play/pause buttons from the extras it carries.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this activity's are dropped entirely, so
            // another screen's playback never moves these controls; the check also fails while the
            // service is unbound or no playlist exists yet.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.valnetia.lagunatalpopuler.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.valnetia.lagunatalpopuler.extra.STATE");
                // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                // throws on a null or unknown name instead of falling to the default branch.
                switch (PlaybackState.valueOf(state)) {
                    // A track is being prepared: the title comes from the service, the pause
                    // button shows at once, and the seek bar and elapsed time restart at zero
                    // before the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTrackNameBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop the title is cleared unless it currently shows the no-track text,
                    // which keeps that placeholder rather than replacing it with an empty string.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTrackNameBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTrackNameBlink();
                        break;
                    // Paused starts the blink of the elapsed time; every other state stops it, and
                    // stopTrackNameBlink also makes the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTrackNameBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so each row can reflect the new playback
                // state of its track; recyclerView is set in onCreate, before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valnetia.lagunatalpopuler.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateSeekBar sets from the service's getDuration; a missing extra moves the
                    // bar to 0.
                    int position = intent.getIntExtra("com.valnetia.lagunatalpopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.valnetia.lagunatalpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.valnetia.lagunatalpopuler.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no-track placeholder; a real text is
                // blanked when the service is already stopped and the title is not the
                // placeholder, so a late text after a stop does not bring back an old title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.valnetia.lagunatalpopuler.broadcast.TRACK_CHANGED".equals(action)
                    && "com.valnetia.lagunatalpopuler.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.valnetia.lagunatalpopuler.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache entry of every playlist track with the keep-cached and auto-download
     * settings and, when the audio service is bound, with the current playback state. It runs off
     * the main thread and returns whether any entry changed, so onPostExecute only redraws the
     * list when needed. The activity field must be set before execute, as cacheServiceConnection
     * does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio438798 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean updated = false;
            // Without a playlist or a bound cache service nothing is checked and the task reports
            // no change.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepDownloaded = CacheSettings.isKeepCached();
                boolean preloadQueued = CacheSettings.isAutoDownload();
                if (this.activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so matches below has a non-null item to compare against.
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    updated = false;
                    // The loop checks isCancelled on every track, so the cancel in onStop stops it
                    // between tracks rather than after the whole list.
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackUrl = audioItem.url;
                            boolean isCurrentTrack = audioItem.matches(currentItem);
                            if (this.activity.cacheService.hasEntry(trackUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(trackUrl);
                                // A pinned entry stays as it is only when keeping cached files is
                                // on and its file still exists; otherwise it is marked not
                                // downloaded.
                                if (cacheItem.pinned) {
                                    if (!(keepDownloaded && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(trackUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloaded && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        this.activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued entry starts downloading here,
                                // but only for cacheable tracks whose source is not remote.
                                if (preloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isRemote()) {
                                        this.activity.cacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and no change at all in any other state,
                            // where the continue also skips setting updated.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the keep-or-discard pass runs; no
                    // play-state marks are set and queued entries are not started.
                    int trackCount = this.activity.playlist.size();
                    updated = false;
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String trackUrl = audioItem.url;
                            if (this.activity.cacheService.hasEntry(trackUrl)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(trackUrl);
                                if (cacheItem.pinned) {
                                    // Pinned entry whose file may be kept and exists: nothing to
                                    // do, so the continue leaves updated untouched for this track.
                                    if (keepDownloaded && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloaded && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(trackUrl, true);
                                    } else {
                                        this.activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // A cancelled task, or a run that changed nothing, leaves the list as drawn.
            if (!isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share line for one track: the title with artist, album and year in parentheses
     * when any of them is present, plus the URL for streams, or the URL alone when there is no
     * title. The result is always passed through the listening_to format string.
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A,
                // 1999)"; no artist, album "B", year "2000" gives "Song (B, 2000)"; year only
                // gives "Song (2000)"; no extra field leaves "Song" unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty on this path, so a stream shares the title, a space and
                // then its URL, while any other track shares the title alone.
                shareText = audioItem.isStream() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                // No title: the URL is shared if present, else an empty string goes into the
                // format.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    shareText = audioItem.url;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Second permission step for setting a sound, after write-settings access is granted. The
     * request type and track index are stored first because the dialog and the system permission
     * callback both need them later. If storage access is already granted the sound is set at once
     * and the pending values are cleared.
     */
    private void requestRingtonePermission(int permissionRequest, int trackIndex) {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingTrackIndex = trackIndex;
        // Only when the permission is already granted does the sound get set right away, at the
        // bottom.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog comes first; only its
            // positive button goes on to the system request, while the negative button, any other
            // button and a cancel all drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio438798.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // permissionRequest is both the pending type code and the request code, so
            // onRequestPermissionsResult must switch on the same PERMISSION_* values.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            return;
        }
        // The permission codes (1, 2, 3) and the ringtone type codes (1, 2, 4) differ for alarms,
        // so this switch maps one onto the other instead of passing the code through.
        switch (permissionRequest) {
            case PERMISSION_RINGTONE:
                setRingtone(trackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION:
                setRingtone(trackIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM:
                setRingtone(trackIndex, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after the direct path so a later onActivityResult finds nothing pending.
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON list. maxAgeMillis is the maximum age in
     * milliseconds: callers pass 86400000 (24 h) or 0. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Both the file name and the maximum age travel as extras; the same file name is used by
        // savePlaylist, expandPlaylist and the pending load intent in the download-and-play
        // action.
        Intent intent = new Intent("com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.action.LOAD", null, this, Audio438798_PlaylistManager.class);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", "Audio438798_playlist.json");
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Fills the track info dialog fields from the item and its stream metadata
    private void setTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        String shoutcastText;
        // With stream data, the dialog title is the track title, a blank line and the stream
        // title; for example a track "Radio" with stream title "Live Set" shows "Radio", an empty
        // line, then "Live Set". An empty stream title leaves just the track title.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getStreamTitle() : audioItem.title;
            // The stream section is five lines: online or offline status, current and total
            // listeners, peak listeners, maximum listeners and bitrate, each from its own format
            // string.
            shoutcastText = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.totalListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections; only title, stream text and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Finishes a track info fetch: the task and pending item are cleared at once, and the dialog
     * swap is posted through handler, which was created with the activity and so runs its work on
     * the main thread even when the caller is a background callback.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        currentTrackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds a fresh one; the scroll offset is reset so new info opens at the top.
                    removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                    setTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the active colour; SEQUENTIAL restores the
     * shuffle icon with the inactive tint; any other mode does the same as SEQUENTIAL but returns
     * early.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the indicator, stores the choice and shows the optional message. Turning shuffle on
     * reshuffles the activity's playlist every time.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist currentPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when it holds different items from the
                // activity's playlist or when the activity has no playlist; turning shuffle off
                // reorders neither list here.
                if (this.playlist != null ? !currentPlaylist.hasSameItems(this.playlist) : true) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode turns back
                // with valueOf; commit writes synchronously before the method returns.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * the active colour at the end; OFF and any other mode use the plain icon with the inactive
     * tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.themeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes a repeat mode to the service first and then to the activity's playlist, so the two
     * stay in step even when they are separate objects, then updates the indicator, stores the
     * enum name under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers closing the dialog without
     * a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing this playlist;
     * otherwise play shows. Exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Play and pause share one slot in the layout; the views are looked up lazily because
        // onStop may run before they are first needed.
        boolean showPause = true;
        if (!(playing && isPlayingCurrentPlaylist())) {
            showPause = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A cache file name counts only when the cache service is bound and the name is non-empty; the
     * name is turned into a full path by the cache service before the File check.
     */
    private boolean cacheFileExists(String path) {
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * A remote track whose URL equals lastBadHtml gets empty track info in onPrepareDialog instead
     * of a new metadata fetch; a null URL always counts as not new.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * First permission step for setting a sound when the app may not yet change system settings.
     * On confirm it opens the platform write-settings screen for this package; onActivityResult
     * then resumes with requestRingtonePermission using the stored request and track index, which
     * survive the trip to the settings screen.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        this.pendingPermissionRequest = permissionRequest;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valnetia.lagunatalpopuler"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Adopts the loaded playlist for the service, keeping the currently playing track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only the case where the service holds a playlist is special; with no service playlist
        // the new list is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Callers assign the new playlist to this.playlist before calling, so this
                // compares the service's playlist with the incoming one; when they differ and are
                // not even the same playlist, the service keeps its own and nothing is set.
                if (!currentPlaylist.isEqualTo(this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's current index is trusted only while its item still matches the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by URL. Example: the playing track moved
                    // from index 3 to 5 in the reloaded list, so the URL search finds 5 and the
                    // new list selects it.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the new list shows the same playing or paused
                // state as the one it replaces.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused and only its text changes, so quick messages replace each other instead
     * of queueing; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * A colour of -1 means take the active colour from the toolbar theme; if that theme attribute
     * does not resolve, the previous active colour stays. The inactive colour starts as the active
     * one and is adjusted from it when the theme resolves.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeAttrResource = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeAttrResource != 0) {
                color = ThemeUtils.colorOf(ThemeUtils.themeFor(this, themeAttrResource));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.adjustedColor(ThemeUtils.themeFor(this, toolbarTheme), this.activeColor);
        }
        // Play, pause, previous, next and both time labels use the active colour; the shuffle and
        // repeat indicators get the inactive colour here and are retinted by their update methods
        // when a mode is on.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, a non-remote source, and phone support for the ringtone type; the first failing check
     * shows its own toast. Only when all pass is the item, the playlist folder and the type handed
     * to SetRingtoneService.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isRemote()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.valnetia.lagunatalpopuler.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.valnetia.lagunatalpopuler.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    /**
     * The index is set on the playlist before the service receives it, and the item is looked up
     * through the adapter, so index must be a valid adapter position. recyclerView must be set.
     */
    private void playTrack(int index) {
        AudioItem audioItem;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            // The service receives the playlist before the play intent so the track index in the
            // intent refers to this list; trackTitleText is then dropped so the next title update
            // looks the view up again.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayerStartPending(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleText = null;
            // When already bound, the seek bar is refreshed at once; otherwise the play intent is
            // reused for binding and onServiceConnected refreshes it.
            if (this.serviceBound) {
                updateSeekBar();
            } else {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RINGTONE_TYPE_* value into its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * statusText mirrors whatever title is shown, so the receivers can compare it with the
     * no-track text and onSaveInstanceState can keep it across recreation.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    /**
     * Starts a full rebuild from the four resource arrays: an empty playlist carrying the key,
     * type, saved modes and owner class name is published through setCurrentPlaylist before the
     * EXPAND intent, and the manager is asked to save after expanding. The refresh spinner shows
     * until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio438798_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio438798/playlist_863936_495624_438798";
        playlistBuilder.playlistType = PlaylistType.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        Audio438798_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438798_track_files);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438798_track_titles);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438798_track_descriptions);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438798_track_types);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", "Audio438798_playlist.json");
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current playlist, then
     * restores the scroll position stored by saveListState in the activity's own preferences,
     * which are separate from the shared mode preferences.
     */
    void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio438798));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A track requested through the AutoPlayTrack extra starts only when the service
            // reports isLoaded, or is paused on another playlist; the request is cleared either
            // way so it fires at most once.
            if (this.pendingAutoPlayTrack >= 0) {
                boolean matchesCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isLoaded() || (this.audioService.isPaused() && !matchesCurrent)) {
                    playTrack(this.pendingAutoPlayTrack);
                }
                this.pendingAutoPlayTrack = -1;
            } else {
                // Without a pending auto-play or sync request nothing more happens; a sync request
                // starts the first track under the same service conditions.
                if (!this.needsPlaylistSync) {
                    return;
                }
                boolean matchesCurrent = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isLoaded() || (this.audioService.isPaused() && !matchesCurrent)) {
                    playTrack(0);
                }
            }
            this.needsPlaylistSync = false;
        }
    }

    /**
     * Holds the shuffle and repeat choices under PLAYLIST_MODE and REPEAT_MODE in a file named by
     * AudioActivity_PREFS_NAME.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AudioActivity_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, so when preferences are available the playlist and service
     * fallbacks are not reached; an unknown stored name makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        return this.audioService != null ? this.audioService.getRepeatMode() : RepeatMode.OFF;
    }

    /**
     * Same lookup as getRepeatMode with SEQUENTIAL as the default name under PLAYLIST_MODE.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        return this.audioService != null ? this.audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
     * the playlist's playback state name and current index; nothing is written when the layout
     * manager is missing.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and both refer to the same playlist
     * by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Before Android M (API 23) there was no runtime check for changing system settings, so the
     * permission counts as held.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as phone-capable; only a reported phone type of NONE
     * blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the refresh menu item does not exist yet, the request is stored in showRefreshProgress
     * and onCreateOptionsMenu replays it after inflating the menu.
     */
    void showRefreshAction() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        this.showRefreshProgress = pending;
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh action and also clears the stored request, so a menu built later does
     * not show the spinner again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.showRefreshProgress = false;
    }

    /**
     * The seek bar is looked up again every time because onStop nulls the field. When the service
     * is missing or plays another playlist, the whole control area is reset to the no-track state
     * and disabled.
     */
    private void updateSeekBar() {
        String format;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTrackNameBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // With media loaded, the maximum comes from the duration and the title from the
            // service, but only when no title is shown yet or it is the no-track placeholder; a
            // position or duration of -1 shows "0:00".
            if (this.audioService.hasMedia()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleText == null || this.statusText == null) {
                    setTrackTitle(this.audioService.getTitle());
                } else if (this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getTitle());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    format = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    format = "0:00";
                }
                setCurrentTimeText(format);
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    format = TimeFormatter.format(duration);
                } else {
                    format = "0:00";
                }
                setTotalTimeText(format);
                if (this.audioService.isPlaying()) {
                    // Starts the once-per-second polling in seekBarUpdater, which re-posts itself
                    // only while the service keeps playing.
                    this.seekBar.postDelayed(this.seekBarUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Only user drags act: they seek the service when it plays this playlist, but
                    // the elapsed time text follows the thumb in every case.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist to save is handed over through setCurrentPlaylist before the SAVE intent, the
     * same handoff expandPlaylist uses.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.action.SAVE", null, this, Audio438798_PlaylistManager.class);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", "Audio438798_playlist.json");
        Audio438798_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startTrackNameBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    /**
     * Stopping the blink forces the time label visible, because the blink may have left it
     * INVISIBLE; nothing happens before the label has been looked up by setCurrentTimeText.
     */
    void stopTrackNameBlink() {
        if (this.blinkController != null && this.currentTimeText != null) {
            this.blinkController.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item uses its group id for the action and its item id for the row position, which
     * onContextItemSelected reads back; the sound options also depend on their enabled flags, and
     * the ringtone option on phone support.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(MENU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(MENU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438798_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system write-settings screen, the pending request continues to the
        // storage permission step if access was granted; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    requestRingtonePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the service this playlist and starts at its current index, or 0 without a
        // playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next are sent to the service when it plays this playlist; otherwise
            // only the local selection moves and the list is redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a confirming toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateContextMenu; an id of -1 belongs to
        // no row and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info is fetched in two steps: the item is stored and the progress dialog is
            // shown, and onPrepareDialog for that dialog starts the background fetch.
            case MENU_INFO:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        showDialog(PROGRESS_DIALOG_TRACK_INFO);
                    }
                }
                return true;
            case MENU_SET_RINGTONE:
                if (this.ringtoneEnabled) {
                    // Write-settings access is required first; when it is missing, that request
                    // runs and the storage permission step follows from onActivityResult.
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_RINGTONE, position);
                        return true;
                    }
                    requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                    return true;
                }
                break;
            case MENU_SET_NOTIFICATION_SOUND:
                if (this.notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_NOTIFICATION, position);
                        return true;
                    }
                    requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                    return true;
                }
                break;
            case MENU_SET_ALARM_SOUND:
                if (this.alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_ALARM, position);
                        return true;
                    }
                    requestWriteSettingsPermission(PERMISSION_ALARM, position);
                    return true;
                }
                break;
            case MENU_SHARE:
                Intent shareIntent = null;
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.nameFor(this, this.stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download the track and play it once it is cached
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isRemote()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents whose intents differ only in extras would otherwise be
                        // treated as the same one and share extras.
                        int nextId = IdGenerator.nextId();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // The play intent carries the row index, the playlist id, the manager's
                        // action prefix, the title if any, and a pending LOAD intent for the same
                        // playlist file, so playback can start once the cached file is ready.
                        Intent intent = new Intent("com.valnetia.lagunatalpopuler.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", position);
                        intent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYLIST_MANAGER_PREFIX", Audio438798_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.valnetia.lagunatalpopuler.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio438798_PlaylistManager.createLoadIntent(this, "Audio438798_playlist.json");
                        intent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, nextId, intent, 0);
                        if (playIntent != null) {
                            // A bound cache service downloads directly with the play intent as the
                            // auto-play action; without one, a DOWNLOAD intent with the same URL
                            // and auto-play intent starts the cache service.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.valnetia.lagunatalpopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.valnetia.lagunatalpopuler.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only, with auto-play off, for cacheable non-remote tracks, through the
            // bound service or a DOWNLOAD intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isRemote()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.valnetia.lagunatalpopuler.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.valnetia.lagunatalpopuler.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the action is not
            // handled here.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop are sent only when the service plays this playlist and the row is
            // playable.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayerStartPending(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setPlayerStartPending(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Rewind the track to its start
                if (this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    // When this playlist is playing, the service seeks to 0 and the stored cache
                    // progress for the URL is reset; otherwise only the stored progress is reset,
                    // which needs a bound cache service.
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isPlayable(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayerStartPending(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUrl(position), 0);
                        }
                        rewound = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUrl(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deleting a cached file goes through the bound service or, without one, through a
            // DELETE intent to the cache service.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(audioItem.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.valnetia.lagunatalpopuler.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.valnetia.lagunatalpopuler.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Known groups that fall through with break, such as a disabled option or a missing
        // playlist, still report the item as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio438798_activity_title);
        // The controls are inflated from a ViewStub before any button lookup; NO_ID keeps the
        // inflated layout's own id, which onToolbarSwatchReady later looks up as music_controls.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // recyclerView is assumed present in the layout; later code calls getAdapter on it without
        // a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // A stationId of -1 means unset; the default only matters for the share fallback text.
        if (this.stationId == -1) {
            this.stationId = StationNames.defaultId(this);
        }
        boolean shouldGetTrackInfo;
        // After recreation a track info fetch is resumed when the dialog was showing or an item
        // was still pending; the dialog strings, scroll offset, title text and refresh flags come
        // back as well.
        if (savedInstanceState != null) {
            shouldGetTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = shouldGetTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                shouldGetTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            shouldGetTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A requested auto-play track is kept until the service connection or
            // refreshPlaylistAdapter can start it; -1 means none.
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        this.needsPlaylistSync = false;
        // While the manager is already loading, no second request is sent; on a fresh start the
        // expandable flag is worked out here, and the spinner shows only if an expansion is under
        // way.
        if (Audio438798_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio438798_track_types, R.array.Audio438798_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio438798_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.needsExpansion(this, R.array.Audio438798_track_types, R.array.Audio438798_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved list may be up to 24 hours old on a normal start, but a max age of 0 is
                // used while track info is open or pending; for example a fresh start with no
                // dialog calls loadPlaylist(86400000).
                loadPlaylist(!this.showingTrackInfo && !shouldGetTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays with the saved modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio438798/playlist_863936_495624_438798";
                playlistBuilder = playlistBuilder.withResources(this, R.array.Audio438798_track_files, R.array.Audio438798_track_titles, R.array.Audio438798_track_descriptions, R.array.Audio438798_track_types);
                playlistBuilder.playlistType = PlaylistType.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerName = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        setVolumeControlStream(3);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarColors to take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
                // time the dialog is shown; closing the dialog by OK or cancel clears
                // showingTrackInfo.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case PROGRESS_DIALOG_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch, forgets the pending item
                // and removes the dialog so a later request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (currentTrackInfoTask != null) {
                            currentTrackInfoTask.cancel(true);
                            currentTrackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        // The share action is either forced onto the toolbar with its icon or removed from the
        // menu.
        if (this.showShareAction) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when the playlist can be refreshed; its reference is kept so
        // showRefreshAction and hideRefreshAction can expand and collapse it, and a stored spinner
        // request is replayed now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.showRefreshProgress) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running track info fetch is cancelled and the service reference dropped so callbacks
        // after destruction find nothing to update.
        if (this.currentTrackInfoTask != null) {
            this.currentTrackInfoTask.cancel(true);
            this.currentTrackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // The share text prefers the service's current title, skipping the no-track
                // placeholder, with the URL appended for streams; without loaded media it uses the
                // playlist's current item, and when still empty it names the station.
                String currentTitle = "";
                if (this.audioService != null && this.audioService.hasMedia()) {
                    String title = this.audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        currentTitle = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (currentTitle.length() > 0) {
                            currentTitle = currentTitle + " ";
                        }
                        currentTitle = currentTitle + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentTitle = buildShareText(this.playlist.getItem());
                }
                if (currentTitle.length() == 0) {
                    currentTitle = getString(R.string.listening_to, StationNames.nameFor(this, this.stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, currentTitle);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        if (result) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // The visible row and playback state are saved on every pause so refreshPlaylistAdapter
        // can restore the scroll position.
        super.onPause();
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // The title falls back to a no-title text; each following section is hidden as a whole
            // when its value is null or empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section's heading, rule and text are shown or hidden together; an empty
                // value hides all three.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View rule = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                rule = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                rule = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                rule = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (rule != null) {
                    rule.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a posted runnable so it runs after the
                    // dialog is laid out, which lets a saved offset survive recreation; this only
                    // happens when the description section is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == PROGRESS_DIALOG_TRACK_INFO) {
            // The progress dialog starts the fetch when prepared: remote tracks use MetadataTask,
            // local assets AssetMetadataTask, and all other tracks StreamInfoTask; each task is
            // kept in currentTrackInfoTask so it can be cancelled.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.source.isRemote()) {
                    // A remote URL equal to lastBadHtml is not fetched again; empty info is shown
                    // straight away.
                    if (isNewBadHtml(trackItem.url)) {
                        this.pendingTrackItem = trackItem;
                        MetadataTask metadataTask = new MetadataTask(new Audio438798_MetadataListener(this, trackItem));
                        this.currentTrackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.url});
                        return;
                    }
                    showTrackInfo(trackItem, TrackInfo.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                Audio438798_StreamInfoListener trackInfoCallback = new Audio438798_StreamInfoListener(this, trackItem);
                if (trackItem.isLocalAsset()) {
                    AssetMetadataTask assetMetadataTask = new AssetMetadataTask(trackInfoCallback);
                    this.currentTrackInfoTask = assetMetadataTask;
                    try {
                        String trackUrl = trackItem.url;
                        String folder = this.playlist.folder;
                        // Asset paths are relative to the playlist folder when one is set; for
                        // example folder "audio" and URL "a.mp3" open "audio/a.mp3", and an empty
                        // folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + trackUrl : trackUrl;
                        assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentTrackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio438798_TrackInfoErrorRunnable(this, trackItem));
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                this.currentTrackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{trackItem.url});
                return;
            }
            // The dialog was prepared with no pending item, for example after the fetch state was
            // cleared, so the no-track runnable is posted instead.
            if (this.handler != null) {
                this.handler.post(new Audio438798_NoTrackRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio items in the shuffle and repeat submenus are checked from the stored modes
        // each time the menu opens.
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                findItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        findItem = menu.findItem(R.id.repeat_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                int itemId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                findItem = subMenu.findItem(itemId);
                if (findItem != null) {
                    findItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the PERMISSION_* value passed to requestPermissions, and a grant
        // sets the sound for the stored track index; the pending values are cleared whatever the
        // result.
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart: a stored EXPANDED status runs a new
        // expansion, and SAVED reloads the file with a 24-hour max age.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus readStatus = Audio438798_PlaylistManager.readStatus(this);
            if (readStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (readStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is reset in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing; otherwise the last
        // stored value is not written again.
        if (this.showingTrackInfo) {
            if (this.trackInfoView != null) {
                View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
                if (findViewById != null) {
                    this.trackInfoScrollY = findViewById.getScrollY();
                    outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first connection is still pending; it and
        // serviceBound are both cleared in onStop.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.valnetia.lagunatalpopuler.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // cacheBound holds bindService's result, so a failed bind is tried again on the next
            // start.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so each start registers exactly once.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valnetia.lagunatalpopuler.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.valnetia.lagunatalpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.valnetia.lagunatalpopuler.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.valnetia.lagunatalpopuler.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.valnetia.lagunatalpopuler.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.valnetia.lagunatalpopuler.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Shows the no-track state until onServiceConnected calls updateSeekBar again with a bound
        // service.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio438798_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, which is why serviceBinding is checked
        // as well as serviceBound.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title and seek bar views are dropped so they are looked up again after the
        // next start.
        this.trackTitleText = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int foregroundColor) {
        // -1 means no swatch colour, so the controls background keeps its colour; the foreground
        // colour goes to applyToolbarColors, where -1 also means use the theme.
        if (toolbarSwatchColor != -1) {
            this.toolbarColor = toolbarSwatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the binder's serviceReference; later code checks for null
            // before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                startTrackNameBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty service playlist is replaced by this activity's; a matching one is
                // adopted instead, so the activity and the service share one playlist object and
                // the adapter shows it.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayerStartPending(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayerStartPending(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(currentPlaylist);
                    }
                }
                // A pending auto-play track wins over a sync request, and both flags are cleared
                // once a track has been started.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    needsPlaylistSync = false;
                } else if (needsPlaylistSync) {
                    playTrack(0);
                    needsPlaylistSync = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.valnetia.lagunatalpopuler.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's broadcasts and adopts the published playlist into the
     * activity, the service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist currentPlaylist;
            if ("com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matchesCurrent;
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or its playlist is the same as the old one, so the new list replaces
                // the service's list below.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    matchesCurrent = false;
                } else {
                    matchesCurrent = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist comes from the manager's static slot; it gets the stored
                // modes, since the file may hold different ones, and is saved again.
                currentPlaylist = Audio438798_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        startTrackNameBlink();
                    }
                }
            } else if ("com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A saved list that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, but without saving, since expandPlaylist asks the
                // manager to save after expanding; the spinner is hidden afterwards either way.
                boolean matchesCurrent;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    matchesCurrent = false;
                } else {
                    matchesCurrent = true;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                currentPlaylist = Audio438798_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String stringExtra = intent.getStringExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        // The status extra must be a PlaylistStatus name; only an expanding error
                        // changes the screen, by hiding the spinner.
                        PlaylistStatus valueOf = PlaylistStatus.valueOf(stringExtra);
                        switch (valueOf) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Permission request types, used both as stored pending values and as request codes for
     * requestPermissions.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Sound types passed to SetRingtoneService and getRingtoneTypeName.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Context menu group ids added in onCreateContextMenu and matched in onContextItemSelected.
     */
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_INFO = 6;
    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String AudioActivity_PREFS_NAME = "com.valnetia.lagunatalpopuler.AudioActivity";

    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentChecker activityChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Mirror of the shown title, written only by setTrackTitle and onCreate's restore.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Track info dialog contents: written by setTrackInfo, saved and restored with the instance
     * state, and read by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before the progress dialog opens and cleared when the
     * fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoTask currentTrackInfoTask;
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service rather than straight from resources;
     * it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both service and playlist exist.
     */
    private boolean needsPlaylistSync;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Spinner requested before the refresh menu item existed.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the refresh menu item is kept at all.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The playlist shown here; it may be replaced by the service's instance or the manager's
     * published one.
     */
    private Playlist playlist;
    private CacheStatusListener cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int stationId = -1;
    /**
     * Sound request and track index waiting for a permission step; -1 means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is set on connection; serviceBinding marks a bind started but not yet
     * connected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink step applies to the elapsed time.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track requested through the AutoPlayTrack extra, or -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * On connection the cache service is pointed at its current file and preloads this screen's
     * cache data, then a new CacheSyncTask reconciles the list; onStop cancels that task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio438798_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio438798.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };
    // Blinks the elapsed time while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                // View.INVISIBLE keeps the layout space, so the controls do not shift while
                // blinking.
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position every second while it plays; when the service reports -1, the
     * elapsed time shows "0:00".
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };
}
