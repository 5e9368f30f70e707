/*
 * Runnable handed out by Audioplayer_1592700887_6b738d205c for a track-info lookup that failed. It
 * needs only the outer screen, which serves both as the owner of dialog 3 and as the toast's
 * context.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592700887_6b738d205c_ErrorRunnable implements Runnable  {
	final Audioplayer_1592700887_6b738d205c outer;

	Audioplayer_1592700887_6b738d205c_ErrorRunnable(com.calmenix.zahirhabibullahapp.Audioplayer_1592700887_6b738d205c outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Removes dialog 3 only, then reports the failure in a long toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
