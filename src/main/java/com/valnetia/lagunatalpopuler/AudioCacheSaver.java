package com.valnetia.lagunatalpopuler;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * directory, and replies SAVED, or ERROR when nothing is registered or the write fails. Started
 * as a foreground service.
 */
public class AudioCacheSaver extends CacheFileService {

	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String event = "ERROR";
		if(map != null) {
			try {
				map.save(this, filename);
				event = "SAVED";
			}
			catch(IOException exception) {
			}
		}
		reply(event, request);
	}
}
