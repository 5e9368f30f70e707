/*
 * Applies tag metadata for one AudioItem to Audioplayer_1592698942_3a51662742. It closes dialog 3,
 * cancels the info timers, fills the owner's trackInfo fields from the item and the metadata,
 * starts the art fetch and opens dialog 2. Those fields are shared by every item, so each call
 * overwrites what the last shown item left.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592698942_3a51662742_TagListener implements TrackMetadataListener {
    final AudioItem item;
    final Audioplayer_1592698942_3a51662742 owner;

    /**
     * Constructor.
     *
     * @param owner    the Audioplayer_1592698942_3a51662742 that owns this callback
     * @param item     the audio item
     */
    Audioplayer_1592698942_3a51662742_TagListener(final Audioplayer_1592698942_3a51662742 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata trackInfo) {
        // Dialog 3 is removed before the owner's fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        owner.cancelTrackInfoTimers();
        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            // The genre goes into trackInfoYear, which lines up with genre, the third heading this
            // screen returns.
            owner.trackInfoYear = trackInfo.genre;
        } else {
            // Empty strings instead of nulls, so the previous item's artist, album and genre never
            // carry over.
            owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
        }

        // The metadata never supplies a shoutcast value here, so it is always blanked.
        owner.trackInfoShoutcast = "";
        // The description always comes from the item, never from the tags.
        owner.trackInfoDescription = item.description;
        owner.fetchArt();
        // Set before showDialog so the dialog sees the info as ready.
        owner.showingTrackInfo = true;
        owner.setMenuVisibility();
        owner.showDialog(2);
    }
}
