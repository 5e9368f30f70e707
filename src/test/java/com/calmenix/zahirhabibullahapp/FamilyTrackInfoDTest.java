package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static android.media.MediaMetadataRetriever.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Track info on the screens of family D, through each screen's own helpers. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTrackInfoDTest {
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<? extends Audio153588> controller;
	ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
	Audio153588 screen;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset " + offset);
		bind(new Intent(AudioService.ACTION_START, null, app, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		bind(new Intent(AudioCacheService.START_SERVICE, null, app, AudioCacheService.class), cache.get().onBind(null));
	}

	void bind(Intent intent, android.os.IBinder binder) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
	}

	/** What registers with the local broadcast manager, which outlives the test, goes. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		cache.destroy();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	/** Opens the screen and runs its playlist manager's work. */
	void open(Class<? extends Audio153588> screenClass) throws Exception {
		controller = Robolectric.buildActivity(screenClass).setup();
		screen = controller.get();
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(screen.getManagerClass().getName())) {
				Robolectric.buildIntentService(screen.getManagerClass().asSubclass(IntentService.class), i).create().handleIntent();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Picks "Track info" from the first row's menu; returns the dialog. */
	AlertDialog trackInfo() throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		AllScreensTest.row(screen, R.id.recycler, 0).itemView.createContextMenu(menu);
		screen.onContextItemSelected(menu.getItem(0));
		AsyncTask<?, ?, ?> task = screen.trackInfoTask;
		if (task != null) {
			task.get(20, TimeUnit.SECONDS);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String text(AlertDialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	/** Gives the first track's file tags: key, value, key, value... */
	void tag(Object... tags) throws Exception {
		AssetFileDescriptor fd = app.getAssets().openFd("tone_low.wav");
		for (int i = 0; i < tags.length; i += 2) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(),
					fd.getStartOffset(), fd.getLength()), (Integer) tags[i], (String) tags[i + 1]);
		}
		fd.close();
	}

	@Test
	public void publisherInfoShowsTheTitleTagAndTheDescription() throws Exception {
		tag(METADATA_KEY_TITLE, "Tone A");
		open(Audioplayer_1592701198_9e435a9b50.class);
		AlertDialog dialog = trackInfo();
		assertEquals("Tone A", text(dialog, R.id.artist_text));
		assertEquals("A half-second tone at 330 Hz.", text(dialog, R.id.description_text));
	}

	@Test
	public void formatInfoShowsFormatBitrateLengthAndTheLocation() throws Exception {
		tag(METADATA_KEY_MIMETYPE, "audio/x-wav", METADATA_KEY_BITRATE, "705600",
				METADATA_KEY_DURATION, "500");
		open(Audioplayer_1592701475_d329078668.class);
		AlertDialog dialog = trackInfo();
		assertEquals("audio/x-wav", text(dialog, R.id.artist_text));
		assertEquals("705600", text(dialog, R.id.album_text));
		assertEquals("500", text(dialog, R.id.year_text));
		assertEquals("tone_low.wav", text(dialog, R.id.description_text));
	}

	@Test
	public void itemInfoShowsTheGenreInTheThirdLine() throws Exception {
		tag(METADATA_KEY_GENRE, "Nasheed", METADATA_KEY_YEAR, "2020");
		open(Audioplayer_1592701857_1afa0c44ba.class);
		AlertDialog dialog = trackInfo();
		assertEquals("Nasheed", text(dialog, R.id.year_text));
		assertEquals("tone_low.wav", text(dialog, R.id.description_text));
	}

	@Test
	public void aMissingAssetShowsItsLocationWithoutTags() throws Exception {
		Playlist saved = new Playlist.PlaylistExpander("Audioplayer_1592702221_ebe0b323ef/playlist", "Saved").expand(
				new String[] {"missing.wav"}, new String[] {"Gone"}, new String[] {"Not there"}, new String[] {"asset"}).build();
		new Playlist.PlaylistLoader(saved).save(app, "Audioplayer_1592702221_ebe0b323ef_playlist.json");
		open(Audioplayer_1592702221_ebe0b323ef.class);
		AlertDialog dialog = trackInfo();
		assertEquals("Gone", text(dialog, R.id.title_text));
		assertEquals(null, text(dialog, R.id.artist_text));
		assertEquals("missing.wav", text(dialog, R.id.description_text));
	}
}
