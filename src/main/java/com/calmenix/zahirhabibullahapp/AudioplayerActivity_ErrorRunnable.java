/*
 * Handles a failed track-info request on the AudioplayerActivity screen. When run, it removes
 * dialog 3 and then shows a long toast with the unable-to-get-track-info message.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class AudioplayerActivity_ErrorRunnable implements Runnable
    {

        final AudioplayerActivity activity;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // The dialog is removed before the message appears.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        AudioplayerActivity_ErrorRunnable(AudioplayerActivity activity)
        {
            this.activity = activity;
        }
    }
