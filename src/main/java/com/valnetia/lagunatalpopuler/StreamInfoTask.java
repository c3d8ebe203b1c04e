/*
 * Runs MediaMetadataRetriever on the first URL on a background thread. It hands the tags, or null
 * when the source cannot be read, to the callback on the main thread.
 */
package com.valnetia.lagunatalpopuler;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URL. */
public class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

	private final TrackInfoCallback callback;

	public StreamInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return AssetMetadataTask.read(retriever);
		}
		catch(RuntimeException exception) {
			// A source the retriever rejects yields null instead of an exception.
			return null;
		}
		finally {
			AssetMetadataTask.release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onTrackInfoLoaded(metadata);
	}
}
