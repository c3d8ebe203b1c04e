/*
 * Runs the same tests once for each screen's playlist-manager service, with each screen described
 * by a Manager that bundles its service class, resource arrays and static accessors as method
 * references. Tests start the manager with LOAD, SAVE, EXPAND or CANCEL intents built by intent()
 * and expandIntent(). StartedServices runs the started services until the expected broadcasts are
 * recorded. The tests then check each broadcast's event and extras, the status readStatus reports
 * and the manager's static current playlist. That playlist outlives a single test, so setUp clears
 * it first. Two tests also create an AudioService to check that the manager hands it the playlist
 * before broadcasting.
 */
package com.valnetia.lagunatalpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each screen's playlist manager started with its intents, as the screen and the audio service start it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extra names share this prefix for every screen, whereas action and broadcast names include
	 * the screen, as prefix shows.
	 */
	private static final String EXTRA = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.";

	/** A screen's manager: its statics, and the screen's track arrays. */
	static final class Manager {
		/**
		 * Screen name such as "Audio438784", from which the constructor derives the key, file name
		 * and action prefix.
		 */
		final String screen;
		final Class<? extends Service> service;
		/**
		 * Resource ids in the order files, titles, descriptions, types; screenPlaylist and
		 * expandIntent index it that way.
		 */
		final int[] arrays;
		final Function<ContextWrapper, PlaylistStatus> readStatus;
		/**
		 * For Audio438794 this slot and isSaving hold isLoadingOrExpanding and
		 * isSavingOrExpanding, so the cancel test's checks during an expansion apply to all four
		 * screens.
		 */
		final Predicate<ContextWrapper> isLoading;
		final Predicate<ContextWrapper> isExpanding;
		final Predicate<ContextWrapper> isSaving;
		final Consumer<Playlist> setCurrentPlaylist;
		final Supplier<Playlist> getCurrentPlaylist;
		final BiFunction<Context, String, Intent> createLoadIntent;

		Manager(String screen, Class<? extends Service> service, int[] arrays, Function<ContextWrapper, PlaylistStatus> readStatus,
				Predicate<ContextWrapper> isLoading, Predicate<ContextWrapper> isExpanding, Predicate<ContextWrapper> isSaving,
				Consumer<Playlist> setCurrentPlaylist, Supplier<Playlist> getCurrentPlaylist,
				BiFunction<Context, String, Intent> createLoadIntent) {
			this.screen = screen;
			this.service = service;
			this.arrays = arrays;
			this.readStatus = readStatus;
			this.isLoading = isLoading;
			this.isExpanding = isExpanding;
			this.isSaving = isSaving;
			this.setCurrentPlaylist = setCurrentPlaylist;
			this.getCurrentPlaylist = getCurrentPlaylist;
			this.createLoadIntent = createLoadIntent;
		}

		/**
		 * This value names each run through the "{0}" pattern in managers().
		 */
		@Override
		public String toString() {
			return service.getSimpleName();
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		return Arrays.asList(new Object[][] {
				{new Manager("Audio438784", Audio438784_PlaylistManager.class, new int[] {R.array.Audio438784_track_files,
						R.array.Audio438784_track_titles, R.array.Audio438784_track_descriptions, R.array.Audio438784_track_types},
						Audio438784_PlaylistManager::readStatus, Audio438784_PlaylistManager::isLoading,
						Audio438784_PlaylistManager::isExpanding, Audio438784_PlaylistManager::isSaving,
						Audio438784_PlaylistManager::setCurrentPlaylist, Audio438784_PlaylistManager::getCurrentPlaylist,
						Audio438784_PlaylistManager::createLoadIntent)},
				{new Manager("Audio438794", Audio438794_PlaylistManager.class, new int[] {R.array.Audio438794_track_files,
						R.array.Audio438794_track_titles, R.array.Audio438794_track_descriptions, R.array.Audio438794_track_types},
						Audio438794_PlaylistManager::readStatus, Audio438794_PlaylistManager::isLoadingOrExpanding,
						Audio438794_PlaylistManager::isExpanding, Audio438794_PlaylistManager::isSavingOrExpanding,
						Audio438794_PlaylistManager::setCurrentPlaylist, Audio438794_PlaylistManager::getCurrentPlaylist,
						Audio438794_PlaylistManager::createLoadIntent)},
				{new Manager("Audio438795", Audio438795_PlaylistManager.class, new int[] {R.array.Audio438795_track_files,
						R.array.Audio438795_track_titles, R.array.Audio438795_track_descriptions, R.array.Audio438795_track_types},
						Audio438795_PlaylistManager::readStatus, Audio438795_PlaylistManager::isLoading,
						Audio438795_PlaylistManager::isExpanding, Audio438795_PlaylistManager::isSaving,
						Audio438795_PlaylistManager::setCurrentPlaylist, Audio438795_PlaylistManager::getCurrentPlaylist,
						Audio438795_PlaylistManager::createLoadIntent)},
				{new Manager("Audio438798", Audio438798_PlaylistManager.class, new int[] {R.array.Audio438798_track_files,
						R.array.Audio438798_track_titles, R.array.Audio438798_track_descriptions, R.array.Audio438798_track_types},
						Audio438798_PlaylistManager::readStatus, Audio438798_PlaylistManager::isLoading,
						Audio438798_PlaylistManager::isExpanding, Audio438798_PlaylistManager::isSaving,
						Audio438798_PlaylistManager::setCurrentPlaylist, Audio438798_PlaylistManager::getCurrentPlaylist,
						Audio438798_PlaylistManager::createLoadIntent)},
		});
	}

	private final Manager manager;
	private final String key;
	private final String file;
	private final String prefix;

	public PlaylistManagerTest(Manager manager) {
		this.manager = manager;
		// For "Audio438784", substring(5) drops "Audio" and gives
		// "Audio438784/playlist_863936_495624_438784", the same key AudioServiceTest uses.
		key = manager.screen + "/playlist_863936_495624_" + manager.screen.substring(5);
		file = manager.screen + "_playlist.json";
		// Actions become, for example,
		// "com.valnetia.lagunatalpopuler.Audio438784.PlaylistManager.action.LOAD", and broadcasts
		// use the same prefix followed by "broadcast.".
		prefix = "com.valnetia.lagunatalpopuler." + manager.screen + ".PlaylistManager.";
	}

	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Started services run through this helper, and tearDown destroys them.
	 */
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
		// Clears the static current playlist, since it lives beyond the test instance.
		manager.setCurrentPlaylist.accept(null);
		IntentFilter filter = new IntentFilter();
		// CATEGORY_DEFAULT is added for the same reason as in AudioServiceTest's filter.
		for(String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + event);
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
		builder.key = key;
		return builder.withResources(application, manager.arrays[0], manager.arrays[1], manager.arrays[2], manager.arrays[3]).build();
	}

	/**
	 * A null fileName leaves out the FILENAME extra, as CANCEL is sent.
	 */
	private Intent intent(String action, String fileName) {
		Intent intent = new Intent(prefix + "action." + action, null, application, manager.service);
		if(fileName != null) {
			intent.putExtra(EXTRA + "FILENAME", fileName);
		}
		return intent;
	}

	/**
	 * Waits for at least one broadcast beyond those already recorded. If several arrive, only the
	 * latest is returned.
	 */
	private Intent run(Intent intent) {
		int before = broadcasts.size();
		application.startService(intent);
		services.runUntil(() -> broadcasts.size() > before);
		return broadcasts.get(broadcasts.size() - 1);
	}

	/**
	 * Keeps the text after the last dot, so "...broadcast.PLAYLIST_LOADED" gives
	 * "PLAYLIST_LOADED".
	 */
	private static String event(Intent broadcast) {
		return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
	}

	private Intent expandIntent(int files, int titles, int descriptions, int types) {
		Intent expand = intent("EXPAND", file);
		expand.putExtra(EXTRA + "FILES_RES_ID", files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", types);
		// Because of this flag a PLAYLIST_SAVED follows PLAYLIST_EXPANDED, which is why the expand
		// test waits for two broadcasts.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return expand;
	}

	@Test
	public void loadOfASavedPlaylistReachesTheWaitingAudioService() throws IOException {
		Playlist saved = screenPlaylist();
		// Writes the playlist the manager will load, under the screen's file name.
		new Playlist.PlaylistLoader(saved).saveToFile(application, file);

		// the audio service is asked to play a track of a playlist it does not hold
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		Intent play = new Intent("com.valnetia.lagunatalpopuler.audio.action.PLAY", null, application, AudioService.class);
		play.putExtra("com.valnetia.lagunatalpopuler.extra.TRACK_INDEX", 1);
		play.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYLIST_ID", key);
		// The audio service does not hold this key, so it fires this PendingIntent, which starts
		// the manager's LOAD for the file.
		play.putExtra("com.valnetia.lagunatalpopuler.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(application, 1,
				manager.createLoadIntent.apply(application, file), PendingIntent.FLAG_IMMUTABLE));
		audio.withIntent(play).startCommand(0, 1);
		// the service is handed the playlist, and may play, before the manager broadcasts
		services.runUntil(() -> audio.get().isPlaying() && !broadcasts.isEmpty());

		// The first broadcast must be the load. Track index 1 of the loaded playlist is then the
		// one playing.
		Intent loaded = broadcasts.get(0);
		assertEquals("PLAYLIST_LOADED", event(loaded));
		assertEquals(file, loaded.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(key, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A load of a file within its age limit reports FRESH.
		assertEquals(PlaylistStatus.FRESH, manager.readStatus.apply(application));
		assertTrue(manager.getCurrentPlaylist.get().isEqualTo(saved));
		assertEquals("track2.wav", audio.get().getCurrentItem().url);
		audio.destroy();
	}

	@Test
	public void loadReportsMissingStaleAndUnnamedFiles() throws IOException, InterruptedException {
		// A file that does not exist yields PLAYLIST_NOT_LOADED with status NOT_FOUND, not an
		// error.
		Intent missing = run(intent("LOAD", "missing.json"));
		assertEquals("PLAYLIST_NOT_LOADED", event(missing));
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		new Playlist.PlaylistLoader(screenPlaylist()).saveToFile(application, file);
		// Sleeping 20 ms makes the file older than the 10 ms limit below, so the load reports
		// STALE and sets no current playlist.
		Thread.sleep(20);
		Intent stale = intent("LOAD", file);
		stale.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		assertEquals("STALE", run(stale).getStringExtra(EXTRA + "STATUS"));
		assertNull(manager.getCurrentPlaylist.get());

		// An empty file name is an error rather than a missing file.
		Intent unnamed = run(intent("LOAD", ""));
		assertEquals("ERROR", event(unnamed));
		assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandTurnsEntriesIntoTracksAndSaves() throws IOException {
		// The playlist holds only the key, with no tracks, until the expansion fills it.
		Playlist.PlaylistBuilder unexpanded = new Playlist.PlaylistBuilder(application);
		unexpanded.key = key;
		manager.setCurrentPlaylist.accept(unexpanded.build());
		// the audio service holds the playlist that is expanded
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		// Gives the audio service the very playlist the manager will expand.
		audio.get().setPlaylist(manager.getCurrentPlaylist.get());
		application.startService(expandIntent(manager.arrays[0], manager.arrays[1], manager.arrays[2], manager.arrays[3]));
		services.runUntil(() -> broadcasts.size() == 2);

		assertEquals("PLAYLIST_EXPANDED", event(broadcasts.get(0)));
		assertEquals(key, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals("PLAYLIST_SAVED", event(broadcasts.get(1)));
		assertEquals(PlaylistStatus.SAVED, manager.readStatus.apply(application));
		Playlist expanded = manager.getCurrentPlaylist.get();
		// The five entries of each screen's arrays expand into six tracks.
		assertEquals(6, expanded.size());
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// The playlist read back from the file must equal the expanded one, which proves the save
		// that followed the expansion.
		loader.loadFile(application, file);
		assertTrue(loader.buildPlaylist(application).isEqualTo(expanded));
		// the manager handed it the expansion before it broadcast
		assertEquals(6, audio.get().getPlaylist().size());
		audio.destroy();

		// With no current playlist there is nothing to expand, and the manager reports
		// ERROR_EXPANDING.
		manager.setCurrentPlaylist.accept(null);
		Intent failed = run(expandIntent(manager.arrays[0], manager.arrays[1], manager.arrays[2], manager.arrays[3]));
		assertEquals("ERROR", event(failed));
		assertEquals("ERROR_EXPANDING", failed.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveWritesTheCurrentPlaylist() {
		// A playlist must be set before SAVE, or the second case below applies.
		manager.setCurrentPlaylist.accept(screenPlaylist());
		Intent saved = run(intent("SAVE", file));
		assertEquals("PLAYLIST_SAVED", event(saved));
		assertEquals(file, saved.getStringExtra(EXTRA + "FILENAME"));
		assertTrue(application.getFileStreamPath(file).exists());
		assertEquals(PlaylistStatus.SAVED, manager.readStatus.apply(application));

		// Without a current playlist SAVE reports ERROR_SAVING.
		manager.setCurrentPlaylist.accept(null);
		Intent nothing = run(intent("SAVE", file));
		assertEquals("ERROR", event(nothing));
		assertEquals("ERROR_SAVING", nothing.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsARunningExpansionAndLaterLoads() throws IOException {
		CountDownLatch requested = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// Fixed port 18423 on localhost. The handler below parks mid-response so an expansion can
		// be caught while it runs.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 18423), 0);
		server.createContext("/slow.m3u", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			try(OutputStream out = exchange.getResponseBody()) {
				// The header goes out first and requested is released. The handler then blocks on
				// release for up to 10 s before the single entry is sent.
				out.write("#EXTM3U\n".getBytes("UTF-8"));
				out.flush();
				requested.countDown();
				release.await(10, TimeUnit.SECONDS);
				out.write("one.mp3\n".getBytes("UTF-8"));
			}
			catch(InterruptedException exception) {
				// HttpHandler may only throw IOException, so an interrupted wait is wrapped in
				// one.
				throw new IOException(exception);
			}
		});
		server.start();
		try {
			manager.setCurrentPlaylist.accept(screenPlaylist());
			application.startService(expandIntent(R.array.test_slow_files, R.array.test_slow_titles,
					R.array.test_slow_descriptions, R.array.test_slow_types));
			// Once the header has been requested, the manager is blocked inside its expansion.
			services.runUntil(() -> requested.getCount() == 0);
			// the status another component reads while the manager works
			assertEquals(PlaylistStatus.EXPANDING, manager.readStatus.apply(application));
			assertTrue(manager.isExpanding.test(application));
			assertTrue(manager.isLoading.test(application));
			assertTrue(manager.isSaving.test(application));

			// CANCEL is started while the expansion is still blocked. Only after that is the
			// response released, so the expansion ends as cancelled.
			application.startService(intent("CANCEL", null));
			services.startPending();
			release.countDown();
			services.runUntil(() -> broadcasts.size() == 1);
			assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
			// Once the cancelled expansion has reported, the manager no longer counts as loading.
			assertFalse(manager.isLoading.test(application));

			new Playlist.PlaylistLoader(screenPlaylist()).saveToFile(application, file);
			// A LOAD started after the cancel also reports CANCELLED_LOADING, so the cancel still
			// affects later requests.
			assertEquals("CANCELLED_LOADING", run(intent("LOAD", file)).getStringExtra(EXTRA + "STATUS"));
		}
		finally {
			// Releasing the latch again here keeps the handler from waiting out its 10 s when an
			// assertion fails.
			release.countDown();
			server.stop(0);
		}
	}
}
