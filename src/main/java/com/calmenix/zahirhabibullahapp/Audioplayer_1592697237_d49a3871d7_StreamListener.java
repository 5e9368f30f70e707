package com.calmenix.zahirhabibullahapp;

/**
 * Listener bound to a single audio item; track info is forwarded together with that item.
 */
final class Audioplayer_1592697237_d49a3871d7_StreamListener
  implements Fetcher.TrackInfoListener
{
  final Audioplayer_1592697237_d49a3871d7 activity;
  final AudioItem val$audioItem;

  Audioplayer_1592697237_d49a3871d7_StreamListener(Audioplayer_1592697237_d49a3871d7 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer;
    this.val$audioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfoStatus(String paramString, int paramInt)
  {
    // only these result codes keep the message
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo2)
  {
    // The item captured at construction is passed along, not any item current when the callback
    // fires.
    this.activity.showTrackInfo(this.val$audioItem, paramTrackInfo2);
  }
}
