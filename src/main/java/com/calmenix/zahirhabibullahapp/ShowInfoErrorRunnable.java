package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class ShowInfoErrorRunnable implements Runnable {
	
	// Data members:
	final Audioplayer_1592695503_7140b4aa2a owner;

	// Constructors:
	ShowInfoErrorRunnable(Audioplayer_1592695503_7140b4aa2a owner) {

		this.owner = owner;

	}

	// Logic:
	@Override
	public final void run() {
		
		owner.removeDialog(3);
		// This is called with the owner as the Context.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	
	}
	
}
