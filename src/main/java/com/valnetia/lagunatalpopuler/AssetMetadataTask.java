/*
 * Reads the artist, album and year tags of a track bundled with the app. doInBackground opens the
 * asset's bytes in a MediaMetadataRetriever and onPostExecute hands the result, which may be null,
 * to the callback given at construction.
 */
package com.valnetia.lagunatalpopuler;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... assets) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first descriptor is used; try-with-resources closes it whether the read
		// succeeds or fails.
		try(AssetFileDescriptor asset = assets[0]) {
			// The offset and length pick out just this track's bytes within the file that the
			// descriptor opens.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return read(retriever);
		}
		catch(IOException | RuntimeException exception) {
			// A failed read reports null, the same as a track without tags.
			return null;
		}
		finally {
			// Runs on both paths, so the retriever is released even after an error.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onTrackInfoLoaded(metadata);
	}

	/** Artist, album and year; null when the track has none of them. */
	static TrackMetadata read(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// For example, a track tagged only with a year gives metadata whose artist and album are
		// null.
		return artist == null && album == null && year == null ? null : new TrackMetadata(artist, album, year);
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch(IOException exception) {
		}
	}
}
