/*
 * Shows an audio playlist in a RecyclerView, plays it through a bound AudioService and mirrors
 * per-track cache state from a bound AudioCacheService. The playlist is built from resource arrays
 * or, when they need expansion, loaded or expanded by Audio438794_PlaylistManager, whose
 * broadcasts reach PlaylistManagerReceiver and replace the playlist field. AudioServiceReceiver
 * and refreshPlaybackUi keep the seek bar, times, title and play/pause buttons current only while
 * the service plays this activity's playlist. A row context menu leads to track info, sharing,
 * cache actions and system sounds behind permission prompts. onStart binds services and registers
 * receivers; onStop undoes both.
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
import android.content.res.Resources;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
 * The activity is the click listener for every player button, and refreshAdapter passes it three
 * times to the PlaylistAdapter constructor, which matches the two adapter interfaces implemented
 * here.
 */
public class Audio438794 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable delegates to it with the fixed
     * string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the finished
     * track info dialog, 3 the indeterminate progress dialog whose preparation starts the metadata
     * fetch.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult matches it to resume the pending ringtone, notification or alarm request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * These three values serve both as pendingPermissionType and as the requestPermissions request
     * code, so requestStoragePermissionAndSet and onRequestPermissionsResult map the same number
     * to a RingtoneManager type, for example 3 to TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM = 3;
    /**
     * Context menu group ids: the group selects the action in onContextItemSelected while the item
     * id carries the row position. onCreateContextMenu here adds groups 1, 2, 3, 4 and 6;
     * onContextItemSelected also handles the other ids declared below.
     */
    private static final int GROUP_ID_PLAYLIST_RINGTONE = 1;
    private static final int GROUP_ID_PLAYLIST_NOTIFICATION = 2;
    private static final int GROUP_ID_PLAYLIST_ALARM = 3;
    private static final int GROUP_ID_PLAYLIST_SHARE = 4;
    private static final int GROUP_ID_PLAYLIST_TRACK_INFO = 6;
    private static final int GROUP_ID_PLAYLIST_DOWNLOAD = 11;
    private static final int GROUP_ID_PLAYLIST_DOWNLOAD_NOAUTOPLAY = 12;
    private static final int GROUP_ID_PLAYLIST_CANCEL = 13;
    private static final int GROUP_ID_PLAYLIST_PLAY = 14;
    private static final int GROUP_ID_PLAYLIST_RESTART = 15;
    private static final int GROUP_ID_PLAYLIST_PAUSE = 16;
    private static final int GROUP_ID_PLAYLIST_STOP = 17;
    private static final int GROUP_ID_PLAYLIST_REWIND = 18;
    private static final int GROUP_ID_PLAYLIST_DELETE_CACHED = 19;

    /**
     * Transparent toolbar swatch color received in onToolbarSwatchReady and used as the music
     * controls panel background.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in instance state, and refreshPlaybackUi and
     * AudioServiceReceiver compare it with the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceReference on connection and set to null in onDestroy.
     * onServiceDisconnected leaves it in place, so each use checks for null but not for a live
     * connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the cache service is bound or its bind request succeeded; onStop unbinds only
     * when this is set and then clears it together with cacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created only after the cache service connects, because its background pass needs
     * cacheService; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info fields
    private View trackInfoView;
    int trackInfoScrollY; // used to restore track info verticalScrollPosition
    /**
     * These trackInfo strings are what onPrepareDialog shows in the track info dialog.
     * showTrackInfo fills them, and onSaveInstanceState and onCreate carry them across recreation
     * so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. It is set by the context menu choice and cleared by
     * showTrackInfo, a failure or a cancel; onSaveInstanceState stores it so onCreate knows a
     * fetch was running.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * A remote item whose URL equals this value skips the metadata request in onPrepareDialog and
     * gets an empty TrackInfo at once; the value is saved and restored with instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays need expansion by the playlist manager. It selects
     * loading versus direct building in onCreate, and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next onServiceConnected or refreshAdapter starts track 0; both clear it after
     * acting, and onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when needRefreshAction keeps it in the menu;
     * startRefreshing and stopRefreshing expand and collapse its action view to show progress.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startRefreshing call made before the options menu existed, so
     * onCreateOptionsMenu can start the progress display once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable and
     * saved in instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show content; cleared by the dialog's OK and cancel
     * handlers and saved in instance state.
     */
    boolean showingTrackInfo;
    /**
     * This activity's playlist. onServiceConnected may swap it for the service's own instance, and
     * PlaylistManagerReceiver for the manager's result.
     */
    private Playlist playlist;
    private CacheStatusListener cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate resolves it with StationNames.defaultId; the share actions use it to
     * name the station when no track label is available.
     */
    int stationId = -1;
    /**
     * pendingPermissionType and pendingPermissionIndex remember which sound type and row wait for
     * a permission across the confirm dialogs, the settings screen and the permission callback; -1
     * means nothing is pending, and each outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which only replaces its text and shows it again.
     */
    private Toast toast = null;
    /**
     * primaryColor tints play, pause, prev, next, the title and both time labels, and marks active
     * shuffle and repeat states; secondaryColor tints inactive shuffle and repeat icons.
     * applyThemeColors sets both.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility the blink runnable applies to the current time label; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity; task callbacks use it to reach the dialog methods.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent. It is played once, by
     * onServiceConnected or by refreshAdapter when the service allows it, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it adopts or installs the playlist, applies
     * any pending auto-play and refreshes the controls.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Later steps still test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;

            // Runs before the playlist handover below, so the controls reflect what the service is
            // doing at the moment of binding.
            refreshPlaybackUi();

            // A service paused on this playlist makes the current time label blink, the same
            // signal AudioServiceReceiver gives on a Paused broadcast.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Playlist handover: an empty or missing service playlist is replaced by ours. If the
            // service already holds the same playlist, ours is dropped in favor of the service's
            // instance so index and state are shared, and the adapter is pointed at it. A
            // different non-empty playlist in the service is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist previousPlaylist = audioService.getPlaylist();
                if (previousPlaylist == null || previousPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayerStartPending(false);
                } else if (playlist.isSameAs(previousPlaylist)) {
                    playlist = previousPlaylist;
                    audioService.startIndex = 0;
                    audioService.setPlayerStartPending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(previousPlaylist);
                    }
                }

                // A requested track wins over a pending refresh; whichever runs, both flags end
                // cleared so refreshAdapter does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons follow the stored preferences, read through getShuffleMode and
            // getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; serviceBindRequested stays set, so onStart does not bind
            // again until onStop has reset it.
            serviceConnected = false;
        }
    };

    /**
     * Connection to the cache service. On connect it sets the cache files and starts CacheSyncTask
     * to reconcile cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // The current cache file is set before the per-activity file is preloaded, and both
            // happen before the sync task reads cache entries.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio438794_cache.dat");
            // The task reaches this activity through its activity field, which must be set before
            // execute because doInBackground reads it at once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio438794.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheStatusListener belongs to the lost connection and is dropped with it.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible; the pause handling
     * starts it, and stopBlink stops it and forces the label visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It re-posts itself only while the service reports
     * playing, so the loop ends by itself on pause or stop; a position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Yields "audio_event" from the lower-cased activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets up the controls, restores dialog and menu state from the bundle, and obtains the
     * playlist. The bundle step runs first because the local dialog flags it sets decide the load
     * age. If the playlist manager is already busy, no new request is made and the result arrives
     * later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Taken first, since onStart registers every receiver through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up toolbar
        super.setToolbarTitle(
            R.string.Audio438794_activity_title);

        // Do other one-time tasks
        ViewStub controlsStub = (ViewStub)this.findViewById(
            R.id.music_controls);
        // The controls stub is inflated with the music_controls layout; if inflation yields
        // nothing, the stub is hidden.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsRoot = controlsStub.inflate();
            if (controlsRoot == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Initialize button click handlers
        if (playButton == null) {
            // Looked up lazily here and in updatePlayPauseButtons, which shows or hides these two
            // buttons.
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Buttons missing from the layout are skipped; onClick dispatches on the view id.
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(
                R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(
                R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize list view
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView avoid a
        // full relayout when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 marks the station name as not yet resolved.
        if (this.stationId == -1) {
            // StationNames.defaultId supplies the id the share fallbacks use to name the station.
            this.stationId = StationNames.defaultId(this);
        }

        // Recover state
        boolean showingTrackInfo = false;
        // Local copies of the restored dialog flags; when either dialog was up, the playlist load
        // below asks for a maximum age of 0 instead of 24 hours.
        boolean gettingTrackInfo = false;
        if (state != null) {
            // Assigns the field and the local in one step.
            this.showingTrackInfo = showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = state.getString("LastBad7Html");
            // A saved pendingItem means the progress dialog was fetching track info when the state
            // was saved.
            this.pendingItem = state.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = state.getString("TrackInfoTitle");
            this.trackInfoAlbum = state.getString("TrackInfoAlbum");
            this.trackInfoArtist = state.getString("TrackInfoArtist");
            this.trackInfoYear = state.getString("TrackInfoYear");
            this.trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            this.trackInfoDescription = state.getString("TrackInfoDescription");
            this.trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            this.statusText = state.getString("StatusText");
            // A restored status text is shown at once, before the service connects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Restores the refresh-menu flags so the progress indicator and the refresh item
            // survive recreation.
            this.startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = state.getBoolean("NeedRefreshAction");
            this.playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        // Handle intent
        Intent intent = this.getIntent();
        if (intent != null) {
            // Read on every creation; -1 when the extra is missing.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Load playlist, expand if necessary
        this.refreshPending = false;
        // When the manager is already loading or expanding, another request would duplicate it, so
        // the activity only waits for its broadcast.
        boolean preparing = Audio438794_PlaylistManager.isLoadingOrExpanding(this);
        if (!preparing) {
            // needsExpansion inspects the track types and files arrays; an expandable playlist
            // must come from the manager, any other is built right here.
            this.playlistExpandable = Playlist.needsExpansion(this,
                        R.array.Audio438794_track_types,
                        R.array.Audio438794_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is 0 when a track info dialog was open or pending and 86400000 ms
                // (24 × 60 × 60 × 1000) otherwise. The manager answers with PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
                this.loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0l : 86400000l); // 24h
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays under a fixed key, with modes from preferences;
                // refreshAdapter then shows it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio438794/playlist_863936_495624_438794";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio438794_track_files,
                        R.array.Audio438794_track_titles,
                        R.array.Audio438794_track_descriptions,
                        R.array.Audio438794_track_types);
                resourceBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshAdapter();
            }
        } else {
            // Without a bundle the expandable and refresh flags are recomputed; with one, the
            // values restored above are kept.
            if (state == null) {
                this.playlistExpandable = Playlist.needsExpansion(this,
                    R.array.Audio438794_track_types,
                    R.array.Audio438794_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Only an expansion shows refresh progress, not a plain load.
            if (Audio438794_PlaylistManager.isExpanding(this)) {
                this.startRefreshing();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Get orientation
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Apply local theme colors
        this.applyThemeColors(-1);
    }

    /**
     * An opaqueColor of -1 means take the primary color from the toolbar theme attribute; any
     * other value is used as the primary color directly. The secondary color is derived from the
     * primary with ThemeUtils.adjustedColor when the theme attribute resolves, otherwise it equals
     * the primary. If the attribute does not resolve and -1 was passed, primaryColor keeps its
     * earlier value.
     */
    private void applyThemeColors(int opaqueColor) {
        // Set primary and secondary colors
        if (opaqueColor == -1) {
            // Use theme UI colors
            int attrId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                Resources.Theme themeId = ThemeUtils.themeFor(this, attrId);
                opaqueColor = ThemeUtils.colorOf(themeId);
                this.primaryColor = opaqueColor;
            }
        } else {
            // Use respective colors from toolbar
            this.primaryColor = opaqueColor;
        }

        this.secondaryColor = this.primaryColor;
        int attrId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            Resources.Theme themeId = ThemeUtils.themeFor(this, attrId);
            this.secondaryColor = ThemeUtils.adjustedColor(themeId, this.primaryColor);
        }

        // Set play icon color
        ImageView icon = (ImageView)this.findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set pause icon color
        icon = (ImageView)this.findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set player track title color
        TextView text = (TextView)this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        // Set player time color
        text = (TextView)this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }

        // Set prev icon color
        icon = (ImageView)this.findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set next icon color
        icon = (ImageView)this.findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set shuffle icon color
        icon = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set repeat icon color
        icon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Set total time color
        text = (TextView)this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.primaryColor);
        }
    }

    /**
     * A transparentColor of -1 leaves the panel background unchanged; the opaque color is passed
     * on in every case, and -1 there makes applyThemeColors fall back to theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int transparentColor, int opaqueColor) {
        if (transparentColor != -1) {
            this.toolbarColor = transparentColor;

            // Set music control panel background color
            LinearLayout controls = (LinearLayout)this.findViewById(
                    R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Apply local theme colors
        this.applyThemeColors(opaqueColor);
    }

    /**
     * The track info layout is kept in trackInfoView because onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset; its OK button and cancel both clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ID_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            this.trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();

            break;
        case DIALOG_ID_GETTING_TRACK_INFO:
            // The progress dialog has no buttons; only cancelling it stops the fetch.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling clears the task and pending item and removes the dialog, so the
                    // next showDialog builds a fresh one. With no task running, cancelling does
                    // nothing here.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
            });

            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * For id 2, copies the trackInfo fields into the reused dialog view, hiding each section whose
     * text is empty. For id 3, starts the fetch for pendingItem: a remote item gets MetadataTask
     * unless its URL equals lastBadHtml, a local asset gets AssetMetadataTask, and any other item
     * StreamInfoTask. Results reach the listener objects created with this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_ID_TRACK_INFO) {
            // Managed dialogs are reused across showDialog calls, so the view is refilled every
            // time; nothing is filled when the flag has been cleared.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text;

                text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // A null or empty title shows the track_has_no_title string instead of a blank
                    // line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text.setText(this.trackInfoTitle);
                    } else {
                        text.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, trackInfoShoutcast and description each follow this
                // pattern: heading, divider and text are shown together when the text is non-empty
                // and all hidden otherwise. showTrackInfo sets artist, album and year to empty
                // strings, so those sections stay hidden after it runs.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Only the description section restores the scroll offset, and only when
                        // the description is shown.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // trackInfoScrollY comes from the restored state or is 0 after
                            // showTrackInfo.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // A null pendingItem leads to posting Audio438794_NoTrackRunnable instead of a fetch.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isRemote()) {
                    // isNewBadHtml is false for a null URL or one equal to lastBadHtml; such an
                    // item shows its own title and description with empty metadata.
                    if (this.isNewBadHtml(item.url)) {
                        this.pendingItem = item;
                        Audio438794_MetadataListener callback = new Audio438794_MetadataListener(this, item);
                        MetadataTask metadataTask = new MetadataTask(callback);
                        // infoTask is set before execute so a cancel arriving right after can
                        // reach the task.
                        this.infoTask = metadataTask;
                        metadataTask.execute(new String[] { item.url });
                    } else {
                        // Show the track info right away
                        this.showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    // Local items use a stream-info listener whether they are assets or other
                    // local files.
                    this.pendingItem = item;
                    Audio438794_StreamInfoListener callback = new Audio438794_StreamInfoListener(this, item);
                    if (item.isLocalAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        this.infoTask = assetTask;

                        try {
                            // Asset path: a non-empty playlist folder prefixes the item URL, so
                            // folder "audio" and URL "a.mp3" open "audio/a.mp3"; with no folder
                            // the URL is the asset name itself.
                            String fileName = item.url;
                            String assetRoot = this.playlist.folder;
                            if (assetRoot != null && !"".equals(assetRoot)) {
                                fileName = assetRoot + "/" + fileName;
                            }
                            // openFd throws IOException for an asset it cannot open; the catch
                            // then clears the task and pending item and posts
                            // Audio438794_TrackInfoErrorRunnable for the item.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(fileName) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio438794_TrackInfoErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Retrieve track info
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[] { item.url });
                    }
                }
            } else {
                if (this.handler != null) {
                    this.handler.post(new Audio438794_NoTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Closes the progress dialog and shows the info dialog for an empty item with empty metadata.
     */
    private class StreamNoItemRunnable implements Runnable {
        private Audio438794 activity = null;
        public StreamNoItemRunnable(Audio438794 adaptedActivity) {
            this.activity = adaptedActivity;
        }

        @Override
        public void run() {
            if (this.activity != null) {
                AudioItem unknownItem = AudioItem.empty();

                this.activity.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                TrackInfo unknownInfo = TrackInfo.empty();

                this.activity.showTrackInfo(unknownItem, unknownInfo);
            }
        }
    }

    /**
     * Like StreamNoItemRunnable but for a known item, so its title and description still appear
     * without metadata.
     */
    private class StreamErrorRunnable implements Runnable {
        private Audio438794 activity = null;
        private AudioItem item = null;
        public StreamErrorRunnable(Audio438794 adaptedActivity, AudioItem audioItem) {
            this.activity = adaptedActivity;
            this.item = audioItem;
        }

        @Override
        public void run() {
            if (this.activity != null) {
                AudioItem unknownItem = this.item;

                this.activity.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                TrackInfo unknownInfo = TrackInfo.empty();

                this.activity.showTrackInfo(unknownItem, unknownInfo);
            }
        }
    }

    /**
     * Binds this activity to one item. onComplete forwards the fetched info, onContinue shows the
     * item with empty info, and onError posts to the handler to remove the progress dialog and
     * show empty info; showTrackInfo posts once more itself, so the dialog appears one message
     * later.
     */
    private class StreamCallback implements TrackInfoTask.Callback {
        private Audio438794 activity = null;
        private AudioItem item = null;
        public StreamCallback(Audio438794 adaptedActivity, AudioItem audioItem) {
            this.activity = adaptedActivity;
            this.item = audioItem;
        }

        @Override
        public void onComplete(final TrackInfo info) {
            if (this.activity != null) {
                AudioItem item = this.item;

                activity.showTrackInfo(item, info);
            }
        }

        @Override
        public void onError(int statusLine, String html) {
            if (this.activity != null) {
                final AudioItem item = this.item;

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TrackInfo unknownInfo = TrackInfo.empty();

                            activity.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                            showTrackInfo(item, unknownInfo);
                        }
                    });
                }
            }
        }

        @Override
        public void onContinue(String response) {
            if (this.activity != null) {
                AudioItem item = this.item;

                activity.showTrackInfo(item, TrackInfo.empty());
            }
        }
    }

    /**
     * Same three outcomes as StreamCallback: fetched info on completion, empty info on continue,
     * and empty info after a posted error.
     */
    private class TrackLoadCallback implements TrackInfoTask.Callback {
        private Audio438794 activity = null;
        private AudioItem item = null;

        public TrackLoadCallback(Audio438794 adaptedActivity, AudioItem audioItem) {
            this.activity = adaptedActivity;
            this.item = audioItem;
        }

        @Override
        public void onComplete(final TrackInfo info) {
            if (this.activity != null) {
                AudioItem item = this.item;

                activity.showTrackInfo(item, info);
            }
        }

        @Override
        public void onError(int statusLine, String html) {
            if (this.activity != null) {
                final AudioItem item = this.item;

                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            TrackInfo unknownInfo = TrackInfo.empty();

                            activity.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                            showTrackInfo(item, unknownInfo);
                        }
                    });
                }
            }
        }

        @Override
        public void onContinue(String response) {
            if (this.activity != null) {
                AudioItem item = this.item;

                activity.showTrackInfo(item, TrackInfo.empty());
            }
        }
    }

    /**
     * Clears infoTask and pendingItem at once, so a state save from here on no longer records a
     * running fetch. The dialog work is posted to the handler and runs on the activity's thread
     * whichever thread the callback came from; it replaces every trackInfo field, so nothing from
     * an earlier track survives.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        this.infoTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // Reference comparison: a null info or the very object returned by
                    // TrackInfo.empty() yields title and description only; any other info adds
                    // stream and listener details.
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        final String br = System.getProperty("line.separator");

                        trackInfoTitle = item.title;
                        // A non-empty stream title is appended after a blank line, so title
                        // "Morning Show" with stream title "Song A" reads "Morning Show", an empty
                        // line, then "Song A".
                        if (trackInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle += br + br + trackInfo.getStreamTitle();
                        }

                        // The status block starts with online or offline by whether online is
                        // non-zero, followed by current and total, peak and maximum listener
                        // counts and the bitrate, each on its own line.
                        shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += br + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.totalListeners);
                        shoutcast += br + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcast += br + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcast += br + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year are always emptied, so onPrepareDialog hides those
                    // sections; the scroll offset resets to the top for the new content.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only when it is true.
                    showDialog(DIALOG_ID_TRACK_INFO);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URL passes.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists at the
     * service's path for it; with the service unbound, every entry counts as not cached.
     */
    private boolean hasCachedFile(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Binds both services and registers the three local receivers, each only if not already done,
     * then refreshes the controls. The playback bind is guarded by serviceBindRequested as well as
     * serviceConnected, so a second onStart during a pending bind does not bind twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Connect and start playback service
        if (!this.serviceConnected && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START action with player type 0 is the bind intent; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent serviceIntent = new Intent("com.valnetia.lagunatalpopuler.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            // bindService returns false when the bind cannot be made; cacheBound then stays false
            // and the next onStart tries again.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback events for AudioServiceReceiver arrive through LocalBroadcastManager, so only
        // senders inside this process reach it.
        if (this.audioServiceReceiver == null) {
            // Listen for playback events
            IntentFilter audioServiceFilter = new IntentFilter(
                "com.valnetia.lagunatalpopuler.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction(
                "com.valnetia.lagunatalpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction(
                "com.valnetia.lagunatalpopuler.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction(
                "com.valnetia.lagunatalpopuler.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction(
                "com.valnetia.lagunatalpopuler.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                    this.audioServiceReceiver,
                    audioServiceFilter);
            }
        }

        // Registered for the ringtone service's success and error actions.
        if (this.ringtoneReceiver == null) {
            // Listen for results from set ringtone service
            IntentFilter setRingtoneFilter = new IntentFilter(
                "com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction(
                "com.valnetia.lagunatalpopuler.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                    this.ringtoneReceiver,
                    setRingtoneFilter);
            }
        }

        // Manager results: LOADED and EXPANDED install a new playlist, NOT_LOADED starts an
        // expansion, and ERROR may stop the refresh progress.
        if (this.playlistManagerReceiver == null) {
            // Listen for results from playlist manager service
            IntentFilter playlistFilter = new IntentFilter(
                    "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                    "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction(
                    "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(
                    this.playlistManagerReceiver,
                    playlistFilter);
            }
        }

        // Before the service connects this shows the disabled no-track state; onServiceConnected
        // refreshes again.
        this.refreshPlaybackUi();
    }

    /**
     * Saves if needed, cancels the sync task, unbinds both services, unregisters the receivers and
     * drops cached views, so the next onStart finds a clean slate and looks the views up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Ensure the playlist file is written to apps private storage.
        if (this.playlistExpandable
            && !Audio438794_PlaylistManager.isSavingOrExpanding(this)) {

            // Skipped while the manager is already saving or expanding, so no second request
            // overlaps the running one.
            this.savePlaylist();
        }

        // The sync task reads the services and playlist, which are unbound or may change after
        // this point; doInBackground checks for cancellation between items.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds when connected or still connecting. The request flag is reset so the next onStart
        // binds again.
        if (this.serviceConnected || this.serviceBindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceConnected = false;
            this.serviceBindRequested = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            // With cacheService null, hasCachedFile reports false and several context menu actions
            // fall back to starting AudioCacheService with intents.
            this.cacheService = null;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped; setTrackTitle and refreshPlaybackUi look them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Also clears startProgressWhenReady, so a stopped refresh is not restarted by the next
        // options menu.
        this.stopRefreshing();
    }

    /**
     * Records the text in statusText even when no title view is found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;

        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up once and keeps it; blinkController and stopBlink use the same cached view.
     */
    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view; before the menu exists
     * it sets startProgressWhenReady so onCreateOptionsMenu calls this again.
     */
    void startRefreshing() {
        this.startProgressWhenReady = false;

        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            // Set a flag so that next time the options menu is created, progress is shown
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred start.
     */
    private void stopRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. The seek bar
     * is looked up on every call, and nothing is updated when the layout has none. When the
     * service plays this playlist the bar is enabled and set from duration and position, and the
     * once-a-second poll starts if playing; otherwise everything resets to 0:00 and no_track.
     */
    private void refreshPlaybackUi() {
        // Reconcile timer and duration display.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            boolean isOurPlaylist = false;
            boolean canEnableInterface = false;

            // This will set it to false if either service isn't running, or
            // if the currently playing list in the service isn't ours.
            isOurPlaylist = this.isPlayingCurrentPlaylist();
            // Both conditions are needed: a bound service playing another list must not drive
            // these controls.
            canEnableInterface = this.audioService != null && isOurPlaylist;

            if (canEnableInterface) {
                this.seekBar.setEnabled(true);

                // We are playing one of this activity's playlists!
                boolean hasTrack = this.audioService.hasMedia();
                // With no media loaded only the progress is reset; labels and title keep their
                // values.
                if (!hasTrack) {
                    this.seekBar.setProgress(0);

                } else {
                    // Track total elapsed time
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when there is no cached title view, no status
                    // text, or the status shows no_track, so a now-playing text from the receiver
                    // is kept. playTrack clears trackTitleView to force this update.
                    if (this.trackTitleView == null
                            || this.statusText == null
                            || this.statusText.equals(this.getString(R.string.no_track))) {

                        // Update title
                        this.setTrackTitle(this.audioService.getTitle());
                    }
                    int position = this.audioService.getPosition();
                    String progressText;
                    // A position of -1 from the service is shown as 0 and 0:00, as is a duration
                    // of -1 below.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        progressText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    this.setCurrentTime(progressText);
                    int duration = this.audioService.getDuration();
                    progressText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    this.setTotalTime(progressText);

                    if (this.audioService.isPlaying()) {
                        // Starts the progressUpdater loop, which keeps re-posting itself while
                        // playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                }

                // A new listener is attached on each refresh and replaces the previous one.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the setProgress calls made by the poll and
                        // the receiver, so those never seek. The label follows a drag in every
                        // case, but the service is seeked only while it plays this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Not our playback: the bar is disabled and every label is reset.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);

                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");

                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();

                // Ensure icon is up-to-date
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * This fixed-name file holds PLAYLIST_MODE and REPEAT_MODE; getPreferences, used for listIndex
     * and player state, is a separate file named after the activity class.
     */
    private SharedPreferences getPrefs() {
        // Returns shared prefs for this player, regardless of whether this player is playing or
        // not.
        return this.getSharedPreferences(
            "com.valnetia.lagunatalpopuler.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * Called from onPause and before a refresh. Stores the first fully visible row, or 0 when none
     * is fully visible, plus the playlist's playback state name and current index; refreshAdapter
     * reads listIndex back to scroll. commit writes synchronously.
     */
    private void savePlaybackState() {
        // Save current playback state in shared preferences
        if (this.layoutManager != null) {
            int firstCompleteItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteItem == RecyclerView.NO_POSITION) {
                firstCompleteItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Scroll position
                    editor.putInt("listIndex", firstCompleteItem);

                    // Player state
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads PLAYLIST_MODE and defaults to SEQUENTIAL when unset. Enum.valueOf either returns a
     * constant or throws for an unknown name, so the playlist, service and SEQUENTIAL fallbacks
     * below apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Asks the manager service to load the saved playlist file within the given age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.action.LOAD",
                null,
                this,
                Audio438794_PlaylistManager.class);
        intent.putExtra(
                "com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME",
                "Audio438794_playlist.json");
        intent.putExtra(
                "com.valnetia.lagunatalpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * The playlist travels through setCurrentPlaylist rather than the intent, and is set before
     * startService so it is in place when the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.action.SAVE",
            null,
            this,
            Audio438794_PlaylistManager.class);
        intent.putExtra(
            "com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME",
            "Audio438794_playlist.json");
        Audio438794_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts a rebuild from the resource arrays. A playlist built with the fixed key, automatic
     * type, preference modes and owner name, but without the arrays, is stored first; the EXPAND
     * intent then carries the four array ids, the file name and a request to save afterwards.
     * Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio438794_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio438794/playlist_863936_495624_438794";
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio438794_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio438794_track_files);
        intent.putExtra(
                "com.valnetia.lagunatalpopuler.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio438794_track_titles);
        intent.putExtra(
                "com.valnetia.lagunatalpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio438794_track_descriptions);
        intent.putExtra(
                "com.valnetia.lagunatalpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio438794_track_types);
        intent.putExtra(
                "com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME",
                "Audio438794_playlist.json");
        intent.putExtra(
                "com.valnetia.lagunatalpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        this.startService(intent);
        this.startRefreshing();
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. A service list neither
     * equal to ours nor the same playlist as newPlaylist is left alone. When it is the same
     * playlist but not equal to ours, the service's index is kept if its item is the one playing,
     * else newPlaylist is searched by item, then by URL: index -1 with current URL u found at 4
     * makes 4 current. The service's state is copied before the swap.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist livePlaylist = this.audioService.getPlaylist();
            if (livePlaylist != null) {
                Playlist.prepare();
                if (!livePlaylist.isEqualTo(this.playlist)) {
                    if (!livePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist, first by item, then by URL
                    int index = livePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(livePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }

            // Update the current playlist
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Applies the mode to the service, the playlist, the icon and the stored preference in that
     * order; a toast appears only for a non-empty message, which the buttons pass and the options
     * menu does not.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String userMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0) {
            this.showToast(userMessage);
        }
    }

    /**
     * Choosing SHUFFLE reorders our playlist at once; SEQUENTIAL only changes the mode without
     * reordering here. The service's playlist takes the same mode and is shuffled too, except when
     * hasSameItems reports it matches our list, in which case only our list is shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String userMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;

            // If user chose shuffle, shuffle now
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = this.audioService != null
                ? this.audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // If user chose shuffle, shuffle now
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null
                        || !servicePlaylist.hasSameItems(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (userMessage != null && userMessage.length() > 0) {
            this.showToast(userMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon in the secondary color; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS back to the plain icon, both in the primary color, so the tint marks
     * repeat as on.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)this.findViewById(
                R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
            case OFF:
                repeat.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(ThemeUtils.themeColor(this, R.attr.colorPrimary));
                repeat.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * SEQUENTIAL restores the shuffle icon in the secondary color; SHUFFLE only re-tints the
     * current drawable with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)this.findViewById(
                R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffle.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffle.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffle.setImageDrawable(this.getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * One listener serves both buttons, so callers switch on the which argument; cancelling the
     * dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Binds the playlist to the list: the adapter is created once, later calls swap its playlist,
     * and the saved listIndex restores the scroll. With a service bound, a requested auto-play
     * track or a pending refresh start (track 0) plays only when the service isLoaded or is paused
     * on a different playlist; either way both flags end cleared. With no service bound, the flags
     * wait for onServiceConnected.
     */
    void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio438794));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start the requested track if the service is preparing, or paused on another playlist
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playingPlaylist = this.playlist.isSameAs(
                        this.audioService.getPlaylist());
                if (this.audioService.isLoaded()
                        || (this.audioService.isPaused() && !playingPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.refreshPending) {
                boolean playingPlaylist = this.playlist.isSameAs(
                        this.audioService.getPlaylist());
                if (this.audioService.isLoaded()
                        || (this.audioService.isPaused() && !playingPlaylist)) {
                    this.playTrack(0);
                }
            } else {
                return;
            }

            this.refreshPending = false;
        }
    }

    /**
     * Runs only with external storage mounted. The row must hold an item; a remote item is refused
     * with the live-stream message and a ringtone is refused on a device without telephony.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type and does
     * the work in the background. The storage and live-stream refusals name the sound type.
     */
    private void setRingtone(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            final Context context = this;
            AudioItem selectedItem = null;
            boolean isLive = false;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    selectedItem = this.playlist.getItem(position);
                }

                if (selectedItem != null) {
                    if (selectedItem.source.isRemote()) {
                        isLive = true;
                    }
                } else {
                    Toast.makeText(context,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(context, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (isLive) {
                Toast.makeText(context,
                        this.getString(
                                R.string.unable_to_set_live_stream,
                                this.getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
            } else {
                // Check if device does not have telephony
                if (!this.hasTelephony()
                        && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(context,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Do work in background
                    Intent intent = new Intent(context,
                        SetRingtoneService.class);
                    intent.putExtra("com.valnetia.lagunatalpopuler.SetRingtoneService.AUDIO_ITEM",
                        selectedItem);
                    intent.putExtra("com.valnetia.lagunatalpopuler.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);
                    intent.putExtra("com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_TYPE",
                        type);
                    context.startService(intent);
                }
            }
        } else {
            Toast.makeText(this,
                    this.getString(
                            R.string.unable_to_set_no_external_storage,
                            this.getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps TYPE_ALARM, TYPE_RINGTONE and TYPE_NOTIFICATION to label strings; any other type throws
     * IllegalArgumentException, so callers pass only these three.
     */
    private String getTypeLabel(int type) {
        int labelId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return this.getString(labelId);
    }

    /**
     * Ignores null or empty text; the single Toast is created on first use and afterwards only has
     * its text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The test used throughout for whether the service's playlist is this activity's; false when
     * either side is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Starts the row at position. The playlist index moves even if nothing is played; the item
     * comes from the adapter, and only with an item and a service is the playlist handed over and
     * a play intent with the index sent. Clearing trackTitleView makes refreshPlaybackUi rewrite
     * the title. When not connected, it binds again and leaves the refresh to onServiceConnected.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && this.audioService != null) {
            // Update playlist
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayerStartPending(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", position);
            this.startService(playIntent);

            this.trackTitleView = null;

            if (!this.serviceConnected) {
                this.serviceBindRequested = true;
                this.bindService(playIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Pause shows only when the service is playing and the list is ours; in every other case play
     * shows. With the service playing another activity's list, isPlaying is true but isOurPlaylist
     * false, so play is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isOurPlaylist = false;

        isOurPlaylist = isPlaying
                && this.isPlayingCurrentPlaylist();

        // Update play image
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isOurPlaylist ? View.GONE : View.VISIBLE);
        }

        // Update pause image
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(isOurPlaylist ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops blinking and forces the label visible, since a tick may have left it hidden; without
     * the cached label nothing is done.
     */
    void stopBlink() {
        if (this.blinkController != null && this.currentTimeView != null) {
            this.blinkController.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text for an item. Title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)", and a stream item adds a space and its URL. Without a title the URL alone
     * is used, and without either an empty string goes into the listening_to format.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String labelText = item.title;

                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    labelText += " (";
                    if (hasArtist) {
                        labelText += item.artist;
                        if (hasAlbum) {
                            labelText += ", " + item.album;
                        }
                        if (hasYear) {
                            labelText += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        labelText += item.album;
                        if (hasYear) {
                            labelText += ", " + item.year;
                        }
                    } else if (hasYear) {
                        labelText += item.year;
                    }
                    labelText += ")";
                }

                if (item.isStream()) {
                    if (labelText.length() > 0) {
                        labelText += " ";
                    }
                    labelText += item.url;
                }

                trackTitle = labelText;
            } else if (item.url != null && item.url.length() > 0) {
                trackTitle = item.url;
            }
        }
        return this.getString(R.string.listening_to, trackTitle);
    }

    /**
     * Dispatches the player buttons by view id. Play hands our playlist to the service and plays
     * its current index, or 0 without a playlist; prev and next go to the service only when it
     * plays our list, otherwise they move our playlist's own position and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent controlIntent = null;
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Update the current playlist
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);

                    String action = Audio438794.getEventName();
                    String label = this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                }
            } else if (id == R.id.prev) {
                // If this activity's playlist is playing, the service moves back;
                // otherwise the playlist's own position moves back.
                if (this.isPlayingCurrentPlaylist()) {
                    controlIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // If this activity's playlist is playing, the service moves forward;
                // otherwise the playlist's own position moves forward.
                if (this.isPlayingCurrentPlaylist()) {
                    controlIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(controlIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Increment shuffle mode
                Playlist.ShuffleMode mode = this.getShuffleMode();
                // Shuffle toggles: SEQUENTIAL turns it on, any other mode turns it off.
                switch (mode) {
                case SEQUENTIAL: // Currently shuffle off
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                    break;
                default: // Currently shuffle on
                    this.setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Increment repeat mode
                Playlist.RepeatMode mode = this.getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (mode) {
                case OFF: // Currently repeat off
                    this.setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK: // Currently repeat one
                    this.setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS: // Currently repeat all
                    this.setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is available; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager =
                (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType()
                    != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);

            String action = Audio438794.getEventName();
            String label = this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the row position as item id and the action as group id, which
     * onContextItemSelected decodes. Track info is offered only when the row has an item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null) {
            // Only create menu if valid index
            if (this.playlist.isValidIndex(position)) {
                // Get audio item for title
                AudioItem item = this.playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(
                        GROUP_ID_PLAYLIST_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled && this.hasTelephony()) {
                    menu.add(GROUP_ID_PLAYLIST_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(GROUP_ID_PLAYLIST_NOTIFICATION, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(GROUP_ID_PLAYLIST_ALARM, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(GROUP_ID_PLAYLIST_SHARE, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id carries the row position and the group id selects the action, as set in
     * onCreateContextMenu. An id of -1 is not a track entry and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only -1 is excluded; every other id is taken as a row position.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != GROUP_ID_PLAYLIST_TRACK_INFO) {
                switch (groupId) {
                case GROUP_ID_PLAYLIST_RINGTONE:
                    // Sound entries first need write-settings access: with it the storage
                    // permission step follows, without it the user is sent to the settings screen
                    // and the pending choice resumes in onActivityResult.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(
                                PERMISSION_REQUEST_WRITE_RINGTONE,
                                position);
                        } else {
                            this.requestWriteSettingsPermission(
                                PERMISSION_REQUEST_WRITE_RINGTONE,
                                position);
                        }
                    }
                    return true;
                case GROUP_ID_PLAYLIST_NOTIFICATION:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(
                                PERMISSION_REQUEST_WRITE_NOTIFICATION,
                                position);
                        } else {
                            this.requestWriteSettingsPermission(
                                PERMISSION_REQUEST_WRITE_NOTIFICATION,
                                position);
                        }
                    }
                    return true;
                case GROUP_ID_PLAYLIST_ALARM:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(
                                PERMISSION_REQUEST_WRITE_ALARM,
                                position);
                        } else {
                            this.requestWriteSettingsPermission(
                                PERMISSION_REQUEST_WRITE_ALARM,
                                position);
                        }
                    }
                    return true;
                case GROUP_ID_PLAYLIST_SHARE:
                    if (this.shareEnabled) {
                        // Share uses the row's label, falling back to the station name when it is
                        // empty; the send intent starts only when an item was found.
                        AudioItem selectedItem = null;
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(position);
                            if (selectedItem != null) {
                                String trackTitle = this.buildTrackLabel(
                                    selectedItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = this.getString(
                                            R.string.listening_to,
                                            StationNames.nameFor(this, this.stationId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    return true;
                // Download with auto-play, only for cacheable items that are not remote. The PLAY
                // intent carries the row index, player type, playlist id, manager action prefix
                // and title, plus a nested PendingIntent that reloads the playlist file. Each
                // PendingIntent gets a fresh IdGenerator request code, because PendingIntents that
                // differ only in extras would otherwise match an existing one.
                case GROUP_ID_PLAYLIST_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null
                                && selectedItem.isCacheable()
                                && !selectedItem.source.isRemote()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist itemPlaylist = this.playlist;
                            String itemTitle = selectedItem.title;
                            Intent intent = new Intent(
                                "com.valnetia.lagunatalpopuler.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                            intent.putExtra(
                                "com.valnetia.lagunatalpopuler.extra.TRACK_INDEX",
                                position);
                            intent.putExtra(
                                "com.valnetia.lagunatalpopuler.extra.PLAYER_TYPE",
                                0);
                            if (itemPlaylist != null) {
                                intent.putExtra(
                                    "com.valnetia.lagunatalpopuler.extra.PLAYLIST_ID",
                                    itemPlaylist.id);
                            }
                            intent.putExtra(
                                "com.valnetia.lagunatalpopuler.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio438794_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra(
                                    "com.valnetia.lagunatalpopuler.extra.TITLE",
                                    itemTitle);
                            }
                            Intent loadIntent = Audio438794_PlaylistManager.createLoadIntent(
                                this,
                                "Audio438794_playlist.json");
                            intent.putExtra(
                                "com.valnetia.lagunatalpopuler.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                    this,
                                    IdGenerator.nextId(),
                                    loadIntent,
                                    0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                intent,
                                0);
                            // With the cache service bound it downloads directly; otherwise a
                            // DOWNLOAD intent starts the service with auto-play and the play
                            // PendingIntent. break leads to the shared return after the switch.
                            if (pendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(selectedItem.url, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                        "com.valnetia.lagunatalpopuler.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.valnetia.lagunatalpopuler.extra.FROM_URI", selectedItem.url);
                                    downloadIntent.putExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra(
                                        "com.valnetia.lagunatalpopuler.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                break;
                            }
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                // Download without auto-play uses the bound service when available and an intent
                // with AUTOPLAY false otherwise.
                case GROUP_ID_PLAYLIST_DOWNLOAD_NOAUTOPLAY:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null
                                && selectedItem.isCacheable()
                                && !selectedItem.source.isRemote()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(selectedItem.url);
                                return true;
                            }
                            Intent intent = new Intent(
                                "com.valnetia.lagunatalpopuler.AudioCache.action.DOWNLOAD",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.valnetia.lagunatalpopuler.extra.FROM_URI", selectedItem.url);
                            intent.putExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                    }
                    return true;
                // Cancel needs the bound cache service; without it the choice does nothing.
                case GROUP_ID_PLAYLIST_CANCEL:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            this.cacheService.cancelDownload(selectedItem.url);
                            return true;
                        }
                    }
                    return true;
                // Play and restart both call playTrack for the row.
                case GROUP_ID_PLAYLIST_PLAY:
                case GROUP_ID_PLAYLIST_RESTART:
                    this.playTrack(position);
                    break;
                // Pause and stop act only when the service plays our list and the row is playable;
                // startIndex and the start-pending flag are reset before the control intent is
                // sent.
                case GROUP_ID_PLAYLIST_PAUSE:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isPlayable(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayerStartPending(false);
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                        return true;
                    }
                    return true;
                case GROUP_ID_PLAYLIST_STOP:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isPlayable(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayerStartPending(false);
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                        return true;
                    }
                    return true;
                // Rewind seeks the service to 0 when our list plays and the row is playable, and
                // resets the row's cached progress whenever the cache service is bound; the rows
                // redraw only when something was reset.
                case GROUP_ID_PLAYLIST_REWIND:
                    if (this.audioService != null && this.playlist != null) {
                        boolean rewound = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isPlayable(position)) {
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
                    return true;
                // Delete uses the bound service when present and a DELETE intent to the cache
                // service otherwise.
                case GROUP_ID_PLAYLIST_DELETE_CACHED:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(selectedItem.url);
                                return true;
                            }
                            Intent intent = new Intent(
                                "com.valnetia.lagunatalpopuler.AudioCache.action.DELETE",
                                null,
                                this.getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.valnetia.lagunatalpopuler.extra.FROM_URI", selectedItem.url);
                            this.startService(intent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
                }
                String action = Audio438794.getEventName();
                String label = this.getActivityTitleForAnalytics();
                return true;
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(position);
                if (audioItem != null) {
                    this.pendingItem = audioItem;
                    this.showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu is shown; any
     * non-SEQUENTIAL mode checks shuffle_mode_on, and OFF or an unlisted repeat mode checks
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleModeMenu = shuffle.getSubMenu();
            if (shuffleModeMenu != null) {
                int menuItemId = R.id.shuffle_mode_off;
                switch (shuffleMode) {
                case SEQUENTIAL:
                    menuItemId = R.id.shuffle_mode_off;
                    break;
                default: // SHUFFLE
                    menuItemId = R.id.shuffle_mode_on;
                    break;
                }

                MenuItem selectedItem = shuffleModeMenu.findItem(menuItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        // Repeat
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem selectedItem = repeatModeMenu.findItem(menuItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share action is forced into the toolbar or removed. The refresh item is kept and
     * remembered only when needRefreshAction is set, and a deferred startRefreshing runs now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat choices need a playlist and then count as handled. Shuffle choices apply the mode but
     * leave handled false, so the superclass also sees them and its answer is returned. Refresh
     * saves the list position and state first, then starts an expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        switch (item.getItemId()) {
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                this.setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                this.setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setShuffleMode(shuffleMode, null);
            break;
        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            this.setShuffleMode(shuffleMode, null);
            break;
        case R.id.stop:
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            this.savePlaybackState();
            this.expandPlaylist();
            String action = Audio438794.getEventName();
            String label = this.getActivityTitleForAnalytics();
            handled = true;
            break;
        // Share text prefers the service's title when it has media and the title is not no_track,
        // plus the URL for a stream; otherwise the current playlist item's label; and, when still
        // empty, the station name.
        case R.id.share:
            String trackTitle = "";
            if (this.audioService != null && this.audioService.hasMedia()) {
                String title = this.audioService.getTitle();
                if (title != null
                        && title.length() > 0
                        && !title.equals(this.getString(R.string.no_track))) {
                    trackTitle = this.getString(
                        R.string.listening_to,
                        title);
                }
                AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isStream()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += currentItem.url;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                trackTitle = this.buildTrackLabel(
                    this.playlist.getItem());
            }
            if (trackTitle.length() == 0) {
                trackTitle = this.getString(
                        R.string.listening_to,
                        StationNames.nameFor(this, this.stationId));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
            this.startActivity(sendIntent);
            handled = true;
            break;
        }
        // Unhandled items, shuffle choices included, return whatever the superclass returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Reloads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio438794_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Handles playback broadcasts, but returns at once unless the service is playing this
     * activity's playlist. The STATE_CHANGED extra must name a PlaybackState constant, as
     * Enum.valueOf throws otherwise. Every state change ends by redrawing the rows so their icons
     * show the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If this is not our playlist, don't bother handling these events
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.valnetia.lagunatalpopuler.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.valnetia.lagunatalpopuler.extra.STATE");
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the new title and the pause button before sound starts, and
                    // resets the position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The seek bar may have been dropped in onStop, so it is looked up again; the
                    // title is blanked unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Track title
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // The full refresh also restarts the once-a-second progress poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // The current time blinks until another state calls stopBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.valnetia.lagunatalpopuler.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is ignored while the seek bar is unknown.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.valnetia.lagunatalpopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.valnetia.lagunatalpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; while the service is stopped, a new text is blanked
                // unless the current title is no_track.
                String nowPlayingText = intent.getStringExtra("com.valnetia.lagunatalpopuler.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.valnetia.lagunatalpopuler.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.valnetia.lagunatalpopuler.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing one leaves it unchanged.
                String message = intent.getStringExtra("com.valnetia.lagunatalpopuler.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Installs playlists produced by the manager. isPlayingLive is computed from the old playlist
     * before it is replaced: true when the service is bound and holds no playlist or the same one.
     * LOADED and EXPANDED then adopt the manager's playlist, reapply the stored modes, sync the
     * service and redraw; only LOADED saves the list again and only EXPANDED stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingLive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingLive = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio438794_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the loaded playlist held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist hands the list to the service when it qualifies; the
                    // isPlayingLive step below sets it on a service that held our old list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save new playlist and order to disk
                    savePlaylist();

                    if (isPlayingLive) {
                        // Update the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports the file not loaded, the playlist is rebuilt by
                // expansion.
                expandPlaylist();
            } else if ("com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingLive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingLive = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio438794_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingLive) {
                        // Update the current playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops even when the manager returned no playlist.
                stopRefreshing();
            } else if ("com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.valnetia.lagunatalpopuler.Audio438794.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes anything here, by stopping the refresh progress.
                String status = intent.getStringExtra(
                        "com.valnetia.lagunatalpopuler.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread; activity must be assigned
     * before execute. With the playback service bound it also stops stale PLAYING or STREAMING
     * entries, downloads QUEUED ones when auto-download is on, and marks the service's current
     * item as STREAMING, PLAYING or PAUSED. onPostExecute redraws the rows only if an entry
     * changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio438794 activity;

        @Override
        protected final void onPostExecute(Boolean refreshUi) {
            if (!this.isCancelled() && refreshUi && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                   adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Boolean doInBackground(Object... args) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean refreshUi = false;
            // Without both a playlist and a bound cache service nothing is done and the result is
            // false.
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();

                // If playing this playlist...
                if (this.activity.audioService != null) {
                    boolean sameList = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, selectedItem is AudioItem.empty() and
                    // sameList is false, so the final block never runs and every PLAYING or
                    // STREAMING entry becomes STOPPED.
                    AudioItem selectedItem = sameList
                        ? this.activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int count = this.activity.playlist.size();
                    // isCancelled is checked for each item, so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;

                            boolean isSelected = item.matches(selectedItem);
                            if (this.activity.cacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);

                                // A pinned entry stays downloaded only if keepCached is on and its
                                // file exists; otherwise it is marked not downloaded.
                                if (cacheItem.pinned) {
                                    if (!(keepCached && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(fromUri, false);
                                        refreshUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is confirmed as downloaded when
                                    // kept and present and otherwise reset to NONE; either case
                                    // asks for a redraw.
                                    if (keepCached && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshUi = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Only cacheable local items in the QUEUED state are downloaded,
                                // and only with auto-download on.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isRemote()) {
                                        this.activity.cacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !isSelected)) {
                                    this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    refreshUi = true;
                                }
                            }
                            // The item the service is on gets its live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (sameList && isSelected) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    refreshUi = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    refreshUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pinned and DOWNLOADED rules apply; no
                    // playing states are touched.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.url;

                            if (this.activity.cacheService.hasEntry(fromUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);

                                if (cacheItem.pinned) {
                                    if (!(keepCached && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(fromUri, false);
                                        refreshUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    refreshUi = true;
                                }
                            }
                        }
                    }
                }
            }
            return refreshUi;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Below API level M no check is made and true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending choice, then asks the user; OK opens the system write-settings screen for
     * this app's package, while the negative button, any other button or a cancel clears the
     * pending choice. The result arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Prompt to open settings screen
        this.pendingPermissionType = requestCode;
        this.pendingPermissionIndex = position;

        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.valnetia.lagunatalpopuler"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The grant is re-checked with canWriteSettings rather than taken from resultCode; when
        // granted and a choice is pending, the storage permission step follows.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingPermissionType, this.pendingPermissionIndex);
                }
            } else {
                // No write settings permission
                this.pendingPermissionType = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The choice is stored first, since the request may complete later in
     * onRequestPermissionsResult. If storage access is missing, a rationale dialog may come first,
     * and its OK requests the permission with pendingPermissionType as the request code. If access
     * is granted, the sound is set now and the pending choice cleared: a ringtone request for row
     * 5 calls setRingtone(5, TYPE_RINGTONE).
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        this.pendingPermissionType = requestCode;
        this.pendingPermissionIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio438794.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionType);
                                    break;
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Access approved
            switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_RINGTONE:
                this.setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_WRITE_NOTIFICATION:
                this.setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_WRITE_ALARM:
                this.setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            this.pendingPermissionType = -1;
            this.pendingPermissionIndex = -1;
        }
    }

    /**
     * Sets the sound for the stored row when the first grant result is PERMISSION_GRANTED, with
     * the request code selecting the type. The pending choice is cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {

        switch (requestCode) {
        case PERMISSION_REQUEST_WRITE_RINGTONE: {
            // If request is canceled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
            }
            }
            break;
        case PERMISSION_REQUEST_WRITE_NOTIFICATION: {
            // If request is canceled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            }
            break;
        case PERMISSION_REQUEST_WRITE_ALARM: {
            // If request is canceled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
            }
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.valnetia.lagunatalpopuler.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.savePlaybackState();

        this.configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Writes the keys onCreate reads back, so the names must stay in step. pendingItem is written
     * only when non-null, and the scroll offset only when the dialog is showing and its scroll
     * view exists; otherwise onCreate defaults the offset to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (this.pendingItem != null) {
            state.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        state.putString("LastBad7Html", this.lastBadHtml);
        state.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", this.trackInfoTitle);
        state.putString("TrackInfoAlbum", this.trackInfoAlbum);
        state.putString("TrackInfoArtist", this.trackInfoArtist);
        state.putString("TrackInfoYear", this.trackInfoYear);
        state.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        state.putString("TrackInfoDescription", this.trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", this.needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        state.putString("StatusText", this.statusText);
    }

    /**
     * An expandable playlist is refreshed from the manager's last status: EXPANDED starts a new
     * expansion, SAVED reloads the file with the 24-hour age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Audio438794_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000l); // 24h
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any track info fetch and drops the pending item and the service reference before the
     * superclass completes destruction.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }
}
