package com.calmenix.zahirhabibullahapp;

/**
 * Passes a loaded result to the activity. Errors only record a message.
 */
final class Audioplayer_1592698186_b8de740442$16 implements ItemLoader.ItemLoadListener {
  final Audioplayer_1592698186_b8de740442 activity;
  final AudioItem item;
  
  Audioplayer_1592698186_b8de740442$16(Audioplayer_1592698186_b8de740442 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onItemLoaded(TrackResult result) {
    Audioplayer_1592698186_b8de740442.access$3300(this.activity, this.item, result);
  }

  @Override
  public final void onItemError(String message, int code) {
    // Codes other than -3 and -1 leave itemErrorMessage unchanged.
    if ((code == -3) || (code == -1))
      this.activity.itemErrorMessage = message;
  }
}
