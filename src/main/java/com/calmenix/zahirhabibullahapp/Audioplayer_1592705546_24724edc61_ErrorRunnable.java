/*
 * Runnable for a failed track-info request that holds only the activity and leaves all info fields
 * as they were.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592705546_24724edc61_ErrorRunnable implements Runnable {
	final Audioplayer_1592705546_24724edc61 activity;

	Audioplayer_1592705546_24724edc61_ErrorRunnable(Audioplayer_1592705546_24724edc61 activity) {
		this.activity = activity;
	}

	/**
	 * Closes dialog 3 and shows a long toast.
	 */
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Toast.makeText uses the activity as its context; LENGTH_LONG keeps the message up longer
		// than LENGTH_SHORT.
		Toast.makeText(this.activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
