package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592697237_d49a3871d7$18
  implements Runnable
{
  final Audioplayer_1592697237_d49a3871d7 this$0;
  final AudioItem val$audioItem;

  Audioplayer_1592697237_d49a3871d7$18(Audioplayer_1592697237_d49a3871d7 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer;
    this.val$audioItem = paramAudioItem;
  }

  /**
   * Fallback when no track info is available: only title and URL are set, and the other fields are
   * blanked.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer_1592697237_d49a3871d7.access$5300(this.this$0);
    // Here access$5500 runs before the fields are filled; the info callback runs it after.
    Audioplayer_1592697237_d49a3871d7.access$5500(this.this$0);
    this.this$0.trackTitle = this.val$audioItem.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackYear = "";
    this.this$0.trackComment = "";
    this.this$0.trackUrl = this.val$audioItem.url;
    Audioplayer_1592697237_d49a3871d7.access$5100(this.this$0);
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
