/*
 * Opens dialog 2 with only the captured item's title and description, clearing artist, album, year
 * and shoutcast to empty strings. Dialog 3 and the info timers are cleared first, and
 * showingTrackInfo is set after the art fetch and before the dialog opens.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592698186_b8de740442_NoInfoRunnable implements Runnable {
  final Audioplayer_1592698186_b8de740442 activity;
  final AudioItem item;
  
  Audioplayer_1592698186_b8de740442_NoInfoRunnable(Audioplayer_1592698186_b8de740442 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoTimers();
    this.activity.setMenuVisibility();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.fetchArt();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
