/*
 * Completes the no-info path of Audioplayer_1592698942_3a51662742. It calls cancelTrackInfoTimers,
 * copies the item's title and description into the owner's shared trackInfo fields, blanks artist,
 * album, year and shoutcast, starts the art fetch and opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592698942_3a51662742_NoInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1592698942_3a51662742 owner;

    /**
     * Constructor.
     *
     * @param owner    the Audioplayer_1592698942_3a51662742 that owns this runnable
     * @param item     the item to display in the dialog
     */
    Audioplayer_1592698942_3a51662742_NoInfoRunnable(final Audioplayer_1592698942_3a51662742 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info is fetched: only the title and description are shown.
        owner.removeDialog(3);
        owner.cancelTrackInfoTimers();
        owner.setMenuVisibility();
        owner.trackInfoTitle = item.title;
        // Cleared so that values from a previously shown item do not appear in the dialog.
        owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fetchArt();
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
