/*
 * Keeps the current audio cache map and runs downloads, saves and loads of cache files by starting
 * helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater), then
 * reacts to their local broadcasts in four inner receivers and rebroadcasts app-level events.
 * Bound clients call the public methods directly, and started clients send ACTION_* intents that
 * onStartCommand dispatches to the same methods. A static map from file name to AudioCacheMap lets
 * a map be handed between services by name: startSave and switchTo register maps, and getCache
 * looks them up. Duplicate saves and loads are suppressed through savingFileName and
 * loadingFileName. The activeDownloads counter and the queuedFiles set decide when the foreground
 * download notification is shown and removed. Status changes stamp lastChangeTime and SAVED
 * results stamp lastSaveTime, so isChanged tells whether the map needs saving.
 */
package com.valnetia.lagunatalpopuler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {
	// cache maps by file name, shared with the saver and loader services
	private static Map<String, AudioCacheMap> caches;	

	/**
	 * Empty means no cache file has been chosen yet; setCurrentFile then merges the entries
	 * gathered so far into the chosen file's map. The name also serves as the fallback for load
	 * and save actions and tags every download intent.
	 */
	private String currentFileName = "";

	LocalBroadcastManager broadcastManager;
	/**
	 * Set by statusListener on every status change and by loader results; isChanged compares it
	 * with lastSaveTime, and both start at 0, so nothing counts as changed until the first status
	 * change.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Name of the save now running. startSave drops a second request for the same name, and each
	 * saver outcome clears it; it stays null until onCreate sets it to empty.
	 */
	private String savingFileName;
	/**
	 * Name of the load now running. loadFile drops a repeat request for it, and the loader
	 * receiver compares results against it before reporting errors or cancellations.
	 */
	private String loadingFileName;
	/**
	 * A non-empty name is loaded as soon as the running save ends in any outcome; loadFile clears
	 * it when that name is loaded.
	 */
	private String pendingFileName = "";
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once per download call for a key that was not queued, and lowered by
	 * onDownloadFinished, which clamps it at zero and removes the foreground notification there.
	 */
	private int activeDownloads;
	/**
	 * Keys handed to the downloader or reported as downloading; null stands for empty, because
	 * removeQueued drops the set when its last key goes and isPending treats null as not queued.
	 */
	private Set<String> queuedFiles;

	public AudioCacheService() {
		super();
	}

	/**
	 * Saves under currentFileName only when a status change is newer than the last confirmed save;
	 * startSave ignores an empty name, so nothing happens before a file is chosen.
	 */
	private void saveIfChanged() {
		if(isChanged()) {
			String filename = currentFileName;
			startSave(filename, cacheMap);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the platform to call onRebind, instead of onBind, when clients bind
		// again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// NotificationChannel exists only from API 26, so older systems post the download
		// notification without a channel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = CHANNEL_ID;
			String channelName = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The field initializer already made a map; it is replaced only if it is missing or is the
		// EMPTY sentinel. The status listener must be attached here because it is still null when
		// the field initializer runs.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(cacheListener);
		}
		cacheMap.statusListener = statusListener;

		IntentFilter intentFilter;

		// Each receiver is created and registered only once, and onDestroy unregisters it again;
		// every filter lists the result actions of one helper service.
		if(downloaderReceiver == null) {
			intentFilter = new IntentFilter("com.valnetia.lagunatalpopuler.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.valnetia.lagunatalpopuler.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.valnetia.lagunatalpopuler.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.valnetia.lagunatalpopuler.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.valnetia.lagunatalpopuler.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if(saverReceiver == null) {
			intentFilter = new IntentFilter("com.valnetia.lagunatalpopuler.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.valnetia.lagunatalpopuler.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.valnetia.lagunatalpopuler.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// A fresh empty name ensures no stale in-progress save makes startSave drop the
				// next request.
				savingFileName = "";
			}
		}

		if(loaderReceiver == null) {
			intentFilter = new IntentFilter("com.valnetia.lagunatalpopuler.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.valnetia.lagunatalpopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.valnetia.lagunatalpopuler.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.valnetia.lagunatalpopuler.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}

		if(updaterReceiver == null) {
			intentFilter = new IntentFilter("com.valnetia.lagunatalpopuler.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.valnetia.lagunatalpopuler.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.valnetia.lagunatalpopuler.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so the outcome of that save is not seen by
		// this instance. Because savingFileName is reset to empty here, the duplicate check in
		// startSave cannot skip that save.
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map may stay reachable through the static caches after the service is gone, so its
		// listeners are detached to stop callbacks into this instance.
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.listener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		// ACTION_START only makes sure the service is created and its receivers are registered.
		if(action.equals(ACTION_START)) {
		}
		else if(action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty name falls back to the current file; if both are empty, loadFile
			// ignores the request.
			if((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				filename = currentFileName;
			}
			loadFile(filename);
		}
		else if(action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
				filename = currentFileName;
			}
			// With EXTRA_ONLY_IF_CHANGED set, no save is started when no status change has
			// happened since the last SAVED result.
			boolean saveOnlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			boolean save = true;
			if(saveOnlyIfChanged) {
				if(!isChanged()) {
					save = false;
				}
			}
			if(save) {
				save(filename);
			}
		}
		else if(action.equals(ACTION_DOWNLOAD)) {
			String uriString = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = intent.getBooleanExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY_INTENT");
			download(uriString, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals(ACTION_DELETE)) {
			String uriString = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(uriString);
		}

		// START_NOT_STICKY tells the system not to recreate the service after it is killed just to
		// redeliver commands.
		return START_NOT_STICKY;
	}

	/**
	 * The map is registered under the file name before the saver starts, so it can be found
	 * through getCache by the name in the intent. A request for the name already being saved is
	 * dropped. Starting it as a foreground service means that on API 26 and later the saver has to
	 * call startForeground itself.
	 */
	private void startSave(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0 && cache != null) {
			if(!filename.equals(savingFileName)) {
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, cache);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				savingFileName = filename;
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

	private void save(String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * Ignores an empty name and the name already loading. It records loadingFileName, which the
	 * loader receiver checks, and clears pendingFileName when it matches this name.
	 */
	final void loadFile(String filename) {
		if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			loadingFileName = filename;
			startService(loadIntent);
			if(filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
		}
	}

	/**
	 * With no map registered under the name, an empty map is created, registered and made current,
	 * and the loader is asked to fill it. Otherwise the registered map is reused and its listeners
	 * are reattached, since onDestroy may have cleared them. With merge set, it calls merge on
	 * that map with the current map when the two differ. The local variable shadows the field, so
	 * this.cacheMap is the old current map until it is reassigned.
	 */
	private void switchTo(String filename, boolean merge) {
		AudioCacheMap cacheMap = getCache(filename);
		if(cacheMap == null) {
			cacheMap = new AudioCacheMap(cacheListener);
			cacheMap.statusListener = statusListener;
			registerCache(filename, cacheMap);
			this.cacheMap = cacheMap;
			loadFile(filename);
		}
		else {
			cacheMap.listener = cacheListener;
			cacheMap.statusListener = statusListener;
			if(merge) {
				if(this.cacheMap != null && cacheMap != this.cacheMap) {
					cacheMap.merge(this.cacheMap);
				}
			}
			this.cacheMap = cacheMap;
		}
		currentFileName = filename;
	}

	/**
	 * Ignores an empty name; a null cache removes the entry instead, which also keeps nulls out of
	 * the ConcurrentHashMap, since it rejects them. The map itself is created on first use.
	 */
	public static void registerCache(String filename, AudioCacheMap cache) {
		if(filename != null && filename.length() > 0) {
			if(caches == null) {
				caches = new ConcurrentHashMap<>();
			}
			if(caches != null) {
				if(cache != null) {
					caches.put(filename, cache);
				}
				else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when nothing is stored under the
	 * name.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap result = null;
		if(filename != null && filename.length() > 0) {
			if(caches != null) {
				result = caches.get(filename);
			}
		}
		return result;
	}

	/**
	 * Stores "notfound_" plus the name as true in preferences named after this class; preload
	 * reads the flag and skips such files. apply writes asynchronously.
	 */
	private static void markNotFound(Context context, String fileName) {
		if(fileName != null && fileName.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
			if(preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null) {
					editor.putBoolean(KEY_NOTFOUND + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Expects a non-null name. A file not flagged as missing and not current is sent to the loader
	 * with MERGE_AND_DELETE; a LOADED result then runs mergeAndDelete, and FILE_NOT_FOUND flags
	 * the name so later preloads skip it.
	 */
	public final void preload(String filename) {
		if(filename.length() > 0) {
			boolean notFound = false;
			if(filename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
				if(preferences != null) {
					notFound = preferences.getBoolean(KEY_NOTFOUND + filename, false);
				}
			}
			if(!notFound) {
				if(!filename.equals(currentFileName)) {
					Intent loadIntent = new Intent(this, AudioCacheLoader.class);
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					loadIntent.putExtra("com.valnetia.lagunatalpopuler.extra.MERGE_AND_DELETE", true);
					startService(loadIntent);
				}
			}
		}
	}

	/**
	 * Takes the map the loader registered under the name, calls merge on it with the current map,
	 * makes it current and re-registers it under currentFileName. It then deletes the loaded file
	 * asynchronously, flags the name as not found and drops its cache entry. For example, with
	 * current "a" and preloaded "b", b's map becomes a's map and b is never preloaded again. It
	 * returns true only when a map was registered under the name and the name is not current.
	 */
	private boolean mergeAndDelete(String filename) {
		boolean result = false;
		if(filename != null && filename.length() > 0) {
			if(!filename.equals(currentFileName)) {
				AudioCacheMap newCacheMap = getCache(filename);
				if(newCacheMap != null) {
					if(newCacheMap != null) {
						newCacheMap.listener = cacheListener;
						newCacheMap.statusListener = statusListener;
						if(newCacheMap != cacheMap && cacheMap != null) {
							newCacheMap.merge(cacheMap);
						}
						cacheMap = newCacheMap;
						registerCache(currentFileName, cacheMap);
					}
					String filePath;
					// getFileStreamPath resolves the name inside the app's private files
					// directory, where the loaded cache file is expected.
					File file = getFileStreamPath(filename);
					filePath = file.getAbsolutePath();
					if(file.exists()) {
						// the result of deleting the merged file is ignored
						new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onResult(boolean success) {
							}
						}).execute(filePath);
					}
					markNotFound(this, filename);
					if(filename != null && filename.length() > 0) {
						if(caches != null) {
							caches.remove(filename);
						}
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * These lookups fall back to false, an empty path or CacheItem.empty() when there is no map,
	 * as after onDestroy.
	 */
	public final boolean hasEntry(String key) {
		return cacheMap != null ? cacheMap.hasEntry(key) : false;
	}

	public final boolean isStored(String key) {
		return cacheMap != null ? cacheMap.isStored(key) : false;
	}

	public final String getFilePath(String key) {
		return cacheMap != null ? cacheMap.getFilePath(key) : "";
	}

	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Expects a non-null name; the same name does nothing. When a map exists but no file was
	 * chosen yet, the current entries are merged into the new file's map. Otherwise the old file's
	 * map is registered and saved under its own name before switching without merge. With no map
	 * at all, as after onDestroy, it switches directly.
	 */
	public final void setCurrentFile(String filename) {
		if(filename.length() > 0) {
			if(cacheMap != null) {
				if(filename.equals(currentFileName)) {
					return;
				}
				if(currentFileName == null || currentFileName.length() <= 0) {
					switchTo(filename, true);
					return;
				}
				registerCache(currentFileName, cacheMap);
				save(currentFileName);
			}
			switchTo(filename, false);
		}
	}

	public final boolean downloadFile(String key) {
		return download(key, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING keys are cancelled; the downloader replies with a CANCELLED
	 * broadcast, which FileDownloaderReceiver turns into a status change and a finished download.
	 */
	public final void cancelDownload(String key) {
		if(cacheMap != null && key != null && key.length() > 0) {
			CacheItem.CacheState state = cacheMap.getStatus(key);
			if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.valnetia.lagunatalpopuler.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, key);
				cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true when storage is available and the key is stored, even though the file is
	 * deleted asynchronously and may fail later; a failure is reported through sendErrorMessage. A
	 * file already missing on disk is just marked not downloaded and READY, without a DELETED
	 * broadcast. A stored key with an empty path returns true without changes.
	 */
	public final boolean deleteCache(final String key) {
		boolean result = false;
		if(cacheMap != null && key != null && key.length() > 0) {
			if(CacheSettings.isStorageAvailable()) {
				if(cacheMap.isStored(key)) {
					final String filePath = cacheMap.getFilePath(key);
					if(filePath != null && filePath.length() > 0) {
						File file = new File(filePath);
						if(file.exists()) {
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean success) {
									if(success) {
										cacheMap.setDownloaded(key, false);
										cacheMap.setStatus(key, CacheItem.CacheState.READY);
										sendDeleted(key, filePath);
									}
									else {
										String errorMessage = getString(R.string.unable_to_delete_file, filePath);
										sendErrorMessage(key, errorMessage);
									}
								}
							}).execute(filePath);
						}
						else {
							cacheMap.setDownloaded(key, false);
							cacheMap.setStatus(key, CacheItem.CacheState.READY);
						}
					}
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Returns true at once, doing nothing, when the key is already queued. The foreground
	 * notification starts and the counter rises before any other check; onDownloadFinished lowers
	 * the counter and drops the notification once it reaches zero, at once when nothing was queued.
	 * Returns false for a null or empty key, a null map, or unavailable storage.
	 */
	public final boolean download(final String key, final boolean overwriteExisting, boolean autoPlay, PendingIntent autoPlayIntent) {
		// Starts true so that a key already queued counts as accepted.
		boolean result = true;
		if(!isPending(key)) {
			Notification notification = getNotification()
					.setContentText("")
					.build();
			++activeDownloads;
			startForeground(R.id.audio_download_notification, notification);
			result = false;
			if (cacheMap != null && key != null && key.length() > 0) {
				boolean considerCompleted = false;
				// Without overwrite, a stored key whose file still exists is not fetched again; it
				// is marked READY and announced with ALREADY_IN_CACHE.
				if (!overwriteExisting) {
					if (cacheMap.isStored(key)) {
						final String filePath = cacheMap.getFilePath(key);
						File file = new File(filePath);
						if (file.exists()) {
							considerCompleted = true;
							cacheMap.setStatus(key, CacheItem.CacheState.READY);
							Intent completedIntent = new Intent();
							completedIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							completedIntent.putExtra(EXTRA_FROM_URI, key);
							completedIntent.putExtra(EXTRA_TO_PATH, filePath);
							broadcastManager.sendBroadcast(completedIntent);
							result = true;
						}
					}
				}
				if (!considerCompleted) {
					if (CacheSettings.isStorageAvailable()) {
						cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
						// The cache directory is created if needed, and the destination path is
						// recorded in the map before the downloader gets it, so the map and the
						// downloader agree on the file.
						File file = new File(cacheMap.getDirectory());
						file.mkdirs();
						String filePath = cacheMap.buildFilePath(key);
						cacheMap.setFilePath(key, filePath);
						Intent downloadIntent = new Intent(this, FileDownloader.class);
						downloadIntent.putExtra(EXTRA_FROM_URI, key);
						downloadIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
						downloadIntent.putExtra("com.valnetia.lagunatalpopuler.extra.ACCEPT_HEADER", "audio/*");
						downloadIntent.putExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY", autoPlay);
						downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
						downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
						if (autoPlayIntent != null) {
							downloadIntent.putExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY_INTENT", autoPlayIntent);
						}
						downloadIntent.putExtra(EXTRA_OVERWRITE, false);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
						unacceptableMimeTypes.add("text/html");
						downloadIntent.putStringArrayListExtra("com.valnetia.lagunatalpopuler.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
						startService(downloadIntent);
						// The key is queued only after the downloader has been started, so the
						// isPending check below sees it and the counter stays raised until a
						// result broadcast arrives.
						addQueued(key);
						result = true;
					}
				}
			}
			// Nothing was queued when the file was already cached, storage was unavailable or the
			// key was bad. For example, with no other downloads the counter goes from 0 to 1 and
			// straight back to 0, removing the notification.
			if (!isPending(key)) {
				onDownloadFinished();
			}
		}
		return result;
	}

	/**
	 * Built once and shared; each caller overwrites the content text, and progress set by the last
	 * PROGRESS broadcast stays on the builder until it is set again.
	 */
	private NotificationCompat.Builder getNotification() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Starts AudioCacheUpdater with SET_DOWNLOADED for a download that belongs to a cache file
	 * other than the current one. All extras of the downloader's intent, autoplay included, are
	 * copied first, and then the file name, key and path are set over them. Nothing is sent if any
	 * of the three is empty.
	 */
	private void sendUpdaterBroadcast(String fileName, String key, String filePath, Intent intent) {
		if ((fileName != null && !fileName.isEmpty()) && (key != null && !key.isEmpty()) && (filePath != null && !filePath.isEmpty())) {
			Intent updaterIntent = new Intent("com.valnetia.lagunatalpopuler.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null) {
				updaterIntent.putExtras(intent.getExtras());
			}
			updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
			updaterIntent.putExtra(EXTRA_KEY, key);
			updaterIntent.putExtra("com.valnetia.lagunatalpopuler.extra.PATH", filePath);
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	final void sendLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDownloaded(String key, String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		broadcastManager.sendBroadcast(intent);
	}

	final void sendDeleted(String key, String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, key);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty EXTRA_FILE, unlike sendErrorMessage, which puts the key there.
	 */
	final void sendError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	final void sendErrorMessage(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * For example, a status change at 1000 ms after a save at 900 ms returns true until the next
	 * SAVED result stamps a later time.
	 */
	private boolean isChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * A null set or a null key counts as not queued.
	 */
	final boolean isPending(String key) {
		return queuedFiles != null && key != null ? queuedFiles.contains(key) : false;
	}

	private void addQueued(String key) {
		if(queuedFiles == null) {
			queuedFiles = new ArraySet<>();
		}
		queuedFiles.add(key);
	}

	private void removeQueued(String key) {
		if(queuedFiles != null) {
			queuedFiles.remove(key);
			if(queuedFiles.isEmpty()) {
				queuedFiles = null;
			}
		}
	}

	/**
	 * Clamping at zero keeps surplus finish calls from driving the counter negative. For example,
	 * two downloads raise it to 2; the first result lowers it to 1 and the notification stays; the
	 * second reaches 0, saves changed entries and removes the notification.
	 */
	private void onDownloadFinished() {
		--activeDownloads;
		if(activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Takes the text after the last '/', or after the last '\' if there is no '/'; "/x/song.mp3"
	 * gives "song.mp3", and a name without separators is returned whole.
	 */
	private static String getFileName(String filePath) {
		String result = "";
		if(filePath != null) {
			result = filePath;
			int i = result.lastIndexOf('/');
			if(i < 0) {
				i = result.lastIndexOf('\\');
			}
			if(i >= 0) {
				result = result.substring(i + 1);
			}
		}
		return result;
	}

	/**
	 * These setters pass the key to the map and do nothing when there is no map.
	 */
	public final void setProgress(String filename, int progress) {
		if(cacheMap != null) {
			cacheMap.setProgress(filename, progress);
		}
	}

	public final void setDownloaded(String filename, boolean downloaded) {
		if(cacheMap != null) {
			cacheMap.setDownloaded(filename, downloaded);
		}
	}

	public final void setStatus(String filename, CacheItem.CacheState status) {
		if(cacheMap != null) {
			cacheMap.setStatus(filename, status);
		}
	}

	/**
	 * When set, it is told of each status change after the local broadcast has gone out.
	 */
	private CacheStatusListener.ItemStatusListener externalStatusListener;

	/**
	 * The map reports its own asynchronous file deletions here; success becomes a DELETED
	 * broadcast and failure an error message.
	 */
	private AudioCacheMap.AudioCacheMapListener cacheListener = new AudioCacheMap.AudioCacheMapListener() {
		@Override
		public void onFileDeleted(String fileName, String filePath, boolean success) {
			if(success) {
				sendDeleted(fileName, filePath);
			}
			else {
				sendErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Field initializers run in textual order, so cacheListener is already set here, but
	 * statusListener, declared below, is still null; onCreate and switchTo attach it later.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);

	/**
	 * Every status change stamps lastChangeTime, so the next saveIfChanged or finished download
	 * saves the map. It also broadcasts the status as its enum name.
	 */
	private CacheStatusListener.ItemStatusListener statusListener = new CacheStatusListener.ItemStatusListener() {
		@Override
		public void onStatusChanged(String fileName, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			intent.putExtra(EXTRA_FILE, fileName);
			broadcastManager.sendBroadcast(intent);
			if(externalStatusListener != null) {
				externalStatusListener.onStatusChanged(fileName, status);
			}
		}
	};

	/**
	 * A result counts as current when the download was tagged with the current cache file name.
	 * Results for other files are still handled when the key exists in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			final boolean inCurrent = audioCacheFileName != null ? audioCacheFileName.equals(currentFileName) : false;
			if("com.valnetia.lagunatalpopuler.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					// Also queues the key, so downloads this instance did not start are still
					// counted when their result arrives.
					if (inCurrent || cacheMap.hasEntry(key)) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
						addQueued(key);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction(BROADCAST_DOWNLOADING);
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra(EXTRA_FROM_URI, key);
						downloadingIntent.putExtra(EXTRA_TO_PATH, filePath);
						broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if("com.valnetia.lagunatalpopuler.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				boolean isPending = false;
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if(key != null && key.length() > 0) {
					if (inCurrent || cacheMap.hasEntry(key)) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setDownloaded(key, true);
						cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY", false);
						if(autoPlay) {
							PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY_INTENT");
							if(pendingIntent != null) {
								try {
									pendingIntent.send();
								}
								catch(PendingIntent.CanceledException exception) {
								}
							}
						}

						// Read before removeQueued, which would make isPending false. Because the
						// key is removed here, the updater's later SAVED result takes its else
						// branch and does not finish the download a second time.
						isPending = inCurrent || isPending(key);
						removeQueued(key);
						sendDownloaded(key, filePath);
						if (isPending) {
							onDownloadFinished();
						}
					}
					// Downloads tagged with another cache file are also recorded in that file
					// through the updater service.
					if(!inCurrent) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						sendUpdaterBroadcast(audioCacheFileName, key, filePath, intent);
					}
				}
			}
			if("com.valnetia.lagunatalpopuler.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if(key != null && key.length() > 0) {
					if (inCurrent || cacheMap.hasEntry(key)) {
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						// The long byte counts are narrowed to int for the notification progress
						// bar.
						int progress = (int) progressBytes;
						int maximum = (int) totalBytes;
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						final String fileName = filePath != null ? getFileName(filePath) : "";
						Notification notification = getNotification()
								.setContentText(fileName)
								.setProgress(maximum, progress, false)
								.build();
						// Reposting under the foreground notification's id replaces its text and
						// progress in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if("com.valnetia.lagunatalpopuler.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if(key != null && key.length() > 0) {
					if (inCurrent || cacheMap.hasEntry(key)) {
						cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
						// The counter is lowered only for current or queued keys, so the same
						// cancellation is not counted twice.
						if(inCurrent || isPending(key)) {
							removeQueued(key);
							onDownloadFinished();
						}
					}
				}
			}
			if("com.valnetia.lagunatalpopuler.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (inCurrent || cacheMap.hasEntry(key)) {
						cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// The downloader's own message is passed on when present; otherwise the
						// generic error without a key is sent.
						if(errorMessage != null && errorMessage.length() > 0) {
							sendErrorMessage(key, errorMessage);
						}
						else {
							sendError();
						}
						if(inCurrent || isPending(key)) {
							removeQueued(key);
							onDownloadFinished();
						}
					}
				}
			}
		}
	}

	/**
	 * Only results for the save now running are acted on; results for any other name are ignored.
	 * Each outcome clears savingFileName and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.valnetia.lagunatalpopuler.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFileName)) {
					// Stamping the save time makes isChanged false until the next status change.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.valnetia.lagunatalpopuler.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFileName)) {
					sendCancelled(filename);
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.valnetia.lagunatalpopuler.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.equals(savingFileName)) {
					sendError();
					savingFileName = "";
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles updater results for downloads that belonged to another cache file; a key still
	 * queued here is removed and counted as finished.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.valnetia.lagunatalpopuler.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.valnetia.lagunatalpopuler.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = (PendingIntent) intent.getParcelableExtra("com.valnetia.lagunatalpopuler.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException exception) {
							}
						}
					}
					if (isPending(key)) {
						removeQueued(key);
						sendDownloaded(key, path);
						onDownloadFinished();
					} else {
						sendDownloaded(key, path);
					}
				}
			} else if ("com.valnetia.lagunatalpopuler.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removeQueued(key);
						onDownloadFinished();
					}
				}
			} else if ("com.valnetia.lagunatalpopuler.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removeQueued(key);
						onDownloadFinished();
					}
				}
			}
		}
	}

	/**
	 * A LOADED result without the merge flag is applied only if its file is still current, so
	 * loads of files switched away from are ignored. switchTo then takes the map registered under
	 * that name and merges the current map into it when the two differ.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.valnetia.lagunatalpopuler.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if(filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.valnetia.lagunatalpopuler.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						if(mergeAndDelete(filename)) {
							// Stamping the change time makes the merged result count as unsaved,
							// so the next saveIfChanged writes it out.
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
						}
					}
					else {
						if(filename.equals(currentFileName)) {
							switchTo(filename, true);
							if(filename.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							sendLoaded(filename);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.valnetia.lagunatalpopuler.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.valnetia.lagunatalpopuler.extra.MERGE_AND_DELETE", false);
				// For a preload, the file is flagged so preload skips it next time; no error is
				// sent.
				if(mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if(filename != null && filename.equals(loadingFileName)) {
						sendError();
						loadingFileName = "";
					}
				}
			} else if ("com.valnetia.lagunatalpopuler.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFileName)) {
					sendCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.valnetia.lagunatalpopuler.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from preloads are ignored; only the load now running reports an error.
				boolean mergeAndDelete = intent.getBooleanExtra("com.valnetia.lagunatalpopuler.extra.MERGE_AND_DELETE", false);
				if(!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFileName)) {
						sendError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Taken from the class's package at run time, so every action and extra string follows the
	 * package name.
	 */
	private static final String PACKAGE_NAME = AudioCacheService.class.getPackage().getName();

	private static final String ACTION_EVENT_PREFIX = PACKAGE_NAME + ".AudioCache.action.";
	public static final String ACTION_SAVE_CACHE = ACTION_EVENT_PREFIX + "SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = ACTION_EVENT_PREFIX + "LOAD_CACHE";
	public static final String ACTION_DOWNLOAD = ACTION_EVENT_PREFIX + "DOWNLOAD";
	public static final String ACTION_DELETE = ACTION_EVENT_PREFIX + "DELETE";
	public static final String ACTION_START = ACTION_EVENT_PREFIX + "START";

	static final String EXTRA_EVENT_PREFIX = PACKAGE_NAME + ".extra.";
	static final String EXTRA_FILENAME = EXTRA_EVENT_PREFIX + "FILENAME";
	static final String EXTRA_FROM_URI = EXTRA_EVENT_PREFIX + "FROM_URI";
	static final String EXTRA_TO_PATH = EXTRA_EVENT_PREFIX + "TO_PATH";
	static final String EXTRA_PROGRESS_BYTES = EXTRA_EVENT_PREFIX + "PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = EXTRA_EVENT_PREFIX + "TOTAL_BYTES";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_EVENT_PREFIX + "ERROR_MESSAGE";
	static final String EXTRA_TIMESTAMP = EXTRA_EVENT_PREFIX + "TIMESTAMP";
	static final String EXTRA_FILE = EXTRA_EVENT_PREFIX + "FILE";
	static final String EXTRA_OVERWRITE = EXTRA_EVENT_PREFIX + "OVERWRITE";
	static final String EXTRA_KEY = EXTRA_EVENT_PREFIX + "KEY";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_EVENT_PREFIX + "AUDIO_CACHE_FILENAME";
	public static final String EXTRA_STATUS = EXTRA_EVENT_PREFIX + "STATUS";
	public static final String EXTRA_ONLY_IF_CHANGED = EXTRA_EVENT_PREFIX + "ONLY_IF_CHANGED";
	/**
	 * Prefix of the preference keys that flag cache files the loader could not find.
	 */
	public static final String KEY_NOTFOUND = "notfound_";

	private static final String BROADCAST_EVENT_PREFIX = PACKAGE_NAME + ".AudioCache.broadcast.";
	public static final String BROADCAST_LOADED = BROADCAST_EVENT_PREFIX + "LOADED";
	public static final String BROADCAST_SAVED = BROADCAST_EVENT_PREFIX + "SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_EVENT_PREFIX + "ERROR";
	public static final String BROADCAST_CANCELLED = BROADCAST_EVENT_PREFIX + "CANCELLED";
	public static final String BROADCAST_DOWNLOADING = BROADCAST_EVENT_PREFIX + "DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = BROADCAST_EVENT_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_DELETED = BROADCAST_EVENT_PREFIX + "DELETED";
	public static final String BROADCAST_STATUS_CHANGE = BROADCAST_EVENT_PREFIX + "STATUS_CHANGE";
	public static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_EVENT_PREFIX + "ALREADY_IN_CACHE";

	/**
	 * Used both to create the channel and to build the download notification, so the two must
	 * match.
	 */
	static final String CHANNEL_ID = "audio_cache";
}
