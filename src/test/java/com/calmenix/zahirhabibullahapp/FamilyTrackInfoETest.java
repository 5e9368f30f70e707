package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.util.DataSource;

/** Track info on family E's screens, through each screen's own helpers. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTrackInfoETest {
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<? extends Audio153588> controller;
	Audio153588 screen;
	HttpServer server;

	@Before
	public void bindServices() {
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset " + offset);
		bind("com.example.audioplayer.audio.action.START", Robolectric.buildService(AudioService.class).create().get());
		bind("com.example.audiocache.AudioCache.action.START", Robolectric.buildService(AudioCacheService.class).create().get());
	}

	void bind(String action, Service service) {
		Intent intent = new Intent(action, null, app, service.getClass());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(null));
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		controller.pause().stop().destroy();
	}

	/** Opens the screen and runs the work it gives its playlist manager. */
	void open(Class<? extends Audio153588> type) throws Exception {
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
			String name = i.getComponent().getClassName();
			if (name.endsWith("_PlaylistManager")) {
				Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), i).create().handleIntent();
			}
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Long-presses a row, picks "Track info", waits for the fetch. */
	AlertDialog trackInfo(int row) throws Exception {
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 2000);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rows.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(0));
		AsyncTask<?, ?, ?> task = screen.trackInfoTask;
		if (task != null) {
			task.get(20, TimeUnit.SECONDS);
		}
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String text(AlertDialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	@Test
	public void tagsGiveTheGenreThirdAndTheLocationAsDescription() throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd("tone_low.wav");
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Zahir");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nasheed");
		open(Audioplayer_1592703253_3393a8511e.class);
		AlertDialog dialog = trackInfo(0);
		assertEquals("Zahir", text(dialog, R.id.artist_text));
		assertEquals("Nasheed", text(dialog, R.id.year_text));
		assertEquals("tone_low.wav", text(dialog, R.id.description_text));
	}

	@Test
	public void aFailedStreamIsNotFetchedAgainAndAMissingFileShowsItsLocation() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		String key = "Audioplayer_1592705263_6db7fb297f";
		Playlist saved = new Playlist.PlaylistExpander(key + "/playlist", "Saved").expand(
				new String[] {stream, "missing.wav"}, new String[] {"Radio", "Gone"},
				new String[] {"On air", "Not there"}, new String[] {"live", "asset"}).build();
		new Playlist.PlaylistLoader(saved).save(app, key + "_playlist.json");
		open(Audioplayer_1592705263_6db7fb297f.class);

		// TrackResultListener keeps the location whose status page gave an HTTP error.
		AlertDialog dialog = trackInfo(0);
		assertEquals("Radio", text(dialog, R.id.title_text));
		assertEquals(stream, screen.lastBadHtml);
		screen.removeDialog(2);
		trackInfo(0);
		assertEquals(1, asked.get());

		// ResetRunnable: no such asset.
		screen.removeDialog(2);
		dialog = trackInfo(1);
		assertEquals("Gone", text(dialog, R.id.title_text));
		assertEquals("missing.wav", text(dialog, R.id.description_text));
	}
}
