/*
 * Ends a failed track-info request on Audioplayer_1592699616_81405ca939: run removes dialog 3 and
 * shows a long toast, leaving the info fields unchanged.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592699616_81405ca939_ErrorRunnable
	implements Runnable
{

	final Audioplayer_1592699616_81405ca939 activity;

	Audioplayer_1592699616_81405ca939_ErrorRunnable(Audioplayer_1592699616_81405ca939 audioplayer)
	{
		activity = audioplayer;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 closes and no details dialog follows.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
