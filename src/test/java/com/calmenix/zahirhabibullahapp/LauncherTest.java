/*
 * Checks that MainActivity is the package's only launcher activity, that its grid shows one tile
 * per launcher_screens entry titled by getScreenTitle, that a tap starts that screen, and how
 * ColumnGridLayoutManager's column count follows the screen qualifiers.
 */
package com.calmenix.zahirhabibullahapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void launcherShowsOneTilePerScreenAndATapStartsIt() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(1, found.size());
		assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);

		MainActivity launcher = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.grid);
		assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
		String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
		assertEquals(29, screens.length);
		assertEquals(screens.length, grid.getAdapter().getItemCount());
		RecyclerView.ViewHolder tile = null;
		// Each position is scrolled to and laid out in a 1000 px square, since
		// findViewHolderForAdapterPosition only finds tiles that are bound and attached.
		for (int i = 0; i < screens.length; i++) {
			grid.scrollToPosition(i);
			grid.measure(0, 0);
			grid.layout(0, 0, 1000, 1000);
			tile = grid.findViewHolderForAdapterPosition(i);
			assertEquals(launcher.getScreenTitle(screens[i]), ((TextView) tile.itemView).getText());
		}
		// tile is the last one bound, so the click must start the last screen, whose class name is
		// the array entry.
		tile.itemView.performClick();
		assertEquals(screens[screens.length - 1], shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-xlarge-land-mdpi")
	public void aLargeScreenGetsMoreColumnsInLandscapeAndTwoInPortrait() {
		assertTrue(launcherColumns() > 2);
		// Only the configuration changes; launcherColumns then builds a new activity, so it lays
		// out in portrait.
		RuntimeEnvironment.setQualifiers("port");
		assertEquals(2, launcherColumns());
	}

	int launcherColumns() {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling runs posted layout work before the span count is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((GridLayoutManager) ((RecyclerView) launcher.findViewById(R.id.grid)).getLayoutManager()).getSpanCount();
	}

	@Test
	@Config(qualifiers = "w400dp-h700dp-normal-port-mdpi")
	public void smallScreenKeepsTheGivenColumnCount() {
		RecyclerView parent = new RecyclerView(RuntimeEnvironment.getApplication());
		parent.layout(0, 0, 2000, 100);
		ColumnGridLayoutManager layout = new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3);
		// The parent is set by hand to a 2000 px width, yet on this normal-size portrait
		// configuration the given count of 3 is kept.
		layout.recyclerRef = new WeakReference<>(parent);
		assertEquals(3, layout.computeSpanCount(3));
	}
}
