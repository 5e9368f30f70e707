package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Opens the screen Audio153592 as the system runs it and uses it as a new user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio153592Test {
	static final String P = "com.example.audioplayer.";
	static final String PM = P + "Audio153592.PlaylistManager.action.";
	final Application app = RuntimeEnvironment.getApplication();
	/** The actions that the screen sent its playlist manager, in order. */
	final List<String> started = new ArrayList<>();
	AudioService service;

	@Before
	public void setUp() {
		// Each track lasts ten seconds and takes 10 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 10));
		service = Robolectric.buildService(AudioService.class).create().get();
		bindable(new Intent(P + "audio.action.START", null, app, AudioService.class), service);
		bindable(new Intent(AudioCacheService.START_SERVICE, null, app, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get());
	}

	void bindable(Intent intent, Service s) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, s.getClass()), s.onBind(intent));
	}

	/** Lets the given time pass, running the services that the screen started as the system would. */
	void run(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			String name = i.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				service.onStartCommand(i, 0, 1);
			}
			else if (name.equals(Audio153592_PlaylistManager.class.getName())) {
				started.add(i.getAction());
				Robolectric.buildIntentService(Audio153592_PlaylistManager.class, i).create().handleIntent();
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	ActivityController<Audio153592> open() {
		started.clear();
		ActivityController<Audio153592> controller = Robolectric.buildActivity(Audio153592.class).setup();
		run(0);
		return controller;
	}

	static List<String> rows(Audio153592 screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			titles.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.row_title));
		}
		return titles;
	}

	static String text(android.view.View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithTheRowsOfItsArraysThenFromTheSavedFile() {
		List<String> tones = Arrays.asList("Low tone", "Middle tone", "High tone");
		ActivityController<Audio153592> first = open();
		assertEquals(Arrays.asList(PM + "LOAD", PM + "EXPAND"), started);
		assertEquals(tones, rows(first.get()));
		assertEquals(app.getString(R.string.no_track), text(first.get().getWindow().getDecorView(), R.id.track_title));
		first.pause().stop().destroy();
		run(0);

		ActivityController<Audio153592> next = open();
		assertEquals(PM + "LOAD", started.get(0));
		assertFalse(started.contains(PM + "EXPAND"));
		assertEquals(tones, rows(next.get()));
	}
}
