/*
 * Fills the activity's track-info fields from a metadata lookup for one audio item, then closes
 * dialog 3, cancels the activity's track-info timers, fetches art and shows dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class AudioInfoDialogCallback implements TrackMetadataListener {
    final Audio153588 activity;
    final AudioItem item;

    AudioInfoDialogCallback(Audio153588 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimers();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank and the title
        // and description taken from the item.
        if(metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.fetchArt();
        activity.showingTrackInfo = true;
        activity.setMenuVisibility();
        activity.showDialog(2);
    }
}
