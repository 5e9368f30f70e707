/*
 * Binds one AudioItem to the Audioplayer_1592698186_b8de740442 activity, so that whatever the
 * fetcher reports is matched to that item. onTrackInfo hands the item and the result to
 * showTrackInfo. onTrackInfoStatus writes into the activity's shared lastBadHtml field, so a later
 * qualifying message replaces an earlier one.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Passes a loaded result to the activity. Errors only record a message.
 */
final class Audioplayer_1592698186_b8de740442_StreamListener implements Fetcher.TrackInfoListener {
  final Audioplayer_1592698186_b8de740442 activity;
  final AudioItem item;
  
  Audioplayer_1592698186_b8de740442_StreamListener(Audioplayer_1592698186_b8de740442 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onTrackInfoStatus(String message, int code) {
    // Codes other than -3 and -1 leave lastBadHtml unchanged.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = message;
  }
}
