/*
 * Tests Playlist on its own: building from a screen's resource arrays, expanding list entries from
 * resources or over HTTP, saving to and loading from a file, the cursor under the repeat and
 * shuffle modes, and the comparison and lookup methods. screenPlaylist() builds the five-track
 * Audio438784 playlist that most tests start from, and urls() flattens a playlist's URLs so whole
 * orders can be compared.
 */
package com.valnetia.lagunatalpopuler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final String KEY = "Audio438784/playlist_863936_495624_438784";

	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist screenPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.key = KEY;
		return builder.withResources(context, R.array.Audio438784_track_files, R.array.Audio438784_track_titles,
				R.array.Audio438784_track_descriptions, R.array.Audio438784_track_types).build();
	}

	/**
	 * URLs in index order, for assertArrayEquals.
	 */
	private static String[] urls(Playlist playlist) {
		String[] urls = new String[playlist.size()];
		for(int i = 0; i < urls.length; ++i) {
			urls[i] = playlist.getUrl(i);
		}
		return urls;
	}

	@Test
	public void screenArraysGiveTheirTracksAndBundledListsExpand() {
		Playlist playlist = screenPlaylist();
		assertEquals("Audio438784", playlist.folder);
		// withResources keeps the five entries as they stand: item 3 is cacheable but not remote,
		// and item 4 is remote.
		assertEquals(5, playlist.size());
		AudioItem first = playlist.getItem(0);
		assertEquals("Bundled track one", first.title);
		assertEquals("A tone bundled with the app", first.description);
		assertEquals("track1.wav", first.url);
		assertTrue(first.isLocalAsset());
		assertTrue(playlist.getItem(3).isCacheable());
		assertFalse(playlist.getItem(3).source.isRemote());
		assertTrue(playlist.getItem(4).source.isRemote());

		assertTrue(Playlist.needsExpansion(context, R.array.Audio438784_track_types, R.array.Audio438784_track_files));
		// test_plain_files is passed both as the types array and as the files array, and needs no
		// expansion.
		assertFalse(Playlist.needsExpansion(context, R.array.test_plain_files, R.array.test_plain_files));

		Resources resources = context.getResources();
		// addTracks expands the same arrays. Five entries give six tracks: four bundled wav files,
		// then the URLs the screen playlist has at 3 and 4.
		Playlist expanded = new Playlist.PlaylistBuilder(KEY, "Expanded").addTracks(
				resources.getStringArray(R.array.Audio438784_track_files),
				resources.getStringArray(R.array.Audio438784_track_titles),
				resources.getStringArray(R.array.Audio438784_track_descriptions),
				resources.getStringArray(R.array.Audio438784_track_types)).build();
		assertArrayEquals(new String[] {"track1.wav", "track2.wav", "track3.wav", "track4.wav",
				playlist.getUrl(3), playlist.getUrl(4)}, urls(expanded));
		assertEquals("Bundled track three", expanded.getItem(2).title);
		assertTrue(expanded.getItem(2).isLocalAsset());
	}

	@Test
	public void remoteListsExpandRelativeToTheirAddress() throws IOException {
		// Port 0 lets the system pick a free port, which is read back below to build base.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		serve(server, "/radio/list.pls", "[playlist]\nFile1=one.mp3\nTitle1=First\nFile2=http://example.invalid/two\nNumberOfEntries=2\n");
		serve(server, "/radio/list.m3u", "#EXTM3U\n#EXTINF:-1,Third\nthree.mp3\nfour.mp3\n");
		server.start();
		try {
			String base = "http://localhost:" + server.getAddress().getPort() + "/radio/";
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(KEY, "Radio");
			Playlist playlist = builder.addTracks(new String[] {base + "list.pls", base + "list.m3u"},
					new String[] {"Pls", "M3u"}, new String[] {"d1", "d2"}, new String[] {"stream", "file"}).build();
			// Relative entries resolve against the list's own URL, so "one.mp3" becomes base +
			// "one.mp3". The absolute entry is kept as given.
			assertArrayEquals(new String[] {base + "one.mp3", "http://example.invalid/two", base + "three.mp3", base + "four.mp3"},
					urls(playlist));
			assertEquals("First", playlist.getItem(0).title);
			// no title listed: the entry's own
			assertEquals("Pls", playlist.getItem(1).title);
			assertEquals("Third", playlist.getItem(2).title);
			assertEquals("M3u", playlist.getItem(3).title);
			// Tracks take their source from the entry's type: "stream" is remote and "file" is
			// not.
			assertTrue(playlist.getItem(0).source.isRemote());
			assertFalse(playlist.getItem(3).source.isRemote());

			Playlist.PlaylistBuilder failing = new Playlist.PlaylistBuilder(KEY, "Missing");
			// No context serves missing.m3u, so the expansion fails and build() returns null.
			assertNull(failing.addTracks(new String[] {base + "missing.m3u"}, new String[] {"t"},
					new String[] {"d"}, new String[] {"file"}).build());
		}
		finally {
			server.stop(0);
		}
	}

	/**
	 * Answers path with text as UTF-8, giving an exact content length.
	 */
	private static void serve(HttpServer server, String path, String text) {
		server.createContext(path, exchange -> {
			byte[] body = text.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@Test
	public void savedPlaylistLoadsBackEqual() throws IOException {
		Playlist playlist = screenPlaylist();
		playlist.description = "Songs";
		playlist.ownerName = "com.valnetia.lagunatalpopuler.Audio438784";
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(3);
		long before = System.currentTimeMillis();
		// before brackets the save time, which the loader reports as savedAtMillis.
		new Playlist.PlaylistLoader(playlist).saveToFile(context, "saved.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.loadFile(context, "saved.json");
		assertTrue(loader.savedAtMillis >= before && loader.savedAtMillis <= System.currentTimeMillis());
		Playlist loaded = loader.buildPlaylist(context);
		// Besides the items, the description, owner, repeat mode and current index all survive the
		// round trip, as does item 4's STREAM source.
		assertTrue(loaded.isEqualTo(playlist));
		assertEquals("Audio438784", loaded.folder);
		assertEquals("Songs", loaded.description);
		assertEquals(playlist.ownerName, loaded.ownerName);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(3, loaded.getCurrentIndex());
		assertEquals(AudioItem.Source.STREAM, loaded.getItem(4).source);

		try {
			// A missing file raises FileNotFoundException from loadFile, which this test expects.
			new Playlist.PlaylistLoader().loadFile(context, "missing.json");
			throw new AssertionError("loaded a missing file");
		}
		catch(FileNotFoundException expected) {
		}
	}

	@Test
	public void cursorFollowsTheRepeatMode() {
		Playlist playlist = screenPlaylist();
		// A fresh playlist moves to index 0 on its first advance, and previous from 0 wraps to the
		// last index, 4.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(4, playlist.getCurrentIndex());

		// the last track ended: OFF stops, ALL_TRACKS wraps, a manual next always wraps
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(4, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK keeps the index on an ended track, while a manual advance still moves from 0
		// to 1.
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledCursorVisitsEveryTrackOnce() {
		Playlist playlist = screenPlaylist();
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The shuffle is taken with index 2 current, and that track heads the shuffled order.
		playlist.setCurrentIndex(2);
		playlist.shuffle();
		Set<Integer> visited = new HashSet<>();
		visited.add(playlist.getCurrentIndex());
		// Advancing stops with false after the last track of the order. Each index is seen once,
		// so there are five in all.
		while(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			assertTrue(visited.add(playlist.getCurrentIndex()));
		}
		assertEquals(5, visited.size());
		// From the end of the order, previous steps back one, the first manual advance returns to
		// the end, and the second wraps to the start, index 2.
		playlist.previous();
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		// wrapped to the start of the shuffled order: the track it was shuffled on
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void comparisonsAndLookups() {
		Playlist playlist = screenPlaylist();
		Playlist copy = screenPlaylist();
		assertTrue(playlist.isSameAs(copy));
		assertTrue(playlist.isEqualTo(copy));
		// A copy's item with equal contents is not found by indexOf, while the same object is.
		// indexOfUrl matches by URL alone.
		assertEquals(-1, playlist.indexOf(copy.getItem(1)));
		assertEquals(1, playlist.indexOf(playlist.getItem(1)));
		assertEquals(1, playlist.indexOfUrl(copy.getUrl(1)));

		// isSameAs compares keys: an empty playlist with the same key counts as the same, but its
		// items differ, so hasSameItems and isEqualTo fail.
		Playlist other = new Playlist.PlaylistBuilder("Audio438794/playlist", null).build();
		assertFalse(playlist.isSameAs(other));
		Playlist fewer = new Playlist.PlaylistBuilder(KEY, null).build();
		assertTrue(playlist.isSameAs(fewer));
		assertFalse(playlist.hasSameItems(fewer));
		assertFalse(playlist.isEqualTo(fewer));
	}
}
