/*
 * Fallback run by Audioplayer_1592702221_ebe0b323ef when no details exist for an item. It closes
 * dialog 3, cancels the info timers, updates the menu, rewrites all six trackInfo fields, starts
 * fetchArt and then opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Shows dialog 2 for an item using only its title and location. All other info fields are blank.
 */
final class Audioplayer_1592702221_ebe0b323ef_NoInfoRunnable implements Runnable
{
    final Audioplayer_1592702221_ebe0b323ef activity;
    final AudioItem item;

    Audioplayer_1592702221_ebe0b323ef_NoInfoRunnable(final Audioplayer_1592702221_ebe0b323ef activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoTimers();
        this.activity.setMenuVisibility();
        // Every field is reset, so nothing from an earlier item carries over.
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        // The item's url fills the fourth field, which matches that activity's location heading.
        this.activity.trackInfoDescription = this.item.url;
        this.activity.fetchArt();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
