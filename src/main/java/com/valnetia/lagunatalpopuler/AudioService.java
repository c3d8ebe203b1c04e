/*
 * Plays one playlist's tracks through a single reused MediaPlayer, driven by start commands and
 * reporting state, title, position, track changes and errors as local broadcasts. A PLAY for a
 * playlist it does not hold records a pending start and fires the request's load intent. The
 * static onPlaylistLoaded and onPlaylistExpanded post to the main-thread handler, where
 * takePendingPlaylist installs the matching playlist and plays. playCurrent resets the player and
 * prepares it asynchronously, onPrepared starts playback and goes foreground, and onCompletion
 * advances or stops. setState copies every state change into the held playlist, and prepared
 * guards the player calls that need a prepared MediaPlayer.
 */
package com.valnetia.lagunatalpopuler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer, in the foreground while it plays. Screens
 * bind it to read its state and send it the actions of get*Action(); it reports through local
 * broadcasts. A PLAY request for a playlist it does not hold asks for that playlist through the
 * request's PLAYLIST_LOAD_INTENT and plays once a playlist manager hands it over.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Moves Stopped to Preparing in playCurrent, to Playing in onPrepared, and between Playing and
	 * Paused on PAUSE or resume; fail and stop return it to Stopped.
	 */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PACKAGE_NAME = AudioService.class.getPackage().getName();
	/**
	 * For example, ACTION_PLAY is "<package>.audio.action.PLAY".
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".audio.action.";
	static final String ACTION_START = ACTION_PREFIX + "START";
	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	private static final String EXTRA_PREFIX = PACKAGE_NAME + ".extra.";
	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
	private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";
	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String CHANNEL_ID = "audio_player";

	// the running service, for the playlist managers' static calls
	private static volatile AudioService instance;

	/** The track to play once the playlist of a pending start arrives. */
	public int startIndex;
	/**
	 * Set by a PLAY for a playlist not held; cleared by playCurrent or by a cancelled load intent.
	 * takePendingPlaylist acts only while it is true.
	 */
	private boolean playerStartPending;
	/**
	 * The id that takePendingPlaylist matches against arriving playlists.
	 */
	private String pendingPlaylistId;
	private Playlist playlist;
	private MediaPlayer player;
	// the track that the player holds
	private AudioItem playerItem;
	/**
	 * True from onPrepared until the next reset in playCurrent, fail or stop; getDuration,
	 * getPosition and seekTo need a prepared MediaPlayer.
	 */
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Built in onCreate on the main thread, so work posted by the static callbacks runs there with
	 * the player callbacks.
	 */
	private Handler handler;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		// Published after the handler exists, so a static callback never finds a service without
		// one.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared before the player is released, so later static callbacks find no service.
		instance = null;
		if(player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no branch and only returns START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if(ACTION_PLAY.equals(action)) {
			// -1 when absent, which play takes as the current track or the first.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A request without a playlist id, or one for the held playlist, plays at once; any
			// other waits for its playlist.
			if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				startIndex = index;
				pendingPlaylistId = playlistId;
				playerStartPending = true;
				String title = intent.getStringExtra(EXTRA_TITLE);
				if(title != null) {
					// The title is broadcast at once, so screens can show it while the playlist
					// loads.
					sendNowPlaying(title);
				}
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if(loadIntent != null) {
					try {
						loadIntent.send();
					}
					catch(PendingIntent.CanceledException exception) {
						// A cancelled load intent will load nothing, so no start is left waiting.
						playerStartPending = false;
					}
				}
			}
			else {
				play(index);
			}
		}
		else if(ACTION_PAUSE.equals(action)) {
			// PAUSE has an effect only while Playing. stopForeground(false) drops foreground
			// status but keeps the notification.
			if(state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
				stopForeground(false);
			}
		}
		else if(ACTION_STOP.equals(action)) {
			stop();
		}
		else if(ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
			// Moves the cursor and prepares the new track from its start, even when paused or
			// stopped.
			if(playlist != null && playlist.size() > 0) {
				if(ACTION_PREVIOUS.equals(action)) {
					playlist.previous();
				}
				else {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
				}
				playCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the track at index; -1 means the current one, or the first. The paused current track
	 * resumes if the player holds it.
	 */
	private void play(int index) {
		if(playlist == null || playlist.size() == 0) {
			return;
		}
		if(index < 0) {
			// For example, a current index of -1 gives 0, and 3 gives 3.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// Resumes only the paused track that the player still holds. For example, paused at 2,
		// PLAY 2 resumes, but PLAY 4 prepares track 4.
		if(state == PlaybackState.Paused && index == playlist.getCurrentIndex()
				&& AudioItem.areSame(playlist.getItem(index), playerItem)) {
			player.start();
			setState(PlaybackState.Playing);
			startForeground();
		}
		else if(playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			playCurrent();
		}
	}

	private void playCurrent() {
		// Callers first set a valid current index, since item is dereferenced below.
		AudioItem item = playlist.getItem();
		// Recorded for play's resume check.
		playerItem = item;
		// Cleared so that a playlist arriving later does not replace this choice.
		playerStartPending = false;
		if(player == null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		else {
			// reset returns the reused player to idle, where setDataSource is accepted.
			player.reset();
		}
		prepared = false;
		setState(PlaybackState.Preparing);
		send(new Intent(BROADCAST_TRACK_CHANGED));
		sendNowPlaying(item.title);
		try {
			if(item.isLocalAsset()) {
				String folder = playlist.folder;
				// Bundled tracks are opened under the playlist's folder: folder "Folder" and url
				// "a.mp3" open "Folder/a.mp3", and an empty folder opens the url as it stands.
				try(AssetFileDescriptor asset = getAssets().openFd(folder.length() > 0 ? folder + '/' + item.url : item.url)) {
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
			}
			else {
				player.setDataSource(item.url);
			}
			// Returns at once; onPrepared or onError follows.
			player.prepareAsync();
		}
		catch(IOException exception) {
			fail(item);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Set before start, so duration and position queries work from here on.
		prepared = true;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		sendPosition(mediaPlayer.getCurrentPosition());
		startForeground();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// advance is false at the end of the order with repeat OFF, or for an empty playlist, and
		// playback then stops. With ONE_TRACK it returns true without moving, so the same track is
		// prepared again.
		if(playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			playCurrent();
		}
		else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(getCurrentItem());
		// Returning true marks the error handled, so the MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Unlike stop, it leaves the service running and keeps the reset player for reuse.
	 */
	private void fail(AudioItem item) {
		prepared = false;
		player.reset();
		stopForeground(true);
		setState(PlaybackState.Stopped);
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, item != null ? item.title : ""));
		send(intent);
	}

	/**
	 * reset rather than release keeps the player for a later play. stopSelf ends the started
	 * service, which still lives while screens are bound to it.
	 */
	private void stop() {
		if(player != null) {
			player.reset();
		}
		prepared = false;
		stopForeground(true);
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/**
	 * Needs a held playlist, whose name it reads.
	 */
	private void startForeground() {
		AudioItem item = getCurrentItem();
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(item != null ? item.title : "")
				.setContentText(playlist.name)
				.setOngoing(true)
				.setShowWhen(false);
		if(playlist.ownerName != null) {
			// Tapping the notification opens the playlist's owner activity with fromNotification
			// set. FLAG_UPDATE_CURRENT replaces the extras of an earlier pending intent with
			// request code 0.
			Intent open = new Intent().setClassName(this, playlist.ownerName).putExtra("fromNotification", true);
			notification.setContentIntent(PendingIntent.getActivity(this, 0, open,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// The same id each time, so the notification is updated rather than duplicated.
		startForeground(R.id.audio_player_notification, notification.build());
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if(playlist != null) {
			// Code that holds the playlist can read the state without binding.
			playlist.playbackState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		send(intent);
	}

	private void sendNowPlaying(String text) {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		send(intent);
	}

	private void sendPosition(int position) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, position);
		send(intent);
	}

	private void send(Intent intent) {
		// Every receiving filter must list CATEGORY_DEFAULT for the intent to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** A playlist manager loaded a playlist: it is played if a start waits for it. */
	static void onPlaylistLoaded(final Playlist loaded) {
		// The volatile field is read once, so the check and the post use the same service.
		final AudioService service = instance;
		if(service != null && loaded != null) {
			// Posted so that takePendingPlaylist runs on the main thread, whichever thread the
			// manager calls from.
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePendingPlaylist(loaded);
				}
			});
		}
	}

	/**
	 * A playlist manager expanded a playlist: it replaces the held playlist of the same id, at the
	 * same track, or is played if a start waits for it.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = instance;
		if(service != null && expanded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					Playlist held = service.playlist;
					// An expanded playlist first serves a pending start. Otherwise it replaces a
					// held playlist of the same id without touching the player, and keeps the
					// cursor by URL: a current url found at index 5 gives 5, and one not found
					// gives -1.
					if(!service.takePendingPlaylist(expanded) && held != null && held.isSameAs(expanded)) {
						AudioItem current = held.getItem();
						if(current != null) {
							expanded.setCurrentIndex(expanded.indexOfUrl(current.url));
						}
						expanded.playbackState = service.state;
						service.playlist = expanded;
					}
				}
			});
		}
	}

	private boolean takePendingPlaylist(Playlist arrived) {
		// Returns false for another id or when no start waits, leaving everything unchanged.
		if(!playerStartPending || !arrived.id.equals(pendingPlaylistId)) {
			return false;
		}
		playlist = arrived;
		// A startIndex of -1 plays the current track, or the first.
		play(startIndex);
		return true;
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Swaps the playlist without stopping the player or clearing a pending start.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Whether a PLAY for a playlist not yet held still waits for it. */
	public void setPlayerStartPending(boolean pending) {
		playerStartPending = pending;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Ignored until a track is prepared; the position in milliseconds is broadcast at once.
	 */
	public void seekTo(int position) {
		if(prepared) {
			player.seekTo(position);
			sendPosition(position);
		}
	}

	/** A track is ready in the player: playing or paused. */
	public boolean hasMedia() {
		return prepared;
	}

	/** The current track's title, or the no-track text when stopped. */
	public String getTitle() {
		AudioItem item = getCurrentItem();
		// When Stopped, this gives the no-track text even if a current item exists.
		return item != null && state != PlaybackState.Stopped ? item.title : getString(R.string.no_track);
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getItem() : null;
	}

	/** Idle, ready to play. */
	public boolean isLoaded() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/** Playing a track that comes over the network. */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// True only while Playing, so a paused stream gives false.
		return isPlaying() && item != null && !item.isLocalAsset();
	}

	/** In milliseconds; -1 without media. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** In milliseconds; -1 without media. */
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// These defaults apply while no playlist is held.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
