/*
 * Fills the owner's track-info fields from the item alone, with artist, album, year and shoutcast
 * left empty, then closes dialog 3 and shows dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Shows the item's own title and description without fetched track details.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Audio153563 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio153563 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoVariables();
        // The player UI is refreshed before the fields are set, unlike TrackInfoReadyCallback,
        // which refreshes after.
        owner.refreshPlayerUi();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.zoomTrackInfoDialog();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
