/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, with the activity
 * as context.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio153588 activity;

    TrackInfoErrorRunnable(Audio153588 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
