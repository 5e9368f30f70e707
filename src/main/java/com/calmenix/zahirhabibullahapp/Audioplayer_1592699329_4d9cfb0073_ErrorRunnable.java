/*
 * Ends a failed track-info request on Audioplayer_1592699329_4d9cfb0073: run closes dialog 3, then
 * shows a long toast, and leaves the trackInfo fields and dialog 2 untouched.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592699329_4d9cfb0073_ErrorRunnable implements Runnable {
    private final Audioplayer_1592699329_4d9cfb0073 activity;

    Audioplayer_1592699329_4d9cfb0073_ErrorRunnable(final Audioplayer_1592699329_4d9cfb0073 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
