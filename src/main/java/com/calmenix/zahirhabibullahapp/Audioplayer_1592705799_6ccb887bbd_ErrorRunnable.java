/*
 * Holds only the screen it acts on. Unlike the no-info path, it opens no info dialog, sets no
 * showingTrackInfo and fetches no art.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a message, leaving the player's fields unchanged.
 */
final class Audioplayer_1592705799_6ccb887bbd_ErrorRunnable implements Runnable {
	final Audioplayer_1592705799_6ccb887bbd player;

	Audioplayer_1592705799_6ccb887bbd_ErrorRunnable(Audioplayer_1592705799_6ccb887bbd player) {
		this.player = player;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Toast.makeText(
				this.player,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
