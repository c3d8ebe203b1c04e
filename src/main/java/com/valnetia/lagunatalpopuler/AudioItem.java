package com.valnetia.lagunatalpopuler;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its source tells where it is played from: a file bundled in the
 * playlist's asset folder, a file at a URL (which may be downloaded to the cache), or a live
 * stream.
 */
public class AudioItem implements Parcelable {

	public enum Source {
		ASSET, FILE, STREAM;

		/** A live stream on a remote server: played as it comes, never stored. */
		public boolean isRemote() {
			return this == STREAM;
		}

		/** The kind named in a playlist's track types array ("asset", "file", "stream"). */
		static Source of(String type) {
			return valueOf(type.trim().toUpperCase(Locale.US));
		}
	}

	public String title;
	public String description;
	public String url;
	public String artist;
	public String album;
	public String year;
	public final Source source;

	public AudioItem(String title, String description, String url, Source source) {
		this.title = title;
		this.description = description;
		this.url = url;
		this.source = source;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", Source.FILE);
	}

	/** A file at an http(s) URL, which the cache can download. */
	public boolean isCacheable() {
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isStream() {
		return source.isRemote();
	}

	public boolean isLocalAsset() {
		return source == Source.ASSET;
	}

	/** The same track: same URL and title. */
	public boolean matches(AudioItem other) {
		return other != null && equal(url, other.url) && equal(title, other.title);
	}

	public static boolean areSame(AudioItem first, AudioItem second) {
		return first == second || first != null && first.matches(second);
	}

	private static boolean equal(String first, String second) {
		return first == null ? second == null : first.equals(second);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(description);
		out.writeString(url);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
