/*
 * Drives AudioCacheService through both its start intents and the instance behind its binder. A
 * local HttpServer serves a complete track, a track that stalls partway, and an HTML page, so
 * downloads, refusals and cancels can be checked against real files. A local receiver records
 * every cache broadcast, and the tests wait on those records, file state or cache state before
 * asserting. Each test gets a fresh server, receiver and service in setUp, and tearDown releases
 * them in reverse.
 */
package com.valnetia.lagunatalpopuler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService driven through its intents and its binder, with files served on localhost. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * This action is private to the test. A broadcast with it shows that the service fired the
	 * PendingIntent it was given.
	 */
	private static final String AUTOPLAY = "test.AUTOPLAY";
	/**
	 * The array is filled with i cast to byte, so values cycle through 0..255 and a shifted or
	 * truncated copy fails assertArrayEquals.
	 */
	private static final byte[] AUDIO = new byte[100000];

	private final Application application = RuntimeEnvironment.getApplication();
	private final StartedServices services = new StartedServices();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Holds /slow.mp3 after its first 1000 bytes. Counting down a second time is harmless because
	 * the count stays at 0.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		for(int i = 0; i < AUDIO.length; ++i) {
			AUDIO[i] = (byte)i;
		}
		// Port 0 lets the system pick a free port, which url() reads back.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO, 0, 1000);
				out.flush();
				// A download stays in progress here until the test releases the latch or 10
				// seconds pass. This gives the cancel test a transfer it can stop midway.
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(AUDIO, 1000, AUDIO.length - 1000);
			}
			catch(InterruptedException exception) {
				// Rethrown as IOException, the one checked exception the handler may throw.
				throw new IOException(exception);
			}
		});
		// The reply is 200 but text/html, so the download must be refused because of its content
		// type rather than its status. /missing.mp3 has no context at all, so the server answers
		// it with 404.
		server.createContext("/page.mp3", exchange -> {
			byte[] page = "<html>not audio</html>".getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, page.length);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();

		// External storage is marked mounted before the service is created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only these seven cache events are recorded. The filter also carries CATEGORY_DEFAULT,
		// which the service's broadcasts include.
		LocalBroadcastManager.getInstance(application).registerReceiver(receiver, filter("LOADED", "SAVED", "ERROR", "CANCELLED", "DOWNLOADING", "DOWNLOADED", "DELETED"));
		service = startCacheService();
	}

	// LocalBroadcastManager outlives a test, as it outlives an activity: whatever registers is unregistered
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		};

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
		// The service is destroyed before the latch is released and the server stops. stop(0)
		// closes the server without waiting for open exchanges.
		controller.destroy();
		services.destroy();
		slowRelease.countDown();
		server.stop(0);
	}

	private AudioCacheService startCacheService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// onBind returns a ServiceBinder, and the field keeps the instance strongly, so its
		// WeakReference cannot be cleared during the test.
		return (AudioCacheService)((ServiceBinder<?>)controller.get().onBind(new Intent())).serviceReference.get();
	}

	private static IntentFilter filter(String... events) {
		IntentFilter filter = new IntentFilter();
		for(String event : events) {
			// Each event becomes the full action name, which count() later matches by its
			// ".broadcast." suffix.
			filter.addAction("com.valnetia.lagunatalpopuler.AudioCache.broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private String url(String path) {
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private void send(String action, String uri) {
		Intent intent = new Intent(action, null, application, AudioCacheService.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		// The command is delivered with flags 0 and start id 1, the same way the system would pass
		// a start intent.
		controller.withIntent(intent).startCommand(0, 1);
	}

	private int count(String event) {
		int count = 0;
		for(Intent intent : broadcasts) {
			// Matching by suffix counts every broadcast for the event, whatever URI it concerns.
			if(intent.getAction().endsWith(".broadcast." + event)) {
				++count;
			}
		}
		return count;
	}

	private void download(String uri) {
		assertTrue(service.downloadFile(uri));
		// downloadFile must accept the URI, and the helper then waits until that entry reaches
		// DOWNLOADED.
		services.runUntil(() -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);
	}

	private boolean autoplaySent() {
		// Robolectric records every broadcast sent through the application, including one sent by
		// a PendingIntent.
		for(Intent intent : shadowOf(application).getBroadcastIntents()) {
			if(AUTOPLAY.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private PendingIntent autoplayIntent() {
		// The intent uses request code 0 and is immutable, and each call builds an equal
		// PendingIntent.
		return PendingIntent.getBroadcast(application, 0, new Intent(AUTOPLAY), PendingIntent.FLAG_IMMUTABLE);
	}

	@Test
	public void downloadIntentStoresTheFileAndSendsTheAutoplayIntent() throws IOException {
		String uri = url("/track.mp3");
		// An array lets the anonymous receiver write back the last progress value it saw. The
		// value stays -1 if no PROGRESS broadcast arrives.
		final int[] progressShown = {-1};
		NotificationManager notifications = (NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE);
		IntentFilter progress = new IntentFilter("com.valnetia.lagunatalpopuler.FileDownloader.broadcast.PROGRESS");
		progress.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver progressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
				// The value read is what the notification shows at each broadcast, so after the
				// run it holds the final one.
				progressShown[0] = shown.extras.getInt(Notification.EXTRA_PROGRESS);
			}
		};
		LocalBroadcastManager.getInstance(application).registerReceiver(progressReceiver, progress);

		Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, application, AudioCacheService.class);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
		intent.putExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY", true);
		intent.putExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY_INTENT", autoplayIntent());
		controller.withIntent(intent).startCommand(0, 1);
		services.runUntil(() -> count("DOWNLOADED") == 1);
		LocalBroadcastManager.getInstance(application).unregisterReceiver(progressReceiver);

		String path = service.getFilePath(uri);
		assertTrue(path.startsWith(new AudioCacheMap(null).getDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isStored(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
		// A final value of 100000 (AUDIO.length) shows that the notification's progress is counted
		// in bytes and reached the full size.
		assertEquals(AUDIO.length, progressShown[0]);
		assertTrue(autoplaySent());
		// the last download finished: the service left the foreground
		assertTrue(shadowOf(controller.get()).isForegroundStopped());

		// a request for the stored file downloads nothing, and leaves the foreground at once
		assertTrue(service.downloadFile(uri));
		assertTrue(shadowOf(controller.get()).isForegroundStopped());
	}

	/**
	 * Covers two refusals: an HTML reply and a 404. Neither may leave a final file or a ".part"
	 * file next to it.
	 */
	@Test
	public void refusedResponsesEndInErrorWithNoFile() {
		String page = url("/page.mp3");
		String missing = url("/missing.mp3");
		service.downloadFile(page);
		service.downloadFile(missing);
		services.runUntil(() -> count("ERROR") == 2);

		for(String uri : new String[] {page, missing}) {
			assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
			assertFalse(service.isStored(uri));
			File file = new File(service.getFilePath(uri));
			assertFalse(file.exists());
			assertFalse(new File(file.getPath() + ".part").exists());
		}
	}

	@Test
	public void cancelStopsRunningAndQueuedDownloads() {
		String running = url("/slow.mp3");
		String queued = url("/track.mp3");
		service.downloadFile(running);
		service.downloadFile(queued);
		// One DOWNLOADING broadcast means the slow transfer has started while the second download
		// still waits its turn.
		services.runUntil(() -> count("DOWNLOADING") == 1);

		service.cancelDownload(running);
		service.cancelDownload(queued);
		// The cancel requests are handed over first, and only then is the stalled server released,
		// so the running read can end and see its cancel.
		services.startPending();
		slowRelease.countDown();
		// Both the queued and the running download must end CANCELLED, with no file and no
		// DOWNLOADED broadcast.
		services.runUntil(() -> service.getCacheItem(queued).state == CacheItem.CacheState.CANCELLED
				&& service.getCacheItem(running).state == CacheItem.CacheState.CANCELLED);

		assertFalse(new File(service.getFilePath(running)).exists());
		assertFalse(new File(service.getFilePath(queued)).exists());
		assertEquals(0, count("DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheStoredFileOrForgetsAGoneOne() {
		String uri = url("/track.mp3");
		download(uri);
		File file = new File(service.getFilePath(uri));

		// Deleting through the start intent removes the file, sends DELETED and returns the entry
		// to READY.
		send(AudioCacheService.ACTION_DELETE, uri);
		services.runUntil(() -> count("DELETED") == 1);
		assertFalse(file.exists());
		assertFalse(service.isStored(uri));
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);

		download(uri);
		// Here the file is removed behind the service's back. deleteCache still returns true and
		// clears the entry, but sends no second DELETED broadcast.
		assertTrue(file.delete());
		assertTrue(service.deleteCache(uri));
		assertFalse(service.isStored(uri));
		assertEquals(1, count("DELETED"));
	}

	@Test
	public void savedCacheIsLoadedBackByANewService() {
		String uri = url("/track.mp3");
		service.setCurrentFile("saved.dat");
		// no saved.dat yet: the load that setCurrentFile starts ends in ERROR, so no late reply of it
		// reads what is saved below
		services.runUntil(() -> count("ERROR") == 1);
		download(uri);
		String path = service.getFilePath(uri);
		// the save the service starts itself once its downloads are done
		services.runUntil(() -> count("SAVED") == 1);

		Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, application, AudioCacheService.class);
		controller.withIntent(save).startCommand(0, 2);
		services.runUntil(() -> count("SAVED") == 2);
		assertTrue(application.getFileStreamPath("saved.dat").exists());
		// Once this service is gone, only the file on disk can carry the entry to the next one.
		controller.destroy();

		// a new process: nothing registered
		AudioCacheService.registerCache("saved.dat", null);
		service = startCacheService();
		service.setCurrentFile("saved.dat");
		services.runUntil(() -> count("LOADED") == 1);
		assertTrue(service.isStored(uri));
		assertEquals(path, service.getFilePath(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);

		// An explicit load intent sends a second LOADED and keeps the entry stored.
		Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, application, AudioCacheService.class);
		controller.withIntent(load).startCommand(0, 2);
		services.runUntil(() -> count("LOADED") == 2);
		assertTrue(service.isStored(uri));
	}

	@Test
	public void preloadMergesAnotherCacheFileAndDeletesIt() {
		String uri = url("/track.mp3");
		service.setCurrentFile("old.dat");
		download(uri);
		// Switching files produces one SAVED, and the new file's map does not contain the track.
		service.setCurrentFile("new.dat");
		services.runUntil(() -> count("SAVED") == 1);
		assertFalse(service.isStored(uri));

		// The registry entry is cleared, so preload has to read old.dat from disk.
		AudioCacheService.registerCache("old.dat", null);
		service.preload("old.dat");
		services.runUntil(() -> count("LOADED") == 1);
		assertTrue(service.isStored(uri));
		services.runUntil(() -> !application.getFileStreamPath("old.dat").exists());
		assertNull(AudioCacheService.getCache("old.dat"));

		// marked not found: a second preload asks for nothing
		service.preload("old.dat");
		// Robolectric records started services, and none was started by this second call.
		assertNull(shadowOf(application).getNextStartedService());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
		String uri = url("/track.mp3");
		service.setCurrentFile("first.dat");
		// no first.dat yet: the load that setCurrentFile starts ends in ERROR, so no late reply of it
		// replaces the map below
		services.runUntil(() -> count("ERROR") == 1);
		// The test waits only for the file to appear, so that setCurrentFile runs before the main
		// thread hears that the download is done.
		assertTrue(service.download(uri, false, true, autoplayIntent()));
		String path = service.getFilePath(uri);
		services.startPending();
		// the file is written before the main thread hears of it; then the current file changes
		while(!new File(path).exists()) {
			StartedServices.sleep();
		}
		service.setCurrentFile("second.dat");
		services.runUntil(() -> count("DOWNLOADED") == 1);

		// The finished download is recorded in first.dat's map, not in the current second.dat map,
		// and the autoplay intent still fires.
		assertFalse(service.hasEntry(uri));
		AudioCacheMap first = AudioCacheService.getCache("first.dat");
		assertNotNull(first);
		assertTrue(first.isStored(uri));
		assertEquals(CacheItem.CacheState.DOWNLOADED, first.getStatus(uri));
		assertTrue(autoplaySent());
	}
}
