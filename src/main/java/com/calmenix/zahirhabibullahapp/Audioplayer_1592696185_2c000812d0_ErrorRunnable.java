/*
 * Runnable that ends a track-info request on failure: it closes dialog 3 on the outer activity and
 * reports the failure in a toast, leaving the stored track-info fields and showingTrackInfo
 * untouched.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592696185_2c000812d0_ErrorRunnable
        implements Runnable
{
    final Audioplayer_1592696185_2c000812d0 activity;

    Audioplayer_1592696185_2c000812d0_ErrorRunnable(Audioplayer_1592696185_2c000812d0 activity) {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Closes dialog 3 and shows a long toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
