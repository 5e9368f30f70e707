/*
 * Opens several Audio153588 subclasses and checks the Track info dialog each shows for a row:
 * which headings appear, with what labels and values. setUp sends bindService for AudioService and
 * AudioCacheService to created instances. open builds the screen and runs any playlist-manager
 * intent it starts, and tag plants metadata for the first asset. save writes a playlist file that
 * replaces a screen's built-in list. trackInfo opens a row's context menu, waits for the screen's
 * fetch and flattens the dialog into title|Heading: value. tearDown resets what would otherwise
 * reach the next test.
 */
package com.calmenix.zahirhabibullahapp;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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
import org.junit.Before;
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

/** Track info on the Audio153588 subclasses runs through each screen's own helpers, under its own headings. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTrackInfoTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built and created per test instance; its binder serves bindService, and tearDown destroys
	 * it.
	 */
	final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
	/**
	 * Set by open. tearDown uses it with no null check, so every test must call open.
	 */
	ActivityController<? extends Audio153588> controller;
	Audio153588 screen;
	HttpServer server;

	@Before
	public void setUp() {
		// Robolectric keys shadow data sources for file descriptors with this transform. Mapping
		// each one to "asset " plus its offset makes the key that tag registers equal to the one
		// built when the screen opens the same asset.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset " + offset);
		Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		// Any bindService with this start intent gets the binder of a newly created AudioService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	/** What registers with the local broadcast manager, and the cache map, outlive the test. */
	@After
	public void tearDown() {
		// Only the stream test starts a server.
		if (server != null) {
			server.stop(0);
		}
		controller.pause().stop().destroy();
		cache.destroy();
		// Clears the cache map registered under audio_cache.dat, so one test's entries don't reach
		// the next.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	/** Opens the screen and runs the work it gives its playlist manager. */
	void open(Class<? extends Audio153588> type) throws Exception {
		controller = Robolectric.buildActivity(type).setup();
		screen = controller.get();
		// This first idle runs the work posted during setup, which may start services.
		idle();
		// Drains every started service, idling after each. Only playlist managers are run: the
		// screen's own manager class is built around the intent and handled on this thread, so its
		// broadcasts reach the screen. Other started services are dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
			if (i.getComponent().getClassName().endsWith("PlaylistManager")) {
				Robolectric.buildIntentService(screen.getManagerClass().asSubclass(IntentService.class), i).create().handleIntent();
			}
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Gives the first asset's tags: key, value, key, value... */
	void tag(Object... tags) throws Exception {
		// Tags go to the data source for tone_low.wav's descriptor, offset and length, so only
		// that asset gets them. Each pair is cast, so keys must be Integer and values String.
		AssetFileDescriptor fd = app.getAssets().openFd("tone_low.wav");
		for (int i = 0; i < tags.length; i += 2) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
					fd.getStartOffset(), fd.getLength()), (Integer) tags[i], (String) tags[i + 1]);
		}
		fd.close();
	}

	/** Saves the screen's playlist with these tracks; each track's title and description is its file. */
	void save(Class<?> screen, String[] files, String[] types) throws Exception {
		// The file name and id follow the screen's simple name, e.g.
		// Audioplayer_1592695044_de54c0802f_playlist.json, the name open then loads for that
		// class.
		String name = screen.getSimpleName();
		// files is passed again as the titles and the descriptions.
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(name + "/playlist", "Saved")
				.expand(files, files, files, types).build()).save(app, name + "_playlist.json");
	}

	/** Long-presses a row, picks "Track info", waits for the fetch; gives the title and each shown heading with its value. */
	String trackInfo(int row) throws Exception {
		// Robolectric prepares a managed dialog only when it creates it; Android does each time.
		screen.removeDialog(2);
		// The row's view fills a fresh menu, and item 0 is selected as the Track info entry.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		AllScreensTest.row(screen, R.id.recycler, row).itemView.createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(0));
		// The fetch runs as a future, and get waits up to 20 seconds for it; the idle after it
		// lets the result reach the dialog.
		if (screen.trackInfoTask != null) {
			screen.trackInfoTask.get(20, TimeUnit.SECONDS);
		}
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The eight ids form four fixed heading/value slots, and a screen relabels them, so
		// "Location", "Genre" or "Bitrate" are texts of these same views. A slot is added only
		// when its value view is visible. For example, the fourth screen below shows
		// artist→Format, album→Bitrate, year→Length and description→Location.
		StringBuilder texts = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
		int[] ids = {R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
				R.id.year_heading, R.id.year_text, R.id.description_heading, R.id.description_text};
		for (int i = 0; i < ids.length; i += 2) {
			if (dialog.findViewById(ids[i + 1]).getVisibility() == View.VISIBLE) {
				texts.append('|').append(((TextView) dialog.findViewById(ids[i])).getText()).append(": ")
						.append(((TextView) dialog.findViewById(ids[i + 1])).getText());
			}
		}
		return texts.toString();
	}

	@Test
	public void tagsAndTheLocationGoUnderTheirOwnHeadings() throws Exception {
		tag(METADATA_KEY_ARTIST, "Some Artist", METADATA_KEY_ALBUM, "Tones", METADATA_KEY_YEAR, "2020");
		open(AudioplayerActivity.class);
		// Here the description slot is headed Location and holds the asset's file.
		assertEquals("Low tone, Audio 5|Artist: Some Artist|Album: Tones|Year: 2020|Location: tone_low.wav", trackInfo(0));
	}

	@Test
	public void genreSetsShowTheGenreAndAMissingAssetOnlyItsTitleAndLocation() throws Exception {
		tag(METADATA_KEY_ARTIST, "Some Artist", METADATA_KEY_YEAR, "2020", METADATA_KEY_GENRE, "Nasheed");
		open(Audioplayer_1592698942_3a51662742.class);
		// The year is tagged but not shown on this screen.
		assertEquals("Low tone, Audio 16|Artist: Some Artist|Genre: Nasheed|Description: A half-second tone at 330 Hz.", trackInfo(0));
		controller.pause().stop().destroy();
		save(Audioplayer_1592695044_de54c0802f.class, new String[] {"tone_low.wav", "missing.wav"}, new String[] {"asset", "asset"});
		open(Audioplayer_1592695044_de54c0802f.class);
		// The saved list replaces the built-in one, so the title is now the file name; the tags
		// still show because they are keyed by the asset.
		assertEquals("tone_low.wav|Artist: Some Artist|Genre: Nasheed|Location: tone_low.wav", trackInfo(0));
		// A file with no tags shows only its title and location.
		assertEquals("missing.wav|Location: missing.wav", trackInfo(1));
	}

	@Test
	public void albumArtistNameDetailsAndFormatSetsHeadTheirOwnValues() throws Exception {
		tag(METADATA_KEY_TITLE, "Tone A", METADATA_KEY_ARTIST, "Some Artist", METADATA_KEY_ALBUMARTIST, "Some Band",
				METADATA_KEY_MIMETYPE, "audio/x-wav", METADATA_KEY_BITRATE, "705600", METADATA_KEY_DURATION, "500");
		open(Audioplayer_1592699329_4d9cfb0073.class);
		// The same tags give each screen its own headings and values.
		assertEquals("Low tone, Audio 17|Artist: Some Artist|Album artist: Some Band|Location: tone_low.wav", trackInfo(0));
		controller.pause().stop().destroy();
		open(Audioplayer_1592696968_1930f95dd6.class);
		assertEquals("Low tone, Audio 10|Artist: Some Artist|Name: Tone A|Details: audio/x-wav|Description: A half-second tone at 330 Hz.",
				trackInfo(0));
		controller.pause().stop().destroy();
		open(Audioplayer_1592701198_9e435a9b50.class);
		assertEquals("Low tone, Audio 20|Name: Tone A|Description: A half-second tone at 330 Hz.", trackInfo(0));
		controller.pause().stop().destroy();
		open(Audioplayer_1592701475_d329078668.class);
		assertEquals("Low tone, Audio 21|Format: audio/x-wav|Bitrate: 705600|Length: 500|Location: tone_low.wav", trackInfo(0));
	}

	@Test
	public void aStreamWhoseStatusPageFailsIsAskedOnceAndAMissingFileShowsItsLocation() throws Exception {
		List<String> asked = new ArrayList<>();
		// Port 0 lets the system pick a free port. The handler records each path it is asked for
		// and answers 404 with no body.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
		// The stream has type "live" and the second file "asset".
		save(Audioplayer_1592705263_6db7fb297f.class, new String[] {stream, "missing.wav"}, new String[] {"live", "asset"});
		open(Audioplayer_1592705263_6db7fb297f.class);
		// TrackResultListener keeps the location whose status page gave an HTTP error.
		assertEquals(stream + "|Location: " + stream, trackInfo(0));
		// The location whose status page failed is kept in lastBadHtml.
		assertEquals(stream, screen.lastBadHtml);
		trackInfo(0);
		// After two fetches for the stream, the server has been asked only once.
		assertEquals("[/7.html]", asked.toString());
		// ResetRunnable: no such asset.
		assertEquals("missing.wav|Location: missing.wav", trackInfo(1));
	}
}
