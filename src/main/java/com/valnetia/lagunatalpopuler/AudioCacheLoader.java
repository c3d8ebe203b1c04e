package com.valnetia.lagunatalpopuler;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's files directory and registers its map with AudioCacheService
 * under the file's name before it replies LOADED; a missing file replies FILE_NOT_FOUND. Replies
 * carry the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends CacheFileService {

	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String event;
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			event = "LOADED";
		}
		catch(FileNotFoundException exception) {
			event = "FILE_NOT_FOUND";
		}
		catch(IOException exception) {
			event = "ERROR";
		}
		reply(event, request);
	}
}
