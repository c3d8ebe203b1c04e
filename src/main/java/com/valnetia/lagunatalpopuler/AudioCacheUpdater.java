package com.valnetia.lagunatalpopuler;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the map of a cache file that is not the current one: the map
 * registered under AUDIO_CACHE_FILENAME, else the one in that file, else a new one. KEY is marked
 * downloaded at PATH and the map is saved to the file. Replies SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends CacheFileService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent request) {
		String filename = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String key = request.getStringExtra(AudioCacheService.EXTRA_KEY);
		String event = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if(map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				}
				catch(FileNotFoundException exception) {
					map = new AudioCacheMap(null);
				}
			}
			map.setFilePath(key, request.getStringExtra(AudioCacheService.EXTRA_EVENT_PREFIX + "PATH"));
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.save(this, filename);
		}
		catch(IOException exception) {
			event = "ERROR";
		}
		reply(event, request);
	}
}
