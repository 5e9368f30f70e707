/*
 * Listener built by createTagListener. The owner's fields come partly from the item (title and
 * url) and partly from the metadata result (artist, album, year).
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Closes dialog 3, fills the owner's info fields from the item and the loaded info, then shows
 * dialog 2.
 */
final class Audioplayer_1592703649_576a6eff82_TagListener implements TrackMetadataListener {
    final Audioplayer_1592703649_576a6eff82 owner;
    final AudioItem item;

    Audioplayer_1592703649_576a6eff82_TagListener(Audioplayer_1592703649_576a6eff82 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoTimers();
        this.owner.trackInfoTitle = this.item.title;
        // With null info, artist, album and year become empty strings instead of keeping older
        // values.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            // The year tag fills trackInfoYear, and on this screen getTrackInfoHeadings has year
            // as its third heading.
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast text is always cleared, whatever info holds.
        this.owner.trackInfoShoutcast = "";
        // The item's url becomes the description shown next to the location heading, whatever the
        // metadata holds.
        this.owner.trackInfoDescription = this.item.url;
        this.owner.fetchArt();
        this.owner.showingTrackInfo = true;
        // The menu is updated after showingTrackInfo is true, which the no-info runnable does in
        // the opposite order.
        this.owner.setMenuVisibility();
        this.owner.showDialog(2);
    }
}
