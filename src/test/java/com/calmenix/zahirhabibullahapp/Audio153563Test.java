package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Uses the screen Audio153563 as a new user would, with its manager and AudioService running. */
@RunWith(RobolectricTestRunner.class)
public class Audio153563Test {
	final Application app = RuntimeEnvironment.getApplication();
	/** The actions of the manager's jobs that the screen started, in order. */
	final List<String> started = new ArrayList<>();
	AudioService service;
	ActivityController<Audio153563> controller;
	Audio153563 screen;

	@Before
	public void setUp() {
		// Each track lasts five seconds and takes 10 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
		service = Robolectric.buildService(AudioService.class).create().get();
		Intent start = new Intent("com.example.audioplayer.audio.action.START", null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
				new ComponentName(app, AudioService.class), service.onBind(start));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent bindCache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
				new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
	}

	/** Opens the screen as the launcher does, and runs what it starts. */
	Audio153563 open() {
		controller = Robolectric.buildActivity(Audio153563.class).setup();
		screen = controller.get();
		run();
		return screen;
	}

	/** Runs the services that the screen started, and what they start, until all is done. */
	void run() {
		idle(0);
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
			String type = intent.getComponent().getClassName();
			if (type.equals(AudioService.class.getName())) {
				service.onStartCommand(intent, 0, 1);
			} else if (type.equals(Audio153563_PlaylistManager.class.getName())) {
				started.add(intent.getAction().replace("com.example.audioapp.Audio153563.PlaylistManager.action.", ""));
				Robolectric.buildIntentService(Audio153563_PlaylistManager.class, intent).create().handleIntent();
			}
		}
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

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
		assertEquals(PlaylistStatus.SAVED, Audio153563_PlaylistManager.getStatus(app));
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

		Playlist expanded = Audio153563_PlaylistManager.getCurrentPlaylist();
		controller.pause().stop().destroy();
		run();
		started.clear();
		open();
		// The next opening loads the saved file, with no new expansion.
		assertEquals("[LOAD, SAVE]", started.toString());
		assertNotSame(expanded, Audio153563_PlaylistManager.getCurrentPlaylist());
		assertEquals("[Low tone, Middle tone, High tone]", rows().toString());
	}
}
