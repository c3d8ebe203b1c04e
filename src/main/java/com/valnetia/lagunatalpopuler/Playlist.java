package com.valnetia.lagunatalpopuler;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen with a cursor on the current one. The id is the screen's playlist key,
 * "Folder/name"; its folder is the asset folder of the playlist's bundled tracks. In SHUFFLE mode
 * the cursor follows the order that shuffle() made.
 */
public class Playlist {

	public enum PlaylistType {
		AUTOMATIC
	}

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** Why the cursor moves on: the listener asked, or the track ended. */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(file|title)(\\d+)=(.*)");

	// the application, for the bundled playlist files of builders made without a context
	private static Context appContext;

	public final String id;
	public final String name;
	public String description;
	public String artworkUrl;
	public String author;
	public String websiteUrl;
	public final String folder;
	public String ownerName;
	public PlaylistType playlistType = PlaylistType.AUTOMATIC;
	public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	private List<Integer> order;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id != null ? id : "";
		this.name = name;
		this.items = new ArrayList<>(items);
		folder = folderOf(this.id);
	}

	private static String folderOf(String id) {
		int slash = id != null ? id.lastIndexOf('/') : -1;
		return slash > 0 ? id.substring(0, slash) : "";
	}

	/** Playlists keep no shared state, so there is nothing to prepare before comparing two. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	/** The same playlist (the same id), whatever tracks each holds. */
	public boolean isSameAs(Playlist other) {
		return other != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks. */
	public boolean isEqualTo(Playlist other) {
		return other == this || isSameAs(other) && hasSameItems(other);
	}

	/** The same tracks in the same order. */
	public boolean hasSameItems(Playlist other) {
		if(other == null || other.size() != size()) {
			return false;
		}
		for(int i = 0; i < size(); ++i) {
			if(!items.get(i).matches(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getItem() {
		return getItem(currentIndex);
	}

	public boolean isPlayable(int index) {
		AudioItem item = getItem(index);
		return item != null && item.url != null && item.url.length() > 0;
	}

	public String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** Index of this very item, or -1. */
	public int indexOf(AudioItem item) {
		for(int i = 0; i < items.size(); ++i) {
			if(items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for(int i = 0; i < items.size(); ++i) {
			if(items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	/** A new random play order, starting with the current track. */
	public void shuffle() {
		List<Integer> newOrder = new ArrayList<>();
		for(int i = 0; i < items.size(); ++i) {
			if(i != currentIndex) {
				newOrder.add(i);
			}
		}
		Collections.shuffle(newOrder);
		if(isValidIndex(currentIndex)) {
			newOrder.add(0, currentIndex);
		}
		order = newOrder;
	}

	private int indexAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size() ? order.get(position) : position;
	}

	private int positionOf(int index) {
		return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size() ? order.indexOf(index) : index;
	}

	/**
	 * Moves to the next track in play order. A track that ended is played again with ONE_TRACK; at
	 * the end of the order the cursor wraps to its start, except for a track that ended with repeat
	 * OFF: then it stays and the result is false.
	 */
	public boolean advance(AdvanceReason reason) {
		if(items.isEmpty()) {
			return false;
		}
		if(reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		if(position >= items.size()) {
			if(reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Moves to the previous track in play order, wrapping from the first to the last. */
	public void previous() {
		if(!items.isEmpty()) {
			int position = positionOf(currentIndex) - 1;
			currentIndex = indexAt(position >= 0 ? position : items.size() - 1);
		}
	}

	/** True when an entry of the arrays is a playlist file (.m3u or .pls) to be expanded. */
	public static boolean needsExpansion(Context context, int typesArray, int filesArray) {
		for(String file : context.getResources().getStringArray(filesArray)) {
			if(isPlaylistFile(file)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPlaylistFile(String file) {
		String path = file.toLowerCase(Locale.US);
		int query = path.indexOf('?');
		if(query >= 0) {
			path = path.substring(0, query);
		}
		return path.endsWith(".m3u") || path.endsWith(".pls");
	}

	/**
	 * Builds a playlist from a screen's track arrays: files (asset names or URLs), titles,
	 * descriptions and types (the AudioItem.Source names). addTracks expands playlist files into
	 * their tracks; it may take long, so another thread may cancel it.
	 */
	public static class PlaylistBuilder {
		public String key;
		public String ownerName;
		public String description;
		public String artworkUrl;
		public String author;
		public String websiteUrl;
		public PlaylistType playlistType = PlaylistType.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		private String name;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

		public PlaylistBuilder(Context context) {
			appContext = context.getApplicationContext();
		}

		public PlaylistBuilder(String id, String name) {
			this.key = id;
			this.name = name;
		}

		/** Adds the arrays' entries as they are, without expanding any. */
		public PlaylistBuilder withResources(Context context, int files, int titles, int descriptions, int types) {
			Resources resources = context.getResources();
			String[] fileNames = resources.getStringArray(files);
			String[] trackTitles = resources.getStringArray(titles);
			String[] trackDescriptions = resources.getStringArray(descriptions);
			String[] trackTypes = resources.getStringArray(types);
			for(int i = 0; i < fileNames.length; ++i) {
				tracks.add(new AudioItem(trackTitles[i], trackDescriptions[i], fileNames[i], AudioItem.Source.of(trackTypes[i])));
			}
			return this;
		}

		/** Adds the entries, each playlist file replaced by the tracks it lists, of its entry's type. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = PlaylistLoader.LoadState.RUNNING;
			try {
				for(int i = 0; i < files.length && !isCancelled(); ++i) {
					AudioItem entry = new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Source.of(types[i]));
					if(isPlaylistFile(files[i])) {
						expand(entry);
					}
					else {
						tracks.add(entry);
					}
				}
				if(!isCancelled()) {
					state = PlaylistLoader.LoadState.DONE;
				}
			}
			catch(IOException exception) {
				state = PlaylistLoader.LoadState.FAILED;
			}
			return this;
		}

		private void expand(AudioItem entry) throws IOException {
			boolean bundled = entry.isLocalAsset();
			String folder = folderOf(key);
			String text;
			try(InputStream in = bundled
					? appContext.getAssets().open(folder.length() > 0 ? folder + '/' + entry.url : entry.url)
					: new URL(entry.url).openStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for(int count; (count = in.read(buffer)) >= 0 && !isCancelled(); ) {
					bytes.write(buffer, 0, count);
				}
				text = bytes.toString("UTF-8");
			}
			// m3u: "#EXTINF:<seconds>,<title>" before a location; pls: FileN=<location>, TitleN=<title>
			String title = null;
			Map<String, String> plsTitles = new HashMap<>();
			List<String[]> plsFiles = new ArrayList<>();
			for(String line : text.split("\r?\n")) {
				line = line.trim();
				Matcher pls = PLS_ENTRY.matcher(line);
				if(line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
					title = line.substring(line.indexOf(',') + 1).trim();
				}
				else if(pls.matches()) {
					if(pls.group(1).equalsIgnoreCase("file")) {
						plsFiles.add(new String[] {pls.group(2), pls.group(3)});
					}
					else {
						plsTitles.put(pls.group(2), pls.group(3));
					}
				}
				else if(line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.contains("=")) {
					addListed(entry, bundled, line, title);
					title = null;
				}
			}
			for(String[] file : plsFiles) {
				addListed(entry, bundled, file[1], plsTitles.get(file[0]));
			}
		}

		private void addListed(AudioItem entry, boolean bundled, String location, String title) throws IOException {
			String url = bundled ? location : new URL(new URL(entry.url), location).toString();
			tracks.add(new AudioItem(title != null && title.length() > 0 ? title : entry.title, entry.description, url, entry.source));
		}

		/** The playlist, or null when an expansion failed or was cancelled. */
		public Playlist build() {
			if(state == PlaylistLoader.LoadState.FAILED || isCancelled()) {
				return null;
			}
			Playlist playlist = new Playlist(key, name, tracks);
			playlist.description = description;
			playlist.artworkUrl = artworkUrl;
			playlist.author = author;
			playlist.websiteUrl = websiteUrl;
			playlist.ownerName = ownerName;
			playlist.playlistType = playlistType;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoadState.CANCELLED;
		}

		public void cancel() {
			state = PlaylistLoader.LoadState.CANCELLED;
		}
	}

	/**
	 * Saves a playlist as JSON to a file in the app's files directory, with the time it was saved,
	 * and loads it back. Another thread may cancel a load by setting the state to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum LoadState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile LoadState state = LoadState.PENDING;
		public long savedAtMillis;
		private final Playlist playlist;
		private JSONObject loaded;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void loadFile(Context context, String fileName) throws IOException {
			state = LoadState.RUNNING;
			try(InputStream in = context.openFileInput(fileName)) {
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				for(String line; (line = reader.readLine()) != null && !isCancelled(); ) {
					text.append(line).append('\n');
				}
				if(isCancelled()) {
					return;
				}
				loaded = new JSONObject(text.toString());
				savedAtMillis = loaded.getLong("savedAt");
				state = LoadState.DONE;
			}
			catch(JSONException exception) {
				state = LoadState.FAILED;
				throw new IOException("Not a playlist: " + fileName, exception);
			}
			catch(IOException exception) {
				state = LoadState.FAILED;
				throw exception;
			}
		}

		/** The playlist that loadFile read; null unless it succeeded. */
		public Playlist buildPlaylist(Context context) {
			if(state != LoadState.DONE) {
				return null;
			}
			List<AudioItem> items = new ArrayList<>();
			JSONArray tracks = loaded.optJSONArray("tracks");
			for(int i = 0; tracks != null && i < tracks.length(); ++i) {
				JSONObject track = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(track.optString("title"), track.optString("description"),
						track.optString("url"), AudioItem.Source.valueOf(track.optString("source")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			Playlist result = new Playlist(loaded.optString("id"), loaded.optString("name", null), items);
			result.description = loaded.optString("description", null);
			result.artworkUrl = loaded.optString("artworkUrl", null);
			result.author = loaded.optString("author", null);
			result.websiteUrl = loaded.optString("websiteUrl", null);
			result.ownerName = loaded.optString("ownerName", null);
			result.shuffleMode = ShuffleMode.valueOf(loaded.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			result.repeatMode = RepeatMode.valueOf(loaded.optString("repeatMode", RepeatMode.OFF.name()));
			result.setCurrentIndex(loaded.optInt("currentIndex", -1));
			return result;
		}

		public void saveToFile(Context context, String fileName) throws IOException {
			state = LoadState.RUNNING;
			try(OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				JSONObject json = new JSONObject();
				json.put("savedAt", System.currentTimeMillis());
				json.put("id", playlist.id);
				json.putOpt("name", playlist.name);
				json.putOpt("description", playlist.description);
				json.putOpt("artworkUrl", playlist.artworkUrl);
				json.putOpt("author", playlist.author);
				json.putOpt("websiteUrl", playlist.websiteUrl);
				json.putOpt("ownerName", playlist.ownerName);
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				json.put("currentIndex", playlist.currentIndex);
				JSONArray tracks = new JSONArray();
				for(AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("url", item.url);
					track.put("source", item.source.name());
					track.putOpt("artist", item.artist);
					track.putOpt("album", item.album);
					track.putOpt("year", item.year);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				out.write(json.toString().getBytes("UTF-8"));
				state = LoadState.DONE;
			}
			catch(JSONException exception) {
				state = LoadState.FAILED;
				throw new IOException("Unable to save " + fileName, exception);
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isRunning() {
			return state == LoadState.RUNNING;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}
	}
}
