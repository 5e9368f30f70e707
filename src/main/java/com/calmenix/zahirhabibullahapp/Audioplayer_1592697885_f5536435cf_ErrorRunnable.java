/*
 * Leaves the activity's track-info fields and showingTrackInfo untouched, unlike the no-info and
 * tag paths. Only dialog 3 goes away, and a long toast appears with the activity as its context.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1592697885_f5536435cf_ErrorRunnable implements Runnable {

    @Override
    public final void run() {
                outer.removeDialog(3);
                Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1592697885_f5536435cf outer;

    Audioplayer_1592697885_f5536435cf_ErrorRunnable(Audioplayer_1592697885_f5536435cf audioplayer_1592697885_f5536435cf) {
        outer = audioplayer_1592697885_f5536435cf;
    }
}
