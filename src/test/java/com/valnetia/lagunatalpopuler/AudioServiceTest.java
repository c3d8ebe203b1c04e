/*
 * Tests AudioService by sending it the intents a client would send and checking both its getters
 * and the local broadcasts it emits. setUp registers a receiver that records each matching
 * broadcast in arrival order, creates the service and reaches it through the binder returned from
 * onBind. Each test then sets a playlist, sends actions through send(), and advances the main
 * looper's clock with idle() so the shadowed player's 100 ms preparation and 3 s tracks run their
 * course. states() and last() read back what was recorded. tearDown unregisters the receiver and
 * destroys the service, so nothing carries over into the next test.
 */
package com.valnetia.lagunatalpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService bound and sent its actions; ShadowMediaPlayer stands in for the decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Key of the playlist built from the Audio438784 arrays. The autoplay test sends it as the
	 * playlist id the service must wait for.
	 */
	private static final String KEY = "Audio438784/playlist_863936_495624_438784";

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Receives intents in delivery order; states() and last() both depend on that order.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() {
		// every source lasts 3 s and takes 100 ms to prepare
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
		// Only these five actions are recorded; last() for any other event returns null.
		IntentFilter filter = new IntentFilter();
		for(String event : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.valnetia.lagunatalpopuler.broadcast." + event);
		}
		// An intent carrying the default category matches only a filter that lists that category,
		// while an intent with no categories matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);

		// The same intent is used to create the service and to bind to it.
		Intent bind = new Intent("com.valnetia.lagunatalpopuler.audio.action.START", null, application, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, bind).create();
		// The tests call methods on the object handed out through the binder's reference, as a
		// bound client of the service would.
		service = (AudioService)((ServiceBinder<?>)controller.get().onBind(bind)).serviceReference.get();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
		controller.destroy();
	}

	private Playlist playlist(String key) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(application);
		builder.key = key;
		builder.ownerName = "com.valnetia.lagunatalpopuler.Audio438784";
		return builder.withResources(application, R.array.Audio438784_track_files, R.array.Audio438784_track_titles,
				R.array.Audio438784_track_descriptions, R.array.Audio438784_track_types).build();
	}

	/**
	 * A trackIndex below zero leaves out the TRACK_INDEX extra, which is how the pause, next,
	 * previous and stop commands are sent.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, application, AudioService.class);
		if(trackIndex >= 0) {
			intent.putExtra("com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", trackIndex);
		}
		// Flags 0 and start id 1. The idle(0) after it runs work already posted at the current
		// time, so broadcasts the command queues are recorded before the test asserts.
		controller.withIntent(intent).startCommand(0, 1);
		idle(0);
	}

	/**
	 * Advances the paused main looper's clock by millis and runs every task that falls due within
	 * it. For example, idle(200) covers the 100 ms preparation that setUp gives every source.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * The STATE extra of each STATE_CHANGED broadcast, oldest first, such as [Preparing, Playing].
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for(Intent intent : broadcasts) {
			if(intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra("com.valnetia.lagunatalpopuler.extra.STATE"));
			}
		}
		return states;
	}

	/**
	 * Returns the latest broadcast for event, or null if none was recorded. Matching "." plus
	 * event requires the whole last segment of the action to match.
	 */
	private Intent last(String event) {
		Intent found = null;
		for(Intent intent : broadcasts) {
			if(intent.getAction().endsWith("." + event)) {
				found = intent;
			}
		}
		return found;
	}

	/**
	 * Track index 1 is the second entry, "Bundled track two" in track2.wav. The state is Preparing
	 * straight after the command, and Playing once 200 ms covers the 100 ms preparation.
	 */
	@Test
	public void playTrackIndexPlaysThatTrackInTheForeground() {
		service.setPlaylist(playlist(KEY));
		send(service.getPlayAction(), 1);
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		idle(200);

		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Bundled track two", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.valnetia.lagunatalpopuler.extra.NOW_PLAYING_TEXT"));
		assertNotNull(last("POSITION_CHANGED"));
		assertNotNull(last("TRACK_CHANGED"));
		assertTrue(service.isPlaying());
		assertTrue(service.hasMedia());
		assertFalse(service.isStreaming());
		assertEquals("Bundled track two", service.getTitle());
		assertEquals("track2.wav", service.getCurrentItem().url);
		assertEquals(3000, service.getDuration());
		// Playback runs as a foreground service under the player notification id.
		assertEquals(R.id.audio_player_notification, shadowOf(controller.get()).getLastForegroundNotificationId());
		assertFalse(shadowOf(controller.get()).isForegroundStopped());
	}

	/**
	 * After the first 200 ms the first track is playing, so the pause and resume checks act on it.
	 */
	@Test
	public void controlsPauseResumeSkipSeekAndStop() {
		service.setPlaylist(playlist(KEY));
		send(service.getPlayAction(), 0);
		idle(200);

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Playing track 0 while paused on track 0 is expected to report isPlaying with no idle at
		// all, so no new preparation happens.
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());

		// Next and previous each load a new source, so each waits 200 ms for its preparation.
		send(service.getNextAction(), -1);
		idle(200);
		assertEquals("track2.wav", service.getCurrentItem().url);
		send(service.getPreviousAction(), -1);
		idle(200);
		assertEquals("track1.wav", service.getCurrentItem().url);

		service.seekTo(1000);
		idle(0);
		// The broadcast carries the requested position, 1000. The service's own position may have
		// moved on past it, hence the >= check.
		assertEquals(1000, last("POSITION_CHANGED").getIntExtra("com.valnetia.lagunatalpopuler.extra.SEEK_POSITION", -1));
		assertTrue(service.getPosition() >= 1000);

		// After stop the playlist stays loaded, but there is no media: the position is -1 and the
		// title falls back to the no_track string.
		send(service.getStopAction(), -1);
		assertTrue(service.isLoaded());
		assertFalse(service.hasMedia());
		assertEquals(-1, service.getPosition());
		assertEquals(application.getString(R.string.no_track), service.getTitle());
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	@Test
	public void finishedTrackAdvancesPerRepeatMode() {
		Playlist playlist = playlist(KEY);
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 0);
		// 200 ms for preparation plus the 3000 ms length ends track 0, and with the default mode
		// the cursor moves to 1.
		idle(200);
		idle(3000);
		assertEquals(1, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// Under ONE_TRACK the end of track 1 replays it: the index stays 1 and playback continues.
		idle(3200);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Index 4 is the last of the five tracks, so under OFF its end leaves the service Stopped.
		send(service.getPlayAction(), 4);
		idle(200);
		idle(3000);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void sourceThatFailsEndsInErrorAndStopped() {
		Playlist playlist = playlist(KEY);
		// Preparing track 3's URL throws, so playing it fails without any clock advance.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUrl(3)), new IOException("unreachable"));
		service.setPlaylist(playlist);
		send(service.getPlayAction(), 3);

		// The message is formatted with the failing track's title, "Remote track".
		assertEquals(application.getString(R.string.unable_to_play_track, "Remote track"),
				last("ERROR").getStringExtra("com.valnetia.lagunatalpopuler.extra.ERROR_MESSAGE"));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		// Stopped is the last state reported, after the error.
		assertEquals("Stopped", states().get(states().size() - 1));
	}

	@Test
	public void autoplayForAnotherPlaylistWaitsForItsLoad() {
		// The service holds a different playlist from the one the play intent names.
		service.setPlaylist(playlist("Audio438794/playlist"));
		Intent play = new Intent(service.getPlayAction(), null, application, AudioService.class);
		play.putExtra("com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", 3);
		play.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYLIST_ID", KEY);
		play.putExtra("com.valnetia.lagunatalpopuler.extra.TITLE", "Remote track");
		play.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getBroadcast(application, 0, new Intent("test.LOAD_PLAYLIST"), PendingIntent.FLAG_IMMUTABLE));
		// Because the PLAYLIST_ID is not the held key, the service sends the load PendingIntent
		// instead of playing, and stays Stopped.
		controller.withIntent(play).startCommand(0, 1);
		idle(0);

		assertEquals("test.LOAD_PLAYLIST", shadowOf(application).getBroadcastIntents().get(0).getAction());
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());

		Playlist loaded = playlist(KEY);
		// Handing over the loaded playlist through the static callback resumes the pending
		// request: track 3 plays, streaming, under the title sent in the intent.
		AudioService.onPlaylistLoaded(loaded);
		idle(200);
		assertSame(loaded, service.getPlaylist());
		assertTrue(service.isPlaying());
		assertEquals("Remote track", service.getTitle());
		assertTrue(service.isStreaming());

		// an expanded version of the held playlist replaces it, at the same track
		Playlist expanded = new Playlist.PlaylistBuilder(KEY, null).addTracks(
				new String[] {"track1.wav", loaded.getUrl(3)}, new String[] {"One", "Remote track"},
				new String[] {"", ""}, new String[] {"asset", "file"}).build();
		AudioService.onPlaylistExpanded(expanded);
		idle(0);
		assertSame(expanded, service.getPlaylist());
		assertEquals(1, expanded.getCurrentIndex());
		assertNull(last("ERROR"));
	}
}
