/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio153563 owner;

    UnableToGetInfoRunnable(Audio153563 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
