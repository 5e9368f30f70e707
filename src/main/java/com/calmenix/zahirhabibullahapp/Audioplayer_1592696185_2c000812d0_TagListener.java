/*
 * Metadata callback for one audio item: when it fires it cancels the track-info timers, rewrites
 * all six shared track-info fields on the outer activity, fetches art, marks showingTrackInfo and
 * opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696185_2c000812d0_TagListener
        implements TrackMetadataListener
{
    final Audioplayer_1592696185_2c000812d0 activity;
    final AudioItem item;

    Audioplayer_1592696185_2c000812d0_TagListener(Audioplayer_1592696185_2c000812d0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        // Closes dialog 3, fills the track-info fields and shows dialog 2. A null result leaves
        // artist, album and year empty, while the title and URL always come from the item.
        activity.removeDialog(3);
        // Timers are cancelled before any field is written, because the result has now arrived.
        activity.cancelTrackInfoTimers();
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is blanked on this path even when metadata is present.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.url;
        activity.fetchArt();
        activity.showingTrackInfo = true;
        // Runs after showingTrackInfo is already true, unlike the no-info runnable, which calls it
        // before the fields are set.
        activity.setMenuVisibility();
        activity.showDialog(2);
    }
}
