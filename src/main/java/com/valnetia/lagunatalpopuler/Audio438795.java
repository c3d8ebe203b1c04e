/*
 * Shows a playlist of audio tracks in a RecyclerView with transport controls, and drives playback
 * through the bound AudioService and cached downloads through the bound AudioCacheService.
 * onCreate either builds the playlist straight from four resource arrays or asks the
 * Audio438795_PlaylistManager service to load or expand it; that service answers with local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers the
 * receivers, and onStop releases them in reverse. Playback state flows back as
 * AudioServiceReceiver broadcasts that update the seek bar, time labels, title and play/pause
 * buttons, while user actions go out as intents started on AudioService. Shuffle and repeat modes
 * persist in a private SharedPreferences file that getShuffleMode and getRepeatMode read back.
 */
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click and context-menu callbacks of PlaylistAdapter, so a row tap arrives in
 * onItemClick and a long press in onCreateContextMenu, with the row's index passed through as the
 * menu item id.
 */
public class Audio438795 extends AndromoActivity implements
                                                 View.OnClickListener,
                                                 PlaylistAdapter.ItemClickListener,
                                                 PlaylistAdapter.ContextMenuCreator {
    private static boolean enabledByDefault = true;
    /**
     * Starts at -1 and is replaced in onCreate by StationNames.defaultId; the share actions use it
     * to name the station when no track text can be built.
     */
    int stationId = -1;
    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * These flags gate which context-menu and options-menu entries appear and which selections are
     * acted on; nothing in this class reassigns them, so all of them stay true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when Playlist.needsExpansion reports that the resource track list must be expanded by
     * the playlist manager service; it decides whether onRestart reloads, onStop saves, and it
     * survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true once the playback service connects or the list is refreshed, track 0 is played and
     * the flag is cleared; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private int toolbarColor;
    /**
     * Tint for the main controls; replaced in applyTheme by the title colour or the toolbar theme
     * colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyTheme derives it
     * from primaryColor via ThemeUtils.adjustedColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Mirror of the last text passed to setTrackTitle, kept even when the title view is missing,
     * so other code can test whether the "no track" text is showing; it is saved and restored
     * across recreation.
     */
    private String statusText;
    /**
     * Display rotation captured at the end of onCreate; -1 means the display could not be read.
     */
    private int rotation = -1;
    /**
     * Set once onServiceConnected runs; bindRequested is set as soon as bindService is called, so
     * the pair lets onStart avoid a second bind and lets onStop unbind even if the connection
     * never arrived.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Toggled by the statusFlasher runnable on each tick so the current-time label alternates
     * between visible and invisible.
     */
    private boolean flashVisible = false;
    /**
     * Records a refresh-animation request made before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is available.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once, by onServiceConnected or refreshPlaylistView, and reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Holds the pending context-menu group (1 ringtone, 2 notification, 3 alarm) while a
     * permission is requested; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, holds the playlist index of the track waiting for the permission result;
     * -1 when nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity, where the track-info dialogs are shown.
     */
    private final Handler handler = new Handler();
    /**
     * Reused by showToast so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheStatusListener cacheStatusListener;
    /**
     * URL compared by isNewBadHtml; a remote track whose URL equals it skips the metadata fetch
     * and shows empty info instead. Written from other code paths, hence volatile, and saved
     * across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog (id 2) is on screen; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Running track-info task, kept so a cancel of the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTaskRef;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Status text shown in the track-info dialog's stream section, built by showTrackInfo from the
     * fetched listener counts and bitrate.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Track whose info is being fetched; non-null in onCreate means a fetch was under way before
     * recreation, which forces a fresh playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Background cache reconciliation started on each cache-service connection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheTask;
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

    /**
     * Binds the activity to the playback service and reconciles the two playlists once the
     * connection arrives.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            // The binder carries the service through its serviceReference; get() may yield null,
            // which is why later steps check audioService again.
            audioService = ( AudioService ) ( ( ServiceBinder ) service ).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if( audioService != null ) {
                // A paused player for this playlist makes the current-time label blink, matching
                // what AudioServiceReceiver does on a Paused broadcast.
                if( isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                    if( statusFlasher != null )
                        statusFlasher.start();
                }
            }

            if( ( playlist != null ) && ( audioService != null ) ) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no tracks simply takes this activity's playlist, with any pending
                // player start cancelled.
                if( ( servicePlaylist == null ) || ( servicePlaylist.size() == 0 ) ) {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setPlayerStartPending( false );
                } else if( playlist.isSameAs( servicePlaylist ) ) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayerStartPending( false );
                    PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
                    if( adapter != null )
                        adapter.setPlaylist( servicePlaylist );
                }

                // Auto-play runs only after the playlists are reconciled, so the requested index
                // refers to the playlist the service now holds; a specific track wins over the
                // generic pending flag.
                if( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if( autoPlayPending ) {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, which may differ from what the
            // service reported.
            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, and
            // playTrack rebinds when it sees serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, points it at its cache files and then starts the reconciliation
     * task; onStop cancels the task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service ) {
            audioCacheService = ( AudioCacheService ) ( ( ServiceBinder ) service ).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile( "audio_cache.dat" );
            audioCacheService.preload("Audio438795_cache.dat");
            // The activity is assigned before execute() because doInBackground reads the playlist
            // and both services through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio438795.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Runs its runnable repeatedly while started; each tick flips the current-time label's
     * visibility, producing a blink. startStatusFlash stops it and forces the label visible again.
     */
    private BlinkController statusFlasher = new BlinkController( new Runnable() {
        @Override
        public final void run() {
            if( currentTimeView != null ) {
                currentTimeView.setVisibility( flashVisible ? View.VISIBLE : View.INVISIBLE );
                flashVisible = !flashVisible;
            }
        }
    } );

    /**
     * Refreshes seek bar and current-time label from the service, then reschedules itself every
     * 1000 ms while the service reports playing; once playback stops, the chain ends until
     * refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 means the service has no position; the label then shows
                    // 0:00.
                    if( currentPosition != -1 ) {
                        seekBar.setProgress( currentPosition );
                        setCurrentTime( TimeFormatter.format( currentPosition ) );
                    } else {
                        seekBar.setProgress( currentPosition );
                        setCurrentTime( "0:00" );
                    }
                    if( audioService.isPlaying() ) seekBar.postDelayed( progressUpdater, 1000 );
                }
            }
        }
    };

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with the
     * playback service's state, off the main thread. It returns true when any entry was changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio438795 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Boolean doInBackground( Object... args ) {
            boolean updated = false;

            // Nothing is done, and false returned, until both the playlist and the cache service
            // exist.
            if( ( activity.playlist != null ) && ( activity.audioCacheService != null ) ) {
                boolean cachingOn = CacheSettings.isKeepCached();
                boolean autoDownloadOn = CacheSettings.isAutoDownload();

                // With a playback service, PLAYING, STREAMING and PAUSED states are also
                // rewritten; without one, only the on-disk checks in the else branch run.
                if( activity.audioService != null ) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    // When this playlist is not the one in the service, items are matched against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentAudioItem = ( isCurrentPlaylist ) ?
                                                         activity.audioService.getCurrentItem() : AudioItem.empty();
                    int last = activity.playlist.size();

                    // isCancelled() is tested on every pass so the cancel(true) issued from onStop
                    // ends the loop early.
                    for( int i = 0 ; ( i < last ) && ! isCancelled() ; i++ ) {
                        AudioItem audioItem = activity.playlist.getItem( i );

                        if( audioItem != null ) {
                            String uri = audioItem.url;
                            boolean isCurrentTrack = audioItem.matches( currentAudioItem );

                            if( activity.audioCacheService.hasEntry( uri ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );

                                // A pinned entry stays as it is only if caching is on and its file
                                // exists; otherwise it is marked not downloaded.
                                if( cacheItem.pinned ) {
                                    boolean ok = cachingOn && activity.isCachedFile( cacheItem.fileName );
                                    if( ! ok ) {
                                        activity.audioCacheService.setDownloaded( uri, false );
                                        updated = true;
                                    }
                                } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean cached = cachingOn && activity.isCachedFile( cacheItem.fileName );
                                    if( cached ) activity.audioCacheService.setDownloaded( uri, true );
                                    else activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                    updated = true;
                                }
                                // The state is read from the CacheItem fetched above and drives
                                // the queue and playing checks below.
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading only when auto-download is on
                                // and the item is cacheable and not a remote source.
                                if( autoDownloadOn && ( cacheState == CacheItem.CacheState.QUEUED ) ) {
                                    if( audioItem.isCacheable() && ! audioItem.source.isRemote() )
                                        activity.audioCacheService.downloadFile( audioItem.url );
                                } else if( ( cacheState == CacheItem.CacheState.PLAYING ) ||
                                           ( cacheState == CacheItem.CacheState.STREAMING ) ) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not on becomes STOPPED; for example, after the service moves
                                    // from track 2 to track 3, track 2's entry is reset here.
                                    if( ! isCurrentPlaylist || ! isCurrentTrack ) {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current track gets its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // player leaves the entry unchanged.
                            if( isCurrentPlaylist && isCurrentTrack ) {
                                if( activity.audioService.isPlaying() ) {
                                    if( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STREAMING );
                                        updated = true;
                                    } else {
                                        activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PLAYING );
                                        updated = true;
                                    }
                                } else if( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setStatus( uri, CacheItem.CacheState.PAUSED );
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only pinned and DOWNLOADED entries are checked;
                    // the continue statements skip entries needing no change so they do not set
                    // updated.
                    int last = activity.playlist.size();

                    for( int i = 0 ; ( i < last ) && ! isCancelled() ; i++ ) {
                        AudioItem audioItem = activity.playlist.getItem( i );

                        if( audioItem != null ) {
                            String uri = audioItem.url;

                            if( activity.audioCacheService.hasEntry( uri ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( uri );

                                if( cacheItem.pinned ) {
                                    boolean ok = cachingOn && activity.isCachedFile( cacheItem.fileName );
                                    // A pinned entry whose file is present hits continue, so
                                    // updated stays false for it.
                                    if( ! ok ) activity.audioCacheService.setDownloaded( uri, false );
                                    else continue;
                                } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    boolean cached = cachingOn && activity.isCachedFile( cacheItem.fileName );
                                    if( cached ) activity.audioCacheService.setDownloaded( uri, true );
                                    else activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
                                } else {
                                    continue;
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
        protected final void onPostExecute( Boolean updated ) {

            // The adapter is redrawn only when the task finished normally and changed something.
            if( ! isCancelled() && updated && ( activity.recyclerView != null ) ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if( adapter != null ) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False when the cache service is gone or the name is null or empty; otherwise true only if a
     * file exists at the path the cache service resolves for that name. Called from the background
     * task.
     */
    private boolean isCachedFile( String fileName ) {
        return ( audioCacheService != null ) && ( fileName != null ) && ( fileName.length() > 0 ) &&
               new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) { }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( ! "com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.valnetia.lagunatalpopuler.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the current
     * one, a missing saved playlist triggers expansion, and errors reset the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Computed before the swap because afterwards isSameAs would compare the new
                // playlist; true when the service has no playlist or holds the one being replaced.
                boolean playerHadSame = false;

                if( audioService != null )
                    playerHadSame = ( audioService.getPlaylist() == null ) ||
                                            audioService.getPlaylist().isSameAs( playlist );
                // Modes are read before the swap so the incoming playlist keeps the shuffle and
                // repeat settings already in effect.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Reads the playlist the manager service left in its shared slot.
                Playlist updatedPlaylist = Audio438795_PlaylistManager.getCurrentPlaylist();

                if( updatedPlaylist != null ) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // adoptPlaylist carries the service's current track over to the new playlist
                    // before it is shown.
                    adoptPlaylist( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );
                    // A freshly loaded playlist is written back through the manager, so its saved
                    // copy is refreshed.
                    savePlaylist();

                    // playerHadSame can only be true when audioService was non-null above, so the
                    // service is not dereferenced when unbound.
                    if( playerHadSame ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    // Same blink rule as in onServiceConnected: a paused player on this playlist
                    // blinks the time label.
                    if( audioService != null ) {
                        if( isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                            if( statusFlasher != null )
                                statusFlasher.start();
                        }
                    }
                }
            } else if( "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // No saved playlist was available, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if( "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // Same replacement steps as for a loaded playlist, without the save, because the
                // expand request already asked the manager to save after expanding.
                boolean playerHadSame = false;

                if( audioService != null )
                    playerHadSame = ( audioService.getPlaylist() == null ) ||
                                            audioService.getPlaylist().isSameAs( playlist );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio438795_PlaylistManager.getCurrentPlaylist();

                if( updatedPlaylist != null ) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist( playlist );
                    refreshPlaylistView();
                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    if( playerHadSame ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }
                // Expansion has finished, so the refresh indicator is reset.
                startRefreshAnimation();
            } else if( ! "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
                if( "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                    String status = intent.getStringExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.STATUS");

                    if( status != null ) {
                        // The STATUS extra must hold a PlaylistStatus name; Enum.valueOf throws
                        // for an unknown one.
                        switch( PlaylistStatus.valueOf( status ) ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion changes the UI, by resetting the refresh
                        // indicator.
                        case ERROR_EXPANDING:
                            startRefreshAnimation();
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
     * Applies playback broadcasts to the controls, but only while the service is playing this
     * activity's playlist; broadcasts about another playlist are dropped before any action is
     * checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( ! isPlayingCurrentPlaylist() ) return;
            if( "com.valnetia.lagunatalpopuler.broadcast.STATE_CHANGED".equals( action ) ) {
                String stateName = intent.getStringExtra( "com.valnetia.lagunatalpopuler.extra.STATE" );
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for a
                // missing or unknown one.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch( playbackState ) {
                // While a track prepares, the title is taken from the service, the pause button
                // shows, blinking stops and the seek bar is reset to 0:00.
                case Preparing:
                    if( audioService != null ) setTrackTitle( audioService.getTitle() );
                    updatePlayPauseButtons( true );
                    startStatusFlash();

                    if( seekBar != null ) seekBar.setProgress( 0 );
                    setCurrentTime( "0:00" );
                    break;
                // refreshPlaybackUi resets the seek range and position and restarts the one-second
                // progress updater.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons( true );
                    startStatusFlash();
                    break;
                // Pausing shows the play button and starts the blinking time label.
                case Paused:
                    updatePlayPauseButtons( false );
                    if( statusFlasher != null ) statusFlasher.start();
                    break;
                // onStop nulls seekBar, so it is looked up again before being reset.
                case Stopped:
                    if( seekBar == null ) {
                        seekBar = ( SeekBar ) findViewById( R.id.seekbar );
                        if( seekBar != null ) seekBar.setProgress( 0 );
                    } else {
                        seekBar.setProgress( 0 );
                    }
                    setCurrentTime( "0:00" );
                    updatePlayPauseButtons( false );
                    startStatusFlash();
                    // A stopped player clears the title unless it already shows the "no track"
                    // text.
                    if( ( statusText != null ) &&
                        ! statusText.equals( getString(R.string.no_track) ) ) {
                        setTrackTitle( "" );
                    }
                default: break;
                }
                // Rows are redrawn so their playing and paused markers follow the new state;
                // recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) adapter.notifyDataSetChanged();
            } else if( "com.valnetia.lagunatalpopuler.broadcast.POSITION_CHANGED".equals( action ) ) {
                // The seek bar moves to the broadcast position, defaulting to 0 when the extra is
                // missing, and the label shows it formatted.
                if( seekBar != null ) {
                    int position = intent.getIntExtra( "com.valnetia.lagunatalpopuler.extra.SEEK_POSITION", 0 );

                    seekBar.setProgress( position );
                    setCurrentTime( TimeFormatter.format( position ) );
                }
            } else if( "com.valnetia.lagunatalpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String nowPlayingText = intent.getStringExtra( "com.valnetia.lagunatalpopuler.extra.NOW_PLAYING_TEXT" );

                // Empty text becomes the "no track" string; a non-empty text arriving while the
                // player is stopped and a real title shows is replaced by an empty title, e.g. a
                // late "Song A" after Stop yields a blank label.
                if( ( nowPlayingText == null ) || ( nowPlayingText.length() == 0 ) ) {
                    nowPlayingText = getString( R.string.no_track );
                } else if( ( audioService != null ) &&
                           ( audioService.getState() == AudioService.PlaybackState.Stopped ) &&
                           ( statusText != null ) &&
                           ! statusText.equals( getString( R.string.no_track ) ) ) {
                    nowPlayingText = "";
                }
                setTrackTitle( nowPlayingText );
            } else if( "com.valnetia.lagunatalpopuler.broadcast.TRACK_CHANGED".equals( action ) ) {
            } else if( "com.valnetia.lagunatalpopuler.broadcast.ERROR".equals( action ) ) {
                String errorText = intent.getStringExtra( "com.valnetia.lagunatalpopuler.extra.ERROR_MESSAGE" );

                // A service error message replaces the track title; a broadcast without one
                // changes nothing.
                if( errorText != null ) setTrackTitle( errorText );
            }
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick( int index ) {
        // Negative indices are ignored; any other index is passed to playTrack, which looks the
        // item up through the adapter.
        if( index < 0 ) return;
        playTrack( index );
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys written by
     * setPlaylistMode and setRepeatMode.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences( "com.valnetia.lagunatalpopuler.AudioActivity",
                                         Context.MODE_PRIVATE );
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored. The playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object is returned. The stored string
     * must be a ShuffleMode name, which setPlaylistMode guarantees by writing mode.name().
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.ShuffleMode preferredShuffleMode = ( prefs != null ) ?
            Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name() ) ) :
            null;

        if( preferredShuffleMode == null ) {
            if( playlist != null ) preferredShuffleMode = playlist.shuffleMode;
            else if( audioService != null ) preferredShuffleMode = audioService.getShuffleMode();
            else preferredShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return preferredShuffleMode;
    }

    /**
     * Same scheme as getShuffleMode for REPEAT_MODE, defaulting to OFF; setRepeatMode writes the
     * names read here.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode preferredRepeatMode = ( prefs != null ) ?
            Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name() ) ) :
            null;

        if( preferredRepeatMode == null ) {
            if( playlist != null ) preferredRepeatMode = playlist.repeatMode;
            else if( audioService != null ) preferredRepeatMode = audioService.getRepeatMode();
            else preferredRepeatMode = Playlist.RepeatMode.OFF;
        }
        return preferredRepeatMode;
    }

    /**
     * After the base class's delayed-ad step, loads the ad into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
        AdManager.load(this, layout);
    }

    /**
     * Chooses the repeat icon and tint per mode: OFF and unknown modes use the plain icon in the
     * secondary colour, ONE_TRACK the repeat-one icon in the primary colour, ALL_TRACKS the plain
     * icon in the primary colour.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
        ImageView button = ( ImageView ) findViewById( R.id.indicator_repeat );

        if( button != null ) {
            switch( mode ) {
            case OFF:
                button.setImageDrawable( getResources().
                        getDrawable( R.drawable.ic_repeat_black_24dp ) );
                button.setColorFilter( secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN );
                break;
            case ONE_TRACK:
                button.setImageDrawable( getResources().
                        getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                button.setColorFilter( primaryColor, android.graphics.PorterDuff.Mode.SRC_IN );
                break;
            case ALL_TRACKS:
                button.setImageDrawable( getResources().
                        getDrawable( R.drawable.ic_repeat_black_24dp ) );
                button.setColorFilter( ThemeUtils.themeColor( this,
                        R.attr.colorPrimary ) );
                button.setColorFilter( primaryColor, android.graphics.PorterDuff.Mode.SRC_IN );
                break;
            default:
                button.setImageDrawable( getResources().
                        getDrawable( R.drawable.ic_repeat_black_24dp ) );
                button.setColorFilter( secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN );
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the indicator, then stores it with
     * commit(), which writes synchronously so getRepeatMode reads it at once. A non-empty prompt
     * is shown as a toast.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String prompt ) {
        if( audioService != null ) audioService.setRepeatMode( mode );
        if( playlist != null ) playlist.repeatMode = mode;
        updateRepeatIndicator( mode );
        SharedPreferences prefs = getAppPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }
        if( ( prompt != null ) && ( prompt.length() > 0 ) ) showToast( prompt );
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon in the secondary colour; SHUFFLE only
     * changes the tint and keeps the current icon.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
        ImageButton button = ( ImageButton ) findViewById( R.id.indicator_shuffle );

        if( button != null ) {
            switch( mode ) {
            case SEQUENTIAL:
                button.setImageDrawable( getResources().
                        getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                button.setColorFilter( secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN );
                break;
            case SHUFFLE:
                button.setColorFilter( primaryColor, android.graphics.PorterDuff.Mode.SRC_IN );
                break;
            default:
                button.setImageDrawable( getResources().
                        getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                button.setColorFilter( secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN );
                break;
            }
        }
    }

    /**
     * Sets the shuffle mode on this playlist and, separately, on the service's playlist, shuffling
     * each when SHUFFLE is chosen. The service's playlist is shuffled only when hasSameItems
     * reports a difference from ours, or we have none, so a playlist sharing our items is not
     * shuffled a second time. The mode is then shown, stored with commit() and optionally
     * announced.
     */
    private void setPlaylistMode( Playlist.ShuffleMode mode, String prompt ) {
        if( playlist != null ) {
            playlist.shuffleMode = mode;
            if( mode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }
        Playlist servicePlaylist = ( audioService != null ) ? audioService.getPlaylist() : null;

        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
            if( ( mode == Playlist.ShuffleMode.SHUFFLE ) &&
                ( ( playlist != null ) ? ! servicePlaylist.hasSameItems( playlist ) : true ) ) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator( mode );
        SharedPreferences prefs = getAppPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }
        if( ( prompt != null ) && ( prompt.length() > 0 ) ) showToast( prompt );
    }

    /**
     * Attaches a PlaylistAdapter on first use and afterwards only swaps its playlist, restores the
     * scroll position saved under listIndex by savePlaybackState, and resolves any pending
     * auto-play.
     */
    void refreshPlaylistView() {
        if( recyclerView != null ) {
            if( recyclerView.getAdapter() == null ) {
                recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist,
                        R.layout.audio_list_row_audio438795 ) );
            } else {
                PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
                if( adapter != null ) adapter.setPlaylist( playlist );
            }

            // Reload previous state
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

            if( prefs != null ) {
                int previousIndex = prefs.getInt( "listIndex", 0 );
                if( layoutManager != null ) layoutManager.scrollToPosition( previousIndex );
            }

            if( ( playlist != null ) && ( audioService != null ) ) {
                // The requested track plays only if the service is loaded or is paused on a
                // different playlist; either way autoPlayTrack is consumed, so the request is
                // tried once.
                if( autoPlayTrack >= 0 ) {
                    boolean playerHadSame = playlist.isSameAs( audioService.getPlaylist() );

                    if( audioService.isLoaded() || ( audioService.isPaused() && ! playerHadSame ) )
                        playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                } else if( autoPlayPending ) {
                    boolean playerHadSame = playlist.isSameAs( audioService.getPlaylist() );

                    if( audioService.isLoaded() || ( audioService.isPaused() && ! playerHadSame ) )
                        playTrack( 0 );
                }
                // The pending flag is cleared whenever both playlist and service exist, even if
                // nothing was played.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays. A
     * bare playlist carrying the key, type, current modes and this class's name is stored in the
     * manager's shared slot first; the receiver later reads that slot through getCurrentPlaylist.
     * The service is asked to save the result to the JSON file and answers with PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        final Intent playlistIntent = new Intent( "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio438795_PlaylistManager.class );
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder( this );

        playlistBuilder.key = "Audio438795/playlist_863936_495624_438795";
        playlistBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        Audio438795_PlaylistManager.setCurrentPlaylist( playlistBuilder.build() );
        playlistIntent.putExtra( "com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438795_track_files );
        playlistIntent.putExtra( "com.valnetia.lagunatalpopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438795_track_titles );
        playlistIntent.putExtra( "com.valnetia.lagunatalpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438795_track_descriptions );
        playlistIntent.putExtra( "com.valnetia.lagunatalpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438795_track_types );
        playlistIntent.putExtra( "com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME",
                                     "Audio438795_playlist.json" );
        playlistIntent.putExtra( "com.valnetia.lagunatalpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( playlistIntent );
        // Starts the refresh indicator, or defers it until the options menu exists.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; the title colour is passed on, where
     * -1 means "take it from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady( int swatchColor, int titleColor ) {
        if( swatchColor != -1 ) {
            toolbarColor = swatchColor;
            LinearLayout layout = ( LinearLayout ) findViewById( R.id.music_controls );

            if( layout != null ) layout.setBackgroundColor( toolbarColor );
        }
        applyTheme( titleColor );
    }

    /**
     * Picks the primary colour from the title colour or, for -1, from the toolbar theme, derives
     * the secondary colour from it, then tints the controls and labels. If no toolbar theme
     * resolves, the previous colours remain.
     */
    private void applyTheme( int titleColor ) {
        if( titleColor == -1 ) {
            int resId = ThemeUtils.resolveThemeId( this,
                    R.attr.toolbar_theme );

            if( resId != 0 ) {
                primaryColor = ThemeUtils.colorOf( ThemeUtils.themeFor( this, resId ) );
            }
        } else {
            primaryColor = titleColor;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveThemeId( this,
                R.attr.toolbar_theme );

        if( resId != 0 ) {
            secondaryColor = ThemeUtils.adjustedColor( ThemeUtils.themeFor( this, resId ), primaryColor );
        }

        ImageView imageView = ( ImageView ) findViewById( R.id.play );
        if( imageView != null ) imageView.setColorFilter( primaryColor,
                android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = ( ImageView ) findViewById( R.id.pause );
        if( imageView != null ) imageView.setColorFilter( primaryColor,
                android.graphics.PorterDuff.Mode.SRC_IN);

        TextView textView = ( TextView ) findViewById( R.id.track_title );
        if( textView != null ) textView.setTextColor( primaryColor );

        textView = ( TextView ) findViewById( R.id.time_current );
        if( textView != null ) textView.setTextColor( primaryColor );

        imageView = ( ImageView ) findViewById( R.id.prev );
        if( imageView != null ) imageView.setColorFilter( primaryColor,
                android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = ( ImageView ) findViewById( R.id.next );
        if( imageView != null ) imageView.setColorFilter( primaryColor,
                android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = ( ImageView ) findViewById( R.id.indicator_shuffle );
        if( imageView != null ) imageView.setColorFilter( secondaryColor,
                android.graphics.PorterDuff.Mode.SRC_IN);

        imageView = ( ImageView ) findViewById( R.id.indicator_repeat );
        if( imageView != null ) imageView.setColorFilter( secondaryColor,
                android.graphics.PorterDuff.Mode.SRC_IN);

        textView = ( TextView ) findViewById( R.id.time_total );
        if( textView != null ) textView.setTextColor( primaryColor );
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Title reported to analytics, taken from the activity-title string resource.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Audio438795_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes array; the base class uses them to find a
        // parent activity.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable() {
        // Checked through a single static checker shared by every instance of this class, with
        // "material" as its argument.
        return Audio438795.reachability.isReachable( this, "material" );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the track-info state so a dialog or pending fetch survives recreation; onCreate reads
     * these keys back. The scroll offset is captured from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        if( trackInfoItem != null ) outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if( showingTrackInfo && trackInfoView != null ) {
            trackInfoScrollY = trackInfoView.findViewById( R.id.scrollview ).getScrollY();
            outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        outState.putBoolean( "NeedRefreshAction", refreshNeeded );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Restoration of this class's fields happens in onCreate, which reads the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For an expandable playlist, ads are resumed and the manager's stored status decides what to
     * do: an EXPANDED status re-runs expansion, a SAVED one reloads the saved file if it is
     * younger than 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if( playlistExpandable ) {
            AdManager.resume();
            PlaylistStatus status = Audio438795_PlaylistManager.readStatus( this );

            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000 );
            }
        }
    }

    /**
     * Asks the manager service to load the JSON playlist file, giving up on copies older than
     * maxAgeMilli; 0 is passed when a fresh load is wanted. The answer arrives as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, the latter triggering expansion.
     */
    private void loadPlaylist( long maxAgeMilli ) {
        Intent loadPlaylistIntent = new Intent( "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.action.LOAD",
                null, this, Audio438795_PlaylistManager.class );

        loadPlaylistIntent.putExtra( "com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME",
                "Audio438795_playlist.json" );
        loadPlaylistIntent.putExtra( "com.valnetia.lagunatalpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilli );
        startService( loadPlaylistIntent );
    }

    /**
     * Builds the screen in order: toolbar title, inflated controls, button listeners, list,
     * restored state, auto-play request, playlist source, ads, display rotation and theme colours.
     * The playlist step must come after the list is set up, because refreshPlaylistView writes to
     * the RecyclerView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio438795_activity_title );

        ViewStub viewStub = ( ViewStub ) findViewById( R.id.music_controls );
        if( viewStub != null ) {
            viewStub.setLayoutResource( R.layout.music_controls );
            // NO_ID keeps the inflated layout's own id rather than giving it the stub's id; if
            // inflation yields nothing, the stub is hidden.
            viewStub.setInflatedId( View.NO_ID );

            View inflated = viewStub.inflate();
            if( inflated == null ) viewStub.setVisibility( View.GONE );
        }

        if( playButton == null ) playButton = ( ImageButton ) findViewById( R.id.play );
        if( playButton != null ) playButton.setOnClickListener( this );

        if( pauseButton == null ) pauseButton = ( ImageButton ) findViewById( R.id.pause );
        if( pauseButton != null ) pauseButton.setOnClickListener( this );

        ImageButton button = ( ImageButton ) findViewById( R.id.prev );
        if( button != null ) button.setOnClickListener( this );

        button = ( ImageButton ) findViewById( R.id.next );
        if( button != null ) button.setOnClickListener( this );

        button = ( ImageButton ) findViewById( R.id.indicator_shuffle );
        if( button != null ) button.setOnClickListener( this );

        button = ( ImageButton ) findViewById( R.id.indicator_repeat );
        if( button != null ) button.setOnClickListener( this );

        // The layout must contain this RecyclerView; many methods call recyclerView.getAdapter()
        // without a null check.
        recyclerView = ( RecyclerView ) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( stationId == -1 ) stationId = StationNames.defaultId(this);

        boolean haveTrackInfo = false;

        // A non-null bundle means recreation; haveTrackInfo notes that a track-info fetch was in
        // progress so a fresh playlist load can be forced below.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem = ( AudioItem ) savedInstanceState.getParcelable( "GettingTrackInfo" );
            haveTrackInfo = ( trackInfoItem != null );

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );

            // The restored title is shown at once so the label does not flash the default text.
            if( statusText != null ) setTrackTitle( statusText );
            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent();
        if( intent != null ) {
            // -1 when the launcher asked for no track; consumed once the service connects or the
            // list refreshes.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
        }
        autoPlayPending = false;

        // If the manager is already loading, no second request is started; the running one will
        // broadcast its result to the receiver.
        if( ! Audio438795_PlaylistManager.isLoading( this ) ) {
            playlistExpandable = Playlist.needsExpansion( this, R.array.Audio438795_track_types,
                    R.array.Audio438795_track_files );
            if( playlistExpandable ) {
                refreshNeeded = true;
                // A track-info fetch before recreation forces a reload (max age 0); otherwise a
                // saved copy younger than 86400000 ms is accepted. For example, rotating during a
                // fetch reloads from scratch.
                loadPlaylist( ( showingTrackInfo ||
                                haveTrackInfo ) ? 0 : 86400000 );
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, so it
                // shows without waiting for the manager service.
                Playlist.PlaylistBuilder playlistBuilder =
                        new Playlist.PlaylistBuilder( this );
                playlistBuilder.key = "Audio438795/playlist_863936_495624_438795";
                playlistBuilder = playlistBuilder.withResources( this, R.array.Audio438795_track_files,
                        R.array.Audio438795_track_titles,
                        R.array.Audio438795_track_descriptions,
                        R.array.Audio438795_track_types );
                playlistBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the restored values are
            // kept.
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.needsExpansion( this, R.array.Audio438795_track_types,
                        R.array.Audio438795_track_files );
                refreshNeeded = playlistExpandable;
            }

            // An expansion still in progress shows the refresh indicator.
            if( Audio438795_PlaylistManager.isExpanding( this ) ) stopRefreshAnimation();
        }
        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout layout = ( LinearLayout ) findViewById( R.id.contentAdLayout );
        AdManager.load(this, layout);

        Display display = (( WindowManager ) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if( display != null )
            rotation = display.getRotation();
        applyTheme( -1 );
    }

    @Override
    protected void onPause() {
        // Saves the list scroll position and playlist state before the activity loses focus.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Releases what onStart acquired: cancels the cache task, unbinds both services and
     * unregisters the three receivers, after saving an expandable playlist unless a save is
     * already running. Cached title and seek-bar views are dropped so they are looked up afresh
     * later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if( playlistExpandable && ! Audio438795_PlaylistManager.isSaving( this ) ) {
            savePlaylist();
        }

        if( cacheTask != null ) {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Unbinding also when only a bind was requested covers a connection that had not arrived
        // yet.
        if( serviceBound || bindRequested ) {
            unbindService( playbackConnection );
            serviceBound = false;
            bindRequested = false;
        }

        // cacheBound holds bindService's result, so a failed bind is not unbound.
        if( cacheBound ) {
            unbindService( cacheConnection );
            cacheBound = false;
            audioCacheService = null;
        }

        if( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Cleared so refreshPlaybackUi and setTrackTitle fetch the views again after a restart.
        titleView = null;
        seekBar = null;
        startRefreshAnimation();
    }

    /**
     * Looks the label up lazily and caches it; a missing view makes the call a no-op.
     */
    private void setCurrentTime( String label ) {
        if( currentTimeView == null )
            currentTimeView = ( TextView ) findViewById( R.id.time_current );
        if( currentTimeView != null ) {
            currentTimeView.setText( label );
        }
    }

    private void setTotalTime( String label ) {
        if( totalTimeView == null )
            totalTimeView = ( TextView ) findViewById( R.id.time_total );
        if( totalTimeView != null ) totalTimeView.setText( label );
    }

    /**
     * Resyncs the controls with the service. The seek bar is re-fetched each time and enabled only
     * while the service plays this playlist; then range, position, labels, title, listener and
     * play/pause state come from the service. Otherwise the controls are reset to zero and "no
     * track", blinking stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = ( SeekBar ) findViewById( R.id.seekbar );
        if( seekBar != null ) {
            if( ( audioService != null ) && isPlayingCurrentPlaylist() ) {
                seekBar.setEnabled( true );

                if( audioService.hasMedia() ) {
                    // The seek range is the track duration; positions from the service and the
                    // progress broadcasts use the same units.
                    int total = audioService.getDuration();
                    seekBar.setMax( total );

                    // The service's title replaces the label only when no title view is cached, no
                    // status text exists, or the label shows "no track", so an error or stream
                    // text is not overwritten.
                    if( ( titleView == null ) ||
                        ( statusText == null ) ||
                        statusText.equals( getString( R.string.no_track ) ) ) {
                        setTrackTitle( audioService.getTitle() );
                    }
                    int currentPosition = audioService.getPosition();
                    String label = "0:00";

                    if( currentPosition != -1 ) {
                        seekBar.setProgress( currentPosition );
                        label = TimeFormatter.format( currentPosition );
                    } else {
                        seekBar.setProgress( 0 );
                    }
                    setCurrentTime( label );
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00; otherwise it is formatted like the current
                    // time.
                    label = ( duration != -1 ) ? TimeFormatter.format( duration ) : "0:00";
                    setTotalTime( label );

                    // Restarts the once-per-second progressUpdater chain, which stops itself when
                    // playback ends.
                    if( audioService.isPlaying() )
                        seekBar.postDelayed( progressUpdater, 1000 );
                } else {
                    seekBar.setProgress( 0 );
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int progress,
                                                  boolean fromUser ) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the label follows the drag either way.
                        if( fromUser && ( audioService != null ) ) {
                            if( isPlayingCurrentPlaylist() ) {
                                audioService.seekTo( progress );
                            }
                            setCurrentTime( TimeFormatter.format( progress ) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar ) { }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar ) { }
                });
                updatePlayPauseButtons( audioService.isPlaying() );
            } else { // No player for the playlist
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                startStatusFlash();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Hands the playlist to the service while carrying over the service's current track. When the
     * service holds a playlist that is not equal to ours and not the same list as the new one, the
     * method returns and the service keeps its own. Otherwise the current index is taken from the
     * service's playlist if it points at the service's current item, else found in the new list by
     * item and then by URL; for example, a service index of -1 with its item at position 6 of the
     * new list gives 6.
     */
    private void adoptPlaylist( Playlist player ) {
        if( ( audioService != null ) && ( player != null ) ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.prepare();
                if( ! servicePlaylist.isEqualTo( playlist ) ) {
                    if( ! servicePlaylist.isSameAs( player ) ) return;

                    // Look in the service's playlist for the current item, if there is one
                    int itemIndex = servicePlaylist.getCurrentIndex();

                    if( ( itemIndex == -1 ) ||
                        ! AudioItem.areSame( servicePlaylist.getItem( itemIndex ), audioService.getCurrentItem() ) ) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if( audioItem != null ) {
                            itemIndex = player.indexOf( audioItem );
                            if( itemIndex == -1 )
                                itemIndex = player.indexOfUrl( audioItem.url );
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's current
                    // index unchanged.
                    if( player.isValidIndex( itemIndex ) )
                        player.setCurrentIndex( itemIndex );
                }
                // The new playlist takes the service's playback state whenever the service had a
                // playlist.
                player.playbackState = audioService.getState();
            }
            audioService.setPlaylist( player );
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the long-press menu for one track: the group id encodes the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info) and the item id carries the track index for
     * onContextItemSelected. Invalid indices get no menu entries.
     */
    @Override
    public final void onCreateContextMenu( ContextMenu menu, int itemIndex ) {
        if( ( playlist != null ) && playlist.isValidIndex( itemIndex ) ) {
            AudioItem audioItem = playlist.getItem( itemIndex );

            if( audioItem != null ) {
                menu.setHeaderTitle( audioItem.title );
                menu.add( 6, itemIndex, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // The ringtone entry appears only when the device reports telephony, or when no
            // TelephonyManager is available.
            if( ringtoneEnabled && hasPhoneService() ) {
                menu.add( 1, itemIndex, 0, R.string.audio_context_menu_ringtone );
            }

            if( notificationEnabled )
                menu.add( 2, itemIndex, 0, R.string.audio_context_menu_notification_sound );

            if( alarmEnabled )
                menu.add( 3, itemIndex, 0, R.string.audio_context_menu_alarm_sound );

            if( shareEnabled )
                menu.add( 4, itemIndex, 0, R.string.audio_context_menu_share );
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu, with the item id as the track index;
     * an id of -1 and unknown groups go to the base class. Handled groups return true even when
     * their checks let nothing happen.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int index = item.getItemId();
        if( index == -1 )
            return super.onContextItemSelected( item );

        Intent shareIntent = null;

        switch( item.getGroupId() ) {
        case 1: // Ringtone
            if( ringtoneEnabled ) {
                // System settings must be writable before a sound can be assigned; without that,
                // the settings-permission screen is offered and the request resumes from
                // onActivityResult.
                if( canWriteSettings() ) {
                    setRingtoneWithPermission( 1, index );
                } else {
                    requestWriteSettingsPermission( 1, index );
                }
            }
            break;
        case 2: // Notification
            if( notificationEnabled ) {
                if( canWriteSettings() ) {
                    setRingtoneWithPermission( 2, index );
                } else {
                    requestWriteSettingsPermission( 2, index );
                }
            }
            break;
        case 3: // Alarm
            if( alarmEnabled ) {
                if( canWriteSettings() ) {
                    setRingtoneWithPermission( 3, index );
                } else {
                    requestWriteSettingsPermission( 3, index );
                }
            }
            break;
        case 4: // Share
            if( shareEnabled ) {
                int errorId = 0;

                if( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( index );

                    if( audioItem != null ) {
                        // Track-based text is preferred; if it comes out empty, the station name
                        // is shared instead.
                        String shareText = buildShareText( audioItem );
                        if( shareText.length() == 0 )
                            shareText = getString( R.string.listening_to, StationNames.nameFor( this,
                                    stationId ) );
                        shareIntent = new Intent( Intent.ACTION_SEND );
                        shareIntent.setType( "text/plain" );
                        shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
                    } else errorId = R.string.error_could_not_get_selected_item;
                } else errorId = R.string.error_no_playlist;
                if( errorId != 0 )
                    Toast.makeText( this, errorId, Toast.LENGTH_LONG ).show();
                if( shareIntent != null ) startActivity( shareIntent );
            }
            break;
        case 6: // Track info
            if( playlist != null ) {
                AudioItem audioItem = playlist.getItem( index );
                if( audioItem != null ) {
                    // The chosen track is stored first because onPrepareDialog for the progress
                    // dialog (id 3) reads it to start the fetch.
                    trackInfoItem = audioItem;
                    showDialog( 3 );
                }
            }
            break;
        // Downloads the track and then plays it: a PendingIntent wrapping a PLAY intent for this
        // track and playlist is handed to the cache service, directly when bound or through a
        // DOWNLOAD intent otherwise. Two separate IdGenerator ids serve as request codes so the
        // load and play PendingIntents are not merged by the system.
        case 11: // Download and play
            if( playlist != null ) {
                AudioItem audioItem = playlist.getItem( index );
                if( ( audioItem != null ) && audioItem.isCacheable() && ! audioItem.source.isRemote() ) {
                    int reqCode = IdGenerator.nextId();
                    Playlist audioPlaylist = playlist;
                    String titlePrefix = audioItem.title;
                    Intent playIntent = new Intent( "com.valnetia.lagunatalpopuler.audio.action.PLAY",
                            null, this, AudioService.class );

                    playIntent.putExtra( "com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", index );
                    playIntent.putExtra( "com.valnetia.lagunatalpopuler.extra.PLAYER_TYPE", 0 );

                    if( audioPlaylist != null )
                        playIntent.putExtra( "com.valnetia.lagunatalpopuler.extra.PLAYLIST_ID",
                                audioPlaylist.id );
                    playIntent.putExtra( "com.valnetia.lagunatalpopuler.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio438795_PlaylistManager.getActionPrefix() );
                    if( ( titlePrefix != null ) && ! titlePrefix.isEmpty() )
                        playIntent.putExtra( "com.valnetia.lagunatalpopuler.extra.TITLE", titlePrefix );
                    Intent loadIntent = Audio438795_PlaylistManager.createLoadIntent( this, "Audio438795_playlist.json" );
                    playIntent.putExtra( "com.valnetia.lagunatalpopuler.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService( this, IdGenerator.nextId(), loadIntent, 0 ) );
                    PendingIntent pi = PendingIntent.getService(
                            this, reqCode, playIntent, 0 );

                    // A null PendingIntent means the play request could not be prepared, and an
                    // error toast is shown instead.
                    if( pi != null ) {
                        if( audioCacheService != null ) {
                            audioCacheService.download( audioItem.url, false, true, pi );
                        } else {
                            Intent downloadIntent = new Intent( "com.valnetia.lagunatalpopuler.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                            downloadIntent.putExtra( "com.valnetia.lagunatalpopuler.extra.FROM_URI", audioItem.url );
                            downloadIntent.putExtra( "com.valnetia.lagunatalpopuler.extra.AUTOPLAY", true );
                            downloadIntent.putExtra( "com.valnetia.lagunatalpopuler.extra.AUTOPLAY_INTENT", pi );
                            startService( downloadIntent );
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG ).show();
                    }
                }
            }
            break;
        // Plain download without playing, only for cacheable, non-remote items; the bound service
        // is used when available, otherwise a DOWNLOAD intent starts it.
        case 12: // Download
            if( playlist != null ) {
                AudioItem audioItem = playlist.getItem( index );

                if( ( audioItem != null ) && audioItem.isCacheable() && ! audioItem.source.isRemote() ) {
                    if( audioCacheService != null ) {
                        audioCacheService.downloadFile( audioItem.url );
                    } else {
                        Intent downloadIntent = new Intent( "com.valnetia.lagunatalpopuler.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class );
                        downloadIntent.putExtra( "com.valnetia.lagunatalpopuler.extra.FROM_URI", audioItem.url );
                        downloadIntent.putExtra( "com.valnetia.lagunatalpopuler.extra.AUTOPLAY", false );
                        startService( downloadIntent );
                    }
                }
            }
            break;
        case 13: // Copy to cache
            // This group calls cancelDownload for the item's URL, and only while the cache service
            // is bound.
            if( ( playlist != null ) && ( audioCacheService != null ) ) {
                AudioItem audioItem = playlist.getItem( index );

                if( audioItem != null ) {
                    audioCacheService.cancelDownload( audioItem.url );
                }
            }
            break;
        case 14: // Play
        case 15:
            playTrack( index );
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case 16: // Pause
            // Pause and stop are sent only when the service holds this playlist and the chosen
            // track is playable, with any pending player start cancelled first.
            if( ( audioService != null ) &&
                ( playlist != null ) &&
                playlist.isSameAs( audioService.getPlaylist() ) &&
                playlist.isPlayable( index ) ) {
                audioService.startIndex = 0;
                audioService.setPlayerStartPending( false );
                startService( new Intent( audioService.getPauseAction(),
                        null, this, audioService.getClass() ) );
            }
            break;
        case 17: // Stop
            if( ( audioService != null ) &&
                ( playlist != null ) &&
                playlist.isSameAs( audioService.getPlaylist() ) &&
                playlist.isPlayable( index ) ) {
                audioService.startIndex = 0;
                audioService.setPlayerStartPending( false );
                startService( new Intent( audioService.getStopAction(),
                        null, this, audioService.getClass() ) );
            }
            break;
        // Rewinds a track: when it belongs to the service's playlist the player seeks to 0, and
        // the cache service's stored progress for the URL is zeroed; the list is redrawn only if
        // something changed.
        case 18: // Reset
            if( ( audioService != null ) && ( playlist != null ) ) {
                boolean actionNeeded = false;

                if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isPlayable( index ) ) {
                    audioService.startIndex = 0;
                    audioService.setPlayerStartPending( false );
                    audioService.seekTo( 0 );
                    if( audioCacheService != null )
                        audioCacheService.setProgress( playlist.getUrl( index ), 0 );
                    actionNeeded = true;
                } else if( audioCacheService != null ) {
                    audioCacheService.setProgress( playlist.getUrl( index ), 0 );
                    actionNeeded = true;
                }

                if( actionNeeded ) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if( adapter != null ) adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19: // Delete
            if( playlist != null ) {
                AudioItem audioItem = playlist.getItem( index );

                // Removes the cached copy through the bound service or, when unbound, through a
                // DELETE intent.
                if( audioItem != null ) {
                    if( audioCacheService != null ) {
                        audioCacheService.deleteCache( audioItem.url );
                    } else {
                        Intent deleteIntent = new Intent(
                                "com.valnetia.lagunatalpopuler.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class );
                        deleteIntent.putExtra( "com.valnetia.lagunatalpopuler.extra.FROM_URI", audioItem.url );
                        startService( deleteIntent );
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected( item );
        }
        return true;
    }

    /**
     * Ensures external-storage permission before assigning a sound: with it, setRingtone runs
     * immediately for type 1, 2 or 3 and the pending values are cleared; without it, the system
     * request is made, after a rationale dialog when the platform asks for one. The request code
     * equals the group, so onRequestPermissionsResult can tell which sound type to set.
     */
    private void setRingtoneWithPermission( int type, int index ) {
        pendingRequestCode = type;
        pendingRingtoneType = index;

        if( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            if( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                showPermissionDialog(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick( DialogInterface dialog, int which ) {
                        switch( which ) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions( Audio438795.this,
                                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRequestCode );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                } );
            } else {
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
            }
        } else {
            switch( type ) {
            case 1: setRingtone( index, RingtoneManager.TYPE_RINGTONE ); break;
            case 2: setRingtone( index, RingtoneManager.TYPE_NOTIFICATION ); break;
            case 3: setRingtone( index, RingtoneManager.TYPE_ALARM ); break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * One listener serves both buttons; its which argument distinguishes OK from Cancel.
     * Cancelling the dialog by other means goes to onCancelListener.
     */
    private void showPermissionDialog( String message,
                                       DialogInterface.OnClickListener onClickListener,
                                       DialogInterface.OnCancelListener onCancelListener ) {
        new AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, onClickListener )
            .setNegativeButton( android.R.string.cancel, onClickListener )
            .setOnCancelListener( onCancelListener )
            .create().show();
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone, notification and alarm; the track index comes from
     * pendingRingtoneType. An empty result array, as from an interrupted request, sets nothing,
     * and the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
        switch( requestCode ) {
        case 1:
            if( grantResults.length > 0 &&
                grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                setRingtone( pendingRingtoneType, RingtoneManager.TYPE_RINGTONE );
            }
            break;
        case 2:
            if( grantResults.length > 0 &&
                grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                setRingtone( pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION );
            }
            break;
        case 3:
            if( grantResults.length > 0 &&
                grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
                setRingtone( pendingRingtoneType, RingtoneManager.TYPE_ALARM );
            }
            break;
        default: super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Before Android M no runtime check exists, so the answer is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ) ||
               Settings.System.canWrite( this );
    }

    /**
     * False only when a TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as
     * having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = ( TelephonyManager )
                getSystemService( Context.TELEPHONY_SERVICE );
        return ( manager == null ) ||
               ( manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }

    /**
     * Remembers the group and track, then offers the system screen for granting settings-write
     * access; its result comes back to onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission( int requestCode, int trackNumber ) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackNumber;
        showPermissionDialog(
                getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick( DialogInterface dialog, int which ) {
                switch( which ) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                    intent.setData( Uri.parse( "package:com.valnetia.lagunatalpopuler" ) );
                    startActivityForResult( intent, 50 );
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                default:
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel( DialogInterface dialog ) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        } );
    }

    /**
     * The returned result code is not used; canWriteSettings is checked again instead. If access
     * is now granted and a request is pending, setRingtoneWithPermission resumes it, which goes on
     * to the storage permission.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode,
                                     Intent resultIntent ) {
        if( requestCode == 50 ) {
            if( canWriteSettings() ) {
                if( ( pendingRequestCode != -1 ) && ( pendingRingtoneType != -1 ) ) {
                    setRingtoneWithPermission(
                            pendingRequestCode, pendingRingtoneType );
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, resultIntent );
    }

    /**
     * Assigns a track as ringtone, notification or alarm sound through SetRingtoneService.
     * External storage must be mounted, the index must be valid and the item must not be a remote
     * stream; a phone ringtone additionally needs telephony. Each failure shows a toast naming the
     * reason.
     */
    private void setRingtone( int index, int type ) {
        if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            if( playlist != null ) {
                AudioItem audioItem =
                        ( playlist.isValidIndex( index ) ) ? playlist.getItem( index ) : null;

                if( audioItem != null ) {
                    if( audioItem.source.isRemote() ) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ),
                                Toast.LENGTH_LONG ).show();
                    } else if( hasPhoneService() || ( type != RingtoneManager.TYPE_RINGTONE ) ) {
                        Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class );

                        setRingtoneIntent.putExtra( "com.valnetia.lagunatalpopuler.SetRingtoneService.AUDIO_ITEM", audioItem );
                        setRingtoneIntent.putExtra( "com.valnetia.lagunatalpopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        setRingtoneIntent.putExtra( "com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( setRingtoneIntent );
                    } else {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG ).show();
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName( type ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; the callers here pass only those three.
     */
    private String getRingtoneTypeName( int ringtoneType ) {
        switch( ringtoneType ) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString( R.string.ringtone );
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString( R.string.notification_sound );
        case RingtoneManager.TYPE_ALARM:
            return getString( R.string.alarm_sound );
        default: throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
    }

    /**
     * Builds the "listening to" text for a track: the title followed by whichever of album, artist
     * and year exist in parentheses, plus the URL for streams. For example, title "Song", album
     * "A", artist "B", no year gives "Song (A, B)". An item without a title contributes its URL,
     * or an empty string.
     */
    private String buildShareText( AudioItem item ) {
        String trackTitle = "";

        if( item != null ) {
            trackTitle = item.title;

            if( ( trackTitle != null ) && ( trackTitle.length() > 0 ) ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ( album != null ) && ( album.length() > 0 );
                boolean hasArtist = ( artist != null ) && ( artist.length() > 0 );
                boolean hasYear = ( year != null ) && ( year.length() > 0 );

                if( hasAlbum || hasArtist || hasYear ) {
                    trackTitle += " (";
                    if( hasAlbum ) {
                        trackTitle += album;
                        if( hasArtist )
                            trackTitle += ", " + artist;
                        if( hasYear )
                            trackTitle += ", " + year;
                    } else if( hasArtist ) {
                        trackTitle += artist;
                        if( hasYear )
                            trackTitle += ", " + year;
                    } else if( hasYear ) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if( item.isStream() )
                    trackTitle += ( ( trackTitle.length() > 0 ) ? " " : "" ) + item.url;
            } else {
                trackTitle = "";
                if( ( item.url != null ) && ( item.url.length() > 0 ) )
                    trackTitle = item.url;
            }
        }
        return getString( R.string.listening_to, trackTitle );
    }

    /**
     * Inflates the options menu, pins share to the action bar when enabled, and keeps the refresh
     * item only when refreshNeeded. A refresh animation requested before the menu existed is
     * applied here through stopRefreshAnimation.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate( R.menu.audio_list_options_menu, menu );
        if( shareMenuEnabled ) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( shareItem != null ) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        if( refreshNeeded ) {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if( progressWhenReady )
                stopRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        MenuItem item = menu.findItem( R.id.shuffle_mode );

        if( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if( subMenu != null ) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId;

                if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }

                MenuItem modeItem = subMenu.findItem( menuItemId );
                if( modeItem != null ) modeItem.setChecked( true );
            }
        }

        item = menu.findItem( R.id.repeat_mode );
        if( item != null ) {
            SubMenu subMenu = item.getSubMenu();
            if( subMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId;

                switch( repeatMode ) {
                case OFF: menuItemId = R.id.repeat_mode_off; break;
                case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
                case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
                default: menuItemId = R.id.repeat_mode_off; break;
                }

                MenuItem modeItem = subMenu.findItem( menuItemId );
                if( modeItem != null ) modeItem.setChecked( true );
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean actionDone = true;

        // actionDone false lets the base class see the item as well, which happens for the shuffle
        // entries, repeat entries without a playlist and unknown ids.
        switch( item.getItemId() ) {
        case R.id.share:
            String shareText = "";

            // With media loaded, the service's title, unless it is the "no track" text, plus the
            // URL for a stream; otherwise the playlist's current item; the station name is the
            // last fallback.
            if( ( audioService != null ) && audioService.hasMedia() ) {
                String trackTitle = audioService.getTitle();
                if( ( trackTitle != null ) && ( trackTitle.length() > 0 ) && ! trackTitle.equals(
                        getString( R.string.no_track ) ) ) {
                    shareText = getString( R.string.listening_to, trackTitle );
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if( audioItem != null ) {
                    boolean canShareUri = audioItem.isStream();

                    if( canShareUri ) {
                        shareText += ( ( shareText.length() > 0 ) ? " " : "" ) + audioItem.url;
                    }
                }
            } else if( ( playlist != null ) && ( playlist.getCurrentIndex() != -1 ) ) {
                shareText = buildShareText( playlist.getItem() );
            }
            if( shareText.length() == 0 )
                shareText = getString( R.string.listening_to, StationNames.nameFor( this,
                        stationId ) );

            Intent shareIntent = new Intent( Intent.ACTION_SEND );
            shareIntent.setType( "text/plain" );
            shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );

            startActivity( shareIntent );
            break;
        case R.id.refresh:
            // The scroll position is saved before expansion so refreshPlaylistView can restore it
            // when the new list arrives.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
            actionDone = false;
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            actionDone = false;
            break;
        case R.id.repeat_mode_off:
            if( playlist != null )
                setRepeatMode( Playlist.RepeatMode.OFF, null );
            else
                actionDone = false;
            break;
        case R.id.repeat_mode_single:
            if( playlist != null )
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
            else
                actionDone = false;
            break;
        case R.id.repeat_mode_all:
            if( playlist != null )
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
            else
                actionDone = false;
            break;
        case R.id.stop:
            if( audioService != null ) {
                startService( new Intent( audioService.getStopAction(),
                        null, this, audioService.getClass() ) );
            }
            break;
        case R.id.goto_current_track:
            // Shows the "no current track" toast regardless of the playlist state.
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            break;
        default:
            actionDone = false;
            break;
        }
        if( ! actionDone ) return super.onOptionsItemSelected( item );
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the playback service with a START intent and the cache service, registers the
     * playback, ringtone and playlist-manager receivers with the local broadcast manager, then
     * syncs the controls. The null checks stop a repeated onStart from binding or registering
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType( this );

        if ( ! serviceBound && ! bindRequested ) {
            bindRequested = true;
            Intent intent = new Intent( "com.valnetia.lagunatalpopuler.audio.action.START",
                    null, this, AudioService.class );
            intent.putExtra( "com.valnetia.lagunatalpopuler.extra.PLAYER_TYPE", 0 );
            bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
        }

        if( ! cacheBound ) {
            // cacheBound takes bindService's result, so a failed bind is retried on the next
            // onStart.
            cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }

        if ( audioServiceReceiver == null ) {
            IntentFilter intentFilter =
                    new IntentFilter( "com.valnetia.lagunatalpopuler.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.valnetia.lagunatalpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.valnetia.lagunatalpopuler.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.valnetia.lagunatalpopuler.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.valnetia.lagunatalpopuler.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.valnetia.lagunatalpopuler.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver( setRingtoneReceiver, intentFilter );
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver( playlistManagerReceiver, intentFilter );
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled so it does not report back to a destroyed
        // activity.
        if( trackInfoTaskRef != null ) {
            trackInfoTaskRef.cancel( true );
            trackInfoTaskRef = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Places the current playlist in the manager's shared slot and asks the manager service to
     * write it to the JSON file; the resulting PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent( "com.valnetia.lagunatalpopuler.Audio438795.PlaylistManager.action.SAVE",
                null, this, Audio438795_PlaylistManager.class );

        savePlaylistIntent.putExtra( "com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME",
                "Audio438795_playlist.json" );
        Audio438795_PlaylistManager.setCurrentPlaylist( playlist );
        startService( savePlaylistIntent );
    }

    /**
     * Stores the first completely visible row (0 when none is fully visible, e.g. one tall row cut
     * off at both ends) plus the playlist's playback state and current index in the activity's
     * preferences. Without a layout manager nothing is written.
     */
    private void savePlaybackState() {
        int listIndex = -1;

        if( layoutManager != null ) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == -1 ) listIndex = 0;
        }

        if( listIndex != -1 ) {
            SharedPreferences.Editor editor = null;
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );

            if( prefs != null )
                editor = prefs.edit();
            if( editor != null ) {
                editor.putInt( "listIndex", listIndex );
                if( playlist != null ) {
                    editor.putString( "playerState", playlist.playbackState.name() );
                    editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                }
                editor.commit();
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later checks on it still
     * see the intended text.
     */
    private void setTrackTitle( String title ) {
        statusText = title;
        if( titleView == null ) titleView = ( TextView ) findViewById( R.id.track_title );
        if( titleView != null ) titleView.setText( title );
    }

    /**
     * The pause button shows only while the service plays this playlist; otherwise the play button
     * shows. The two are kept mutually exclusive.
     */
    private void updatePlayPauseButtons( boolean isPlaying ) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if( playButton == null ) playButton = ( ImageButton ) findViewById( R.id.play );
        if( playButton != null ) {
            if( playing ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if( pauseButton == null ) pauseButton = ( ImageButton ) findViewById( R.id.pause );
        if( pauseButton != null ) {
            if( playing ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    @Override
    public void onClick( View view ) {
        if( view != null ) {
            switch( view.getId() ) {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist.
            case R.id.play:
                if( audioService != null ) {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    Intent intent = new Intent( audioService.getPlayAction(),
                            null, this, audioService.getClass() );
                    intent.putExtra( "com.valnetia.lagunatalpopuler.extra.TRACK_INDEX",
                            ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.valnetia.lagunatalpopuler.extra.PLAYER_TYPE", 0 );

                    startService( intent );
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if( audioService != null ) {
                    Intent intent = new Intent( audioService.getPauseAction(),
                            null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            case R.id.stop:
                if( audioService != null ) {
                    Intent intent = new Intent( audioService.getStopAction(),
                            null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            case R.id.prev:
                // With the service on this playlist, previous and next go to the player; otherwise
                // only the playlist's selection moves and the list is redrawn.
                if( isPlayingCurrentPlaylist() ) {
                    Intent intent = new Intent( audioService.getPreviousAction(),
                            null, this, audioService.getClass() );
                    startService( intent );
                } else if( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText( this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show();
                }
                break;
            case R.id.next:
                if( isPlayingCurrentPlaylist() ) {
                    Intent intent = new Intent( audioService.getNextAction(),
                            null, this, audioService.getClass() );
                    startService( intent );
                } else if( playlist != null ) {
                    playlist.advance( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText( this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, announcing the new
                // mode.
                if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE,
                            getString( R.string.audio_shuffle_is_on ) );
                } else {
                    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL,
                            getString( R.string.audio_shuffle_is_off ) );
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode currentMode = getRepeatMode();

                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // announcing each step.
                switch( currentMode ) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString( R.string.repeating_current_song ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString( R.string.repeating_all_songs ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                            getString( R.string.repeat_is_off ) );
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Collapses the refresh item's action view and drops any deferred request.
     */
    private void startRefreshAnimation() {
        if( refreshMenuItem != null )
            MenuItemCompat.collapseActionView( refreshMenuItem );
        progressWhenReady = false;
    }

    /**
     * Expands the refresh item's action view; before the menu exists, the request is stored in
     * progressWhenReady for onCreateOptionsMenu to apply.
     */
    void stopRefreshAnimation() {
        if( refreshMenuItem != null ) {
            MenuItemCompat.expandActionView( refreshMenuItem );
            progressWhenReady = false;
        } else
            progressWhenReady = true;
    }

    /**
     * Stops the blinking and leaves the current-time label visible; nothing happens until the
     * label has been looked up.
     */
    void startStatusFlash() {
        if( statusFlasher != null ) {
            if( currentTimeView != null ) {
                statusFlasher.stop();
                currentTimeView.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same as this activity's; most
     * controls use it to decide whether to talk to the player.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ( audioService != null ) && ( playlist != null ) &&
                playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Dialog 2 shows track details from the fields filled by showTrackInfo; its inflated view is
     * kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is the "getting
     * track info" progress dialog; cancelling it cancels the fetch and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog = null;

        switch( id ) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null );
            dialog = new AlertDialog.Builder( this )
                         .setTitle( R.string.track_info_dialog_title )
                         .setView( trackInfoView )
                         .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick( DialogInterface dialogInterface, int which ) {
                    showingTrackInfo = false;
                }
            } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel( DialogInterface dialogInterface ) {
                    showingTrackInfo = false;
                }
            } ).create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog( this );
            progressDialog.setMessage( getString( R.string.getting_track_info ) );
            progressDialog.setIndeterminate( true );

            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel( DialogInterface dialogInterface ) {
                    if( trackInfoTaskRef != null ) {
                        trackInfoTaskRef.cancel( true );
                        trackInfoTaskRef = null;
                        trackInfoItem = null;
                        removeDialog( 3 );
                    }
                }
            } );
            dialog = progressDialog;
            break;
        default: dialog = super.onCreateDialog( id );
        }
        return dialog;
    }

    /**
     * For dialog 2, fills in the stored fields, hiding each optional section when its text is
     * empty. For dialog 3, starts the fetch for trackInfoItem, so showing the progress dialog is
     * what triggers the lookup.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        if( id == 2 ) {
            if( showingTrackInfo && ( trackInfoView != null ) ) {
                TextView textView = ( TextView ) trackInfoView.findViewById( R.id.title_text );
                if( textView != null ) {
                    // A missing or empty title shows the "no title" string.
                    textView.setText( ( trackInfoTitle != null ) && ( trackInfoTitle.length() > 0 ) ?
                                          trackInfoTitle : getString( R.string.track_has_no_title ) );
                }

                View heading = trackInfoView.findViewById( R.id.artist_heading );
                View rule = trackInfoView.findViewById( R.id.artist_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.artist_text );
                if( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) ) {
                    if( heading != null ) heading.setVisibility( View.VISIBLE );
                    if( rule != null ) rule.setVisibility( View.VISIBLE );
                    if( textView != null ) {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( heading != null ) heading.setVisibility( View.GONE );
                    if( rule != null ) rule.setVisibility( View.GONE );
                    if( textView != null ) textView.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.album_heading );
                rule = trackInfoView.findViewById( R.id.album_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.album_text );
                if( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) ) {
                    if( heading != null ) heading.setVisibility( View.VISIBLE );
                    if( rule != null ) rule.setVisibility( View.VISIBLE );
                    if( textView != null ) {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( heading != null ) heading.setVisibility( View.GONE );
                    if( rule != null ) rule.setVisibility( View.GONE );
                    if( textView != null ) textView.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.year_heading );
                rule = trackInfoView.findViewById( R.id.year_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.year_text );
                if( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) ) {
                    if( heading != null ) heading.setVisibility( View.VISIBLE );
                    if( rule != null ) rule.setVisibility( View.VISIBLE );
                    if( textView != null ) {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( heading != null ) heading.setVisibility( View.GONE );
                    if( rule != null ) rule.setVisibility( View.GONE );
                    if( textView != null ) textView.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.shoutcast_heading );
                rule = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.shoutcast_text );
                if( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) ) {
                    if( heading != null ) heading.setVisibility( View.VISIBLE );
                    if( rule != null ) rule.setVisibility( View.VISIBLE );
                    if( textView != null ) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( heading != null ) heading.setVisibility( View.GONE );
                    if( rule != null ) rule.setVisibility( View.GONE );
                    if( textView != null ) textView.setVisibility( View.GONE );
                }

                heading = trackInfoView.findViewById( R.id.description_heading );
                rule = trackInfoView.findViewById( R.id.description_line );
                textView = ( TextView ) trackInfoView.findViewById( R.id.description_text );
                if( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) ) {
                    if( heading != null ) heading.setVisibility( View.VISIBLE );
                    if( rule != null ) rule.setVisibility( View.VISIBLE );
                    if( textView != null ) {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );

                        final ScrollView sv = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
                        if( sv != null ) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text, restoring the offset saved in onSaveInstanceState.
                            sv.post( new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                } else {
                    if( heading != null ) heading.setVisibility( View.GONE );
                    if( rule != null ) rule.setVisibility( View.GONE );
                    if( textView != null ) textView.setVisibility( View.GONE );
                }
            }
        } else if( id == 3 ) {
            if( trackInfoItem != null ) {
                final AudioItem audioItem = trackInfoItem;

                // Remote sources are queried with MetadataTask unless their URL matches
                // lastBadHtml, in which case empty info is shown at once.
                if( audioItem.source.isRemote() ) {
                    String uri = audioItem.url;

                    if( isNewBadHtml( uri ) ) {
                        trackInfoItem = audioItem;
                        Audio438795_MetadataListener callback = new Audio438795_MetadataListener( this, audioItem );

                        MetadataTask task = new MetadataTask( callback );
                        trackInfoTaskRef = task;
                        task.execute( new String[]{ uri } );
                    } else {
                        showTrackInfo( audioItem, TrackInfo.empty() );
                    }
                } else {
                    this.trackInfoItem = audioItem;

                    Audio438795_StreamInfoListener callback = new Audio438795_StreamInfoListener( this, audioItem );

                    // Local assets are opened from the APK; the path is the playlist folder joined
                    // to the file name, e.g. folder "music" and file "a.mp3" give "music/a.mp3",
                    // while an empty folder gives "a.mp3".
                    if( audioItem.isLocalAsset() ) {
                        AssetMetadataTask task = new AssetMetadataTask( callback );
                        trackInfoTaskRef = task;

                        try {
                            String fileName = audioItem.url;
                            String folder = playlist.folder;
                            String path = ( ( folder != null ) && ! "".equals( folder ) ) ? folder + "/" + fileName : fileName;
                            task.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                        } catch( IOException e ) {
                            e.printStackTrace();
                            trackInfoTaskRef = null;
                            trackInfoItem = null;
                            if( handler != null ) handler.post( new Audio438795_TrackInfoErrorRunnable( this, audioItem ) );
                        }
                    } else {
                        // Other non-remote items are read with StreamInfoTask using their URL.
                        StreamInfoTask task = new StreamInfoTask( callback );
                        trackInfoTaskRef = task;
                        task.execute( new String[]{ audioItem.url } );
                    }
                }
            } else {
                // Without a track to query, a runnable reporting that is posted instead.
                if( handler != null ) handler.post( new Audio438795_NoTrackRunnable( this ) );
            }
        }
    }

    /**
     * Receives the fetch result, clears the fetch state, then on the handler removes the progress
     * dialog and opens dialog 2. With real info, the title gains the stream title after two line
     * separators and the status text lists online state, listeners and bitrate; the info is
     * compared by reference with TrackInfo.empty(). Artist, album and year are blanked, so those
     * sections stay hidden.
     */
    void showTrackInfo( AudioItem item, TrackInfo info ) {
        trackInfoTaskRef = null;
        trackInfoItem = null;
        final AudioItem audioItem = item;
        final TrackInfo trackInfo = info;
        if( handler != null ) handler.post( new Runnable() {
            @Override
            public final void run() {
                removeDialog( 3 );
                String text;

                if( ( trackInfo != null ) && ( trackInfo != TrackInfo.empty() ) ) {
                    String property = System.getProperty( "line.separator" );
                    trackInfoTitle = trackInfo.getStreamTitle().length() > 0 ?
                            audioItem.title + property + property + trackInfo.getStreamTitle() : audioItem.title;

                    text = getString( trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
                    text += property;
                    text += getString( R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.totalListeners );
                    text += property;
                    text += getString( R.string.metadata_peak_listeners, trackInfo.peakListeners );
                    text += property;
                    text += getString( R.string.metadata_max_listeners, trackInfo.maxListeners );
                    text += property;
                    text += getString( R.string.metadata_bitrate, trackInfo.bitrate );
                } else {
                    trackInfoTitle = audioItem.title;
                    text = "";
                }
                trackInfoShoutcast = text;

                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog( 2 );
            }
        } );
    }

    /**
     * True for any non-null URL that differs from lastBadHtml.
     */
    private boolean isNewBadHtml( String url ) {
        return ( url != null ) && ! url.equals( lastBadHtml );
    }

    /**
     * Selects the track and, if the adapter holds an item at that index and the service exists,
     * hands this playlist to the service and starts PLAY at that index. The cached title view is
     * dropped so the next title is looked up again; an unbound service is rebound with the same
     * intent, otherwise the controls are synced at once.
     */
    private void playTrack( int index ) {
        if( playlist != null ) {
            playlist.setCurrentIndex( index );
        }

        PlaylistAdapter adapter = ( PlaylistAdapter ) recyclerView.getAdapter();
        AudioItem audioItem =
                ( ( adapter != null ) ? ( AudioItem ) adapter.getItem( index ) : null );

        if( audioItem != null ) {
            if( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;
                audioService.setPlayerStartPending( false );
                Intent intent = new Intent( audioService.getPlayAction(), null,
                        this, audioService.getClass() );
                intent.putExtra( "com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", index );
                startService( intent );
                titleView = null;

                if( ! serviceBound ) {
                    bindRequested = true;
                    bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored; the single toast is created on first use and its text
     * replaced afterwards.
     */
    private void showToast( String message ) {
        if( ( message != null ) && ( message.length() > 0 ) ) {
            if( toast == null ) toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }
}
