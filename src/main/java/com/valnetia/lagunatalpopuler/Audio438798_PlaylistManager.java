/*
 * Runs playlist work one request at a time on a background thread: loading a saved playlist,
 * expanding the current playlist from string-array resources, and saving it. onHandleIntent picks
 * the work from the intent action. LOAD goes through loadPlaylist, EXPAND builds a new playlist on
 * top of the static current playlist, and SAVE (or EXPAND with saving) goes through savePlaylist.
 * Every step calls setStatus, which keeps the status in a field and in private shared preferences,
 * so the static is* helpers can read progress from other components. Results go out as local
 * broadcasts, and CANCEL is acted on in onStartCommand on the main thread.
 */
package com.valnetia.lagunatalpopuler;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio438798_PlaylistManager extends IntentService {
	/**
	 * Intent actions this service handles; callers pair them with keys from Extras.
	 */
	public interface Actions {
		public static final String LOAD = "com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.action.LOAD";
		public static final String EXPAND = "com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.action.EXPAND";
		public static final String SAVE = "com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.action.SAVE";
		public static final String CANCEL = "com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.action.CANCEL";
	}

	/**
	 * Sent only through LocalBroadcastManager, so receivers must register with that manager to
	 * hear them.
	 */
	public interface BroadcastActions {
		public static final String PLAYLIST_LOADED = "com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = "com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = "com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = "com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.PLAYLIST_SAVED";
		public static final String ERROR = "com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.broadcast.ERROR";
	}

	/**
	 * Preference key under which setStatus stores the status name and readStatus reads it back.
	 */
	public static class StatusActions {
		private static final String STATUS_KEY = "STATUS";
	}

	/**
	 * A MAX_AGE_MILLISECS of 0 turns off the staleness check in loadPlaylist; when the extra is
	 * absent, LOAD uses one day.
	 */
	public static class Extras {
		public static final String FILENAME = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILENAME";
		public static final String FILES_RES_ID = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String PLAYLIST_ID = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.PLAYLIST_ID";
		public static final String MAX_AGE_MILLISECS = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String STATUS = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.STATUS";
		public static final String SAVE_AFTER_EXPANDING = "com.valnetia.lagunatalpopuler.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	}

	/**
	 * Static, so it outlives service instances and is shared with callers of getCurrentPlaylist. A
	 * successful LOAD or EXPAND replaces it, and SAVE writes whatever it holds.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * writes from the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so a cancel arriving on the main thread can reach the builder or loader while
	 * it is working.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio438798_PlaylistManager() {
		super("Audio438798_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the same preferences file setStatus writes; a missing key gives UNKNOWN. A stored name
	 * must match a PlaylistStatus constant, since valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(StatusActions.STATUS_KEY))) {
			PlaylistStatus status = PlaylistStatus.valueOf(prefs.getString(
					StatusActions.STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			return status;
		} else {
			return PlaylistStatus.UNKNOWN;
		}
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio438798_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, because an expand can end by saving the result.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Sets the max age to 0, so the load accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadIntent = null;
		loadIntent = new Intent(Actions.LOAD, null, context,
				Audio438798_PlaylistManager.class);
		loadIntent.putExtra(Extras.FILENAME, playlistFilename);
		loadIntent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Common prefix of the Actions and BroadcastActions strings; the Extras keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast the service sends depends on this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, because savePlaylist reuses the loader field for
		// the write in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();

			if (Actions.LOAD.equals(action)) {
				// Set before the filename check so isLoading is true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = workIntent.getStringExtra(Extras.FILENAME);
				long maxAgeMillisecs = workIntent.getLongExtra(
						Extras.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist loadedPlaylist = null;
				// A null or empty filename ends the request with ERROR_LOADING and an error
				// broadcast.
				if ((filename != null) && (!"".equals(filename))) {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A cancel during the load wins even if a playlist was built; the status is set
				// first because broadcastError reads it.
				if ((this.cancelled)
						|| ((loader != null) && (loader.isCancelled()))
						|| ((this.expander != null) && (this.expander
								.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BroadcastActions.PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// already see the new playlist.
						currentPlaylist = loadedPlaylist;

						broadcast.putExtra(Extras.FILENAME, filename);
						broadcast.putExtra(Extras.PLAYLIST_ID,
								loadedPlaylist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// The status can be NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
					// the loader failed or was cancelled without an exception; its name is sent so
					// receivers can tell these apart.
					Intent broadcast = new Intent();
					broadcast.setAction(BroadcastActions.PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(Extras.STATUS, status.name());
					broadcast.putExtra(Extras.FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (Actions.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String originalId = null;

				// Expanding needs a current playlist; without one the request ends with
				// ERROR_EXPANDING.
				if (basePlaylist != null) {
					originalId = basePlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Get array of local file resId's to expand
				final int filesResId = workIntent.getIntExtra(
						Extras.FILES_RES_ID, 0);
				final int titlesResId = workIntent.getIntExtra(
						Extras.TITLES_RES_ID, 0);
				final int descriptionsResId = workIntent.getIntExtra(
						Extras.DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = workIntent.getIntExtra(
						Extras.TRACK_TYPES_RES_ID, 0);

				final String filename = workIntent.getStringExtra(Extras.FILENAME);
				// With a null filename, !"".equals(null) is true, so the flag alone decides;
				// savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = ((!"".equals(filename)) && workIntent
						.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));

				if (!cancelled) {
					if (basePlaylist != null) {

						Resources r = getResources();
						if (r != null) {

							// Stored in the field before the build so onStartCommand or onDestroy
							// can cancel it part way through.
							expander = new Playlist.PlaylistBuilder(originalId,
									basePlaylist.name);

							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r
										.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);

								// The new playlist keeps the base playlist's id, name and metadata
								// and gets the tracks from the four resource arrays.
								Playlist.PlaylistBuilder builder = expander;
								builder.description = basePlaylist.description;
								builder.artworkUrl = basePlaylist.artworkUrl;
								builder.author = basePlaylist.author;
								builder.websiteUrl = basePlaylist.websiteUrl;
								builder.ownerName = basePlaylist.ownerName;

								expandedPlaylist = builder.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				// Checked after the build so a cancel during addTracks or build is reported with
				// the original id.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
					return;
				}

				if (expandedPlaylist != null) {

					// AudioService is told first, then currentPlaylist is swapped before the
					// broadcast goes out.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BroadcastActions.PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = expandedPlaylist;

						broadcast.putExtra(Extras.PLAYLIST_ID,
								expandedPlaylist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
					// savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING,
					// so after a save the final status is not EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
				}
			} else if (Actions.SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = workIntent.getStringExtra(Extras.FILENAME);

				// A null current playlist or a bad filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (Actions.CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (Actions.CANCEL.equals(intent.getAction()))) {
			this.cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		} else {
			return super.onStartCommand(intent, flags, startId);
		}
	}

	/**
	 * Returns null on a stale, missing, unreadable, failed or cancelled file; in the last two
	 * cases without an exception, the status stays LOADING.
	 */
	private Playlist loadPlaylist(String pPlaylistFilename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				long lastModifiedMillisecs = 0;
				long currentTimeMillis = System.currentTimeMillis();

				loadedPlaylist = null;
				loader.loadFile(this, pPlaylistFilename);

				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					// Age of the saved data. Example: with the one-day default of 86,400,000 ms
					// and data saved 90,000,000 ms ago, the age exceeds the limit and the result
					// is STALE. A negative age, from a save time in the future, is also stale.
					lastModifiedMillisecs = (currentTimeMillis - loader.savedAtMillis);
					if ((maxAgeMillisecs > 0)
							&& ((lastModifiedMillisecs < 0) || (lastModifiedMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						loadedPlaylist = null;
					} else {
						loadedPlaylist = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the new playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				loadedPlaylist = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				loadedPlaylist = null;
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Wraps the playlist in a new loader that replaces the loader field. Only a successful write
	 * broadcasts PLAYLIST_SAVED and returns early; every other path falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.saveToFile(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// broadcast the success
				Intent broadcast = new Intent();
				broadcast.setAction(BroadcastActions.PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(Extras.FILENAME, filename);

				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first, then commit writes the preferences synchronously, so a status read
	 * right after the call sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.valnetia.lagunatalpopuler.Audio438798.PlaylistManager",
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(StatusActions.STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status before calling; the filename and id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BroadcastActions.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
