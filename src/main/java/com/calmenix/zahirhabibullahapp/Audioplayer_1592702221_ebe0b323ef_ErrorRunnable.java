/*
 * Runnable given to Audioplayer_1592702221_ebe0b323ef for a failed lookup. The same activity
 * reference serves as the dialog owner and as the toast's context, and neither the trackInfo
 * fields nor showingTrackInfo are touched.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a message instead of track info.
 */
final class Audioplayer_1592702221_ebe0b323ef_ErrorRunnable implements Runnable
{
    final Audioplayer_1592702221_ebe0b323ef activity;

    Audioplayer_1592702221_ebe0b323ef_ErrorRunnable(final Audioplayer_1592702221_ebe0b323ef activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
