package com.calmenix.zahirhabibullahapp;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info on family C screens goes through their own helpers. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTrackInfoCTest {
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<? extends Audio153588> controller;
	ServiceController<AudioCacheService> cache;
	Audio153588 screen;

	@After
	public void tearDown() {
		// Its receivers and cache maps outlive the test.
		controller.pause().stop().destroy();
		cache.destroy();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	@SuppressWarnings("unchecked")
	void open(Class<? extends Audio153588> type) throws Exception {
		Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		cache = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
			Class<?> target = Class.forName(i.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(target))
				Robolectric.buildIntentService((Class<IntentService>) target, i).create().handleIntent();
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Long-presses a row, picks "Track info", waits for the fetch; returns the dialog's texts. */
	String trackInfo(int row) throws Exception {
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 2000);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rows.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(0));
		if (screen.trackInfoTask != null)
			screen.trackInfoTask.get(20, TimeUnit.SECONDS);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		StringBuilder texts = new StringBuilder();
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text}) {
			TextView view = (TextView) dialog.findViewById(id);
			texts.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.removeDialog(2);
		return texts.toString();
	}

	void tag(int key, String value) throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset " + offset);
		AssetFileDescriptor fd = app.getAssets().openFd("tone_low.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), key, value);
		fd.close();
	}

	void save(String screen, String[] files, String[] types) throws Exception {
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(screen + "/playlist_1", "Saved")
				.expand(files, files, types, types).build()).save(app, screen + "_playlist.json");
	}

	@Test
	public void genreSetsShowTheGenre() throws Exception {
		tag(METADATA_KEY_ARTIST, "Zahir");
		tag(METADATA_KEY_ALBUM, "Tones");
		tag(METADATA_KEY_GENRE, "Nasheed");
		open(Audioplayer_1592698942_3a51662742.class);
		assertEquals("Low tone, Audio 16|Zahir|Tones|Nasheed|A half-second tone at 330 Hz.|", trackInfo(0));
	}

	@Test
	public void albumArtistSetShowsTheLocation() throws Exception {
		tag(METADATA_KEY_ALBUMARTIST, "Habib");
		save("Audioplayer_1592699329_4d9cfb0073", new String[] {"tone_low.wav", "gone.wav"}, new String[] {"asset", "asset"});
		open(Audioplayer_1592699329_4d9cfb0073.class);
		assertEquals("tone_low.wav|-|-|Habib|tone_low.wav|", trackInfo(0));
		assertEquals("gone.wav|-|-|-|gone.wav|", trackInfo(1));
	}

	@Test
	public void aStreamWhoseStatusPageFailsIsAskedOnce() throws Exception {
		List<String> asked = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
			save("Audioplayer_1592700887_6b738d205c", new String[] {stream}, new String[] {"live"});
			open(Audioplayer_1592700887_6b738d205c.class);
			assertEquals(stream + "|-|-|-|live|", trackInfo(0));
			assertEquals(stream, screen.lastBadHtml);
			trackInfo(0);
			assertEquals("[/7.html]", asked.toString());
		} finally {
			server.stop(0);
		}
	}
}
