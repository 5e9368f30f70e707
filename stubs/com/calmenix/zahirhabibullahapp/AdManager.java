package com.calmenix.zahirhabibullahapp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (the build has no ad SDK): it shows no ad and leaves the ad
 * container as it is.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Would load a banner into container (which may be null); shows none. */
	public static void loadBanner(Activity activity, LinearLayout container) {
	}

	/** Would refresh the ads shown; there are none. */
	public static void refresh() {
	}
}
