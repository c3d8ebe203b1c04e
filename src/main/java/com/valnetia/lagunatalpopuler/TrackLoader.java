package com.valnetia.lagunatalpopuler;

/** Loads the status of a live stream (MetadataTask). */
public interface TrackLoader {

	interface TrackLoadCallback {
		/** The stream's address gave no status: code -1 when it could not be read, -3 when it is no status page. */
		void onTrackPathChanged(String url, int code);

		void onTrackReady(TrackInfo info);
	}
}
