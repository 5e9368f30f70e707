/*
 * Listener from createTagListener that fills the activity's track-info fields from the item and
 * from the metadata result, and then opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592705263_6db7fb297f_TagListener implements TrackMetadataListener {
    final Audioplayer_1592705263_6db7fb297f activity;
    final AudioItem m_item;

    Audioplayer_1592705263_6db7fb297f_TagListener(Audioplayer_1592705263_6db7fb297f activity, AudioItem item) {
        this.activity = activity;
        this.m_item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        // Dialog 3 is removed and the timers are cancelled before any field is written, so the
        // fields are filled only once that cleanup is done.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoTimers();
        this.activity.trackInfoTitle = this.m_item.title;
        // A null trackInfo still opens dialog 2, with the item's title and location and blank
        // artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            // The year tag goes into trackInfoYear, which matches the year heading that this
            // screen supplies.
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast text is never taken from trackInfo, so it is always blank.
        this.activity.trackInfoShoutcast = "";
        // The location always comes from the item's url, not from trackInfo.
        this.activity.trackInfoDescription = this.m_item.url;
        this.activity.fetchArt();
        this.activity.showingTrackInfo = true;
        // setMenuVisibility runs after showingTrackInfo is true and before dialog 2 opens.
        this.activity.setMenuVisibility();
        this.activity.showDialog(2);
    }
}
