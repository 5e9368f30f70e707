/*
 * Looks up a string resource and falls back on the application's label.
 */
package com.calmenix.zahirhabibullahapp;

import android.content.Context;
import android.content.res.Resources;

/**
 * Resource look-ups for texts that fall back on something when the resource is missing.
 */
public final class ResourceUtils {

	private ResourceUtils() {
	}

	/**
	 * The string with the given id; the app's name when no string has that id (the screens pass
	 * -1 for "none").
	 */
	public static String getResourceString(Context context, int resId) {
		try {
			return context.getString(resId);
		}
		catch (Resources.NotFoundException e) {
			// loadLabel gives a CharSequence from the package manager, hence toString.
			return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
		}
	}
}
