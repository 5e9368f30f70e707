package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592698186_b8de740442$18 implements Runnable {
  final Audioplayer_1592698186_b8de740442 activity;
  final AudioItem item;
  
  Audioplayer_1592698186_b8de740442$18(Audioplayer_1592698186_b8de740442 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Audioplayer_1592698186_b8de740442.access$5300(this.activity);
    Audioplayer_1592698186_b8de740442.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audioplayer_1592698186_b8de740442.access$5100(this.activity);
    this.activity.infoReady = true;
    this.activity.showDialog(2);
  }
}
