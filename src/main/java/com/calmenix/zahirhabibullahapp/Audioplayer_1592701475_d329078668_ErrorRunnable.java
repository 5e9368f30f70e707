/*
 * Runnable posted for a failed item lookup on Audioplayer_1592701475_d329078668. It holds only the
 * activity, which serves both for removeDialog and as the toast's context, and it shows
 * unable_to_get_track_info for the long duration.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

/**
 * Reports that the information about a playlist item could not be obtained.
 */
final class Audioplayer_1592701475_d329078668_ErrorRunnable implements Runnable {

	final Audioplayer_1592701475_d329078668 activity;

	Audioplayer_1592701475_d329078668_ErrorRunnable(Audioplayer_1592701475_d329078668 activity) {
		this.activity = activity;
	}

	/**
	 * Dismisses the wait dialog and shows an error message. 
	 */
	@Override
	public final void run() {
		// Dismiss the wait dialog
		activity.removeDialog(3);
		// Only the wait dialog is dismissed; no info fields change and no info dialog is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
