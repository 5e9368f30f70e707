/*
 * Drives the Audio153592 screen end to end under Robolectric, asserting on its rows, labels, menus
 * and dialogs and on the state of the services behind it. Setup builds one real AudioService and
 * one AudioCacheService and registers their binders, so the screen's bind calls reach those same
 * instances. Robolectric does not run started services by itself, so route() takes each started
 * intent and hands it to the matching service by hand. It also records the playlist manager
 * actions in started. Every user action must be followed by run(), which works the main looper and
 * the started services in turn. Each opened screen is kept so it can be torn down after the test.
 */
package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Opens the screen Audio153592 as the system runs it and uses it as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio153592Test {
	static final String P = "com.example.audioplayer.";
	/**
	 * PM + "LOAD" and PM + "EXPAND" are compared as whole strings against the actions of the
	 * intents the screen starts.
	 */
	static final String PM = P + "Audio153592.PlaylistManager.action.";
	final Application app = RuntimeEnvironment.getApplication();
	/** The actions that the screen sent its playlist manager, in order. */
	final List<String> started = new ArrayList<>();
	/**
	 * Holds every controller made by open(), including ones a test later destroys itself.
	 */
	final List<ActivityController<Audio153592>> opened = new ArrayList<>();
	/**
	 * Start intents are passed to this same instance in route(), and binds reach it through
	 * bindable(), so the screen sees one service however it reaches it.
	 */
	AudioService service;
	AudioCacheService cache;

	@Before
	public void setUp() {
		// Each track lasts ten seconds and takes 10 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 10));
		service = Robolectric.buildService(AudioService.class).create().get();
		// The screen binds with this intent, so the binder is handed back whenever it binds; the
		// action and class here follow what the screen uses.
		bindable(new Intent(P + "audio.action.START", null, app, AudioService.class), service);
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bindable(new Intent(AudioCacheService.START_SERVICE, null, app, AudioCacheService.class), cache);
	}

	void bindable(Intent intent, Service s) {
		// onBind is called once, here, and the one binder it returns serves every later bind with
		// a matching intent.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, s.getClass()), s.onBind(intent));
	}

	/** Runs the services that the screen started, as the system would, then lets the given time pass. */
	void run(long ms) {
		// Services started before time moves run first, so the work they schedule falls inside the
		// idleFor window; the second route() picks up services started by callbacks that ran
		// during that window.
		route();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		route();
	}

	void route() {
		// Pending main-thread posts run first, because they may be what starts the services.
		shadowOf(Looper.getMainLooper()).idle();
		// The looper is idled after each service so its broadcasts can start more services, which
		// the same loop then takes. The loop ends when the queue is empty, and started intents for
		// any other class are taken off it and dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = i.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(i, 0, 1);
			}
			else if (name.equals(Audio153592_PlaylistManager.class.getName())) {
				started.add(i.getAction());
				// Each intent gets a new IntentService instance, and handleIntent runs its work on
				// the test thread before the next intent is taken.
				Robolectric.buildIntentService(Audio153592_PlaylistManager.class, i).create().handleIntent();
			}
		}
	}

	ActivityController<Audio153592> open() {
		// Only the actions of this opening are kept, so the order assertions see nothing from
		// earlier screens.
		started.clear();
		ActivityController<Audio153592> controller = Robolectric.buildActivity(Audio153592.class).setup();
		opened.add(controller);
		// With run(0), the LOAD and EXPAND work started during creation completes before any
		// assertion, with no time passing.
		run(0);
		return controller;
	}

	/** A screen left open would go on hearing the broadcasts of the next test. */
	@After
	public void closeScreens() {
		for (ActivityController<Audio153592> controller : opened) {
			// Some tests destroy a screen themselves, so only screens still alive are taken down.
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
	}

	static List<String> rows(Audio153592 screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// A RecyclerView binds view holders only during layout, so without measure and layout
		// findViewHolderForAdapterPosition would return null. The 1000 by 2000 box is meant to lay
		// out every row at once.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			titles.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.row_title));
		}
		return titles;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void click(Audio153592 screen, int id) {
		screen.findViewById(id).performClick();
	}

	static int visibility(Audio153592 screen, int id) {
		return screen.findViewById(id).getVisibility();
	}

	@Test
	public void opensWithTheRowsOfItsArraysThenFromTheSavedFile() {
		List<String> tones = Arrays.asList("Low tone", "Middle tone", "High tone");
		ActivityController<Audio153592> first = open();
		assertEquals(Arrays.asList(PM + "LOAD", PM + "EXPAND"), started);
		assertEquals(tones, rows(first.get()));
		assertEquals(app.getString(R.string.no_track), text(first.get().getWindow().getDecorView(), R.id.track_title));
		first.pause().stop().destroy();
		// Runs any services the closing screen started before the next screen opens.
		run(0);

		ActivityController<Audio153592> next = open();
		assertEquals(PM + "LOAD", started.get(0));
		assertFalse(started.contains(PM + "EXPAND"));
		assertEquals(tones, rows(next.get()));
	}

	@Test
	public void aRowTapPlaysItAndTheControlsFollowPauseSeekNextPreviousAndStop() {
		Audio153592 screen = open().get();
		View decor = screen.getWindow().getDecorView();
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Lays out the list so that row 1 has a view holder to click.
		rows(screen);
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		// The 2050 ms cover the 10 ms of preparation plus 2040 ms of play. That play time shows as
		// "0:02", and the 10000 ms track shows as "0:10".
		run(2050);
		assertTrue(service.isPlaying());
		assertEquals("Middle tone", text(decor, R.id.track_title));
		assertEquals(View.VISIBLE, visibility(screen, R.id.pause));
		assertEquals(View.GONE, visibility(screen, R.id.play));
		assertEquals(10000, seekBar.getMax());
		assertEquals("0:10", text(decor, R.id.time_total));
		assertEquals("0:02", text(decor, R.id.time_current));

		click(screen, R.id.pause);
		run(0);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, visibility(screen, R.id.play));
		assertEquals(View.GONE, visibility(screen, R.id.pause));
		// While paused the elapsed time blinks.
		run(500);
		// After half a second paused the elapsed time is hidden, and after another half second it
		// is shown again.
		assertEquals(View.INVISIBLE, visibility(screen, R.id.time_current));
		run(500);
		assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));

		// A drag of the seek bar by the user.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		// The true flag takes the path for a change made by the user, which seeks the service;
		// 5000 ms shows as "0:05".
		run(0);
		assertEquals(5000, service.getPosition());
		assertEquals("0:05", text(decor, R.id.time_current));

		click(screen, R.id.play);
		run(50);
		assertTrue(service.isPlaying());
		// Resuming play ends the blinking, so the elapsed time stays visible.
		assertEquals(View.VISIBLE, visibility(screen, R.id.time_current));
		click(screen, R.id.next);
		run(50);
		assertEquals("High tone", text(decor, R.id.track_title));
		// From High tone, two steps back are asserted to land on Low tone.
		click(screen, R.id.prev);
		run(50);
		click(screen, R.id.prev);
		run(50);
		assertEquals("Low tone", service.getCurrentItem().title);
		assertEquals("Low tone", text(decor, R.id.track_title));

		shadowOf(screen).clickMenuItem(R.id.stop);
		run(0);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, visibility(screen, R.id.play));
		// Stopping puts the seek bar back to 0 and the elapsed time back to "0:00".
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(decor, R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuSetTheServiceAndAreKept() {
		Audio153592 screen = open().get();
		SharedPreferences prefs = app.getSharedPreferences("com.example.audioplayer.AudioActivity", 0);
		// No run() follows these clicks, so the service modes and the stored preferences must be
		// set within the click itself.
		click(screen, R.id.indicator_shuffle);
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// The modes are stored as their enum names under these keys.
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// The first screen is destroyed before reopening, so only the new screen reads the kept
		// modes.
		opened.get(0).pause().stop().destroy();

		// The next opening's menu shows the kept modes.
		Menu menu = shadowOf(open().get()).getOptionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	/** Asks for the track info of a row from its context menu, and gives the dialog that shows. */
	Dialog trackInfo(Audio153592 screen, int row) throws Exception {
		rows(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
		// A long press shows an AlertDialog whose first list item must be the track info entry.
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getAdapter().getItem(0).toString());
		menu.performItemClick(null, 0, 0);
		// When a background lookup was started, this waits up to 20 seconds for it. run(0) then
		// delivers its result on the main thread.
		if (screen.trackInfoTask != null) {
			screen.trackInfoTask.get(20, TimeUnit.SECONDS);
		}
		run(0);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trackInfoFromARowsContextMenuShowsTheAssetsTagsOrWithoutTheAssetItsRow() throws Exception {
		// The asset's tags, found by its place in the app's package.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset " + offset);
		// The transform turns a descriptor into "asset " plus its offset. Metadata registered
		// under this asset's start offset is therefore what the retriever finds when the screen
		// opens the same asset.
		AssetFileDescriptor fd = app.getAssets().openFd("tone_low.wav");
		DataSource asset = DataSource.toDataSource(null, fd.getStartOffset(), 0);
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		// A two-track playlist is written to the file the screen loads, so open() shows these rows
		// instead of the arrays. The second entry names an asset the package does not hold.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio153592/playlist_5", "Tones").expand(
				new String[] {"tone_low.wav", "missing.wav"}, new String[] {"Low tone", "Gone"},
				new String[] {"A half-second tone at 330 Hz.", "Not there"}, new String[] {"asset", "asset"})
				.build()).save(app, "Audio153592_playlist.json");
		Audio153592 screen = open().get();
		Dialog info = trackInfo(screen, 0);
		assertTrue(info.isShowing());
		assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Some Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		// No album was registered, so the album row is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A half-second tone at 330 Hz.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

		// For the asset that is not there, the dialog still shows the title and description taken
		// from its row.
		info = trackInfo(screen, 1);
		assertTrue(info.isShowing());
		assertEquals("Gone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Not there", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

		// Dialog 3 with no item waiting, as the missing asset left it.
		screen.showDialog(3);
		run(0);
		// With nothing waiting, dialog 3 gives up and shows a toast.
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoAskedForJustBeforeTheScreenTurnsIsShownByTheNewScreen() throws Exception {
		ActivityController<Audio153592> controller = open();
		// The background work waits until the test runs it.
		List<Runnable> waiting = new ArrayList<>();
		// Background tasks are collected rather than run, so the lookup is still pending when the
		// screen is rebuilt.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		rows(controller.get());
		((RecyclerView) controller.get().findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performLongClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// recreate() destroys this activity and creates a new instance, which the controller hands
		// out from then on.
		controller.recreate();
		// Android makes and prepares the saved progress dialog again, before the new screen's
		// list is loaded; Robolectric keeps no managed dialog over a recreation.
		controller.get().showDialog(3);
		// The lookup finishes only once the new screen exists, and its result must show on that
		// screen.
		waiting.forEach(Runnable::run);
		run(0);
		assertEquals("Low tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void refreshRebuildsTheListAndUpReturnsToTheLauncher() {
		Audio153592 screen = open().get();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Only the actions started by the refresh are checked.
		started.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		// While the refresh runs, the refresh item carries an action view, and it is removed once
		// the work has run.
		assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView() != null);
		run(0);
		// A refresh expands the list again without loading the saved file.
		assertEquals(Arrays.asList(PM + "EXPAND"), started);
		assertEquals(Arrays.asList("Low tone", "Middle tone", "High tone"), rows(screen));
		assertEquals(null, shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).getActionView());

		// Up starts MainActivity and finishes this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theCacheServiceIsBoundAndItsBroadcastsSyncThePlayingRowsRecord() throws Exception {
		Audio153592 screen = open().get();
		rows(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
		run(50);
		// As the cache service reports when it has loaded its cache file.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AudioCacheService.BROADCAST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
		// The cache work can finish off the main thread, so this polls up to 100 times at 50 ms
		// (about five seconds), running the looper on each round.
		for (int i = 0; i < 100 && !cache.hasCacheItem("tone_high.wav"); i++) {
			Thread.sleep(50);
			run(0);
		}
		// The row that is playing is recorded in the cache as PLAYING.
		assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem("tone_high.wav").state);
	}
}
