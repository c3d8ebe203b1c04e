package com.valnetia.lagunatalpopuler;

/**
 * One entry of the download cache. fileName is the entry's key (the track's URL), filePath the
 * file it is downloaded to, pinned whether that file is downloaded and kept, progress the playback
 * position.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public final String fileName;
	public String filePath = "";
	public boolean pinned;
	public CacheState state = CacheState.NONE;
	public int progress;

	CacheItem(String fileName) {
		this.fileName = fileName;
	}

	public static CacheItem empty() {
		return new CacheItem("");
	}
}
