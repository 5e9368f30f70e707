/*
 * Robolectric tests that drive the Audio153562 screen as a user would, from its launcher tile
 * through playback, modes, track info and refresh. setUp builds one AudioService and one
 * AudioCacheService and registers their binders with the shadow application, so the screen's
 * bindService calls reach these very instances and their state can be asserted. Robolectric does
 * not run started services by itself, so run() does it: it records playlist-manager jobs and
 * handles them on fresh intent services, passes AudioService intents to the shared service, and
 * advances the main looper. Every test must call open() first, because close() and the helpers use
 * controller and screen.
 */
package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** Opens Audio153562 from the launcher and plays its tracks, running the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class Audio153562Test {
	final Application app = RuntimeEnvironment.getApplication();
	/** The manager actions that the screen's intents ran, in order. */
	final List<String> managerActions = new ArrayList<>();
	/**
	 * The only AudioService instance. Every binding and start command goes to it, so its playback
	 * state and modes are what the tests read.
	 */
	AudioService service;
	AudioCacheService cache;
	MainActivity launcher;
	/**
	 * Set by open(). A test that opens twice leaves close() to destroy only the last screen.
	 */
	ActivityController<Audio153562> controller;
	Audio153562 screen;

	@Before
	public void setUp() {
		// Each track lasts ten seconds and takes 10 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 10));
		// create() runs onCreate, and onBind gives the binder that the shadow will hand to the
		// screen.
		service = Robolectric.buildService(AudioService.class).create().get();
		// The shadow answers a bindService call whose intent equals this one, action and component
		// included, with the given binder.
		bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class), service.onBind(null));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(new Intent(app, AudioCacheService.class), cache.onBind(null));
	}

	/** LocalBroadcastManager outlives a test: the screen's receivers go with it. */
	@After
	public void close() {
		// Every test calls open(), so controller is set here.
		controller.pause().stop().destroy();
	}

	void bind(Intent intent, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	/** Taps the screen's tile in the launcher and starts the activity with the intent sent. */
	void open() {
		// setup() takes the launcher through create, start and resume, so its grid has an adapter.
		launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.grid);
		// The tile's adapter position is the index of this activity's class name in the launcher's
		// screen array.
		int tile = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_screens)).indexOf(Audio153562.class.getName());
		grid.scrollToPosition(tile);
		// Scrolling alone binds nothing. The layout pass creates the view holder at that position,
		// which findViewHolderForAdapterPosition needs.
		layout(grid);
		grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
		// The intent the tile started is taken from the launcher's shadow and fed to
		// buildActivity, so the screen starts with exactly what the tile sent.
		Intent sent = shadowOf(launcher).getNextStartedActivity();
		controller = Robolectric.buildActivity(Audio153562.class, sent).setup().visible();
		screen = controller.get();
		// Lets the LOAD and EXPAND jobs and the service start queued by the opening run before the
		// test looks at the screen.
		run(20);
	}

	/** Runs the intents the screen started (its manager's, AudioService's) and ms of main looper. */
	void run(long ms) {
		// The first pass idles for ms and every later pass uses zero, so the clock moves only
		// once. The loop ends only after a zero-time pass finds no service pending, because looper
		// work may start more. For example, run(2500) drains the queue, idles 2500 ms, then
		// repeats zero-time rounds until nothing new is queued.
		for (long left = ms; ; left = 0) {
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
				String target = next.getComponent().getClassName();
				if (target.equals(Audio153562_PlaylistManager.class.getName())) {
					// The greedy pattern drops everything up to the last dot, so an action ending
					// in ".LOAD" is recorded as "LOAD".
					managerActions.add(next.getAction().replaceAll(".*\\.", ""));
					// Each job gets a new intent service, and handleIntent runs it on the test
					// thread before the loop goes on.
					Robolectric.buildIntentService(Audio153562_PlaylistManager.class, next).create().handleIntent();
				}
				else if (target.equals(AudioService.class.getName())) {
					service.onStartCommand(next, 0, 1);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left));
			if (left == 0 && shadowOf(app).peekNextStartedService() == null) {
				return;
			}
		}
	}

	/**
	 * Measuring with zero specs is unspecified. Laying out in a 1000-pixel box binds only the rows
	 * that fit in it.
	 */
	static void layout(RecyclerView list) {
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
	}

	/**
	 * Lays the list out again on each call so the holders reflect the latest adapter data.
	 */
	View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		layout(list);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	String rows() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// Titles are joined with ", ", giving for example "Low tone, Middle tone, High tone".
			titles.append(i > 0 ? ", " : "").append(((TextView) row(i).findViewById(R.id.row_title)).getText());
		}
		return titles.toString();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		// The 20 ms let the click's service intents run and the 10 ms prepare finish before the
		// caller checks the controls.
		run(20);
	}

	/** Title, play or pause, elapsed/total time. */
	String controls() {
		// "pause" means the pause button is shown, that is, the track plays, as in "Low tone |
		// pause | 0:02/0:10".
		return text(R.id.track_title) + " | " + (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play")
				+ " | " + text(R.id.time_current) + "/" + text(R.id.time_total);
	}

	@Test
	public void opensWithTheExpandedRowsThenWithTheSavedOnes() {
		open();
		assertEquals("Low tone, Middle tone, High tone", rows());
		assertEquals("[LOAD, EXPAND]", managerActions.toString());
		assertEquals("No track | play | 0:00/0:00", controls());
		// The first screen is closed so that its receivers do not answer for the second one.
		controller.pause().stop().destroy();

		managerActions.clear();
		open();
		assertEquals("Low tone, Middle tone, High tone", rows());
		// The action list is the failure message. contains is used because other actions may
		// follow LOAD.
		assertTrue(managerActions.toString(), managerActions.contains("LOAD") && !managerActions.contains("EXPAND"));
	}

	@Test
	public void aRowTapPlaysAndTheControlsFollow() {
		open();
		row(0).performClick();
		// With a 10 ms prepare, 2500 ms of clock leave about 2.49 s played, shown as 0:02 of the
		// 10 s duration.
		run(2500);
		assertEquals("Low tone | pause | 0:02/0:10", controls());
		// The seek bar's maximum is the track length in milliseconds from the media info provider.
		assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());

		click(R.id.pause);
		assertEquals("Low tone | play | 0:02/0:10", controls());
		// One blink interval after pausing, the elapsed time is hidden. Pressing play must show it
		// again.
		run(BlinkTimer.INTERVAL_MS);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		// Splitting on " | " leaves the play or pause word at index 1.
		assertEquals("pause", controls().split(" \\| ")[1]);

		click(R.id.next);
		assertEquals("Middle tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Low tone", text(R.id.track_title));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true stands for a drag. run(20) then carries the seek
		// to the service, whose position must be within 100 ms of 5000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		run(20);
		assertEquals("0:05", text(R.id.time_current));
		assertEquals(5000, service.getPosition(), 100);

		shadowOf(screen).clickMenuItem(R.id.stop);
		run(20);
		// After stop the title is empty and elapsed goes back to 0:00, while the total stays 0:10.
		assertEquals(" | play | 0:00/0:10", controls());
		assertTrue(service.isStopped());
	}

	@Test
	public void aCacheBroadcastSyncsTheRowsCacheEntries() throws Exception {
		open();
		// Row 1 is Middle tone, so the service plays tone_mid.wav.
		row(1).performClick();
		run(20);
		// A playing mark on a track that the service does not play is stale.
		cache.setItemStatus("tone_low.wav", CacheItem.CacheState.PLAYING);
		// The deletion broadcast is sent locally with the default category. The states expected
		// next show the stale mark on tone_low.wav replaced by what the service really plays.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AudioCacheService.BROADCAST_DELETED).addCategory(Intent.CATEGORY_DEFAULT));
		// The loop waits in real time, up to 500 rounds of 10 ms (about five seconds), until both
		// entries reach their expected states. Each round runs the services and the looper, so
		// work posted back to the main thread gets done.
		for (int i = 0; i < 500 && (cache.getCacheItem("tone_low.wav").state != CacheItem.CacheState.STOPPED
				|| cache.getCacheItem("tone_mid.wav").state != CacheItem.CacheState.PLAYING); i++) {
			Thread.sleep(10);
			run(0);
		}
		assertEquals(CacheItem.CacheState.STOPPED, cache.getCacheItem("tone_low.wav").state);
		assertEquals(CacheItem.CacheState.PLAYING, cache.getCacheItem("tone_mid.wav").state);
	}

	@Test
	public void shuffleAndRepeatGoToTheServiceAndThePreferences() {
		open();
		row(0).performClick();
		run(20);
		// This preferences name must match the one the screen writes.
		SharedPreferences modes = app.getSharedPreferences("com.example.audioapp.AudioActivity", 0);
		// The indicator turns shuffle on and the menu item below sets it back to sequential. Each
		// change is stored under PLAYLIST_MODE.
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

		// Starting from off, the repeat indicator selects one-track repeat.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

		// The next opening takes the modes from the preferences.
		controller.pause().stop().destroy();
		open();
		// The row tap makes the new screen hand its playlist and stored modes to the service.
		row(1).performClick();
		run(20);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheAssetsTags() throws Exception {
		AssetFileDescriptor asset = app.getAssets().openFd("tone_low.wav");
		// Naming descriptors by offset makes this data source equal the one the screen's retriever
		// builds for the same asset, so the tags below are found.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset " + offset);
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		// The data source's name already holds the offset, so the descriptor can be closed.
		asset.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		open();
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(0).createContextMenu(menu);
		// A row's context menu holds a single item, the track info entry.
		assertEquals(1, menu.size());
		screen.onContextItemSelected(menu.getItem(0));
		// Waits up to 20 seconds for the background fetch. run(20) then lets its result reach the
		// dialog.
		screen.metadataTask.get(20, TimeUnit.SECONDS);
		run(20);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Low tone", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Some Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2020", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
		// No album tag was set, so that field is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
		// The description comes from the playlist data, not from a tag.
		assertEquals("A half-second tone at 330 Hz.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoAskedForJustBeforeTheScreenTurnsIsShownByTheNewScreen() throws Exception {
		open();
		// The background work waits until the test runs it.
		List<Runnable> waiting = new ArrayList<>();
		// Background tasks are collected here instead of run.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		ContextMenu menu = new ContextMenuBuilder(screen);
		row(0).createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(0));
		// recreate destroys this instance and builds a new one from its saved state.
		controller.recreate();
		screen = controller.get();
		// Android makes and prepares the saved progress dialog again, before the new screen's
		// list is loaded; Robolectric keeps no managed dialog over a recreation.
		screen.showDialog(3);
		// The collected work runs only after the new screen exists, so its result must reach that
		// screen.
		waiting.forEach(Runnable::run);
		run(20);
		assertEquals("Low tone", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void refreshRebuildsTheListAndUpReturnsToTheLauncher() {
		open();
		Playlist before = Audio153562_PlaylistManager.getCurrentPlaylist();
		managerActions.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		run(20);
		// Refresh starts the manager's EXPAND job first, and a new playlist object replaces the
		// old one.
		assertEquals("EXPAND", managerActions.get(0));
		assertNotSame(before, Audio153562_PlaylistManager.getCurrentPlaylist());
		assertEquals("Low tone, Middle tone, High tone", rows());

		// Up starts MainActivity and finishes this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(new ComponentName(app, MainActivity.class), shadowOf(screen).getNextStartedActivity().getComponent());
		assertTrue(screen.isFinishing());
	}
}
