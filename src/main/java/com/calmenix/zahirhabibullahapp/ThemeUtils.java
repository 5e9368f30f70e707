package com.calmenix.zahirhabibullahapp;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Theme and screen helpers.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** True on a large or extra-large screen. */
	public static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The width of the screen in pixels. */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
