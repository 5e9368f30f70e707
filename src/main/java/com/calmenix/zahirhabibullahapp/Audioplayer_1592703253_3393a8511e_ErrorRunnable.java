/*
 * Runnable for a failed track-info request. Activity.removeDialog(3) drops the managed dialog, so
 * the next showDialog(3) builds it again, and then a long toast is shown.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592703253_3393a8511e_ErrorRunnable implements Runnable {

	final Audioplayer_1592703253_3393a8511e activity;
	
	Audioplayer_1592703253_3393a8511e_ErrorRunnable(Audioplayer_1592703253_3393a8511e activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		     .show();
	}
	
}
