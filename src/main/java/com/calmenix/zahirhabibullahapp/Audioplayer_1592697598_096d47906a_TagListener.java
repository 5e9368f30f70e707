/*
 * Handles a tag-metadata result for one item by copying artist, album and year into the activity
 * and then opening dialog 2. Dialog 3 is removed and the track-info timers are cancelled before
 * any field changes. The art fetch starts before showingTrackInfo is set and the dialog is shown.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Fills the activity's info fields for one item, then shows dialog 2. Missing info gives empty
 * artist, album and year. The comment is always cleared, and title and URL come from the item.
 */
final class Audioplayer_1592697598_096d47906a_TagListener implements TrackMetadataListener {
    final Audioplayer_1592697598_096d47906a activity;
    final AudioItem item;

    Audioplayer_1592697598_096d47906a_TagListener(Audioplayer_1592697598_096d47906a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoTimers();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog; its three fields become empty strings rather than
        // null.
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        // The description field receives the item's URL, not its description.
        this.activity.trackInfoDescription = this.item.url;
        this.activity.fetchArt();
        this.activity.showingTrackInfo = true;
        // This runs after showingTrackInfo is set, while the no-info runnable calls it before the
        // flag changes.
        this.activity.setMenuVisibility();
        this.activity.showDialog(2);
    }
}
