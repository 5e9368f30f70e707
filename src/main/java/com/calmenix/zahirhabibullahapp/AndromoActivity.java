/*
 * Gives every screen a shared lifecycle. onCreate first lets the subclass set its layout, then
 * adopts its toolbar as the action bar and shows Up when isParentReachable says so. onPostCreate
 * reads the toolbar's colours, may tint the status bar, passes the colours to onToolbarSwatchReady
 * and schedules onDelayedAdLoad on a main-thread handler that onDestroy clears. Up resolves a
 * parent through ParentChecker.findParent, which tries the names from getParentClassNamesArray in
 * order against the package manager. Subclasses steer all of this through the boolean hooks at the
 * end, which default to false.
 */
package com.calmenix.zahirhabibullahapp;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the screens: it sets the screen's layout through the setContentView() hook, makes
 * the layout's toolbar (R.id.toolbar) the action bar, hands the toolbar colours to
 * onToolbarSwatchReady once the screen's views exist, loads the ads a moment after the start
 * (onDelayedAdLoad) and takes Up to the parent that getParentClassNamesArray() names.
 * Its theme must have no action bar of its own (R.style.AudioTheme).
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** How long after its creation a screen loads its ads, in milliseconds. */
	static final long AD_LOAD_DELAY_MS = 1000;

	/**
	 * Bound to the main looper, so onDelayedAdLoad runs on the UI thread; kept as a field so
	 * onDestroy can remove what onPostCreate posted.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * One shared instance, because removeCallbacks matches by identity; a new Runnable made for
	 * each post could not be cancelled.
	 */
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Null unless isToolbarEnabled is true and the layout holds R.id.toolbar; onPostCreate then
	 * reports -1 for both colours.
	 */
	private Toolbar toolbar;

	/**
	 * Tells whether a screen can go Up: one of the classes that its getParentClassNamesArray()
	 * names is an activity of this app.
	 */
	public static class ParentChecker {

		/**
		 * @param navigationStyle the app's navigation style; this app has only "material", with
		 * Up in the toolbar
		 */
		public boolean check(AndromoActivity activity, String navigationStyle) {
			// navigationStyle is not consulted; the answer depends only on whether findParent
			// resolves a name.
			return findParent(activity) != null;
		}

		/** The first of the activity's parent classes that is an activity of this app, or null. */
		static String findParent(AndromoActivity activity) {
			String[] classNames = activity.getParentClassNamesArray();
			if (classNames != null) {
				for (String className : classNames) {
					try {
						// getActivityInfo throws NameNotFoundException for a class that is not
						// declared as an activity of this package, so this call works as an
						// existence test. The first name that resolves wins, so the order of the
						// array sets the priority.
						activity.getPackageManager().getActivityInfo(new ComponentName(activity, className), 0);
						return className;
					}
					catch (PackageManager.NameNotFoundException e) {
						// not an activity of this app: try the next
					}
				}
			}
			// Reached for a null array, for an empty one (the default) and when no name resolves.
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById can find the toolbar, and the toolbar must
		// become the support action bar before getSupportActionBar returns it.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		// Null when no toolbar was adopted and the theme gives no action bar; Up then stays
		// hidden.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/** Runs after the screen's onCreate, when its views exist. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int swatch = -1;
		int textColor = -1;
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			// Only a plain colour background yields a swatch; with any other drawable the swatch
			// stays -1 while textColor is still read.
			if (background instanceof ColorDrawable) {
				swatch = ((ColorDrawable) background).getColor();
			}
			textColor = ThemeUtils.getPrimaryColor(toolbar.getContext());
		}
		// setStatusBarColor exists only from API 21 (LOLLIPOP); older devices keep their own
		// status bar colour.
		if (getHandleCustomWindowColor() && swatch != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(swatch);
		}
		onToolbarSwatchReady(swatch, textColor);
		// Each instance posts this once. If the screen is destroyed within AD_LOAD_DELAY_MS (1000
		// ms), onDestroy removes the callback and the ads never load for that instance.
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every onStart, so coming back to this screen records another View event.
		Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy, so no pending ad load runs against a destroyed screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Up: a detail screen goes back; any other goes to its parent, when it has one. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// finish() returns to whichever screen started this one instead of building the parent
			// again.
			if (isDetailActivity()) {
				finish();
				return true;
			}
			String parent = ParentChecker.findParent(this);
			if (parent != null) {
				// CLEAR_TOP with SINGLE_TOP reuses a parent already in the task and closes the
				// screens above it, instead of stacking a second copy of the parent.
				startActivity(new Intent().setClassName(this, parent)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				return true;
			}
		}
		// Reached for other items, and for Up when no parent resolves.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The base's part of a screen's options menu, called from the screen's onCreateOptionsMenu
	 * after it has inflated its own items: the base adds none.
	 *
	 * @param show whether the menu is shown
	 * @return what onCreateOptionsMenu returns: true when the menu is shown
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// A false show hides the menu whatever super returns.
		return super.onCreateOptionsMenu(menu) && show;
	}

	/** Shows a title in the toolbar and as the screen's title. */
	protected void setToolbarTitle(int resId) {
		// setTitle also changes getTitle, which getActivityTitleForAnalytics reads.
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/**
	 * Called once, a moment after the screen's creation, to load its ads. Screens that show ads
	 * override it, calling this first.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Hands the toolbar colours to the screen once its views exist.
	 *
	 * @param swatch the toolbar's background colour, or -1 for none
	 * @param textColor the colour of the toolbar's title and icons, or -1 for none
	 */
	protected void onToolbarSwatchReady(int swatch, int textColor) {
	}

	/** The class names of the screen's parents for Up, the first existing one wins. */
	public String[] getParentClassNamesArray() {
		// An empty array means no parent, so findParent returns null and Up falls through to
		// super.
		return new String[0];
	}

	/** True when the screen shows Up to a parent (see ParentChecker). */
	protected boolean isParentReachable() {
		return false;
	}

	/** True when the screen has a toolbar, R.id.toolbar in its layout. */
	protected boolean isToolbarEnabled() {
		return false;
	}

	/** True for a screen that shows one item of another screen: its Up goes back. */
	protected boolean isDetailActivity() {
		return false;
	}

	/** True when the status bar takes the toolbar's colour. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** The kind of screen, the category of its analytics events. */
	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/** The screen's title, the label of its analytics events. */
	protected String getActivityTitleForAnalytics() {
		// String.valueOf turns a null title into the text "null".
		return String.valueOf(getTitle());
	}
}
