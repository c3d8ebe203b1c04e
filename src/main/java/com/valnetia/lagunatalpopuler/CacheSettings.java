package com.valnetia.lagunatalpopuler;

import android.os.Environment;

/** Settings and conditions of the download cache. */
final class CacheSettings {

	private CacheSettings() {
	}

	/** The cache lives on external storage, so it can be used only while that is mounted. */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** Downloaded files are kept. */
	static boolean isKeepCached() {
		return true;
	}

	/** Downloads that were queued when the app last ran start again. */
	static boolean isAutoDownload() {
		return true;
	}
}
