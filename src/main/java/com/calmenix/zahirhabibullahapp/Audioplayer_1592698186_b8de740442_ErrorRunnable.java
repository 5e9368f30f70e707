/*
 * Closes dialog 3 and shows a long toast saying that track info is unavailable. No info field or
 * flag on the activity changes.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592698186_b8de740442_ErrorRunnable implements Runnable {
  final Audioplayer_1592698186_b8de740442 activity;
  
  Audioplayer_1592698186_b8de740442_ErrorRunnable(Audioplayer_1592698186_b8de740442 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
