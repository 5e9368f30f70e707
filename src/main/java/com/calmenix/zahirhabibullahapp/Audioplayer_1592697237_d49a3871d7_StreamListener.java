/*
 * Fetcher callback for one audio item: a result goes to showTrackInfo together with that item, and
 * a status call can only update lastBadHtml on the activity.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Listener bound to a single audio item; track info is forwarded together with that item.
 */
final class Audioplayer_1592697237_d49a3871d7_StreamListener
  implements Fetcher.TrackInfoListener
{
  final Audioplayer_1592697237_d49a3871d7 activity;
  /**
   * Final, so every result from this listener is tied to the same item.
   */
  final AudioItem audioItem;

  Audioplayer_1592697237_d49a3871d7_StreamListener(Audioplayer_1592697237_d49a3871d7 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  /**
   * A later -3 or -1 replaces any earlier message.
   */
  @Override
  public final void onTrackInfoStatus(String badHtml, int status)
  {
    // only these result codes keep the message
    if ((status == -3) || (status == -1))
      this.activity.lastBadHtml = badHtml;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The item captured at construction is passed along, not any item current when the callback
    // fires.
    this.activity.showTrackInfo(this.audioItem, trackInfo);
  }
}
