package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592703253_3393a8511e_ErrorRunnable implements Runnable {

	final Audioplayer_1592703253_3393a8511e this$0;
	
	Audioplayer_1592703253_3393a8511e_ErrorRunnable(Audioplayer_1592703253_3393a8511e activity) {
		this$0 = activity;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1)
		     .show();
	}
	
}
