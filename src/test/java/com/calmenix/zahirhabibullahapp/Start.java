package com.calmenix.zahirhabibullahapp;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the app from its launcher under Robolectric and prints what it shows.
 * Not a test; `mvn -B -q test-compile exec:exec@start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.grid);
		grid.measure(0, 0);
		grid.layout(0, 0, 1080, 20000);
		System.out.println("== " + launcher.getTitle() + ": " + grid.getAdapter().getItemCount() + " screens ==");
		for (int i = 0; i < grid.getChildCount(); i++) {
			System.out.println("[" + ((TextView) grid.getChildAt(i)).getText() + "]");
		}
	}
}
