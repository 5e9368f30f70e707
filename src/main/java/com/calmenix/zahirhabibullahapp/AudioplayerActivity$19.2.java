package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable
{
	final  AudioplayerActivity this$0;
	
	AudioplayerActivity$19(AudioplayerActivity activity)
	{
		this.this$0 = activity;
	}
	/**
	 * Failure path: closes dialog 3 and shows a toast. A duration of 1 is Toast.LENGTH_LONG.
	 */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
