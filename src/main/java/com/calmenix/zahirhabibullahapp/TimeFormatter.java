/*
 * Turns a time in milliseconds into a clock-style label.
 */
package com.calmenix.zahirhabibullahapp;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * @param millis a position or duration in milliseconds, the unit of the seek bar
	 * @return "m:ss", or "h:mm:ss" from one hour up
	 */
	public static String format(int millis) {
		// Partial seconds are dropped: 3,725,999 ms is 3725 s, which gives 1 hour, 2 minutes and 5
		// seconds, "1:02:05".
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		int minutes = seconds / 60 % 60;
		if (hours > 0) {
			// Locale.US keeps the digits ASCII whatever the device locale is.
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}
}
