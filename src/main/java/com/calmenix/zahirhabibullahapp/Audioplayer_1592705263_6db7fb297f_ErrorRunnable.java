/*
 * Runnable from createErrorRunnable that removes dialog 3, so a later showDialog(3) creates it
 * again, and shows a long toast without touching the track-info fields.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592705263_6db7fb297f_ErrorRunnable implements Runnable {
    final Audioplayer_1592705263_6db7fb297f activity;

    Audioplayer_1592705263_6db7fb297f_ErrorRunnable(Audioplayer_1592705263_6db7fb297f activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
