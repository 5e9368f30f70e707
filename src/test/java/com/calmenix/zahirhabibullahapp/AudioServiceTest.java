/*
 * Drives AudioService with the start-command intents a screen would send, and checks the local
 * broadcasts it sends back. The test moves the main looper's clock by hand. setUp registers one
 * receiver that collects every service broadcast into received, then creates the service and
 * reaches the instance through its binder. send clears received before each command, so lastState
 * and last read only what that command caused. Tracks come from asset playlists built by
 * playlist(), and ShadowMediaPlayer gives every source the same length, so the clock can be
 * stepped past a track's end.
 */
package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays playlists of assets through AudioService, as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Base of every action, broadcast and extra string the service uses; a name is appended to it,
	 * e.g. P + "broadcast.ERROR".
	 */
	static final String P = "com.example.audioplayer.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every broadcast the receiver from setUp caught, in arrival order; send clears it, and
	 * lastState and last scan it.
	 */
	final List<Intent> received = new ArrayList<>();
	AudioService service;

	@Before
	public void setUp() {
		// Each track lasts one second and takes 10 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + name);
		}
		// An intent is only delivered when each of its categories is in the filter, so broadcasts
		// that carry the default category need it here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// create() runs onCreate, so the service is ready before onBind is called.
		AudioService created = Robolectric.buildService(AudioService.class).create().get();
		// A screen gets the service through its binder.
		ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(new Intent(P + "audio.action.START", null, app, AudioService.class));
		// The binder holds the instance behind a reference read with get(); the test keeps its own
		// field for the rest of the test.
		service = (AudioService) binder.service.get();
	}

	/**
	 * Every file gets the type "asset". Titles are taken by position from the two fixed ones, and
	 * descriptions are empty.
	 */
	static Playlist playlist(String id, String... files) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Tones");
		String[] types = new String[files.length];
		java.util.Arrays.fill(types, "asset");
		return expander.expand(files, new String[] {"Low tone", "Middle tone"}, new String[0], types).build();
	}

	/**
	 * An index of -1 leaves out the TRACK_INDEX extra, as for PAUSE, NEXT and STOP. The 20 ms idle
	 * outlasts the 10 ms preparation, so playback has started before the checks.
	 */
	void send(String action, int index) {
		Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
		if (index != -1) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		received.clear();
		service.onStartCommand(intent, 0, 1);
		idle(20);
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Gives the STATE extra of the latest STATE_CHANGED broadcast since the last clear, or null if
	 * none came.
	 */
	String lastState() {
		String state = null;
		for (Intent i : received) {
			if (i.getAction().endsWith("STATE_CHANGED")) {
				state = i.getStringExtra(P + "extra.STATE");
			}
		}
		return state;
	}

	/**
	 * Gives the latest broadcast with exactly this action, or null.
	 */
	Intent last(String broadcast) {
		Intent found = null;
		for (Intent i : received) {
			if (i.getAction().equals(P + "broadcast." + broadcast)) {
				found = i;
			}
		}
		return found;
	}

	@Test
	public void playsPausesSeeksAndMovesBetweenTracks() {
		Playlist tones = playlist("Audio153592/playlist_1", "tone_low.wav", "tone_mid.wav");
		service.setPlaylist(tones);
		service.startIndex = 0;

		send("PLAY", 0);
		assertEquals("Playing", lastState());
		assertNotNull(last("TRACK_CHANGED"));
		assertEquals("Low tone", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		// 1000 is the length the media info provider gives every source.
		assertEquals(1000, service.getDuration());

		send("PAUSE", -1);
		assertEquals("Paused", lastState());
		send("PLAY", 0);
		assertEquals("Playing", lastState());
		// Resuming after a pause keeps the same track.
		assertEquals(0, tones.getCurrentIndex());

		// seekTo is called directly rather than through send, so received must be cleared by hand.
		received.clear();
		service.seekTo(500);
		idle(1);
		// A delta of 20 lets the reported position differ from 500 by up to 20 ms.
		assertEquals(500, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1), 20);

		send("NEXT", -1);
		assertEquals(1, tones.getCurrentIndex());
		assertEquals("Middle tone", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		send("PREVIOUS", -1);
		assertEquals(0, tones.getCurrentIndex());

		send("STOP", -1);
		assertEquals("Stopped", lastState());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void theRepeatModeChoosesWhatFollowsATracksEnd() {
		Playlist tones = playlist("Audio153592/playlist_1", "tone_low.wav", "tone_mid.wav");
		service.setPlaylist(tones);

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send("PLAY", 0);
		// 1100 ms passes the 1000 ms end of track 0; with OFF, track 1 follows.
		idle(1100);
		assertEquals("after the first track comes the second", 1, tones.getCurrentIndex());
		assertTrue(service.isPlaying());
		// Another 1100 ms ends the last track, and with OFF nothing follows it.
		idle(1100);
		assertEquals("the list ends after its last track", "Stopped", lastState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// Starting from the last track under ALL_TRACKS, its end wraps to index 0.
		send("PLAY", 1);
		idle(1100);
		assertEquals(0, tones.getCurrentIndex());
		assertTrue(service.isPlaying());

		// ONE_TRACK is set while track 0 plays, so its end replays index 0.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		idle(1100);
		assertEquals(0, tones.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void anItemThatCannotPlayIsReported() {
		service.setPlaylist(playlist("broken", "missing.wav"));
		send("PLAY", 0);
		assertEquals("Stopped", lastState());
		assertEquals("Unable to play missing.wav", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItAndStartsWhenTheManagerHasIt() {
		// The manager's load intent is wrapped in an immutable PendingIntent and carried by a PLAY
		// for a playlist the service does not hold.
		Intent load = Audio153592_PlaylistManager.createLoadIntent(app, "Audio153592_playlist.json");
		Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", "Audio153592/playlist_1")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		// The service starts the manager instead of playing, and stays stopped until the playlist
		// arrives.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertTrue(service.isStopped());

		// onPlaylistLoaded is static, so the test stands in for the manager; the pending
		// TRACK_INDEX of 1 then picks the second item.
		AudioService.onPlaylistLoaded(playlist("Audio153592/playlist_1", "tone_low.wav", "tone_mid.wav"));
		idle(20);
		assertTrue(service.isPlaying());
		assertEquals("Middle tone", service.getCurrentItem().title);
	}
}
