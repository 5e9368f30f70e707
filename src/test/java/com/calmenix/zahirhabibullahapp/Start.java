package com.calmenix.zahirhabibullahapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (README): runs the app from its launcher under Robolectric and prints what it shows,
 * then opens Audio153562 from its tile, plays its first track and prints what that screen shows.
 * Not a test; `mvn -B -q test-compile exec:exec@start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	final Application app = RuntimeEnvironment.getApplication();
	AudioService audioService;

	@Test
	public void start() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.grid);
		layout(grid);
		System.out.println("== " + launcher.getTitle() + ": " + grid.getAdapter().getItemCount() + " screens ==");
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("[" + ((TextView) grid.getChildAt(i)).getText() + "]");
		}

		// The system binds the screen to the running AudioService and AudioCacheService.
		audioService = Robolectric.buildService(AudioService.class).create().get();
		Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), audioService.onBind(start));
		Intent cache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
		// Robolectric decodes no audio: each tone plays for its half second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 10));

		int tile = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_screens)).indexOf(Audio153562.class.getName());
		grid.scrollToPosition(tile);
		layout(grid);
		grid.findViewHolderForAdapterPosition(tile).itemView.performClick();
		Intent sent = shadowOf(launcher).getNextStartedActivity();
		Audio153562 screen = Robolectric.buildActivity(Audio153562.class, sent).setup().visible().get();
		run(20);
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		layout(rows);
		rows.findViewHolderForAdapterPosition(0).itemView.performClick();
		run(300);

		System.out.println("== " + screen.getTitle() + " ==");
		View shown = screen.getWindow().getDecorView();
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		System.out.println("title: " + text(shown, R.id.track_title) + " | button: "
				+ (screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play") + " | time: "
				+ text(shown, R.id.time_current) + " / " + text(shown, R.id.time_total)
				+ " | seek bar: " + seekBar.getProgress() + " of " + seekBar.getMax() + " ms");
		System.out.println("rows (> playing, || paused):");
		layout(rows);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			ImageView state = (ImageView) row.findViewById(R.id.row_state);
			String mark = state.getVisibility() != View.VISIBLE ? "  "
					: shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_arrow_black_24dp ? "> " : "||";
			System.out.println(mark + " " + text(row, R.id.row_title));
		}
	}

	/** Runs the intents the screen started (its playlist manager's, AudioService's) and ms of main looper. */
	void run(long ms) {
		for (long left = ms; ; left = 0) {
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
				String target = next.getComponent().getClassName();
				if (target.equals(Audio153562_PlaylistManager.class.getName())) {
					Robolectric.buildIntentService(Audio153562_PlaylistManager.class, next).create().handleIntent();
				}
				else if (target.equals(AudioService.class.getName())) {
					audioService.onStartCommand(next, 0, 1);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left));
			if (left == 0 && shadowOf(app).peekNextStartedService() == null) {
				return;
			}
		}
	}

	static void layout(RecyclerView list) {
		list.measure(0, 0);
		list.layout(0, 0, 1080, 20000);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
