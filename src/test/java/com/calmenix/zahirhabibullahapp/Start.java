/*
 * Builds the app through Audio153562Test's helpers and prints what the launcher grid and the
 * player screen show. It first forces a layout so the launcher's tiles exist as child views, then
 * prints them. It then opens the first row and prints the controls, the seek bar and each row's
 * play state. setUp must come before the media provider is set and open, and close ends the run.
 */
package com.calmenix.zahirhabibullahapp;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (README): runs the app from its launcher under Robolectric, taps the tile of
 * Audio153562, plays its first track and prints what the launcher and the screen show. It drives
 * them as Audio153562Test does. Not a test; `mvn -B -q test-compile exec:exec@start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Audio153562Test app = new Audio153562Test();
		app.setUp();
		// Robolectric decodes no audio: each tone plays for its half second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 10));
		app.open();
		RecyclerView grid = (RecyclerView) app.launcher.findViewById(R.id.grid);
		// RecyclerView creates child views only during layout; the 20000-pixel-tall frame lets far
		// more tiles than a screenful be laid out.
		grid.measure(0, 0);
		grid.layout(0, 0, 1080, 20000);
		System.out.println("== " + app.launcher.getTitle() + ": " + grid.getAdapter().getItemCount() + " screens ==");
		// getChildCount counts laid-out views, which can be fewer than the adapter's count printed
		// above.
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("[" + ((TextView) grid.getChildAt(i)).getText() + "]");
		}

		app.row(0).performClick();
		app.run(300);
		SeekBar seekBar = (SeekBar) app.screen.findViewById(R.id.seekbar);
		System.out.println("== " + app.screen.getTitle() + " ==");
		System.out.println("title | button | time: " + app.controls() + " | seek bar: " + seekBar.getProgress()
				+ " of " + seekBar.getMax() + " ms");
		System.out.println("rows (> playing, || paused):");
		int rows = ((RecyclerView) app.screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
		for (int i = 0; i < rows; i++) {
			ImageView state = (ImageView) app.row(i).findViewById(R.id.row_state);
			// A hidden state icon prints blank; otherwise the play-arrow drawable gives "> " and
			// any other drawable "||", as the legend above says.
			String mark = state.getVisibility() != View.VISIBLE ? "  "
					: shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.ic_play_arrow_black_24dp ? "> " : "||";
			System.out.println(mark + " " + ((TextView) app.row(i).findViewById(R.id.row_title)).getText());
		}
		app.close();
	}
}
