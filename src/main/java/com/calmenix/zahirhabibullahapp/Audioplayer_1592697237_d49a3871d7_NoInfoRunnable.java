/*
 * Runnable that opens dialog 2 for an item with no track data: it cancels the pending timers,
 * rewrites the outer activity's shared track-info fields with blanks and item values, fetches art
 * and marks showingTrackInfo.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592697237_d49a3871d7_NoInfoRunnable
  implements Runnable
{
  final Audioplayer_1592697237_d49a3871d7 activity;
  final AudioItem audioItem;

  Audioplayer_1592697237_d49a3871d7_NoInfoRunnable(Audioplayer_1592697237_d49a3871d7 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  /**
   * Fallback when no track info is available: only title and URL are set, and the other fields are
   * blanked.
   */
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.cancelTrackInfoTimers();
    // Here setMenuVisibility runs before the fields are filled; the info callback runs it after.
    this.activity.setMenuVisibility();
    this.activity.trackInfoTitle = this.audioItem.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    // The item's URL fills the description field on this screen.
    this.activity.trackInfoDescription = this.audioItem.url;
    this.activity.fetchArt();
    // Set after every field is written and just before dialog 2 opens.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
