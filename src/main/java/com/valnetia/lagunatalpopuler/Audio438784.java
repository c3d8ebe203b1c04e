/*
 * Runs a music-player screen: it builds or loads a playlist, shows it in a RecyclerView and
 * forwards play, pause, seek, shuffle and repeat commands to a bound AudioService through
 * start-service intents. Loading and expanding the playlist happen in a separate playlist-manager
 * service, whose results come back as local broadcasts handled by PlaylistManagerReceiver;
 * playback changes reach AudioServiceReceiver the same way and update the seek bar, times, title
 * and play/pause buttons. onStart binds the audio and cache services and registers the receivers,
 * and onStop undoes all of it, so the service references are only live between those two calls.
 * Context-menu actions set ringtones after write-settings and storage permission steps, share
 * text, fetch track info through background tasks shown in dialogs 2 and 3, or drive downloads in
 * the cache service. Shuffle and repeat modes are stored in a private preferences file and pushed
 * to both the local playlist and the service's playlist.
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the player buttons and as item-click and context-menu source for
 * PlaylistAdapter; refreshPlaylistView passes this activity to the adapter for all three roles.
 */
public class Audio438784 extends AndromoActivity implements
    View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Shared by every instance of the activity; isParentReachable asks it whether a parent screen
     * can be reached, passing the fixed string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;
    /**
     * Starts at -1 and is replaced in onCreate by StationNames.defaultId; the share actions use it
     * to name the station when no track text can be built.
     */
    int stationId = -1;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Mirrors the text last passed to setTrackTitle; it is saved across recreation and compared
     * with the no_track string to decide whether a newer title may overwrite it.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;
    /**
     * Default ARGB tint for the player icons and time texts until applyToolbarTheme resolves one
     * from the toolbar theme or the toolbar swatch.
     */
    private int normalIconColor = 0xDFFFFFFF;
    /**
     * Tint used for the shuffle and repeat indicators in their off states; applyToolbarTheme
     * derives it from normalIconColor through ThemeUtils.adjustedColor.
     */
    private int activeIconColor = 0xDFFFFFFF;

    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; it gates whether
     * playTrack binds again or just refreshes the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a binding that never connected.
     */
    private boolean bindRequested = false;
    /**
     * Holds the return value of bindService in onStart and is set again on connection; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;

    /**
     * Decides in onCreateOptionsMenu whether the refresh menu item stays; it is true only when the
     * playlist needs expansion by the playlist manager.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    /**
     * Records that refresh progress should show once the refresh menu item exists;
     * updateRefreshState sets it, and onCreateOptionsMenu replays it after the menu is built.
     */
    private boolean progressWhenReady;

    /**
     * These five flags gate the context-menu entries and the share menu item;
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingInstance;
    /**
     * True when the track resource arrays need expanding by the playlist manager; it controls
     * saving the playlist in onStop and reloading it in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * the flag; onCreate always resets it to false.
     */
    private boolean refreshPending;
    /**
     * True while dialog 2 with track details is showing; it survives recreation through the saved
     * state, and while set onPrepareDialog refills the dialog and onCreate loads the playlist with
     * a zero max age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info scroll view, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
        trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog 3 shows; it is saved as a
     * Parcelable so the fetch can restart after recreation, and cleared when the fetch ends or is
     * cancelled.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * A remote URL equal to this value skips the metadata fetch and shows empty info; volatile so
     * a value written on another thread is seen by isNewBadHtml on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Together with pendingTrackIndex this carries a ringtone request across the permission dialog
     * and the system write-settings screen; -1 in either means nothing is pending, and every
     * outcome resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Background reconciliation of cache entries, started when the cache service connects and
     * cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so rapid mode toggles replace the shown text instead of queueing a new
     * toast per tap.
     */
    private Toast toast = null;

    // Cache
    private AudioCacheService cacheService;
    private CacheStatusListener pendingCacheHandle;

    private AudioService audioService;
    private boolean statusVisible = false;
    /**
     * Created on the UI thread with the activity, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; the service
     * connection or refreshPlaylistView plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service whose get() can yield null, which is
            // why the checks below test audioService before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed straight away so the seek bar, times and buttons reflect
            // whatever the service is already doing when the screen opens.
            updatePlayerUi();
            // A paused service playing this playlist makes the current-time text blink, matching
            // what AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (statusBlinker != null) {
                        statusBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty playlist that isSameAs ours, the
                // activity adopts the service's instance so both share one current index and
                // state; an empty or missing service playlist receives ours instead, and a
                // different non-empty one is left alone.
                Playlist loaded = audioService.getPlaylist();

                if (loaded != null && loaded.size() != 0) {
                    if (playlist.isSameAs(loaded)) {
                        playlist = loaded;
                        audioService.startIndex = 0;
                        audioService.setPlayerStartPending(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(loaded);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayerStartPending(false);
                }

                // If requested to play a specific track, play it now that the
                // service is connected.

                if (autoPlayTrack >= 0) {
                    // An explicit track from the intent takes precedence over a pending refresh;
                    // both flags are cleared so neither fires again on a later reconnection.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, not from the service, so they
            // match what getShuffleMode and getRepeatMode report elsewhere.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy, so code
            // that checks audioService alone can still reach a disconnected service.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cacheService must be set before the task starts, because PlaylistCacheTask reads it
            // on its background thread.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The cache service is pointed at a shared cache data file and asked to preload this
            // screen's own cache file before the reconciliation task runs against it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio438784_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheHandle = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible, with statusVisible
     * holding the state for the next run; BlinkController decides when runs happen.
     */
    private BlinkController statusBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(statusVisible ? View.VISIBLE : View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every step below looks views up, so the content layout chosen through the
        // setContentView() override has to be in place once the base call returns.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio438784_activity_title);

        // The player controls live in a ViewStub that is inflated here; when no stub is found the
        // buttons are still looked up directly, so a layout that already contains them works too.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);

            // A null result hides the stub so it takes no space.
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The cached fields are null on a fresh instance; the lookups are kept null-safe because
        // layouts without these buttons are tolerated.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip remeasuring itself when rows change, which suits
        // the frequent notifyDataSetChanged calls from the receivers.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Only replaced while it still holds the -1 sentinel.
        if (stationId == -1) {
            stationId = StationNames.defaultId(this);
        }

        boolean restoringTrackInfo;
        // A saved item still being fetched also counts as restoring track info, so the playlist
        // load below uses a zero max age in that case too; the key names must match those written
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplying the saved title also caches the title view, so updatePlayerUi later keeps
            // this text unless it is the no_track placeholder.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // getIntExtra returns -1 when the extra is absent, matching the "no auto-play" sentinel.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPending = false;

        // When the playlist manager is not already loading, an expandable playlist is requested
        // from it and arrives later by broadcast, while a plain one is built synchronously from
        // the resource arrays and shown at once.
        if (!Audio438784_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpansion(this, R.array.Audio438784_track_types, R.array.Audio438784_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before
                // widening to long; 0 is passed instead while track info is shown or being
                // restored.
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // The key matches the one expandPlaylist uses, so playlists built either way carry
                // the same key.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio438784/playlist_863936_495624_438784";
                builder = builder.withResources(this,
                        R.array.Audio438784_track_files,
                        R.array.Audio438784_track_titles,
                        R.array.Audio438784_track_descriptions,
                        R.array.Audio438784_track_types);
                builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running, so no second one starts; its result comes through
            // PlaylistManagerReceiver. On a fresh start the flags are computed here, while on
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpansion(this, R.array.Audio438784_track_types, R.array.Audio438784_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the refresh progress indicator right away if the manager is mid-expansion, or
            // marks it to appear once the menu is created.
            if (Audio438784_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        // The rotation is read once at creation and stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar colour is known yet, so the icon tint comes from the toolbar theme
        // until onToolbarSwatchReady supplies a colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the fixed string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means none was extracted, so the player bar keeps its colour; the
     * foreground colour, or -1, is passed on for the icon tint.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(foregroundColor);
    }

    /**
     * -1 means "no colour given", so the tint is read from the toolbar theme; if that theme cannot
     * be resolved the previous normalIconColor stays. A real foreground of -1 (opaque white as an
     * ARGB int) takes the same theme path. Play, pause, previous, next and the time texts get the
     * normal tint, and the shuffle and repeat indicators get the derived active tint.
     */
    private void applyToolbarTheme(int normalColor) {
        if (normalColor == -1) {
            int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                normalColor = ThemeUtils.colorOf(ThemeUtils.themeFor(this, resId));
                normalIconColor = normalColor;
            }
        } else {
            normalIconColor = normalColor;
        }

        // activeIconColor starts equal to the normal tint and is only adjusted when the theme
        // resolves, so without a theme both indicators and buttons share one colour.
        activeIconColor = normalIconColor;
        int resId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            activeIconColor = ThemeUtils.adjustedColor(ThemeUtils.themeFor(this, resId), normalIconColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio438784_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the fixed "Audio" prefix, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The empty override keeps the base class's onUserLeaveHint from running on this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone types that setRingtoneWithPermission passes as
     * request codes, and each is mapped back to the matching RingtoneManager type; a denied or
     * cancelled request arrives with empty arrays and does nothing. The pending fields are cleared
     * after any code, including ones handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsWithPermission; its result code carries no meaning, so the permission is
     * checked again and a still-pending request moves on to the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            } else {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Negative positions, such as a stale adapter position, are ignored; the two analytics calls
     * discard their results.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The play button hands the local playlist to the service and starts its play action at the
     * playlist's current index, or 0 when there is no playlist, with player type 0. Pause and stop
     * only send the service's action when the service reference exists.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent;
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist the step goes through the service so audio
            // changes track; otherwise only the local cursor moves and the rows are redrawn to
            // show the new current item.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any other mode is treated as on and
            // switches to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
                case OFF:
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    break;
                case ONE_TRACK:
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    break;
                case ALL_TRACKS:
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    break;
            }
        }
    }

    /**
     * Each entry encodes its action in the group id and the track position in the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * The track-info entry needs a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 means the entry was not built with a track position, so it goes to the base
     * class. Every group listed in the switch ends by returning true, even when its action was
     * skipped, so the base class only sees unknown groups.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = false;
        Intent intent;

        switch (item.getGroupId()) {
            // Groups 1 to 3 reuse their group number as the pending ringtone type; without
            // write-settings access the user is first asked to grant it, and the request resumes
            // in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsWithPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsWithPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsWithPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    // The share text is the track description; an empty text falls back to
                    // "listening to" plus the station name.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.nameFor(this, stationId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Storing the item before showDialog(3) matters: onPrepareDialog reads
            // gettingTrackInfoItem to start the fetch task for the progress dialog.
            case 6:
                // Show the track info dialog for this item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads a cacheable local-source track and then plays it: a PendingIntent
            // wrapping the play intent, including how to reload this playlist from its JSON file,
            // is handed to the cache service or to a started DOWNLOAD action when the service is
            // unbound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && (audioItem.isCacheable() && !audioItem.source.isRemote())) {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching, and so replacing, one created for another track with an equal
                        // intent.
                        int requestCode = IdGenerator.nextId();
                        Playlist localPlaylist = playlist;
                        String title = audioItem.title;
                        Intent cacheIntent = new Intent("com.valnetia.lagunatalpopuler.audio.action.PLAY", null, this, AudioService.class);
                        cacheIntent.putExtra("com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", itemId);
                        cacheIntent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            cacheIntent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        cacheIntent.putExtra(
                                "com.valnetia.lagunatalpopuler.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio438784_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            cacheIntent.putExtra("com.valnetia.lagunatalpopuler.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio438784_PlaylistManager.createLoadIntent(this, "Audio438784_playlist.json");
                        cacheIntent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, requestCode, cacheIntent, 0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent saveIntent = new Intent("com.valnetia.lagunatalpopuler.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                saveIntent.putExtra("com.valnetia.lagunatalpopuler.extra.FROM_URI", audioItem.url);
                                saveIntent.putExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY", true);
                                saveIntent.putExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(saveIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without auto-play, directly through the bound cache service or
            // through a started DOWNLOAD intent with AUTOPLAY set to false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && (audioItem.isCacheable() && !audioItem.source.isRemote())) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                            return true;
                        } else {
                            Intent saveIntent = new Intent("com.valnetia.lagunatalpopuler.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            saveIntent.putExtra("com.valnetia.lagunatalpopuler.extra.FROM_URI", audioItem.url);
                            saveIntent.putExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY", false);
                            startService(saveIntent);
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the group falls through to the
            // final return.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop only when the service holds this playlist and the
            // item is playable, clearing the service's pending start first.
            case 16:
                if ((audioService != null && playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isPlayable(itemId))) {
                    audioService.startIndex = 0;
                    audioService.setPlayerStartPending(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if ((audioService != null && playlist != null) &&
                        (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isPlayable(itemId))) {
                    audioService.startIndex = 0;
                    audioService.setPlayerStartPending(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Group 18 restarts a track: if the service is playing this playlist it seeks to 0 and
            // the cached progress is reset; otherwise only the cached progress is reset, which
            // needs the cache service. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    if ((playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isPlayable(itemId))) {
                        audioService.startIndex = 0;
                        audioService.setPlayerStartPending(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        handled = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemId), 0);
                            handled = true;
                        }
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, through the bound cache service or through a
            // started DELETE intent when unbound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.url);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent("com.valnetia.lagunatalpopuler.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.valnetia.lagunatalpopuler.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The share item is always kept as an action icon when enabled, otherwise removed. The refresh
     * item is kept only while needRefresh holds, and a progress request recorded before the menu
     * existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareIcon = menu.findItem(R.id.share);
            if (shareIcon != null) {
                shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareIcon != null) {
                    shareIcon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareIcon.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshState();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Radio checks are recomputed each time the menu opens from the stored modes, so they follow
     * changes made by the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle cases leave handled false, so after changing the mode the item also goes to the
     * base class; the repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        String message = null;
        Intent intent;
        switch (itemId) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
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
            // With media in the service, the text is "listening to" plus the service's title
            // (unless empty or the no_track placeholder), then a space and the stream URL for
            // streams. Otherwise the local current item is described, and an empty result falls
            // back to the station name.
            case R.id.share:
                message = "";
                if (audioService != null && audioService.hasMedia()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.url;

                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getItem();
                    message = describeTrack(audioItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.nameFor(this, stationId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            // The list position and playback state are saved first, so the scroll position can be
            // restored when the expanded playlist arrives and refreshPlaylistView runs.
            case R.id.refresh:
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Only a toast is shown for this item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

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
     * Dialog 2 shows track details in an inflated view kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog shown while a fetch task runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int whichButton) {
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes dialog 3 so the next
                // showDialog(3) builds a fresh one; nothing happens if no task is stored.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Case 2 fills the detail dialog from the trackInfo fields, hiding each heading, divider and
     * text trio whose value is null or empty. Case 3 starts the fetch for gettingTrackInfoItem
     * each time the progress dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                String text;

                // Only filled while showingTrackInfo is set and the view exists; otherwise the
                // dialog keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    text = null;

                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        title.setText(text);
                    }

                    View divider;
                    TextView textView;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                        } else {
                            break;
                        }

                        // The saved scroll offset is applied in a posted runnable because the
                        // scroll view has no laid-out content height yet while the dialog is being
                        // prepared.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        } else {
                            break;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (gettingTrackInfoItem != null) {
                    // A remote item whose URL equals lastBadHtml skips the network fetch and shows
                    // empty info right away; any other remote URL gets a MetadataTask reporting to
                    // a metadata listener.
                    if (gettingTrackInfoItem.source.isRemote()) {
                        AudioItem item = gettingTrackInfoItem;
                        if (isNewBadHtml(item.url)) {
                            Audio438784_MetadataListener metadataListener =
                                new Audio438784_MetadataListener(this, gettingTrackInfoItem);

                            MetadataTask metadataTask = new MetadataTask(metadataListener);
                            trackInfoTask = metadataTask;

                            String metadataUrl = item.url;
                            metadataTask.execute(metadataUrl);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        AudioItem item = gettingTrackInfoItem;
                        Audio438784_StreamInfoListener streamInfoListener =
                            new Audio438784_StreamInfoListener(this, gettingTrackInfoItem);

                        // Local assets are opened through the AssetManager, prefixed with the
                        // playlist folder when one is set; for folder "music" and url "a.mp3" the
                        // path becomes "music/a.mp3".
                        if (gettingTrackInfoItem.isLocalAsset()) {
                            AssetMetadataTask streamInfoTask = new AssetMetadataTask(streamInfoListener);
                            trackInfoTask = streamInfoTask;

                            try {
                                String metadataUrl = item.url;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    metadataUrl = folder + '/' + metadataUrl;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(metadataUrl);
                                streamInfoTask.execute(afd);
                            } catch (IOException ex) {
                                // A missing asset clears the fetch state and posts an error
                                // runnable instead of showing info.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Audio438784_TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            // Any other local source is probed with a StreamInfoTask on the item
                            // URL.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            trackInfoTask = streamInfoTask;

                            streamInfoTask.execute(item.url);
                        }
                    }
                } else {
                    // Preparing the progress dialog without an item posts the "no track" runnable.
                    if (handler != null) {
                        handler.post(new Audio438784_NoTrackRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Called by the info listeners when a fetch ends; the task and item are cleared at once so a
     * later cancel finds nothing to cancel, and the dialog work is posted to the UI-thread
     * handler.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the details dialog is shown, so the
                    // two never appear together.
                    removeDialog(3);

                    String text;
                    String delimiter;
                    // With no info the details show only the item title and description; otherwise
                    // a non-empty stream title is appended after two line separators, and the
                    // trackInfoShoutcast text lists status, current over total listeners, peak,
                    // maximum and bitrate, one per line.
                    if (info == null || info == TrackInfo.empty()) {
                        text = "";
                        trackInfoTitle = item.title;
                    } else {
                        delimiter = System.getProperty("line.separator");

                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + delimiter + delimiter + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        text = getString(info.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                            delimiter +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.totalListeners) +
                            delimiter +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            delimiter +
                            getString(R.string.metadata_max_listeners, info.maxListeners) +
                            delimiter +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = text;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections,
                    // and the scroll offset is reset because this is new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes tint the icon with activeIconColor and reset its drawable;
     * SHUFFLE uses normalIconColor so the two states differ by tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The local playlist gets the new mode and is reshuffled when shuffling. The service's
     * playlist also gets the mode but is reshuffled only when there is no local playlist or its
     * items differ from ours. The mode is stored by enum name, which getShuffleMode parses back
     * with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist localPlaylist = null;
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }

        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            if (localPlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !localPlaylist.hasSameItems(playlist))) {
                localPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the active tint; ONE_TRACK swaps to the
     * repeat-one icon; ALL_TRACKS ends with the plain icon in the normal tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                        ThemeUtils.themeColor(this, R.attr.colorPrimary)
                );
                repeatIndicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The service receives the mode directly and the local playlist through its field; the name is
     * stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPlayerPreferences();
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
     * The same click listener serves both buttons, so callers tell OK from cancel by the which
     * argument; dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onButtonClick,
            DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onButtonClick)
                .setNegativeButton(android.R.string.cancel, onButtonClick)
                .setOnCancelListener(onCancel);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Before Android M the permission is granted at install, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);
    }

    /**
     * Records the request, then asks the user; OK opens the system write-settings screen for this
     * package with request code 50, handled in onActivityResult, while cancel or dismissal clears
     * the pending request.
     */
    private void requestWriteSettingsWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valnetia.lagunatalpopuler"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClick, onCancel);
    }

    /**
     * The ringtone type (1 to 3) doubles as the storage-permission request code so
     * onRequestPermissionsResult can tell which sound to set. Both permission-request branches
     * return early and keep the pending fields for that callback; only the already-granted path
     * sets the sound and clears them here.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is needed, a confirmation dialog comes first, and its OK button
                // requests the permission using pendingRingtoneType as the request code.
                final String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmDialogListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio438784.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener confirmDialogCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(message, confirmDialogListener, confirmDialogCancelListener);
                return;

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                return;
            }
        } else {
            // Maps type 1, 2 or 3 to the RingtoneManager constant; any other value sets nothing.
            switch (ringtoneType) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Empty or null messages are ignored; the single Toast instance is created on first use and
     * its text replaced afterwards.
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
     * Pause shows only while playing and the service holds this playlist; in every other case Play
     * shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show Pause instead of Play while this playlist is playing

        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Both time setters look up and cache their TextView on first use and skip silently when the
     * layout lacks it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The local cursor moves first; the adapter supplies the item, and without one or without the
     * service nothing is started. The play intent goes through startService so playback outlives
     * the binding, and when unbound the same intent is used to bind.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayerStartPending(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", position);

                startService(intent);
                // Clearing the cached title view lets updatePlayerUi and setTrackTitle look it up
                // again and take the new title.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Only tracks from a local source can become a sound, and the ringtone type also needs
     * telephony. The copy is done by SetRingtoneService, which receives the item, the playlist
     * folder and the RingtoneManager type; results arrive as broadcasts for SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {

        // If no SD card is present, complain
        String state = Environment.getExternalStorageState();
        // Any external-storage state other than mounted refuses the request with a toast naming
        // the sound type.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.source.isRemote()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.valnetia.lagunatalpopuler.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.valnetia.lagunatalpopuler.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * A title with extras becomes "title (artist, album, year)" with empty parts dropped, for
     * example title "Song", artist "A", year "1999" gives "Song (A, 1999)"; streams then get a
     * space and their URL. Without a title the URL is used, or an empty string. The result is
     * always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.url != null && item.url.length() > 0) {
                    title = item.url;
                } else {
                    title = text;
                }

            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeYear = year != null && year.length() > 0;

                if (includeArtist || includeAlbum || includeYear) {
                    title += " (";
                    if (includeArtist) {
                        title += artist;
                        if (includeAlbum) {
                            title += ", " + album;
                        }
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeAlbum) {
                        title += album;
                        if (includeYear) {
                            title += ", " + year;
                        }
                    } else if (includeYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            }

            text = title;
        }
        String message = getString(R.string.listening_to, text);

        return message;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under listIndex in the activity's own
     * preferences, where refreshPlaylistView reads it back; the playback state and current track
     * go next to it.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * A named file rather than getPreferences, so the stored shuffle and repeat modes are not tied
     * to this activity's class.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.valnetia.lagunatalpopuler.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * position. A pending auto-play track or refresh starts playing only when the service is
     * loaded or is paused on a different playlist, and the pending flag is cleared either way.
     */
    void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_audio438784);
            playlistView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isLoaded() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (refreshPending) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isLoaded() || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        refreshPending = false;
    }

    /**
     * The stored name wins and is parsed with valueOf, which throws on an unknown name; the
     * playlist, then the service, then OFF are consulted only when no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;

            } else if (audioService != null) {
                mode = audioService.getRepeatMode();

            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;

            } else if (audioService != null) {
                mode = audioService.getShuffleMode();

            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Copies the playback position and state of the service's current playlist
     * into the given playlist and hands it to the service.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Works only when both the service and the new playlist exist; otherwise the service keeps
        // what it has.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // When the service's playlist is not equal to our previous one but isSameAs the
                // new one, the playing position is carried over; a service playlist that is
                // neither returns early and is not replaced.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise the item is looked up in the new playlist by
                    // identity and then by URL, giving -1 when absent.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a playlist, so row states
                // show correctly before the next broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file that exists at the path
     * the service resolves.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Cancelling the fetch task stops it from calling back into a destroyed activity; the service
     * reference is dropped because onStop already unbound it.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Keys must match the reads in onCreate. The scroll offset is read live from the dialog view,
     * so it is current even if the user scrolled since the dialog was filled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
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
    protected void onPause() {
        super.onPause();

        // Saving here means the list position survives both leaving the screen and process death.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When the playlist is expandable, the manager's stored status decides what happens on return:
     * EXPANDED expands again, and SAVED reloads the saved playlist if it is under a day old
     * (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio438784_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Binds to the audio service with the START action and player type 0 unless a bind is already
     * pending or live, and binds the cache service, whose connection starts the cache
     * reconciliation task.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.valnetia.lagunatalpopuler.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Keeping bindService's result means a bind that failed is not unbound later in
            // onStop.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and set back to null in onStop; the null
        // checks keep a second onStart from registering a duplicate.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetia.lagunatalpopuler.broadcast.STATE_CHANGED");
            filter.addAction("com.valnetia.lagunatalpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.valnetia.lagunatalpopuler.broadcast.POSITION_CHANGED");
            filter.addAction("com.valnetia.lagunatalpopuler.broadcast.TRACK_CHANGED");
            filter.addAction("com.valnetia.lagunatalpopuler.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.valnetia.lagunatalpopuler.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the player from whatever state the service already has; if the bind has not
        // connected yet, the service connection redraws once it does.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds both services and unregisters all three receivers so nothing calls back while
     * stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio438784_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views makes the next start look them up again, and a null seekBar
        // also ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Looks up the seek bar each time and does nothing if the layout lacks one. When the service
     * is not playing this playlist, the player is reset to zeros and the no_track title and the
     * rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            String message = getString(R.string.no_track);
            setTrackTitle(message);

            stopStatusBlinking();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        // The seek bar range equals the track duration, so progress values are positions in the
        // same unit; a position of -1 means unknown and shows 0:00.
        if (audioService.hasMedia()) {
            seekBar.setMax(audioService.getDuration());

            // The service title replaces the shown text only when the title view is not cached, no
            // text was set, or the placeholder is showing, so a newer now-playing text from a
            // broadcast is kept.
            if (trackTitleView == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getTitle());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            int total = audioService.getDuration();
            setTotalTime(total != -1 ? TimeFormatter.format(total) :
                    "0:00");

            // The one-second progressUpdater loop starts only while playing and stops itself once
            // the service is no longer playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Set up an event handler so the position is updated when the
        // user moves the seek position

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only touch changes act; the service seeks only when it is playing this playlist, but
            // the time label follows the thumb in either case.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                if (fromTouch) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing, and stops when the service
     * reference or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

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
    };

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops the blinking and forces the time text visible, since a blink could have left it
     * hidden; nothing happens before the time view has been looked up.
     */
    void stopStatusBlinking() {
        if (statusBlinker != null && currentTimeView != null) {
            statusBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The playlist travels to the manager through its static setCurrentPlaylist, not through the
     * intent, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.action.SAVE", null,
                this, Audio438784_PlaylistManager.class);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", "Audio438784_playlist.json");
        Audio438784_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a fresh, empty playlist carrying the same key, type, modes and owner as
     * onCreate's, plus the resource array ids it expands from; SAVE_AFTER_EXPANDING asks it to
     * write the result to the JSON file. Progress shows until PLAYLIST_EXPANDED or an expand error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio438784_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio438784/playlist_863936_495624_438784";
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        Audio438784_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILES_RES_ID", R.array.Audio438784_track_files);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio438784_track_titles);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio438784_track_descriptions);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio438784_track_types);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", "Audio438784_playlist.json");
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshState();
    }

    /**
     * The manager compares the saved file's age with maxAgeMilliseconds and reports
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering an expansion.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.action.LOAD", null,
                this, Audio438784_PlaylistManager.class);
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME", "Audio438784_playlist.json");
        intent.putExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * False whenever either side is missing; otherwise the result of isSameAs on the two
     * playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * If the refresh item does not exist yet, progressWhenReady stays true and onCreateOptionsMenu
     * applies it once the menu is built.
     */
    void updateRefreshState() {
        progressWhenReady = true;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }

        int phoneType = telephonyManager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A null URL counts as not new, so no metadata fetch starts for it.
     */
    private boolean isNewBadHtml(String currentUrl) {
        return currentUrl != null && !currentUrl.equals(lastBadHtml);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.valnetia.lagunatalpopuler.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED adopt the manager's playlist,
     * NOT_LOADED starts an expansion, and ERROR stops the refresh progress only for expansion
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Whether the service plays the old playlist must be decided before the field is
                // replaced, since afterwards the comparison would be against the new one.
                boolean playingThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThisPlaylist = false;
                }

                // Also update control states based on user's preferences

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio438784_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The user's stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back right away through the manager.
                    savePlaylist();

                    // If the service was playing the old playlist, it is handed the new instance
                    // so both share one object.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    // A paused service on this playlist restarts the time blinking, as in the
                    // service connection.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (statusBlinker != null) {
                                statusBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, minus the save, since the expand
                // request already asked the manager to save; the refresh progress is then hidden.
                boolean playingThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playingThisPlaylist = false;
                }

                // Also update control states based on user's preferences

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio438784_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();

            } else if ("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action currently needed

            } else if ("com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name parsed with valueOf; a missing extra is
                // ignored, and only ERROR_EXPANDING ends the refresh progress.
                String status = intent.getStringExtra("com.valnetia.lagunatalpopuler.PlaylistManager.extra.STATUS");
                PlaylistStatus playlistStatus = status != null ?
                        PlaylistStatus.valueOf(status) :
                        null;
                if (playlistStatus != null) {
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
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
     * Updates the player from the audio service's broadcasts, ignoring all of them while the
     * service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts about other playlists
                return;
            }

            if ("com.valnetia.lagunatalpopuler.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.valnetia.lagunatalpopuler.extra.STATE");

                // The state extra is parsed with valueOf, so it must hold a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the seek bar and time, shows Play, stops blinking and blanks
                    // the title unless the placeholder is showing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopStatusBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws everything through updatePlayerUi, which also restarts the
                    // one-second progress loop.
                    case Playing:
                        // Refresh all player UI values
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopStatusBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (statusBlinker != null) {
                            statusBlinker.start();
                        }
                        break;

                    // Preparing already shows Pause so the button matches the coming playback, and
                    // resets position and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Update the list rows to show the new state

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.valnetia.lagunatalpopuler.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.valnetia.lagunatalpopuler.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.valnetia.lagunatalpopuler.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // An empty text shows the placeholder; a non-empty one arriving while the service
                // is stopped becomes blank unless the placeholder is showing.
                String nowPlaying = intent.getStringExtra("com.valnetia.lagunatalpopuler.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {

                            String resetText = getString(R.string.no_track);
                            if (statusText != null && !statusText.equals(resetText)) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.valnetia.lagunatalpopuler.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.valnetia.lagunatalpopuler.broadcast.ERROR".equals(intentAction)) {
                // TRACK_CHANGED needs no work here; an ERROR shows its message in the title slot
                // when one is present.
                String error = intent.getStringExtra("com.valnetia.lagunatalpopuler.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Runs on a background thread, reading the activity's playlist and service fields, to make
     * each cache entry match the files on disk and, when the audio service is bound, the live
     * playback state. onPostExecute redraws the rows only if something changed and the task was
     * not cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                // With keepCache off, every pinned or downloaded entry is reset regardless of
                // files on disk.
                boolean keepCache = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (audioService != null) {
                    boolean playPending = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as the
                    // current item so playPending is false and no row takes a live state.
                    AudioItem currentItem = playPending ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (cacheService.hasEntry(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);

                            // A pinned entry whose file is gone, or with keepCache off, is marked
                            // as not downloaded; an unpinned DOWNLOADED entry is re-marked
                            // downloaded if its file exists and set to NONE otherwise.
                            if (cacheItem.pinned) {
                                if (!(keepCache && hasCachedFile(cacheItem.fileName))) {
                                    // The pinned file is gone
                                    cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCache && hasCachedFile(cacheItem.fileName)) {
                                    cacheService.setDownloaded(url, true);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // status comes from the cache item read before the updates above, so
                            // those changes do not affect this step.
                            CacheItem.CacheState status = cacheItem.state;
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                // Restart queued downloads
                                if (item.isCacheable() && !item.source.isRemote()) {
                                    // With auto-download on, queued downloads restart for
                                    // cacheable items with a local source.
                                    cacheService.downloadFile(item.url);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    (!playPending || !isCurrentItem)) {
                                // Only the current item can still be playing or streaming
                                cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                // Only the service's current item can still be playing or
                                // streaming; any other entry in those states becomes STOPPED.
                                changed = true;
                            }
                        }

                        // Only the current item of a playlist the service is playing gets a live
                        // state: STREAMING or PLAYING while playing, PAUSED while paused, and
                        // nothing otherwise.
                        if (!playPending || !isCurrentItem) {
                            continue;
                        }

                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                        } else if (audioService.isPaused()) {
                            cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                } else {
                    // Without the audio service only the on-disk checks run, since there is no
                    // playback state to reflect.
                    int size = playlist.size();

                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.url;

                        if (cacheService.hasEntry(url)) {
                            CacheItem cacheItem = cacheService.getCacheItem(url);

                            if (cacheItem.pinned) {
                                if (!(keepCache && hasCachedFile(cacheItem.fileName))) {
                                    cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCache && hasCachedFile(cacheItem.fileName)) {
                                    cacheService.setDownloaded(url, true);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task leaves the rows alone, since onStop may already have detached the
            // services.
            if (isCancelled()) {
                return;
            }

            boolean modified = result;

            if (modified && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
