/*
 * Fills the activity's track-info fields from the captured item alone and opens dialog 2. The
 * steps run in a fixed order: dialog 3 and the info timers are cleared first, then the fields are
 * written, then art is fetched, and showingTrackInfo is set before the dialog opens.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Fallback that shows only the item's title and URL, with empty artist, album, year and comment,
 * then shows dialog 2.
 */
final class Audioplayer_1592697598_096d47906a_NoInfoRunnable implements Runnable {
    final Audioplayer_1592697598_096d47906a activity;
    final AudioItem item;

    Audioplayer_1592697598_096d47906a_NoInfoRunnable(Audioplayer_1592697598_096d47906a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoTimers();
        // Runs before showingTrackInfo is set further down, so it sees the flag's earlier value.
        this.activity.setMenuVisibility();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        // The description field receives the item's URL here, not its description.
        this.activity.trackInfoDescription = this.item.url;
        this.activity.fetchArt();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
