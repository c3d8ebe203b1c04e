/*
 * onHandleIntent runs on IntentService's worker thread, one request at a time. It opens the track,
 * inserts a MediaStore row that describes it, and copies the bytes into that row. It then points
 * the chosen system default at the row and sends the outcome as a local broadcast that carries the
 * request's extras.
 */
package com.valnetia.lagunatalpopuler;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's ringtone, notification or alarm sound: registers a copy of it (a
 * bundled asset of AUDIO_FOLDER, or the file at its URL) with the MediaStore in the shared folder
 * of that kind and sets it as the default of RINGTONE_TYPE. Replies RINGTONE_SET, or ERROR when
 * the track cannot be read or written.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = SetRingtoneService.class.getName() + ".";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent request) {
		AudioItem item = request.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = request.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without this extra, the track becomes the phone ringtone.
		int type = request.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String event = "RINGTONE_SET";
		// With folder "tones" and url "a.mp3", the asset opened is "tones/a.mp3". A null or empty
		// folder opens the url on its own.
		try(InputStream in = item.isLocalAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + '/' + item.url : item.url)
				: new URL(item.url).openStream()) {
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.url).getLastPathSegment());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			// Any type other than notification or alarm lands in the Ringtones folder.
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
			// Exactly one of the three flags is true for the three known types. For any other
			// type, all three are false.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A refused insert is thrown as an IOException so that it takes the same ERROR reply
			// as a read or write failure.
			if(uri == null) {
				throw new IOException("The media store took no " + item.url);
			}
			try(OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[16384];
				// read returns -1 only at the end of the stream, so the loop copies everything, 16
				// KiB at a time.
				for(int count; (count = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, count);
				}
			}
			// This runs only after the inner try has closed the output, so the default points at a
			// fully written file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch(IOException exception) {
			event = "ERROR";
		}
		// The action is the class name, a dot and the event, such as
		// "...SetRingtoneService.ERROR". Receivers must also list CATEGORY_DEFAULT in their filter
		// to match.
		Intent reply = new Intent(PREFIX + event);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras travel with the reply so a receiver can tell which item and type
		// the reply is for.
		reply.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
