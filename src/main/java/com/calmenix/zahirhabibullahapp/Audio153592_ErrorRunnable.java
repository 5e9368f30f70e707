/*
 * A Runnable that ends a track-info request in failure on the owner screen: it clears dialog 3 and
 * tells the user with a long toast.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audio153592_ErrorRunnable
    implements Runnable
{

    Audio153592_ErrorRunnable(Audio153592 audio153588)
    {
        owner = audio153588;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed before the message appears.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * Serves as the toast's Context as well as the dialog's owner.
     */
    final Audio153592 owner;
}
