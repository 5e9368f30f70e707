package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592697237_d49a3871d7_NoInfoRunnable
  implements Runnable
{
  final Audioplayer_1592697237_d49a3871d7 this$0;
  final AudioItem val$audioItem;

  Audioplayer_1592697237_d49a3871d7_NoInfoRunnable(Audioplayer_1592697237_d49a3871d7 paramAudioplayer, AudioItem paramAudioItem)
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
    this.this$0.cancelTrackInfoTimers();
    // Here setMenuVisibility runs before the fields are filled; the info callback runs it after.
    this.this$0.setMenuVisibility();
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.url;
    this.this$0.fetchArt();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
