package com.valnetia.lagunatalpopuler;

/**
 * Marks a party that follows the download cache; the status of single entries is reported through
 * ItemStatusListener.
 */
public interface CacheStatusListener {

	interface ItemStatusListener {
		void onStatusChanged(String fileName, CacheItem.CacheState status);
	}
}
