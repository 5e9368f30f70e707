/*
 * Robolectric tests that use the Audio153588 screen as a listener would, including reopening it
 * from the launcher while a track plays on. setUp gives every track one minute and a 10 ms
 * prepare, and names asset data sources by offset so that metadata added by a test matches the
 * screen's. It also registers the binders of one AudioService and one AudioCacheService for the
 * screen's START intents. runServices() handles the started-service queue one intent at a time,
 * with 20 ms of looper time before and after each, running playlist-manager jobs on fresh intent
 * services and recording their actions. open() clears those actions for each opening, and tearDown
 * stops any HTTP server a test started before destroying the last screen.
 */
package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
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

/** Opens Audio153588 as the system does and uses it as a listener would. */
@RunWith(RobolectricTestRunner.class)
public class Audio153588Test {
	/**
	 * Its shadow holds the started-service queue and the bindings.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	/** The actions of the playlist manager intents that the screen started, in order. */
	final List<String> managerActions = new ArrayList<>();
	/**
	 * One service serves every screen of a test, so playback outlives a closed screen.
	 */
	AudioService service;
	ActivityController<Audio153588> controller;
	Audio153588 screen;
	/**
	 * Started only by the stream test. tearDown stops it when set.
	 */
	HttpServer server;

	@Before
	public void setUp() {
		// Each track lasts a minute and takes 10 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		// Set before any data source exists, so a source built in a test and the one the screen's
		// retriever builds for the same asset get the same offset-based name.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset " + offset);
		service = Robolectric.buildService(AudioService.class).create().get();
		// Each START intent must match the screen's bind intent, action and component both, to get
		// this binder.
		bind(new Intent("com.example.audioplayer.audio.action.START", null, app, AudioService.class), service.onBind(null));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		bind(new Intent("com.example.audiocache.AudioCache.action.START", null, app, AudioCacheService.class), cache.onBind(null));
	}

	@After
	public void tearDown() {
		// Tests without a server leave the field null.
		if (server != null) {
			server.stop(0);
		}
		// Its receivers go: the local broadcast manager outlives the test.
		controller.pause().stop().destroy();
	}

	void bind(Intent intent, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	/** Runs what the screen started: its playlist manager's work and the player's actions. */
	void runServices() {
		// Each step advances the clock by 20 ms, which covers the 10 ms prepare. Timings read
		// after runServices therefore include these steps, as the 2000 to 2100 ms range below
		// allows.
		idle(20);
		// The looper idles after every intent, because what the intent posts may start more
		// services. The loop ends when none is queued.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle(20)) {
			ComponentName target = i.getComponent();
			if (target.getClassName().equals(Audio153588_PlaylistManager.class.getName())) {
				// Keeps what follows the last dot, such as "EXPAND". An action with no dot is kept
				// whole, since lastIndexOf then gives -1.
				managerActions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
				// Each job runs on a new intent service, synchronously on the test thread.
				Robolectric.buildIntentService(Audio153588_PlaylistManager.class, i).create().handleIntent();
			}
			else if (target.getClassName().equals(AudioService.class.getName())) {
				service.onStartCommand(i, 0, 1);
			}
		}
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void open() {
		open(null);
	}

	/**
	 * With a null intent, Robolectric supplies its own launch intent. Otherwise the screen starts
	 * with the intent given, such as the one the launcher sent.
	 */
	void open(Intent intent) {
		// Cleared for each opening so that the assertions see only that opening's jobs.
		managerActions.clear();
		controller = Robolectric.buildActivity(Audio153588.class, intent).setup();
		screen = controller.get();
		runServices();
	}

	RecyclerView rows() {
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.measure(0, 0);
		// A layout 2000 pixels high leaves room for every row to get a holder.
		recycler.layout(0, 0, 1000, 2000);
		return recycler;
	}

	String rowTitle(int row) {
		return ((TextView) rows().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_title)).getText().toString();
	}

