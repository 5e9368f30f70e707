/*
 * Copies tag metadata for one AudioItem into the trackInfo fields of
 * Audioplayer_1592698186_b8de740442, which are shared by every item, and then opens dialog 2 from
 * them.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592698186_b8de740442_TagListener implements TrackMetadataListener {
  final Audioplayer_1592698186_b8de740442 activity;
  final AudioItem item;
  
  Audioplayer_1592698186_b8de740442_TagListener(Audioplayer_1592698186_b8de740442 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  /**
   * Closes dialog 3 and fills the info fields, using empty strings when info is null.
   * showingTrackInfo is set only after every field is filled, then dialog 2 is shown.
   */
  @Override
  public final void onMetadata(TrackMetadata info) {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoTimers();
    // The title always comes from the item rather than the tags, so it is filled even when info is
    // null.
    this.activity.trackInfoTitle = this.item.title;
    if (info != null) {
      this.activity.trackInfoArtist = info.artist;
      this.activity.trackInfoAlbum = info.album;
      this.activity.trackInfoYear = info.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Metadata never supplies this value, so it is blanked every time, which keeps one from an
    // earlier item out of dialog 2.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.fetchArt();
    this.activity.showingTrackInfo = true;
    this.activity.setMenuVisibility();
    this.activity.showDialog(2);
  }
}
