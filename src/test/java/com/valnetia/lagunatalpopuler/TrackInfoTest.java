/*
 * Robolectric tests for MetadataTask, StreamInfoTask, AssetMetadataTask and SetRingtoneService,
 * each observed through its callback or its local broadcast. Every test starts the work and then
 * blocks in services.runUntil until a field of the result holder is set, then asserts on it. The
 * status test serves a page from a local HttpServer and swaps its body between runs. The tag tests
 * seed ShadowMediaMetadataRetriever. The ringtone test checks Settings.System, the copied bytes
 * and the MediaStore row.
 */
package com.valnetia.lagunatalpopuler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info tasks and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final StartedServices services = new StartedServices();

	/** What a MetadataTask handed its callback. */
	private static final class StatusResult implements TrackLoader.TrackLoadCallback {
		/**
		 * Stays null unless onTrackPathChanged fires, so a successful read leaves it null.
		 */
		String badUrl;
		int code;
		TrackInfo info;

		@Override
		public void onTrackPathChanged(String url, int code) {
			badUrl = url;
			this.code = code;
		}

		@Override
		public void onTrackReady(TrackInfo info) {
			this.info = info;
		}
	}

	/**
	 * Waits only for info, so the tests depend on onTrackReady being called on failures too, where
	 * the assertions expect TrackInfo.empty().
	 */
	private StatusResult status(String url) {
		StatusResult result = new StatusResult();
		new MetadataTask(result).execute(url);
		services.runUntil(() -> result.info != null);
		return result;
	}

	@Test
	public void metadataTaskReadsTheStreamServersStatusPage() throws IOException {
		// A one-element array lets the handler lambda see each later reassignment of the body.
		final String[] page = {"<html><body>12,1,40,100,30,128,Band - Song, live</body></html>"};
		// Port 0 lets the system choose a free port, read back on the next lines.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page[0].getBytes("UTF-8");
			// An empty page answers 500, and -1 tells HttpServer there is no body, whereas 0 would
			// mean chunked.
			exchange.sendResponseHeaders(page[0].isEmpty() ? 500 : 200, body.length > 0 ? body.length : -1);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The task is given /live, yet the only context is /7.html, so the status page is reached
		// through this URL's host and port.
		String stream = "http://localhost:" + server.getAddress().getPort() + "/live";
		try {
			StatusResult result = status(stream);
			assertNull(result.badUrl);
			// The fields map by position: 12,1,40,100,30,128 are current, online, peak, max, total
			// and bitrate, and the rest, commas included, is the title.
			assertEquals(1, result.info.online);
			assertEquals(12, result.info.currentListeners);
			assertEquals(30, result.info.totalListeners);
			assertEquals(40, result.info.peakListeners);
			assertEquals(100, result.info.maxListeners);
			assertEquals(128, result.info.bitrate);
			assertEquals("Band - Song, live", result.info.getStreamTitle());

			// A body with no comma fields reports the stream URL with code -3.
			page[0] = "<html><body>Welcome</body></html>";
			result = status(stream);
			assertEquals(stream, result.badUrl);
			assertEquals(-3, result.code);
			assertSame(TrackInfo.empty(), result.info);

			// The 500 response from an empty page yields code -1.
			page[0] = "";
			result = status(stream);
			assertEquals(-1, result.code);
			assertSame(TrackInfo.empty(), result.info);
		}
		finally {
			server.stop(0);
		}
	}

	/** What a tag task handed its callback. */
	private static final class TagsResult implements TrackInfoCallback {
		/**
		 * Separates a callback that delivered null metadata from no callback at all.
		 */
		boolean called;
		TrackMetadata metadata;

		@Override
		public void onTrackInfoLoaded(TrackMetadata metadata) {
			called = true;
			this.metadata = metadata;
		}
	}

	@Test
	public void tagTasksReadArtistAlbumAndYear() throws IOException {
		String url = "http://localhost:18080/Audio438784/remote.mp3";
		// The shadow retriever answers from metadata registered under this exact URL string.
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		TagsResult remote = new TagsResult();
		new StreamInfoTask(remote).execute(url);
		services.runUntil(() -> remote.called);
		// Album was never registered, so it comes back null.
		assertArrayEquals(new String[] {"Band", null, "1999"},
				new String[] {remote.metadata.artist, remote.metadata.album, remote.metadata.year});

		// Must be set before the key below is built, so that the data source AssetMetadataTask
		// sets from the descriptor maps to the same string.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		AssetFileDescriptor asset = application.getAssets().openFd("Audio438784/track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
				asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		TagsResult bundled = new TagsResult();
		new AssetMetadataTask(bundled).execute(asset);
		services.runUntil(() -> bundled.called);
		assertEquals("Tones", bundled.metadata.album);

		TagsResult untagged = new TagsResult();
		// No metadata is registered for this URL, yet the callback still fires, with null.
		new StreamInfoTask(untagged).execute("http://localhost:18080/untagged.mp3");
		services.runUntil(() -> untagged.called);
		assertNull(untagged.metadata);
	}

	/**
	 * Registers for both reply actions before starting the service so that neither reply is
	 * missed, and returns the first one.
	 */
	private Intent setRingtone(AudioItem item, int type) {
		List<Intent> replies = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.valnetia.lagunatalpopuler.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent);
			}
		};
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter);
		Intent intent = new Intent(application, SetRingtoneService.class);
		intent.putExtra("com.valnetia.lagunatalpopuler.SetRingtoneService.AUDIO_ITEM", item);
		// Folder plus file name gives the asset path Audio438784/track1.wav, which the test later
		// opens to compare bytes.
		intent.putExtra("com.valnetia.lagunatalpopuler.SetRingtoneService.AUDIO_FOLDER", "Audio438784");
		intent.putExtra("com.valnetia.lagunatalpopuler.SetRingtoneService.RINGTONE_TYPE", type);
		application.startService(intent);
		services.runUntil(() -> !replies.isEmpty());
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
		return replies.get(0);
	}

	@Test
	public void setRingtoneServiceCopiesRegistersAndSetsTheDefault() throws IOException {
		AudioItem item = new AudioItem("Bundled track one", "", "track1.wav", AudioItem.Source.ASSET);
		Intent reply = setRingtone(item, RingtoneManager.TYPE_NOTIFICATION);
		assertTrue(reply.getAction().endsWith(".RINGTONE_SET"));

		String sound = Settings.System.getString(application.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
		// The setting holds a MediaStore content URI, which the next checks open and query.
		assertTrue(sound.startsWith("content://media/"));
		try(InputStream bundled = application.getAssets().open("Audio438784/track1.wav");
				InputStream copy = application.getContentResolver().openInputStream(Uri.parse(sound))) {
			// The registered entry must hold exactly the bundled asset's bytes.
			assertArrayEquals(readAll(bundled), readAll(copy));
		}
		try(Cursor row = application.getContentResolver().query(Uri.parse(sound), null, null, null, null)) {
			assertTrue(row.moveToFirst());
			// A notification request lands under Notifications and is flagged IS_NOTIFICATION = 1.
			assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith("Notifications"));
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
		}
		// Only the requested type is set, so the alarm setting stays unset.
		assertNull(Settings.System.getString(application.getContentResolver(), Settings.System.ALARM_ALERT));

		AudioItem missing = new AudioItem("Missing", "", "missing.wav", AudioItem.Source.ASSET);
		// A missing asset produces the ERROR broadcast instead of RINGTONE_SET and leaves the
		// alarm setting untouched.
		assertTrue(setRingtone(missing, RingtoneManager.TYPE_ALARM).getAction().endsWith(".ERROR"));
		assertNull(Settings.System.getString(application.getContentResolver(), Settings.System.ALARM_ALERT));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Loops until read returns -1; a zero-length read just writes nothing.
		for(int count; (count = in.read(buffer)) >= 0; ) {
			bytes.write(buffer, 0, count);
		}
		return bytes.toByteArray();
	}
}