	int rowMark(int row) {
		// The visibility of a row's row_state view marks the row the service plays.
		return rows().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.row_state).getVisibility();
	}

	String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks run the services afterwards, so a control's intent reaches the service and its
	 * callbacks update the screen.
	 */
	void click(int id) {
		screen.findViewById(id).performClick();
		runServices();
	}

	void menu(int id) {
		shadowOf(screen).clickMenuItem(id);
		runServices();
	}

	/** Long-presses a row, picks "Track info" and waits for the fetch; returns the dialog shown. */
	AlertDialog trackInfo(int row) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rows().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		// The context menu's first item must be the track info entry.
		MenuItem item = menu.getItem(0);
		assertEquals("Track info", item.getTitle().toString());
		screen.onContextItemSelected(item);
		// When the field is null there is nothing to wait for. Otherwise the result is awaited for
		// up to 20 seconds, and then 20 ms of looper time show the dialog.
		AsyncTask<?, ?, ?> task = screen.trackInfoTask;
		if (task != null) {
			task.get(20, TimeUnit.SECONDS);
		}
		idle(20);
		// The latest dialog is cast to the support AlertDialog so that its views and buttons can
		// be reached.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String dialogText(AlertDialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden field reads as null, so tests compare absent data with null.
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	@Test
	public void opensPlaysAndFollowsTheControls() {
		open();
		// No saved file yet: the manager builds the list from the screen's arrays, then saves it.
		assertEquals("[LOAD, EXPAND]", managerActions.toString());
		assertEquals(3, rows().getAdapter().getItemCount());
		assertEquals("Low tone", rowTitle(0));
		assertEquals("No track", text(R.id.track_title));

		// Row 1 is tapped, and runServices carries the play request to the service.
		rows().findViewHolderForAdapterPosition(1).itemView.performClick();
		runServices();
		assertTrue(service.isPlaying());
		assertEquals("Middle tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		// The one-minute duration shows as 1:00, and the seek bar's maximum is 60000 ms.
		assertEquals("1:00", text(R.id.time_total));
		idle(2000);
		assertEquals("0:02", text(R.id.time_current));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		// Two seconds idled, plus the 20 ms steps after the tap, put the progress between 2000 and
		// 2100 ms.
		assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 2100);

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View elapsed = screen.findViewById(R.id.time_current);
		// While paused, the elapsed time is hidden after one blink interval and shown again after
		// two.
		idle(BlinkTimer.INTERVAL_MS);
		assertEquals(View.INVISIBLE, elapsed.getVisibility());
		idle(BlinkTimer.INTERVAL_MS);
		assertEquals(View.VISIBLE, elapsed.getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		// Three intervals after play, the elapsed time is still shown, so the blinking has
		// stopped.
		idle(3 * BlinkTimer.INTERVAL_MS);
		assertEquals(View.VISIBLE, elapsed.getVisibility());

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		idle(20);
		assertEquals("0:30", text(R.id.time_current));
		// The position is at least 30000, since the clock kept moving after the seek.
		assertTrue(service.getPosition() >= 30000);

		// From Middle tone, next gives High tone and prev returns to Middle tone.
		click(R.id.next);
		assertEquals("High tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Middle tone", text(R.id.track_title));

		// Left and opened again from its tile, the screen reads the saved file and the track plays on.
		controller.pause().stop().destroy();
		// What the destruction started is handled before the launcher opens.
		runServices();
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tile at grid position 2 is clicked, and the intent it started opens the screen.
		AllScreensTest.row(launcher, R.id.grid, 2).itemView.performClick();
		open(shadowOf(launcher).getNextStartedActivity());
		// The saved file is loaded and saved again, and no EXPAND runs.
		assertEquals("[LOAD, SAVE]", managerActions.toString());
		// The shared service kept playing, so the new screen shows Middle tone and marks row 1
		// only.
		assertTrue(service.isPlaying());
		assertEquals("Middle tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, rowMark(1));
		assertEquals(View.GONE, rowMark(2));
		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
		// After stop, no row is marked.
		assertEquals(View.GONE, rowMark(1));
	}

	@Test
	public void shuffleAndRepeatChangeTheServicesOrderAndAreKept() {
		open();
		// This preferences name must match the one the screen writes.
		android.content.SharedPreferences modes = app.getSharedPreferences("com.example.musicapp.AudioActivity", 0);
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
		// With repeat all, the last track's end starts the first.
		rows().findViewHolderForAdapterPosition(2).itemView.performClick();
		runServices();
		idle(60000);
		assertEquals("Low tone", text(R.id.track_title));
	}

	@Test
	public void trackInfoShowsTheAssetsTags() throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd("tone_low.wav");
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		// An album tag is set here, so the album field shows.
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		open();
		AlertDialog dialog = trackInfo(0);
		assertEquals("Low tone", dialogText(dialog, R.id.title_text));
		assertEquals("Some Artist", dialogText(dialog, R.id.artist_text));
		assertEquals("Tones", dialogText(dialog, R.id.album_text));
		assertEquals("2020", dialogText(dialog, R.id.year_text));
		// The description comes from the playlist, not from a tag.
		assertEquals("A half-second tone at 330 Hz.", dialogText(dialog, R.id.description_text));
	}

	@Test
	public void trackInfoAskedForJustBeforeTheScreenTurnsIsShownByTheNewScreen() throws Exception {
		open();
		// The background work waits until the test runs it.
		List<Runnable> waiting = new ArrayList<>();
		// Background tasks are collected here instead of run.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rows().findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(0));
		// recreate builds a new screen from the old one's saved state.
		controller.recreate();
		screen = controller.get();
		// Android makes and prepares the saved progress dialog again, before the new screen's
		// list is loaded; Robolectric keeps no managed dialog over a recreation.
		screen.showDialog(3);
		// The fetch runs only after the new screen exists, so the title must reach that screen's
		// dialog. runServices then lets it show.
		waiting.forEach(Runnable::run);
		runServices();
		assertEquals("Low tone", dialogText((AlertDialog) ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void trackInfoOfAStreamAndOfAMissingAssetThenRefreshAndUp() throws Exception {
		// Port 0 picks a free port. Only the /7.html path answers, with a comma-separated status
		// line.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>12,1,30,100,9,128,Nasheed</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		// A two-entry playlist, holding a stream on this server and an asset the package lacks, is
		// saved under the file name the manager loads.
		Playlist saved = new Playlist.PlaylistExpander("Audio153588/playlist_4", "Saved").expand(
				new String[] {stream, "missing.wav"}, new String[] {"Radio", "Gone"},
				new String[] {"On air", "Not there"}, new String[] {"live", "asset"}).build();
		new Playlist.PlaylistLoader(saved).save(app, "Audio153588_playlist.json");
		open();
		// Two rows show that the saved file, not the arrays, was used.
		assertEquals(2, rows().getAdapter().getItemCount());

		AlertDialog dialog = trackInfo(0);
		// The title is the row title, then two line separators, then the last field of the status
		// line.
		assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Nasheed", dialogText(dialog, R.id.title_text));
		// The expected text shows the page's first field as listeners and its fifth, in
		// parentheses, as unique ones.
		assertTrue(dialogText(dialog, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		// The positive button closes the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Robolectric prepares a managed dialog only when it creates it; Android does each time.
		screen.removeDialog(2);
		// With the dialog removed, this request creates and prepares it again with row 1's data.
		dialog = trackInfo(1);
		assertEquals("Gone", dialogText(dialog, R.id.title_text));
		// For the missing asset, the stream and artist fields are hidden, while the playlist's
		// description still shows.
		assertEquals(null, dialogText(dialog, R.id.shoutcast_text));
		assertEquals(null, dialogText(dialog, R.id.artist_text));
		assertEquals("Not there", dialogText(dialog, R.id.description_text));

		// Refresh's last job is EXPAND, and the list returns to the three rows built from the
		// arrays.
		menu(R.id.refresh);
		assertEquals("EXPAND", managerActions.get(managerActions.size() - 1));
		assertEquals(3, rows().getAdapter().getItemCount());
		assertEquals("Low tone", rowTitle(0));

		// Up starts the launcher.
		menu(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
