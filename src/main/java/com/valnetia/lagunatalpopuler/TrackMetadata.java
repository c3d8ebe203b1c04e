package com.valnetia.lagunatalpopuler;

/** The tags of a track file. */
public class TrackMetadata {
	public final String artist;
	public final String album;
	public final String year;

	public TrackMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
