/*
 * Runnable that opens dialog 2 for one audio item when no track data exists: it cancels the
 * pending timers, overwrites the outer activity's shared track-info fields with blanks and item
 * values, fetches art and then shows the dialog.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696185_2c000812d0_NoInfoRunnable
        implements Runnable
{
    final Audioplayer_1592696185_2c000812d0 activity;
    final AudioItem item;

    Audioplayer_1592696185_2c000812d0_NoInfoRunnable(Audioplayer_1592696185_2c000812d0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // This path has no lookup result. It follows the listener's sequence but leaves every
        // metadata field empty; only the title and URL come from the item.
        activity.removeDialog(3);
        activity.cancelTrackInfoTimers();
        activity.setMenuVisibility();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.url;
        activity.fetchArt();
        // Set after all six fields hold this item's values and just before dialog 2 opens.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
