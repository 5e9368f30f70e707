/*
 * Runnable for a failed track-info request, built by createErrorRunnable with only the activity.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; the info fields and dialog 2 are left unchanged.
 */
final class Audioplayer_1592703649_576a6eff82_ErrorRunnable implements Runnable {
    final Audioplayer_1592703649_576a6eff82 owner;

    Audioplayer_1592703649_576a6eff82_ErrorRunnable(Audioplayer_1592703649_576a6eff82 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        // removeDialog(3) discards the managed dialog, so a later showDialog(3) creates it anew.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
