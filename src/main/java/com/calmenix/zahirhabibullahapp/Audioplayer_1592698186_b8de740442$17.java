package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592698186_b8de740442$17 implements InfoCallback {
  final Audioplayer_1592698186_b8de740442 activity;
  final AudioItem item;
  
  Audioplayer_1592698186_b8de740442$17(Audioplayer_1592698186_b8de740442 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Closes dialog 3 and fills the info fields, using empty strings when info is null. infoReady is
   * set only after every field is filled, then dialog 2 is shown.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    this.activity.removeDialog(3);
    Audioplayer_1592698186_b8de740442.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    if (info != null) {
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoYear = info.year;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audioplayer_1592698186_b8de740442.access$5100(this.activity);
    this.activity.infoReady = true;
    Audioplayer_1592698186_b8de740442.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
