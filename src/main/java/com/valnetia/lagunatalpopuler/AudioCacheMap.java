package com.valnetia.lagunatalpopuler;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries by key (the track's URL). It is used from the main thread, the
 * cache services' worker threads and the screens' background tasks, so every access locks it;
 * listeners are called outside the lock.
 */
public class AudioCacheMap {

	public interface AudioCacheMapListener {
		void onFileDeleted(String fileName, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	private static final String DIRECTORY = "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache";

	public CacheStatusListener.ItemStatusListener statusListener;
	public AudioCacheMapListener listener;
	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(AudioCacheMapListener listener) {
		this.listener = listener;
	}

	/**
	 * Takes the other map's entries. Where both have a key, the other's entry wins unless it would
	 * lose this map's downloaded file.
	 */
	public void merge(AudioCacheMap other) {
		List<CacheItem> otherItems;
		synchronized(other) {
			otherItems = new ArrayList<>(other.items.values());
		}
		synchronized(this) {
			for(CacheItem item : otherItems) {
				CacheItem own = items.get(item.fileName);
				if(own == null || !own.pinned || item.pinned) {
					items.put(item.fileName, item);
				}
			}
		}
	}

	public synchronized boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isStored(String key) {
		return getItem(key).pinned;
	}

	public synchronized String getFilePath(String key) {
		return getItem(key).filePath;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if(item == null) {
			item = new CacheItem(key);
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Marking a downloaded entry not downloaded deletes its file where it still exists, and tells
	 * the listener.
	 */
	public void setDownloaded(String key, boolean downloaded) {
		File deleted = null;
		boolean success = false;
		synchronized(this) {
			CacheItem item = entry(key);
			if(item.pinned && !downloaded && item.filePath.length() > 0 && new File(item.filePath).exists()) {
				deleted = new File(item.filePath);
				success = deleted.delete();
			}
			item.pinned = downloaded;
		}
		AudioCacheMapListener listener = this.listener;
		if(deleted != null && listener != null) {
			listener.onFileDeleted(key, deleted.getPath(), success);
		}
	}

	public void setStatus(String key, CacheItem.CacheState state) {
		synchronized(this) {
			entry(key).state = state;
		}
		CacheStatusListener.ItemStatusListener statusListener = this.statusListener;
		if(statusListener != null) {
			statusListener.onStatusChanged(key, state);
		}
	}

	public synchronized void setFilePath(String key, String filePath) {
		entry(key).filePath = filePath;
	}

	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	/** The folder on external storage that downloads go to. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
	}

	/** A file in getDirectory() named after the URL's last segment, made unique by the URL's hash. */
	public String buildFilePath(String key) {
		String name = Uri.parse(key).getLastPathSegment();
		name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
	}

	/** Writes the entries to a file of that name in the app's files directory. */
	public synchronized void save(Context context, String filename) throws IOException {
		try(DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
			out.writeInt(items.size());
			for(CacheItem item : items.values()) {
				out.writeUTF(item.fileName);
				out.writeUTF(item.filePath);
				out.writeBoolean(item.pinned);
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
		}
	}

	/** Reads a map that save wrote; a missing file throws FileNotFoundException. */
	public static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try(DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
			for(int count = in.readInt(); count > 0; --count) {
				CacheItem item = new CacheItem(in.readUTF());
				item.filePath = in.readUTF();
				item.pinned = in.readBoolean();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(item.fileName, item);
			}
		}
		catch(IllegalArgumentException exception) {
			throw new IOException("Unknown cache state in " + filename, exception);
		}
		return map;
	}
}
