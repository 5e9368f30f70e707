/*
 * Runnable that opens dialog 2 for an item with no track data: it cancels the pending timers,
 * blanks the metadata fields, sets title and description from the item, fetches art and marks
 * showingTrackInfo.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696968_1930f95dd6_NoInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1592696968_1930f95dd6 activity;
    
    Audioplayer_1592696968_1930f95dd6_NoInfoRunnable(Audioplayer_1592696968_1930f95dd6 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        // Without track data, name, artist, details and extra are blank. Title and description
        // come from the item, and showingTrackInfo is set before dialog 2 is shown.
        activity.removeDialog(3);
        activity.cancelTrackInfoTimers();
        // Called before showingTrackInfo becomes true here, unlike the tag listener, which calls
        // it after.
        activity.setMenuVisibility();
        activity.trackInfoTitle = item.title;
        activity.trackInfoAlbum = "";
        activity.trackInfoArtist = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        // This screen shows the item's description, not its URL.
        activity.trackInfoDescription = item.description;
        activity.fetchArt();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
