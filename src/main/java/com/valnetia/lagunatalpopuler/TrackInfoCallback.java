package com.valnetia.lagunatalpopuler;

/** Receives the tags of a track, or null, on the main thread. */
public interface TrackInfoCallback {
	void onTrackInfoLoaded(TrackMetadata metadata);
}
