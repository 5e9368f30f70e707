/*
 * Failure callback for a track-info request on this screen: it writes no track-info field and
 * leaves showingTrackInfo as it was.
 */
package com.calmenix.zahirhabibullahapp;

import android.widget.Toast;

final class Audioplayer_1592697237_d49a3871d7_ErrorRunnable
  implements Runnable
{
  final Audioplayer_1592697237_d49a3871d7 activity;

  Audioplayer_1592697237_d49a3871d7_ErrorRunnable(Audioplayer_1592697237_d49a3871d7 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 and shows a long toast instead of opening dialog 2.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
