package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592696592_9098724e56_ErrorRunnable implements Runnable {
	final Audioplayer_1592696592_9098724e56 this$0;

	Audioplayer_1592696592_9098724e56_ErrorRunnable(Audioplayer_1592696592_9098724e56 param1) {
		super();
		this.this$0 = param1;
	}

	@Override
	public final void run() {
		// Failure path: removes dialog 3 and shows a long toast, and dialog 2 is not opened.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0,
				R.string.unable_to_get_track_info, 1).show();
	}
}
