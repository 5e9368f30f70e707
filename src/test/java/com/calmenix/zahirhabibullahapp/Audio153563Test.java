/*
 * Robolectric tests that use the Audio153563 screen, opened directly with its default intent. The
 * screen works against one shared AudioService and an AudioCacheService, whose binders the shadow
 * application hands to it. run() does the work Robolectric leaves to the test: it takes
 * started-service intents one at a time, runs playlist-manager jobs on fresh intent services while
 * recording their actions, and idles the looper at zero time between them so posted work can queue
 * more. Tracks last five seconds, so times and seek-bar values are checked against 5000 ms.
 * close() is guarded so that a test may close and reopen the screen itself, and the last test
 * serves a stream status page from a local HTTP server.
 */
package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.android.internal.view.menu.ContextMenuBuilder;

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

/** Uses the screen Audio153563 as a new user would, with its manager and AudioService running. */
@RunWith(RobolectricTestRunner.class)
public class Audio153563Test {
	/**
	 * Its shadow keeps the started-service queue and the bindings the screen uses.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/** The actions of the manager's jobs that the screen started, in order. */
	final List<String> started = new ArrayList<>();
	/**
	 * Shared by every screen a test opens, so playback and modes survive a close and reopen.
	 */
	AudioService service;
	ActivityController<Audio153563> controller;
	/**
	 * Replaced by each open() and by the recreation in the turning test.
	 */
	Audio153563 screen;

	@Before
	public void setUp() {
		// Each track lasts five seconds and takes 10 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
		service = Robolectric.buildService(AudioService.class).create().get();
		// The action and component must equal those of the screen's bind intent for the shadow to
		// return this service's binder.
		Intent start = new Intent("com.example.audioplayer.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
				new ComponentName(app, AudioService.class), service.onBind(start));
		// The cache service is only bound, since no test reads it.
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent bindCache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
				new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
	}

	/** Closes the open screen, so that its receivers hear no later test. */
	@After
	public void close() {
		// Tests that reopen call close() themselves. The check keeps the @After call from
		// destroying that screen twice, and run() handles what the destruction started.
		if (!screen.isDestroyed()) {
			controller.pause().stop().destroy();
			run();
		}
	}

	/** Opens the screen as the launcher does, and runs what it starts. */
	Audio153563 open() {
		// setup() takes the screen through create, start and resume. run() then handles the LOAD
		// job and whatever it queues.
		controller = Robolectric.buildActivity(Audio153563.class).setup();
		screen = controller.get();
		run();
		return screen;
	}

	/** Runs the services that the screen started, and what they start, until all is done. */
	void run() {
		// Idles first so that work posted by the caller can start services. The clock never moves
		// here; only tasks already due run.
		idle(0);
		// One intent is taken per round and the looper idles after it, because that intent's work
		// may post more. The loop ends when the queue is empty.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
			String type = intent.getComponent().getClassName();
			if (type.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (type.equals(Audio153563_PlaylistManager.class.getName())) {
				// Only the fixed prefix is removed, so an action without it is recorded whole.
				started.add(intent.getAction().replace("com.example.audioapp.Audio153563.PlaylistManager.action.", ""));
				// A new intent service runs each job, and handleIntent runs it on the test thread.
				Robolectric.buildIntentService(Audio153563_PlaylistManager.class, intent).create().handleIntent();
			}
		}
	}

	void idle(long ms) {
		// Advancing by zero still runs every task already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Lays the list out in a 1000-pixel box on each call, so holders exist for the current data.
	 */
	RecyclerView list() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		return list;
	}

