/*
 * Runnable for the failure case of a track-info request on this screen: it reports the error to
 * the user without touching the activity's stored track-info fields.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592696592_9098724e56_ErrorRunnable implements Runnable {
	final Audioplayer_1592696592_9098724e56 activity;

	Audioplayer_1592696592_9098724e56_ErrorRunnable(Audioplayer_1592696592_9098724e56 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Failure path: removes dialog 3 and shows a long toast, and dialog 2 is not opened.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
