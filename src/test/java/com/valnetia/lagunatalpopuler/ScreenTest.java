/*
 * Runs every test once for each screen from screens(), driving the activity through Robolectric. A
 * StartedServices instance creates and starts the audio and cache services the screen asks for,
 * and a local HTTP server answers its network requests. Each test first calls open, which makes
 * the services bindable before the activity is built so its bindService calls connect at once,
 * then waits until the list holds six rows. Helpers such as click, option and contextItem fire one
 * user action, then start pending services and idle the main looper, so the assertions see the
 * settled state.
 */
package com.valnetia.lagunatalpopuler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each screen driven as a user drives it. Every screen ships the same kinds of track: after its
 * playlist file is expanded, two bundled tracks, the two of its bundled list, a remote file (4)
 * and a live stream (5), served here on localhost:18080.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

	/**
	 * Adapter positions of the remote file and the live stream in the six-row list, passed as the
	 * position to the context menu helpers.
	 */
	private static final int REMOTE = 4;
	private static final int LIVE = 5;

	/** What a test needs to know of a screen. */
	static final class Screen {
		final Class<? extends Activity> activity;
		final String title;
		/**
		 * Reads the save status of the screen's playlist manager; refresh and
		 * restartWithTheSavedPlaylist poll it to know when a playlist was saved or loaded.
		 */
		final Function<ContextWrapper, PlaylistStatus> managerStatus;
		/**
		 * Replaces the manager's playlist; setUp and restartWithTheSavedPlaylist pass null so that
		 * the screen has to load or expand its own.
		 */
		final Consumer<Playlist> setManagerPlaylist;

		Screen(Class<? extends Activity> activity, String title, Function<ContextWrapper, PlaylistStatus> managerStatus,
				Consumer<Playlist> setManagerPlaylist) {
			this.activity = activity;
			this.title = title;
			this.managerStatus = managerStatus;
			this.setManagerPlaylist = setManagerPlaylist;
		}

		@Override
		public String toString() {
			// The runner's name pattern "{0}" uses this, so each run is labelled with the
			// activity's simple name.
			return activity.getSimpleName();
		}
	}

	/**
	 * Each row becomes the single constructor argument, so every test method runs once for each of
	 * the four screens.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{new Screen(Audio438784.class, "Tones", Audio438784_PlaylistManager::readStatus, Audio438784_PlaylistManager::setCurrentPlaylist)},
				{new Screen(Audio438794.class, "Chimes", Audio438794_PlaylistManager::readStatus, Audio438794_PlaylistManager::setCurrentPlaylist)},
				{new Screen(Audio438795.class, "Bells", Audio438795_PlaylistManager::readStatus, Audio438795_PlaylistManager::setCurrentPlaylist)},
				{new Screen(Audio438798.class, "Carols", Audio438798_PlaylistManager::readStatus, Audio438798_PlaylistManager::setCurrentPlaylist)},
		});
	}

	private final Screen screen;
	private final Application application = RuntimeEnvironment.getApplication();
	/**
	 * Kept for the whole test, so an activity rebuilt within a test binds to the same service
	 * instances as the first one.
	 */
	private final StartedServices services = new StartedServices();
	/**
	 * Holds back a slow server response until the test or tearDown counts it down; its single
	 * count releases every held response at once.
	 */
	private final CountDownLatch releaseDownload = new CountDownLatch(1);
	/**
	 * Set on the test thread and read on the server's handler thread, hence volatile.
	 */
	private volatile boolean slowDownload;
	private HttpServer server;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/**
	 * Set from bindable in open; stays null when open is called with false.
	 */
	private AudioService audio;
	private AudioCacheService cache;

	public ScreenTest(Screen screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every source the player prepares reports a duration of 125000 ms and no preparation
		// delay; 125000 ms shows as 2:05 in the player bar.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
		// Clears any playlist the manager kept from an earlier test, so open sees the screen build
		// its list from its own playlist file.
		screen.setManagerPlaylist.accept(null);
		// localhost:18080 is the host and port in the screens' remote and live URLs; a backlog of
		// 0 leaves the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// /7.html returns the fixed HTML page that the live stream's track info is read from;
			// every other path returns a short audio body.
			byte[] body = (path.equals("/7.html") ? "<html><body>3,1,9,50,7,128,Band - Song</body></html>" : "audio").getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", path.equals("/7.html") ? "text/html" : "audio/mpeg");
			// The exact length is declared before writing, so the client reads a fixed-length
			// body.
			exchange.sendResponseHeaders(200, body.length);
			try(OutputStream out = exchange.getResponseBody()) {
				// With slowDownload set, the body waits here up to 10 s for releaseDownload, which
				// keeps a cache download in DOWNLOADING long enough to cancel it.
				if(slowDownload) {
					releaseDownload.await(10, TimeUnit.SECONDS);
				}
				out.write(body);
			}
			catch(InterruptedException exception) {
				// The handler may only throw IOException, so the interrupt is wrapped in one.
				throw new IOException(exception);
			}
		});
		server.start();
	}

	/**
	 * With bindAudio false the audio service is never made bindable and the screen runs without
	 * it; the cache service is made bindable in both cases. The final wait covers list loading
	 * that finishes after setup.
	 */
	private void open(boolean bindAudio) {
		if(bindAudio) {
			audio = services.bindable(AudioService.class, "com.valnetia.lagunatalpopuler.audio.action.START");
		}
		cache = services.bindable(AudioCacheService.class, null);
		controller = Robolectric.buildActivity(screen.activity).setup();
		activity = controller.get();
		services.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
	}

	@After
	public void tearDown() {
		// Lets any held response finish first, so the server can stop and no handler stays
		// blocked.
		releaseDownload.countDown();
		if(controller != null) {
			// Runs the rest of the activity lifecycle so it unbinds before its services are
			// destroyed below.
			controller.pause().stop().destroy();
		}
		services.destroy();
		// A delay of 0 stops the server at once without waiting for open exchanges.
		server.stop(0);
	}

	private RecyclerView list() {
		return (RecyclerView)activity.findViewById(R.id.recycler);
	}

	/**
	 * Scrolls to the position, then runs a measure and layout pass at 320 by 400 px so that a view
	 * holder is bound for it; the holder lookup finds only rows that a layout has placed.
	 */
	private View row(int position) {
		RecyclerView list = list();
		list.scrollToPosition(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 400);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * runUntil with an always-true condition makes exactly one pass: it starts the services the
	 * click asked for and idles the main looper once.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		services.runUntil(() -> true);
	}

	/**
	 * Builds a fresh menu on each call and runs both create and prepare, so checked states reflect
	 * the activity's current modes.
	 */
	private Menu optionsMenu() {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void option(int id) {
		activity.onOptionsItemSelected(optionsMenu().findItem(id));
		services.runUntil(() -> true);
	}

	/** Picks the context menu entry of a group for a track, as the screen's menu or a caller builds it. */
	private void contextItem(int group, int position) {
		// Keeps the last item of the group if several match. When the screen builds no item for
		// the group, one is added with the track position as its id, so onContextItemSelected
		// still gets the group and the position.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		((PlaylistAdapter.ContextMenuCreator)activity).onCreateContextMenu(menu, position);
		MenuItem picked = null;
		for(int i = 0; i < menu.size(); ++i) {
			if(menu.getItem(i).getGroupId() == group) {
				picked = menu.getItem(i);
			}
		}
		activity.onContextItemSelected(picked != null ? picked : menu.add(group, position, 0, "group " + group));
	}

	private String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Waits for playback to start, then makes one more pass so the updates posted after the start
	 * reach the player bar and the list.
	 */
	private void playFirstTrack() {
		row(0).performClick();
		services.runUntil(() -> audio.isPlaying());
		services.runUntil(() -> true);
	}

	@Test
	public void startShowsTheTitleTheTracksAndAnIdlePlayer() throws PackageManager.NameNotFoundException {
		open(true);
		assertEquals(screen.title, activity.getTitle().toString());
		assertEquals(screen.title, activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0)
				.loadLabel(activity.getPackageManager()).toString());
		assertEquals("Bundled track three", ((TextView)row(2).findViewById(R.id.row_title)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals("0:00", text(R.id.time_total));
		assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
	}

	@Test
	public void tappedTrackPlaysAndThePlayerBarFollows() {
		open(true);
		playFirstTrack();
		assertEquals("Bundled track one", audio.getCurrentItem().title);
		assertEquals("Bundled track one", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		// The 125000 ms from the media info provider formats as 2:05.
		assertEquals("2:05", text(R.id.time_total));
		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(125000, seekBar.getMax());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertTrue(row(0).isActivated());

		// A seek to 65000 ms shows as 1:05, and the seek bar progress is kept in ms against its
		// max of 125000.
		audio.seekTo(65000);
		services.runUntil(() -> true);
		assertEquals("1:05", text(R.id.time_current));
		assertEquals(65000, seekBar.getProgress());
	}

	@Test
	public void playerButtonsAndMenuControlThePlayback() {
		open(true);
		playFirstTrack();
		click(R.id.pause);
		assertTrue(audio.isPaused());
		assertTrue(shown(R.id.play));
		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertTrue(shown(R.id.pause));

		click(R.id.next);
		// A track change prepares a new source, so the test waits for playing again before reading
		// the title.
		services.runUntil(() -> audio.isPlaying());
		assertEquals("Bundled track two", text(R.id.track_title));
		click(R.id.prev);
		services.runUntil(() -> audio.isPlaying());
		assertEquals("Bundled track one", audio.getCurrentItem().title);

		// After a stop the position reads 0:00, and goto_current_track answers with a toast rather
		// than scrolling.
		option(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));

		option(R.id.goto_current_track);
		assertEquals("There is no current track", lastToast());
	}

	/** The data source that the player is given for one of the screen's bundled tracks. */
	private DataSource bundledSource(String file) throws IOException {
		// Maps each asset descriptor to a key built from its offset, so a DataSource built here
		// equals the one the screen builds when it opens the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Each screen's assets sit in a folder named after its activity's simple name.
		try(AssetFileDescriptor asset = application.getAssets().openFd(screen.activity.getSimpleName() + "/" + file)) {
			return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
	}

	@Test
	public void trackTappedWhilePausedIsTheOneThatPlays() throws IOException {
		List<DataSource> sources = new ArrayList<>();
		// Records, in order, every source the player prepares, so the last entry is the track now
		// loaded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(125000, 0);
		});
		DataSource tapped = bundledSource("track2.wav");
		open(true);
		playFirstTrack();
		click(R.id.pause);
		row(1).performClick();
		services.runUntil(() -> audio.isPlaying());
		assertEquals(tapped, sources.get(sources.size() - 1));
		assertEquals("Bundled track two", text(R.id.track_title));

		// Resuming after a pause must not prepare the track again, so the number of prepared
		// sources stays the same.
		int prepared = sources.size();
		click(R.id.pause);
		click(R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals(prepared, sources.size());
	}

	@Test
	public void withoutTheServiceNextMovesTheListCursorAndStopReleasesTheBind() {
		// bindService to the audio service now never connects, so next and prev can only move the
		// list cursor.
		shadowOf(application).declareComponentUnbindable(new android.content.ComponentName(application, AudioService.class));
		open(false);
		click(R.id.next);
		click(R.id.next);
		assertTrue(row(1).isActivated());
		click(R.id.prev);
		assertTrue(row(0).isActivated());

		// the audio service never connected: a stop still unbinds it, and the next start binds again
		controller.pause().stop();
		// The stop released the audio bind that never connected as well as the cache bind.
		assertTrue(shadowOf(application).getBoundServiceConnections().isEmpty());
		controller.restart().resume();
		// Two connections: the restart bound both services again, the audio one included though it
		// still cannot connect.
		assertEquals(2, shadowOf(application).getBoundServiceConnections().size());
	}

	private int drawable(int id) {
		// Compares the resource id the indicator's drawable was loaded from, which tells the
		// repeat-one icon from the repeat-all one.
		return shadowOf(((ImageView)activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() {
		open(true);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", lastToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		// Each tap on the repeat indicator moves to the next mode and toasts it: first repeating
		// the current song, then all songs.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", lastToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", lastToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, drawable(R.id.indicator_repeat));
		option(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
		// The mode is stored by name under REPEAT_MODE in this preferences file, which the restart
		// below reads back.
		assertEquals("ONE_TRACK", application.getSharedPreferences("com.valnetia.lagunatalpopuler.AudioActivity", 0)
				.getString("REPEAT_MODE", null));

		// The services are not destroyed here, so the new activity binds to the same audio service
		// and its modes.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(screen.activity).setup();
		activity = controller.get();
		services.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		option(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
	}

	/**
	 * Consumes the next started activity, so each share has to be read once before the next one is
	 * fired.
	 */
	private String sharedText() {
		Intent share = shadowOf(application).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheChosenTrack() {
		open(true);
		option(R.id.share);
		// Nothing is playing yet, so the text names the app instead of a track.
		assertEquals("Listening to Audio Player", sharedText());
		playFirstTrack();
		option(R.id.share);
		assertEquals("Listening to Bundled track one", sharedText());
		// Group 4 on the live row shares that row's track, not the one that is playing.
		contextItem(4, LIVE);
		assertEquals("Listening to Live stream http://localhost:18080/" + screen.activity.getSimpleName() + "/live", sharedText());
	}

	private String dialogText(int id) {
		return ((TextView)ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	/**
	 * Group 6 first shows a progress dialog while the info is fetched; the wait ends once the
	 * result dialog has replaced it.
	 */
	private void showTrackInfo(int position) {
		contextItem(6, position);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		services.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
	}

	@Test
	public void trackInfoShowsTagsOrTheStreamStatus() throws IOException {
		open(true);
		// The tags are keyed on the same DataSource the screen's metadata retriever builds for
		// track one, so the dialog shows them.
		DataSource bundled = bundledSource("track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(bundled, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		showTrackInfo(0);
		assertEquals("Bundled track one", dialogText(R.id.title_text));
		assertEquals("Band", dialogText(R.id.artist_text));
		assertEquals("Tones", dialogText(R.id.album_text));
		assertEquals("2026", dialogText(R.id.year_text));
		assertEquals("A tone bundled with the app", dialogText(R.id.description_text));
		ShadowDialog.getLatestDialog().dismiss();
		// Robolectric prepares a managed dialog only when it creates it; a device prepares it at each showing
		activity.removeDialog(2);

		// The live stream's title and status come from the /7.html page the server returns.
		showTrackInfo(LIVE);
		assertTrue(dialogText(R.id.title_text).endsWith("Band - Song"));
		assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 of 7"));
		assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
		ShadowDialog.getLatestDialog().dismiss();

		// nothing to fetch
		activity.showDialog(3);
		// The toast comes after a looper pass, so the test waits for it instead of reading it at
		// once.
		services.runUntil(() -> "Unable to get track info".equals(lastToast()));
	}

	@Test
	public void trackInfoSurvivesARotation() {
		open(true);
		showTrackInfo(REMOTE);
		// recreate goes through the configuration-change path, so the managed dialog is saved and
		// restored on a new activity, which controller.get now returns.
		controller.recreate();
		activity = controller.get();
		services.runUntil(() -> true);
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals("Remote track", dialogText(R.id.title_text));
		assertEquals("A file that can be downloaded to the cache", dialogText(R.id.description_text));
	}

	@Test
	public void ringtoneStepsLeadToSetRingtoneService() {
		open(true);
		AppOpsManager appOps = (AppOpsManager)application.getSystemService(android.content.Context.APP_OPS_SERVICE);
		// With WRITE_SETTINGS denied, the ringtone step must first ask for it through a dialog.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), application.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Group 2 on row 1 starts the steps that end in writing the system notification sound.
		contextItem(2, 1);
		android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(application.getString(R.string.write_settings_permission_request),
				((TextView)ask.findViewById(android.R.id.message)).getText().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles so the button's handler runs and starts the settings activity for a result.
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.valnetia.lagunatalpopuler", settings.getDataString());

		// The op is allowed before the result arrives, so the screen goes on to ask for the
		// storage permission.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), application.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The grant is recorded in the shadow before the callback, so any permission check made
		// inside the callback passes.
		shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// The setting is written after the callback returns, so the test waits, starting pending
		// services, until it appears.
		services.runUntil(() -> Settings.System.getString(application.getContentResolver(), Settings.System.NOTIFICATION_SOUND) != null);

		// Group 3 on the live row is turned down with a toast.
		contextItem(3, LIVE);
		assertEquals("A live stream cannot be set as the alarm sound", lastToast());
	}

	/** Starts the screen anew, its manager holding no playlist: it loads the saved one. */
	private void restartWithTheSavedPlaylist() {
		controller.pause().stop().destroy();
		screen.setManagerPlaylist.accept(null);
		controller = Robolectric.buildActivity(screen.activity).setup();
		activity = controller.get();
		services.runUntil(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 6);
		// After this load the manager reports FRESH, while an expansion ends in SAVED.
		assertEquals(PlaylistStatus.FRESH, screen.managerStatus.apply(activity));
	}

	/** Refreshes, and waits until the manager has saved the new expansion: SAVED alone is the last one's. */
	private void refresh() {
		// A refresh installs a new Playlist object, so the identity check tells the new playlist
		// from the one held before.
		Playlist before = audio.getPlaylist();
		option(R.id.refresh);
		services.runUntil(() -> audio.getPlaylist() != before && screen.managerStatus.apply(activity) == PlaylistStatus.SAVED);
	}

	@Test
	public void refreshExpandsAndTheNextStartLoadsTheSavedPlaylist() {
		open(true);
		// the list shows the expansion before the manager has saved it
		services.runUntil(() -> screen.managerStatus.apply(activity) == PlaylistStatus.SAVED);
		assertEquals(PlaylistStatus.SAVED, screen.managerStatus.apply(activity));
		refresh();
		// The refreshed playlist expands to the same six rows.
		assertEquals(6, list().getAdapter().getItemCount());

		restartWithTheSavedPlaylist();
	}

	/** Plays the first track and sends the playback notification's content intent. */
	private void playAndOpenFromTheNotification() throws PendingIntent.CanceledException {
		playFirstTrack();
		// Sends the PendingIntent as a tap on the notification would; the activity it starts must
		// be this screen, flagged as opened from the notification.
		shadowOf(audio).getLastForegroundNotification().contentIntent.send();
		Intent opened = shadowOf(application).getNextStartedActivity();
		assertEquals(screen.activity.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void playbackNotificationOpensThePlayingScreen() throws PendingIntent.CanceledException {
		open(true);
		// Checked three times: on the first playlist, after a refresh replaces it, and after a
		// restart loads the saved one.
		playAndOpenFromTheNotification();
		refresh();
		playAndOpenFromTheNotification();

		restartWithTheSavedPlaylist();
		playAndOpenFromTheNotification();
	}

	@Test
	public void cacheGroupsDownloadPlayCancelAndDelete() {
		open(true);
		// The remote track's URL is the cache key for every check below.
		String url = audio.getPlaylist().getUrl(REMOTE);
		// Group 12 downloads the remote track into the cache.
		contextItem(12, REMOTE);
		services.runUntil(() -> cache.isStored(url));
		File file = new File(cache.getFilePath(url));
		assertTrue(file.exists());
		contextItem(19, REMOTE);
		// the file goes first; the entry is marked once the delete has reported back
		services.runUntil(() -> !cache.isStored(url));
		assertFalse(file.exists());
		assertFalse(cache.isStored(url));

		// Group 11 plays the remote track, storing it in the cache along the way.
		contextItem(11, REMOTE);
		services.runUntil(() -> audio.isPlaying());
		assertTrue(cache.isStored(url));
		assertEquals("Remote track", audio.getCurrentItem().title);

		// Groups 16 and 14 pause and resume it; after a seek to 30 s, group 18 brings the position
		// back to the start and resets the cached progress to 0, and group 17 leaves the track
		// loaded.
		contextItem(16, REMOTE);
		services.runUntil(() -> audio.isPaused());
		contextItem(14, REMOTE);
		services.runUntil(() -> audio.isPlaying());
		audio.seekTo(30000);
		contextItem(18, REMOTE);
		assertTrue(audio.getPosition() < 1000);
		assertEquals(0, cache.getCacheItem(url).progress);
		contextItem(17, REMOTE);
		services.runUntil(() -> audio.isLoaded());

		contextItem(19, REMOTE);
		services.runUntil(() -> !cache.isStored(url));
		// From here each server response is held, so a new download stays in DOWNLOADING until
		// released.
		slowDownload = true;
		contextItem(12, REMOTE);
		services.runUntil(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
		// Group 13 cancels; startPending hands the cancel to the cache service before the held
		// response is released, so the download ends CANCELLED and nothing is stored.
		contextItem(13, REMOTE);
		services.startPending();
		releaseDownload.countDown();
		services.runUntil(() -> cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache.isStored(url));
	}
}