	/** The titles of the rows the screen shows. */
	List<String> rows() {
		RecyclerView list = list();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			// Each title is read from the bound holder's row_title view.
			titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title))
					.getText().toString());
		}
		return titles;
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithTheRowsOfItsArraysThenFromTheSavedFile() {
		open();
		// No saved file yet: the manager expands the arrays and saves the result.
		assertEquals("[LOAD, EXPAND]", started.toString());
		assertEquals("[Low tone, Middle tone, High tone]", rows().toString());
		// After the first opening, the manager reports the expanded playlist as saved.
		assertEquals(PlaylistStatus.SAVED, Audio153563_PlaylistManager.getStatus(app));
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

		Playlist expanded = Audio153563_PlaylistManager.getCurrentPlaylist();
		// close() destroys the screen, so the later @After call skips it.
		close();
		started.clear();
		open();
		// The next opening loads the saved file, with no new expansion.
		assertEquals("[LOAD, SAVE]", started.toString());
		// Loading builds a new Playlist object rather than reusing the expanded one.
		assertNotSame(expanded, Audio153563_PlaylistManager.getCurrentPlaylist());
		assertEquals("[Low tone, Middle tone, High tone]", rows().toString());
	}

	int visibility(int id) {
		return screen.findViewById(id).getVisibility();
	}

	void click(int id) {
		screen.findViewById(id).performClick();
		run();
		// The 20 ms after the services run cover the 10 ms prepare.
		idle(20);
	}

	@Test
	public void aRowTapPlaysAndTheControlsFollow() {
		open();
		list().findViewHolderForAdapterPosition(0).itemView.performClick();
		run();
		idle(20);
		assertTrue(service.isPlaying());
		assertEquals("Low tone", text(R.id.track_title));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The maximum and the total both come from the 5000 ms that the media info provider gives
		// every track.
		assertEquals(5000, seekBar.getMax());
		assertEquals("0:05", text(R.id.time_total));
		// Two seconds of playback show as 0:02.
		idle(2000);
		assertEquals("0:02", text(R.id.time_current));

		// Paused, the elapsed time blinks until playback goes on.
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// The elapsed time toggles once per interval: hidden after one, shown after two.
		idle(BlinkTimer.INTERVAL_MS);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		idle(BlinkTimer.INTERVAL_MS);
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		idle(BlinkTimer.INTERVAL_MS);
		// Pressing play after a third interval must leave the elapsed time visible, wherever the
		// blink stood.
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.pause));

		// A drag is simulated by calling the listener with fromUser true. idle(0) is enough for
		// the seek to reach the service, within 50 ms of 4000.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		idle(0);
		assertEquals(4000, service.getPosition(), 50);
		assertEquals("0:04", text(R.id.time_current));

		// Next goes to Middle tone, next again to High tone, and prev back to Middle tone, which
		// is index 1 in the service's playlist.
		click(R.id.next);
		assertEquals("Middle tone", text(R.id.track_title));
		click(R.id.next);
		click(R.id.prev);
		assertEquals("Middle tone", text(R.id.track_title));
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		// Stop reaches the service as a started intent, which run() must handle before the checks.
		shadowOf(screen).clickMenuItem(R.id.stop);
		run();
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		// Stopping resets both the progress and the elapsed time to zero.
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuReachTheServiceAndAreKept() {
		open();
		Playlist playing = service.getPlaylist();
		// The service plays the very playlist object the manager loaded.
		assertSame(Audio153563_PlaylistManager.getCurrentPlaylist(), playing);
		// This preferences name must match the one the screen writes.
		SharedPreferences preferences = app.getSharedPreferences("com.example.audioplayer.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", preferences.getString("PLAYLIST_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("SEQUENTIAL", preferences.getString("PLAYLIST_MODE", null));

		// Repeat starts off, so the indicator selects one track and stores ONE_TRACK.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("ONE_TRACK", preferences.getString("REPEAT_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		// Shuffle is turned back on through the menu, so the reopening must bring back SHUFFLE as
		// well as ALL_TRACKS.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		// The next opening gives the loaded playlist the kept modes, and hands it to the service.
		close();
		open();
		// The reopened screen hands the service a freshly loaded playlist. The modes asserted next
		// are the ones kept in the preferences.
		assertNotSame(playing, service.getPlaylist());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	/** Picks "Track info" in a row's context menu and waits for the dialog; returns its view. */
	View trackInfo(int row) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		// The row's context menu must hold exactly one item, titled "Track info".
		assertEquals(1, menu.size());
		assertEquals("Track info", menu.getItem(0).getTitle());
		// Selecting through onMenuItemSelected with the context-menu feature takes the same route
		// as a pick in a real context menu.
		screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
		// With no task there is nothing to wait for. Otherwise its result is awaited for up to 20
		// seconds.
		if (screen.metadataTask != null) {
			screen.metadataTask.get(20, TimeUnit.SECONDS);
		}
		// idle(0) delivers the task's result on the main thread, where the dialog is shown.
		idle(0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The view comes from the screen's trackInfoView field, which the turning test also reads
		// on the new screen.
		return screen.trackInfoView;
	}

	@Test
	public void trackInfoFromARowsContextMenuShowsTheAssetsTags() throws Exception {
		// Robolectric names an asset's data source by its offset in the package.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset " + offset);
		// The offset transform was set before this data source is made, so it gets the same name
		// the screen's retriever will use.
		AssetFileDescriptor fd = app.getAssets().openFd("tone_low.wav");
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		// The title tag differs from the row title, which shows which one the dialog uses.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		open();
		View info = trackInfo(0);
		// The row's title, not the title tag.
		assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Some Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2020", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		// No album tag was set, so its heading is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals("A half-second tone at 330 Hz.",
				((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void trackInfoAskedForJustBeforeTheScreenTurnsIsShownByTheNewScreen() throws Exception {
		open();
		// The background work waits until the test runs it.
		List<Runnable> waiting = new ArrayList<>();
		// Tasks are collected here instead of run.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(0));
		// recreate builds a new screen from the old one's saved state.
		controller.recreate();
		screen = controller.get();
		// Android makes and prepares the saved dialog 3 again, before the new screen's list is
		// loaded; Robolectric keeps no managed dialog over a recreation.
		screen.showDialog(3);
		// The collected fetch runs only once the new screen exists, so its result must land there.
		waiting.forEach(Runnable::run);
		idle(0);
		assertEquals("Low tone", ((TextView) screen.trackInfoView.findViewById(R.id.title_text)).getText().toString());
		// The list load is still pending when the dialog shows. run() handles it, and then the
		// rows appear.
		run();
		assertEquals("[Low tone, Middle tone, High tone]", rows().toString());
	}

	@Test
	public void refreshRebuildsTheListAndUpReturnsToTheLauncher() {
		open();
		Playlist before = Audio153563_PlaylistManager.getCurrentPlaylist();
		started.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		run();
		// Refresh queues only EXPAND, with no LOAD.
		assertEquals("[EXPAND]", started.toString());
		assertNotSame(before, Audio153563_PlaylistManager.getCurrentPlaylist());
		assertEquals("[Low tone, Middle tone, High tone]", rows().toString());

		shadowOf(screen).clickMenuItem(android.R.id.home);
		// Up starts the launcher and finishes this screen.
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
		List<String> asked = new ArrayList<>();
		// Port 0 lets the system pick a free port. The handler records each requested path and
		// answers 404 with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			// A saved playlist with a live stream on this machine.
			String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			// A one-entry playlist is built and saved under the file name the manager reads, so
			// the screen loads the stream instead of expanding its arrays.
			new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio153563/playlist_3", "Radio")
					.expand(new String[] {stream}, new String[] {"Radio"}, new String[] {"On air"}, new String[] {"live"})
					.build()).save(app, "Audio153563_playlist.json");
			open();
			assertEquals("[Radio]", rows().toString());
			View info = trackInfo(0);
			// Asking for the stream's track info requested /7.html from the server once.
			assertEquals("[/7.html]", asked.toString());
			assertEquals("Radio", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			// With the status page failed, the title keeps the row title and the stream field is
			// hidden.
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

			// The dialog is cancelled before track info is asked for again.
			ShadowDialog.getLatestDialog().cancel();
			trackInfo(0);
			// The second request for the same row sent nothing more to the server.
			assertEquals(1, asked.size());
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop(0);
		}
	}
}
