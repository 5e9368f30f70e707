/*
 * Handles a failed track-info request on this screen. When run, it removes dialog 3 and then shows
 * the unable-to-get-track-info message as a long toast.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592695044_de54c0802f_ErrorRunnable implements Runnable
{
	final  Audioplayer_1592695044_de54c0802f activity;
	
	Audioplayer_1592695044_de54c0802f_ErrorRunnable(Audioplayer_1592695044_de54c0802f activity)
	{
		this.activity = activity;
	}
	/**
	 * Failure path: closes dialog 3 and shows a long toast.
	 */
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
