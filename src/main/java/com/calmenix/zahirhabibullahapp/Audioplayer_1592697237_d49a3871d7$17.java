package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592697237_d49a3871d7$17
  implements InfoCallback
{
  final Audioplayer_1592697237_d49a3871d7 this$0;
  final AudioItem val$audioItem;

  Audioplayer_1592697237_d49a3871d7$17(Audioplayer_1592697237_d49a3871d7 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer;
    this.val$audioItem = paramAudioItem;
  }

  /**
   * Dialog 3 is closed and dialog 2 opened. A null result blanks artist, album and year so values
   * from an earlier track are not shown.
   */
  @Override
  public final void onInfoReceived(TrackInfo paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    Audioplayer_1592697237_d49a3871d7.access$5300(this.this$0);
    // Title and URL always come from the audio item, never from the returned info.
    this.this$0.trackTitle = this.val$audioItem.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackArtist = paramTrackInfo.artist;
      this.this$0.trackAlbum = paramTrackInfo.album;
      this.this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
    }
    this.this$0.trackComment = "";
    this.this$0.trackUrl = this.val$audioItem.url;
    Audioplayer_1592697237_d49a3871d7.access$5100(this.this$0);
    // trackInfoReady is set only after every field has been filled.
    this.this$0.trackInfoReady = true;
    Audioplayer_1592697237_d49a3871d7.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
