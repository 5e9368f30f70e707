/*
 * Ends a failed track-info request on Audioplayer_1592698942_3a51662742 by closing dialog 3 and
 * showing a long toast; it holds only the owning activity.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592698942_3a51662742_ErrorRunnable implements Runnable {
    final Audioplayer_1592698942_3a51662742 owner;

    /**
     * Constructor.
     *
     * @param owner    the Audioplayer_1592698942_3a51662742 that owns this runnable
     */
    Audioplayer_1592698942_3a51662742_ErrorRunnable(final Audioplayer_1592698942_3a51662742 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a toast is shown. The info fields are left unchanged and dialog
        // 2 is not shown.
        owner.removeDialog(3);

        // Toast.show needs a thread with a Looper, so run is meant for the UI thread.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
