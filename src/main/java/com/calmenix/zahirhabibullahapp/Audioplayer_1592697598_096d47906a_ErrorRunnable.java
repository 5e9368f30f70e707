/*
 * Failure callback for a track-info request on this screen: unlike the no-info and metadata paths,
 * it writes no track-info field and does not set showingTrackInfo, so dialog 2 stays closed.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1592697598_096d47906a_ErrorRunnable implements Runnable {
    final Audioplayer_1592697598_096d47906a activity;

    Audioplayer_1592697598_096d47906a_ErrorRunnable(Audioplayer_1592697598_096d47906a activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
