package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class AudioplayerActivity_ErrorRunnable implements Runnable
    {

        final AudioplayerActivity this$0;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // 1 is Toast.LENGTH_LONG. The dialog is removed before the message appears.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        AudioplayerActivity_ErrorRunnable(AudioplayerActivity activity)
        {
            this$0 = activity;
        }
    }
