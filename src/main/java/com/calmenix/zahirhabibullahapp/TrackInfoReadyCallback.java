/*
 * Shows the track-info dialog for one item, using the item's title and description plus the
 * artist, album and year from the metadata; a null result leaves those three empty.
 */
package com.calmenix.zahirhabibullahapp;

final class TrackInfoReadyCallback implements TrackMetadataListener {
    final Audio153563 owner;
    final AudioItem item;

    TrackInfoReadyCallback(Audio153563 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoVariables();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog rather than reporting a failure, with the title and
        // description taken from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.zoomTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.refreshPlayerUi();
        owner.showDialog(2);
    }
}
