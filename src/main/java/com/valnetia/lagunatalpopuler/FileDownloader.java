/*
 * Downloads the URI of each request to its target path over HTTP on the worker thread and answers
 * with broadcasts that carry the request's extras. onStartCommand runs before IntentService queues
 * an intent and records each cancel in cancelTimes at once, so a cancel reaches a download already
 * running. onHandleIntent checks for a cancel, replies DOWNLOADING and writes to "<target>.part".
 * It then reports PROGRESS at most every 250 ms and renames the part file to the target before
 * replying DOWNLOADED. Failures reply ERROR with a message, and cancels reply CANCELLED.
 */
package com.valnetia.lagunatalpopuler;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file a request over HTTP. A CANCEL request takes effect at once: a download of its
 * URI requested before the cancel stops, or never starts, with CANCELLED.
 */
public class FileDownloader extends CacheFileService {

	/**
	 * Cancel intents are queued too, and onHandleIntent ignores them.
	 */
	static final String ACTION_CANCEL = FileDownloader.class.getName() + ".action.CANCEL";
	private static final String EXTRA_ACCEPT_HEADER = AudioCacheService.EXTRA_EVENT_PREFIX + "ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = AudioCacheService.EXTRA_EVENT_PREFIX + "UNACCEPTABLE_MIME_TYPES";
	private static final long PROGRESS_INTERVAL_MILLISECS = 250;

	// the time of the last cancel, by URI
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Keyed by URI, so a later cancel replaces an earlier one, and a cancel without a
			// timestamp counts as now. For example, a cancel at 1200 stops a request made at 1000
			// but not one made at 1500.
			cancelTimes.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
					intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String uri, long requestTime) {
		Long cancelTime = cancelTimes.get(uri);
		// Equal times count as cancelled.
		return cancelTime != null && cancelTime >= requestTime;
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if(request == null || ACTION_CANCEL.equals(request.getAction())) {
			return;
		}
		String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		// A request without a timestamp gets 0, so any cancel recorded for its URI stops it.
		long requestTime = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
		if(isCancelled(uri, requestTime)) {
			reply("CANCELLED", request);
			return;
		}
		reply("DOWNLOADING", request);

		File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		// The target appears only when complete, by rename.
		File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
			if(accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if(code >= 400) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			}
			String type = connection.getContentType();
			List<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Only the media type is compared, so "Audio/MPEG; charset=x" is checked as
			// "audio/mpeg".
			if(type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type + ": " + uri);
			}
			// -1 when the server sends no length.
			long total = connection.getContentLength();
			long done = 0;
			long lastReport = System.currentTimeMillis();
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[16384];
				for(int count; (count = in.read(buffer)) >= 0; ) {
					// Checked after each read, so a cancel stops the copy within one 16 KiB
					// buffer.
					if(isCancelled(uri, requestTime)) {
						break;
					}
					out.write(buffer, 0, count);
					done += count;
					if(System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MILLISECS) {
						lastReport = System.currentTimeMillis();
						sendProgress(request, done, total);
					}
				}
			}
			if(isCancelled(uri, requestTime)) {
				part.delete();
				reply("CANCELLED", request);
				return;
			}
			// An unknown total is reported as the bytes written, so 5000 bytes with a total of -1
			// give 5000 of 5000.
			sendProgress(request, done, total > 0 ? total : done);
			if(!part.renameTo(target)) {
				throw new IOException("Unable to write " + target);
			}
			reply("DOWNLOADED", request);
		}
		catch(IOException exception) {
			part.delete();
			// String.valueOf turns a null message into "null".
			request.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(exception.getMessage()));
			reply("ERROR", request);
		}
		finally {
			if(connection != null) {
				connection.disconnect();
			}
		}
	}

	private void sendProgress(Intent request, long done, long total) {
		// Written into the request itself, so later replies such as DOWNLOADED carry the last
		// progress too.
		request.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
		request.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
		reply("PROGRESS", request);
	}
}
