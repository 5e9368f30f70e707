package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;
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
import org.robolectric.shadows.util.DataSource;

/** Track info on the screens of family A runs through each screen's own helpers. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTrackInfoATest {
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<? extends Audio153588> controller;
	Audio153588 screen;

	@Before
	public void setUp() throws Exception {
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset " + offset);
		AssetFileDescriptor fd = app.getAssets().openFd("tone_low.wav");
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Zahir");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nasheed");
		bind(new Intent("com.example.audioplayer.audio.action.START", null, app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		bind(new Intent("com.example.audiocache.AudioCache.action.START", null, app, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
	}

	void bind(Intent intent, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/** Opens the screen and runs the work it gave its playlist manager. */
	@SuppressWarnings("unchecked")
	void open(Class<? extends Audio153588> screenClass) throws Exception {
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		idle();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
			if (i.getComponent().getClassName().endsWith("PlaylistManager")) {
				Class<? extends IntentService> manager = (Class<? extends IntentService>) Class.forName(i.getComponent().getClassName());
				Robolectric.buildIntentService(manager, i).create().handleIntent();
			}
		}
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Long-presses a row, picks "Track info" and waits for the fetch; returns the dialog shown. */
	AlertDialog trackInfo(int row) throws Exception {
		// Robolectric prepares a managed dialog only when it creates it; Android does each time.
		screen.removeDialog(2);
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 2000);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		rows.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals("Track info", item.getTitle().toString());
		screen.onContextItemSelected(item);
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
	public void tagsFillArtistAlbumAndYearAndTheLocationIsShownAsTheDescription() throws Exception {
		open(AudioplayerActivity.class);
		AlertDialog dialog = trackInfo(0);
		assertEquals("Low tone, Audio 5", text(dialog, R.id.title_text));
		assertEquals("Zahir", text(dialog, R.id.artist_text));
		assertEquals("Tones", text(dialog, R.id.album_text));
		assertEquals("2020", text(dialog, R.id.year_text));
		assertEquals("tone_low.wav", text(dialog, R.id.description_text));
	}

	@Test
	public void aGenreSetShowsTheGenreAndAMissingAssetOnlyItsTitleAndLocation() throws Exception {
		Playlist saved = new Playlist.PlaylistExpander("Audioplayer_1592695044_de54c0802f/playlist_7", "Saved").expand(
				new String[] {"tone_low.wav", "missing.wav"}, new String[] {"Low", "Gone"},
				new String[] {"Here", "Not there"}, new String[] {"asset", "asset"}).build();
		new Playlist.PlaylistLoader(saved).save(app, "Audioplayer_1592695044_de54c0802f_playlist.json");
		open(Audioplayer_1592695044_de54c0802f.class);
		AlertDialog dialog = trackInfo(0);
		assertEquals("Zahir", text(dialog, R.id.artist_text));
		assertEquals("Nasheed", text(dialog, R.id.year_text));
		dialog = trackInfo(1);
		assertEquals("Gone", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.artist_text));
		assertEquals(null, text(dialog, R.id.year_text));
		assertEquals("missing.wav", text(dialog, R.id.description_text));
	}
}
