/*
 * Static helpers that read screen metrics and theme attributes from a Context, and do channel
 * arithmetic on ARGB colour ints. All colour readers go through readColor, which obtains a
 * one-entry TypedArray for the attribute from the context's theme and recycles it.
 */
package com.calmenix.zahirhabibullahapp;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme and screen helpers.
 */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** True on a large or extra-large screen. */
	public static boolean isLargeScreen(Context context) {
		// The mask keeps only the size bits; the size constants rise from small through normal and
		// large to xlarge, so >= LARGE covers both large and xlarge.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The width of the screen in portrait (its shorter side) in pixels. */
	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The smaller of the two is the shorter side whatever the orientation: 1080x1920 and
		// 1920x1080 both give 1080.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	/** The resource that a theme attribute of the context points to, or 0 when it points to none. */
	public static int resolveResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs true follows references down to a resource; when the attribute holds a
		// literal value, resourceId is 0.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context with the given theme (e.g. a toolbar theme) laid over its own. */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The primary colour of a theme: its primary text colour, the colour of its titles and icons. */
	public static int getPrimaryColor(Context themedContext) {
		return readColor(themedContext, android.R.attr.textColorPrimary, Color.BLACK);
	}

	/** The secondary (text) colour of a theme, or fallback when the theme has none. */
	public static int getSecondaryColor(Context themedContext, int fallback) {
		return readColor(themedContext, android.R.attr.textColorSecondary, fallback);
	}

	/** The colour that a theme attribute of the context holds, or 0 when it holds none. */
	public static int resolveAttrColor(Context context, int attr) {
		return readColor(context, attr, 0);
	}

	/** The colour with each of red, green and blue inverted; alpha stays. */
	public static int invertColor(int color) {
		// Example: 0x80FF2000 becomes 0x8000DFFF.
		return Color.argb(Color.alpha(color), 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
	}

	/** The colour half way between two colours, channel by channel. */
	public static int mixColor(int first, int second) {
		// Integer division rounds down: reds of 255 and 0 mix to 127.
		return Color.argb((Color.alpha(first) + Color.alpha(second)) / 2, (Color.red(first) + Color.red(second)) / 2,
				(Color.green(first) + Color.green(second)) / 2, (Color.blue(first) + Color.blue(second)) / 2);
	}

	private static int readColor(Context context, int attr, int fallback) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			return values.getColor(0, fallback);
		}
		finally {
			// Recycled in finally, so the array is returned even when getColor throws.
			values.recycle();
		}
	}
}
