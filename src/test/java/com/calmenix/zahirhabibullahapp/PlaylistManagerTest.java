/*
 * Exercises each screen's playlist manager IntentService directly. A Manager builds action and
 * extra strings from its prefixes, registers a receiver that adds the manager's five broadcasts to
 * the shared received list, and handles one intent at a time on the test thread. Playlists are set
 * through the owning screen for Audio153588 subclasses, otherwise through the manager's static
 * setter found by reflection; handed-over playlists are always read back through its static
 * getter. The tests cover the expand, save and load round trip; missing, stale and unreadable
 * files; and, for all 29 managers, a failed load and a cancelled expand.
 */
package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** Drives the playlist managers with the intents a screen sends and reads their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/** Each screen with the base of its manager's action and extra strings. */
	static final String[][] SCREENS = {
			{"Audio153562", "com.example.player"}, {"Audio153592", "com.example.audioplayer"},
			{"Audio153563", "com.example.audioapp"}};

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by every Manager's receiver; handle clears it before each intent.
	 */
	final List<Intent> received = new ArrayList<>();

	/** One screen's manager, as the screen talks to it. */
	class Manager {
		final String screen;
		final Class<? extends IntentService> type;
		final String prefix;
		final String extra;
		/** The screen of the manager, where it is one of Audio153588's kind; else null. */
		final Audio153588 owner;

		@SuppressWarnings("unchecked")
		Manager(String[] row) throws ClassNotFoundException {
			// The class is found by name, e.g. Audio153592_PlaylistManager; row[1] then gives
			// actions such as com.example.audioplayer.Audio153592.PlaylistManager.action.LOAD and
			// extras such as com.example.audioplayer.PlaylistManager.extra.FILENAME.
			this(row[0], (Class<? extends IntentService>) Class.forName(PlaylistManagerTest.class.getPackage().getName() + "." + row[0] + "_PlaylistManager"),
					row[1] + "." + row[0] + ".PlaylistManager.", row[1] + ".PlaylistManager.extra.", null);
		}

		/** The manager of a screen of Audio153588's kind, as that screen names it. */
		@SuppressWarnings("unchecked")
		Manager(Audio153588 owner) {
			this(owner.getClass().getSimpleName(), (Class<? extends IntentService>) owner.getManagerClass(),
					owner.getManagerPrefix(), owner.getManagerExtraPrefix(), owner);
		}

		Manager(String screen, Class<? extends IntentService> type, String prefix, String extra, Audio153588 owner) {
			this.screen = screen;
			this.type = type;
			this.prefix = prefix;
			this.extra = extra;
			this.owner = owner;
			// Each Manager that is built adds its own receiver, feeding the same received list.
			IntentFilter filter = new IntentFilter();
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction(prefix + "broadcast." + name);
			}
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					received.add(intent);
				}
			}, filter);
		}

		Intent intent(String action) {
			return new Intent(prefix + "action." + action, null, app, type);
		}

		/** Hands the manager a placeholder playlist, as a screen does before EXPAND. */
		void setPlaylist() throws Exception {
			// The placeholder has only an id and a title, with no items.
			Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
			placeholder.id = screen + "/playlist_1";
			placeholder.title = "Tones";
			if (owner != null) {
				owner.setManagerPlaylist(placeholder.build());
				return;
			}
			// Without an owner, the manager's static one-argument Playlist method is called.
			staticMethod(new Class<?>[] {Playlist.class}).invoke(null, placeholder.build());
		}

		Playlist getPlaylist() throws Exception {
			return (Playlist) staticMethod(new Class<?>[0]).invoke(null);
		}

		/**
		 * Finds the first static declared method whose parameter types equal params; with no
		 * parameters it must also return Playlist. So one Playlist parameter finds the setter, and
		 * none finds the getter.
		 */
		private Method staticMethod(Class<?>[] params) {
			for (Method m : type.getDeclaredMethods()) {
				if (Modifier.isStatic(m.getModifiers()) && java.util.Arrays.equals(m.getParameterTypes(), params)
						&& ((params.length == 1) || (m.getReturnType() == Playlist.class))) {
					// Lets a private setter or getter be invoked.
					m.setAccessible(true);
					return m;
				}
			}
			throw new AssertionError("no playlist setter/getter in " + type);
		}

		Intent expandIntent(boolean save) {
			Context c = app;
			return intent("EXPAND")
					.putExtra(extra + "FILES_RES_ID", res(c, "files")).putExtra(extra + "TITLES_RES_ID", res(c, "titles"))
					.putExtra(extra + "DESCRIPTIONS_RES_ID", res(c, "descriptions"))
					.putExtra(extra + "TRACK_TYPES_RES_ID", res(c, "types"))
					.putExtra(extra + "FILENAME", fileName()).putExtra(extra + "SAVE_AFTER_EXPANDING", save);
		}

		Intent loadIntent(long maxAge) {
			return intent("LOAD").putExtra(extra + "FILENAME", fileName()).putExtra(extra + "MAX_AGE_MILLISECS", maxAge);
		}

		String fileName() {
			return screen + "_playlist.json";
		}

		/**
		 * Looks the array up by screen name, e.g. Audio153592_track_files; getIdentifier gives 0
		 * when there is no such array.
		 */
		int res(Context c, String part) {
			return c.getResources().getIdentifier(screen + "_track_" + part, "array", c.getPackageName());
		}

		/** Handles one intent and returns the broadcast it ends with. */
		Intent handle(Intent intent) {
			// Runs onCreate and onHandleIntent on this thread, then idles so broadcasts posted to
			// the main looper arrive. It fails if none came; otherwise it returns the last one.
			received.clear();
			Robolectric.buildIntentService(type, intent).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue("no broadcast from " + type.getSimpleName(), !received.isEmpty());
			return received.get(received.size() - 1);
		}

		String broadcast(String name) {
			return prefix + "broadcast." + name;
		}
	}

	@Test
	public void expandSavesAndLoadGivesTheSameItems() throws Exception {
		Manager m = new Manager(SCREENS[1]);
		m.setPlaylist();
		// With save set, PLAYLIST_EXPANDED comes before PLAYLIST_SAVED; handle returns only the
		// last, so both are read from received.
		m.handle(m.expandIntent(true));
		assertEquals(m.broadcast("PLAYLIST_EXPANDED"), received.get(0).getAction());
		assertEquals(m.broadcast("PLAYLIST_SAVED"), received.get(1).getAction());
		Playlist expanded = m.getPlaylist();
		assertEquals(3, expanded.size());
		assertEquals("tone_low.wav", expanded.getItem(0).url);
		assertTrue(expanded.getItem(0).isAsset());
		assertTrue(app.getFileStreamPath(m.fileName()).exists());

		// A fresh placeholder goes in first, so the items compared next come from the saved file.
		m.setPlaylist();
		// 86400000 ms is one day, and the file has just been written.
		Intent loaded = m.handle(m.loadIntent(86400000L));
		assertEquals(m.broadcast("PLAYLIST_LOADED"), loaded.getAction());
		assertEquals("Audio153592/playlist_1", loaded.getStringExtra(m.extra + "PLAYLIST_ID"));
		Playlist playlist = m.getPlaylist();
		assertTrue(playlist.hasSameOrder(expanded));
		assertEquals("Middle tone", playlist.getItem(1).title);
		assertEquals("Tones", playlist.title);
	}

	@Test
	public void staleMissingAndUnreadableFilesAreNotLoaded() throws Exception {
		Manager m = new Manager(SCREENS[0]);
		app.deleteFile(m.fileName());
		Intent missing = m.handle(m.loadIntent(0));
		assertEquals(m.broadcast("PLAYLIST_NOT_LOADED"), missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(m.extra + "STATUS"));

		// A timestamp two days old, checked against a one-day limit, gives STALE.
		write(m.fileName(), "{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L)
				+ ",\"playlist\":{\"id\":\"x\",\"items\":[]}}");
		Intent stale = m.handle(m.loadIntent(86400000L));
		assertEquals(m.broadcast("PLAYLIST_NOT_LOADED"), stale.getAction());
		assertEquals("STALE", stale.getStringExtra(m.extra + "STATUS"));

		// Text that is not JSON gives ERROR_LOADING.
		write(m.fileName(), "not a playlist");
		Intent unreadable = m.handle(m.loadIntent(0));
		assertEquals("ERROR_LOADING", unreadable.getStringExtra(m.extra + "STATUS"));
	}

	/** The managers of all the screens that the launcher shows. */
	@SuppressWarnings("unchecked")
	List<Manager> all() throws Exception {
		List<Manager> managers = new ArrayList<>();
		for (String[] row : SCREENS) {
			managers.add(new Manager(row));
		}
		// Only launcher entries that subclass Audio153588 are added; the activity is built but not
		// created, only to read its manager names.
		for (String name : app.getResources().getStringArray(R.array.launcher_screens)) {
			Class<?> screen = Class.forName(name);
			if (Audio153588.class.isAssignableFrom(screen)) {
				managers.add(new Manager(Robolectric.buildActivity((Class<Audio153588>) screen).get()));
			}
		}
		// The three fixed rows plus those screens must come to 29, so a change to either list
		// breaks this count.
		assertEquals(29, managers.size());
		return managers;
	}

	@Test
	public void everyManagerReportsAFailedLoadAndACancelledExpandOnce() throws Exception {
		for (Manager m : all()) {
			// A file that holds no playlist leaves the loader failed without an exception.
			write(m.fileName(), "{\"timestamp\":" + System.currentTimeMillis() + "}");
			Intent failed = m.handle(m.loadIntent(0));
			// The screen name is the assertion message, so a failure names the manager.
			assertEquals(m.screen, m.broadcast("PLAYLIST_NOT_LOADED"), failed.getAction());
			assertEquals(m.screen, "ERROR_LOADING", failed.getStringExtra(m.extra + "STATUS"));

			// A cancel that comes before the expand starts ends it with one error.
			m.setPlaylist();
			received.clear();
			// create() does not handle the EXPAND. Passing CANCEL through onStartCommand first,
			// then calling handleIntent, puts the cancel ahead of the expand.
			IntentServiceController<? extends IntentService> job = Robolectric.buildIntentService(m.type, m.expandIntent(false)).create();
			job.get().onStartCommand(m.intent("CANCEL"), 0, 1);
			job.handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			// Exactly one broadcast is expected: the ERROR, with no PLAYLIST_EXPANDED.
			assertEquals(m.screen, 1, received.size());
			assertEquals(m.screen, m.broadcast("ERROR"), received.get(0).getAction());
			assertEquals(m.screen, "CANCELLED_EXPANDING", received.get(0).getStringExtra(m.extra + "STATUS"));
		}
	}

	private void write(String name, String text) throws Exception {
		// Mode 0 is MODE_PRIVATE, which replaces any earlier content of the file.
		try (FileOutputStream out = app.openFileOutput(name, 0)) {
			out.write(text.getBytes("UTF-8"));
		}
	}
}
