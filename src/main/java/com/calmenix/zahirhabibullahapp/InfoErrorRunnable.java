/*
 * Closes dialog 3 on the given activity and shows a long toast saying the track info could not be
 * obtained.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class InfoErrorRunnable implements Runnable
{
	final Audioplayer_1592701857_1afa0c44ba activity;

	InfoErrorRunnable(Audioplayer_1592701857_1afa0c44ba audioplayer)
	{
		this.activity = audioplayer;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
