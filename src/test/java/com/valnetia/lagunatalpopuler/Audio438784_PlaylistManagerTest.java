package com.valnetia.lagunatalpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio438784_PlaylistManager started with its intents, as the screen and the audio service start it. */
@RunWith(RobolectricTestRunner.class)
public class Audio438784_PlaylistManagerTest {

	private static final String KEY = "Audio438784/playlist_863936_495624_438784";
	private static final String FILE = "Audio438784_playlist.json";
	private static final String PREFIX = "com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.";
	private static final String EXTRA = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.";

	private final Application application = RuntimeEnvironment.getApplication();
	private final StartedServices services = new StartedServices();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	@Before
	public void setUp() {
		Audio438784_PlaylistManager.setCurrentPlaylist(null);
		IntentFilter filter = new IntentFilter();
		for(String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
		services.destroy();
	}

	private Playlist screenPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(application);
		builder.key = KEY;
		return builder.withResources(application, R.array.Audio438784_track_files, R.array.Audio438784_track_titles,
				R.array.Audio438784_track_descriptions, R.array.Audio438784_track_types).build();
	}

	private Intent intent(String action, String fileName) {
		Intent intent = new Intent(PREFIX + "action." + action, null, application, Audio438784_PlaylistManager.class);
		if(fileName != null) {
			intent.putExtra(EXTRA + "FILENAME", fileName);
		}
		return intent;
	}

	private Intent run(Intent intent) {
		int before = broadcasts.size();
		application.startService(intent);
		services.runUntil(() -> broadcasts.size() > before);
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static String event(Intent broadcast) {
		return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
	}

	private Intent expandIntent(int files, int titles, int descriptions, int types) {
		Intent expand = intent("EXPAND", FILE);
		expand.putExtra(EXTRA + "FILES_RES_ID", files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return expand;
	}

	@Test
	public void loadOfASavedPlaylistReachesTheWaitingAudioService() throws IOException {
		Playlist saved = screenPlaylist();
		new Playlist.PlaylistLoader(saved).saveToFile(application, FILE);

		// the audio service is asked to play a track of a playlist it does not hold
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		Intent play = new Intent("com.valnetia.lagunatalpopuler.audio.action.PLAY", null, application, AudioService.class);
		play.putExtra("com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", 1);
		play.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYLIST_ID", KEY);
		play.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(application, 1,
				Audio438784_PlaylistManager.createLoadIntent(application, FILE), PendingIntent.FLAG_IMMUTABLE));
		audio.withIntent(play).startCommand(0, 1);
		services.runUntil(() -> audio.get().isPlaying());

		Intent loaded = broadcasts.get(0);
		assertEquals("PLAYLIST_LOADED", event(loaded));
		assertEquals(FILE, loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(KEY, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio438784_PlaylistManager.readStatus(application));
		assertTrue(Audio438784_PlaylistManager.getCurrentPlaylist().isEqualTo(saved));
		assertEquals("track2.wav", audio.get().getCurrentItem().url);
		audio.destroy();
	}

	@Test
	public void loadReportsMissingStaleAndUnnamedFiles() throws IOException, InterruptedException {
		Intent missing = run(intent("LOAD", "missing.json"));
		assertEquals("PLAYLIST_NOT_LOADED", event(missing));
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		new Playlist.PlaylistLoader(screenPlaylist()).saveToFile(application, FILE);
		Thread.sleep(20);
		Intent stale = intent("LOAD", FILE);
		stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		assertEquals("STALE", run(stale).getStringExtra(EXTRA + "STATUS"));
		assertNull(Audio438784_PlaylistManager.getCurrentPlaylist());

		Intent unnamed = run(intent("LOAD", ""));
		assertEquals("ERROR", event(unnamed));
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandTurnsEntriesIntoTracksAndSaves() throws IOException {
		Playlist.PlaylistBuilder unexpanded = new Playlist.PlaylistBuilder(application);
		unexpanded.key = KEY;
		Audio438784_PlaylistManager.setCurrentPlaylist(unexpanded.build());
		application.startService(expandIntent(R.array.Audio438784_track_files, R.array.Audio438784_track_titles,
				R.array.Audio438784_track_descriptions, R.array.Audio438784_track_types));
		services.runUntil(() -> broadcasts.size() == 2);

		assertEquals("PLAYLIST_EXPANDED", event(broadcasts.get(0)));
		assertEquals(KEY, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("PLAYLIST_SAVED", event(broadcasts.get(1)));
		assertEquals(PlaylistStatus.SAVED, Audio438784_PlaylistManager.readStatus(application));
		Playlist expanded = Audio438784_PlaylistManager.getCurrentPlaylist();
		assertEquals(6, expanded.size());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.loadFile(application, FILE);
		assertTrue(loader.buildPlaylist(application).isEqualTo(expanded));

		Audio438784_PlaylistManager.setCurrentPlaylist(null);
		Intent failed = run(expandIntent(R.array.Audio438784_track_files, R.array.Audio438784_track_titles,
				R.array.Audio438784_track_descriptions, R.array.Audio438784_track_types));
		assertEquals("ERROR", event(failed));
		assertEquals("ERROR_EXPANDING", failed.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		Audio438784_PlaylistManager.setCurrentPlaylist(screenPlaylist());
		Intent saved = run(intent("SAVE", FILE));
		assertEquals("PLAYLIST_SAVED", event(saved));
		assertEquals(FILE, saved.getStringExtra(EXTRA + "FILENAME"));
		assertTrue(application.getFileStreamPath(FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio438784_PlaylistManager.readStatus(application));

		Audio438784_PlaylistManager.setCurrentPlaylist(null);
		Intent nothing = run(intent("SAVE", FILE));
		assertEquals("ERROR", event(nothing));
		assertEquals("ERROR_SAVING", nothing.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsARunningExpansionAndLaterLoads() throws IOException {
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18423), 0);
		server.createContext("/slow.m3u", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write("#EXTM3U\n".getBytes("UTF-8"));
				out.flush();
				requested.countDown();
				release.await(10, TimeUnit.SECONDS);
				out.write("one.mp3\n".getBytes("UTF-8"));
			}
			catch(InterruptedException exception) {
				throw new IOException(exception);
			}
		});
		server.start();
		try {
			Audio438784_PlaylistManager.setCurrentPlaylist(screenPlaylist());
			application.startService(expandIntent(R.array.test_slow_files, R.array.test_slow_titles,
					R.array.test_slow_descriptions, R.array.test_slow_types));
			services.runUntil(() -> requested.getCount() == 0);
			// the status another component reads while the manager works
			assertEquals(PlaylistStatus.EXPANDING, Audio438784_PlaylistManager.readStatus(application));
			assertTrue(Audio438784_PlaylistManager.isExpanding(application));
			assertTrue(Audio438784_PlaylistManager.isLoading(application));
			assertTrue(Audio438784_PlaylistManager.isSaving(application));

			application.startService(intent("CANCEL", null));
			services.startPending();
			release.countDown();
			services.runUntil(() -> broadcasts.size() == 1);
			assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
			assertFalse(Audio438784_PlaylistManager.isLoading(application));

			new Playlist.PlaylistLoader(screenPlaylist()).saveToFile(application, FILE);
			assertEquals("CANCELLED_LOADING", run(intent("LOAD", FILE)).getStringExtra(EXTRA + "STATUS"));
		}
		finally {
			release.countDown();
			server.stop(0);
		}
	}
}
