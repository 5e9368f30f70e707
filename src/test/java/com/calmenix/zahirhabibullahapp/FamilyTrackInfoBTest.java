package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info on the family B screens runs through each screen's own helpers ($16, $17, $18). */
@RunWith(RobolectricTestRunner.class)
public class FamilyTrackInfoBTest {
	final Application app = RuntimeEnvironment.getApplication();
	Audio153588 screen;

	@Before
	public void setUp() {
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset " + offset);
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(null));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** Opens the screen and runs its playlist manager's work. */
	@SuppressWarnings("unchecked")
	void open(Class<? extends Audio153588> type) throws Exception {
		screen = Robolectric.buildActivity(type).setup().get();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			String target = i.getComponent().getClassName();
			if (target.endsWith("PlaylistManager")) {
				Robolectric.buildIntentService((Class<IntentService>) Class.forName(target), i).create().handleIntent();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Long-presses a row, picks "Track info" and waits for the fetch; returns the dialog shown. */
	AlertDialog trackInfo(int row) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		AllScreensTest.row(screen, R.id.recycler, row).itemView.createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(0));
		if (screen.trackInfoTask != null) {
			screen.trackInfoTask.get(20, TimeUnit.SECONDS);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String text(AlertDialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	@Test
	public void theTagCallbackFillsTheSlotsItsScreenChose() throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd("tone_low.wav");
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Zahir");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/x-wav");
		// 696968's callback shows the name, the artist and the format; the description from the item.
		open(Audioplayer_1592696968_1930f95dd6.class);
		AlertDialog dialog = trackInfo(0);
		assertEquals("Zahir", text(dialog, R.id.artist_text));
		assertEquals("Low", text(dialog, R.id.album_text));
		assertEquals("audio/x-wav", text(dialog, R.id.year_text));
		assertEquals("A half-second tone at 330 Hz.", text(dialog, R.id.description_text));
		// 697237's shows the album, and the item's location as the description.
		open(Audioplayer_1592697237_d49a3871d7.class);
		dialog = trackInfo(0);
		assertEquals("Tones", text(dialog, R.id.album_text));
		assertEquals("tone_low.wav", text(dialog, R.id.description_text));
	}

	@Test
	public void aStreamsStatusAndAMissingFileGoThroughTheScreensOwnHelpers() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>12,1,30,100,9,128,Nasheed</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
			String name = "Audioplayer_1592697885_f5536435cf";
			Playlist saved = new Playlist.PlaylistExpander(name + "/playlist_14", "Saved").expand(
					new String[] {stream, "missing.wav"}, new String[] {"Radio", "Gone"},
					new String[] {"On air", "Not there"}, new String[] {"live", "asset"}).build();
			new Playlist.PlaylistLoader(saved).save(app, name + "_playlist.json");
			open(Audioplayer_1592697885_f5536435cf.class);
			AlertDialog dialog = trackInfo(0);
			assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Nasheed", text(dialog, R.id.title_text));
			screen.removeDialog(2);
			dialog = trackInfo(1);
			assertEquals("Not there", text(dialog, R.id.description_text));
		} finally {
			server.stop(0);
		}
	}
}
