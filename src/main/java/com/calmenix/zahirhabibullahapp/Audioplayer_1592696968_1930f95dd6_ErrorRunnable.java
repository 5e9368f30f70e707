/*
 * Failure callback for a track-info request on this screen: it tells the user the info could not
 * be fetched and leaves dialog 2 closed.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592696968_1930f95dd6_ErrorRunnable implements Runnable {
    final Audioplayer_1592696968_1930f95dd6 activity;
    
    Audioplayer_1592696968_1930f95dd6_ErrorRunnable(Audioplayer_1592696968_1930f95dd6 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Only dialog 3 is closed. The info fields and showingTrackInfo stay unchanged.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
