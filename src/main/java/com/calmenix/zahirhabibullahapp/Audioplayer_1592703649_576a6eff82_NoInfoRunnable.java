/*
 * Runnable for a lookup that returned no info. It fills the owner's fields only from the AudioItem
 * given at construction.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Shows dialog 2 with only the item's title and location; artist, album, year and shoutcast text
 * are blanked.
 */
final class Audioplayer_1592703649_576a6eff82_NoInfoRunnable implements Runnable {
    final Audioplayer_1592703649_576a6eff82 owner;
    final AudioItem item;

    Audioplayer_1592703649_576a6eff82_NoInfoRunnable(Audioplayer_1592703649_576a6eff82 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then the timers are cancelled, before any field is written.
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoTimers();
        // Unlike the info-loaded callback, setMenuVisibility runs here before the fields are filled.
        this.owner.setMenuVisibility();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.url;
        this.owner.fetchArt();
        // showingTrackInfo is true before dialog 2 opens, so the flag is already set when the
        // dialog shows.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
