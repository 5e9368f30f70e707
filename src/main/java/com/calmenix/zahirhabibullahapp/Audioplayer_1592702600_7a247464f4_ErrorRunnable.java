/*
 * Runnable returned by createErrorRunnable; it holds only the activity and sets none of its
 * track-info fields, so those keep the values from the previous lookup.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592702600_7a247464f4_ErrorRunnable implements Runnable {
	final Audioplayer_1592702600_7a247464f4 outer;
	
	Audioplayer_1592702600_7a247464f4_ErrorRunnable(
			Audioplayer_1592702600_7a247464f4 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// Failure path: dialog 3 is removed and a long toast reports that track info is
		// unavailable.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
