package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592697237_d49a3871d7_TagListener
  implements TrackMetadataListener
{
  final Audioplayer_1592697237_d49a3871d7 activity;
  final AudioItem val$audioItem;

  Audioplayer_1592697237_d49a3871d7_TagListener(Audioplayer_1592697237_d49a3871d7 paramAudioplayer, AudioItem paramAudioItem)
  {
    this.activity = paramAudioplayer;
    this.val$audioItem = paramAudioItem;
  }

  /**
   * Dialog 3 is closed and dialog 2 opened. A null result blanks artist, album and year so values
   * from an earlier track are not shown.
   */
  @Override
  public final void onMetadata(TrackMetadata paramTrackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoTimers();
    // Title and URL always come from the audio item, never from the returned info.
    this.activity.trackInfoTitle = this.val$audioItem.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.val$audioItem.url;
    this.activity.fetchArt();
    // showingTrackInfo is set only after every field has been filled.
    this.activity.showingTrackInfo = true;
    this.activity.setMenuVisibility();
    this.activity.showDialog(2);
  }
}
