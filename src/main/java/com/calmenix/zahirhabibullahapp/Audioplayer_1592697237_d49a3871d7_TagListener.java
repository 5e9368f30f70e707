package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592697237_d49a3871d7_TagListener
  implements TrackMetadataListener
{
  final Audioplayer_1592697237_d49a3871d7 this$0;
  final AudioItem val$audioItem;

  Audioplayer_1592697237_d49a3871d7_TagListener(Audioplayer_1592697237_d49a3871d7 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer;
    this.val$audioItem = paramAudioItem;
  }

  /**
   * Dialog 3 is closed and dialog 2 opened. A null result blanks artist, album and year so values
   * from an earlier track are not shown.
   */
  @Override
  public final void onMetadata(TrackMetadata paramTrackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.cancelTrackInfoTimers();
    // Title and URL always come from the audio item, never from the returned info.
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.url;
    this.this$0.fetchArt();
    // showingTrackInfo is set only after every field has been filled.
    this.this$0.showingTrackInfo = true;
    this.this$0.setMenuVisibility();
    this.this$0.showDialog(2);
  }
}
