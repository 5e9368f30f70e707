/*
 * Runnable for a failed track-info lookup on Audioplayer_1592701198_9e435a9b50. It removes dialog
 * 3 and shows unable_to_get_track_info as a long toast, and it leaves every trackInfo field as it
 * was.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592701198_9e435a9b50_ErrorRunnable implements Runnable {
    private final Audioplayer_1592701198_9e435a9b50 player;

    Audioplayer_1592701198_9e435a9b50_ErrorRunnable(Audioplayer_1592701198_9e435a9b50 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
