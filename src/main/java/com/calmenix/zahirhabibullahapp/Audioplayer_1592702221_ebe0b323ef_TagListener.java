/*
 * Applies metadata for one item on Audioplayer_1592702221_ebe0b323ef. Artist, album and year come
 * from the metadata, the title comes from the item, and the fourth field comes from the item's
 * url, which lines up with the artist, album, year and location headings that activity declares.
 * The menu is updated after showingTrackInfo is set, and dialog 2 opens only after fetchArt has
 * been started.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Fills the activity's info fields for one item, then shows dialog 2.
 */
final class Audioplayer_1592702221_ebe0b323ef_TagListener implements TrackMetadataListener
{
    final Audioplayer_1592702221_ebe0b323ef activity;
    final AudioItem item;

    Audioplayer_1592702221_ebe0b323ef_TagListener(final Audioplayer_1592702221_ebe0b323ef activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoTimers();
        // The title comes from the item even when metadata is present.
        this.activity.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are blanked so values from an earlier item do
        // not remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            // Here trackInfoYear takes the metadata's year field directly.
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast line is always cleared, whatever trackInfo holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.url;
        this.activity.fetchArt();
        this.activity.showingTrackInfo = true;
        this.activity.setMenuVisibility();
        // Shown last, so the dialog reads fields that are already set.
        this.activity.showDialog(2);
    }
}
