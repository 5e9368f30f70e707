/*
 * Metadata callback for one audio item on this screen: it cancels the track-info timers, fills the
 * outer activity's six shared fields from the item and metadata, fetches art and opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592697237_d49a3871d7_TagListener
  implements TrackMetadataListener
{
  final Audioplayer_1592697237_d49a3871d7 activity;
  final AudioItem audioItem;

  Audioplayer_1592697237_d49a3871d7_TagListener(Audioplayer_1592697237_d49a3871d7 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  /**
   * Dialog 3 is closed and dialog 2 opened. A null result blanks artist, album and year so values
   * from an earlier track are not shown.
   */
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    // Timers are cancelled before any field is written, because the result has arrived.
    this.activity.cancelTrackInfoTimers();
    // Title and URL always come from the audio item, never from the returned info.
    this.activity.trackInfoTitle = this.audioItem.title;
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Shoutcast is blanked even when metadata is present.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.url;
    this.activity.fetchArt();
    // showingTrackInfo is set only after every field has been filled.
    this.activity.showingTrackInfo = true;
    // Runs after showingTrackInfo is true; the no-info runnable calls it before the fields change.
    this.activity.setMenuVisibility();
    this.activity.showDialog(2);
  }
}
