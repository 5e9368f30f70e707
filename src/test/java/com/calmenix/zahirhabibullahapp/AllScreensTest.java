/*
 * Drives the launcher grid under Robolectric. For each entry it clicks the grid cell, builds the
 * activity that the click started, then replays the services that the screen started. Each
 * playlist manager's intent runs synchronously, and audio service intents go to one shared
 * AudioService. The test then checks that only the screen's own manager ran and that the rows show
 * the titles from that screen's <name>_track_titles array. The audio and cache services are
 * registered for binding before the launcher starts, so screens bind to these instances. Each
 * screen is torn down and its leftover intents are drained before the next one opens.
 */
package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens every screen from the launcher: its rows come from its own arrays through its own manager. */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {
	final Application app = RuntimeEnvironment.getApplication();
	/** The playlist managers that the screen's intents ran. */
	final List<String> managers = new ArrayList<>();
	/**
	 * Set at the start of the test, before any run call delivers intents to it.
	 */
	AudioService service;

	@SuppressWarnings("unchecked")
	void run(long ms) throws Exception {
		// Drains the queue of started services. Managers run through handleIntent on this thread,
		// AudioService intents go to onStartCommand, and intents for any other service are
		// dropped.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			String target = next.getComponent().getClassName();
			if (target.endsWith("PlaylistManager")) {
				// Records the simple class name, e.g. "x.y.Foo_PlaylistManager" becomes
				// "Foo_PlaylistManager".
				managers.add(target.substring(target.lastIndexOf('.') + 1));
				Robolectric.buildIntentService((Class<IntentService>) Class.forName(target), next).create().handleIntent();
			}
			else if (target.equals(AudioService.class.getName())) {
				service.onStartCommand(next, 0, 1);
			}
		}
		// Idling the main looper lets posted work and broadcasts run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// That work can start more services, so run repeats without further idling until the queue
		// stays empty.
		if (shadowOf(app).peekNextStartedService() != null) {
			run(0);
		}
	}

	static RecyclerView.ViewHolder row(Activity screen, int id, int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(id);
		// Scrolling, then measuring and laying out at a fixed 1000x1000, creates and binds the
		// holder for the position; an unlaid list returns null from
		// findViewHolderForAdapterPosition.
		list.scrollToPosition(position);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 1000);
		return list.findViewHolderForAdapterPosition(position);
	}

	@Test
	public void everyScreenShowsItsOwnTracks() throws Exception {
		service = Robolectric.buildService(AudioService.class).create().get();
		Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		// Binding succeeds only for an intent that matches this action and component.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(null));
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		String[] screens = app.getResources().getStringArray(R.array.launcher_screens);
		for (int i = 0; i < screens.length; i++) {
			String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
			row(launcher, R.id.grid, i).itemView.performClick();
			Intent sent = shadowOf(launcher).getNextStartedActivity();
			@SuppressWarnings("unchecked")
			ActivityController<Activity> controller = Robolectric.buildActivity(
					(Class<Activity>) Class.forName(sent.getComponent().getClassName()), sent).setup().visible();
			Activity screen = controller.get();
			// Clearing here means only the managers started by this screen are checked.
			managers.clear();
			run(20);

			// The naming rule: AudioplayerActivity expects AudioplayerPlaylistManager, and any
			// other screen X expects X_PlaylistManager.
			String manager = name.equals("AudioplayerActivity") ? "AudioplayerPlaylistManager" : name + "_PlaylistManager";
			assertTrue(name + " ran " + managers, !managers.isEmpty() && managers.stream().allMatch(manager::equals));
			String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
			RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
			assertEquals(name, titles.length, list.getAdapter().getItemCount());
			for (int t = 0; t < titles.length; t++) {
				assertEquals(name, titles[t], ((TextView) row(screen, R.id.recycler, t).itemView.findViewById(R.id.row_title)).getText().toString());
			}

			controller.pause().stop().destroy();
			// Intents sent during teardown are drained here, so they are not counted against the
			// next screen.
			run(0);
		}
	}
}
