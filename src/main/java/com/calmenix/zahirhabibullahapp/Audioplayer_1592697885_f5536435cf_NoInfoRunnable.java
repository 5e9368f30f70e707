/*
 * Builds the track-info dialog from the captured item when no metadata is used. It follows the
 * same steps as the tag listener's null branch, with one difference: setMenuVisibility runs here
 * before the fields and flag are written, and there after them.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Shows dialog 2 using only the captured item's title and description. The artist, album, year and
 * comment fields are cleared to empty strings.
 */
final class Audioplayer_1592697885_f5536435cf_NoInfoRunnable implements Runnable {

    @Override
    public final void run() {
                outer.removeDialog(3);
                outer.cancelTrackInfoTimers();
                // Called while showingTrackInfo still has its earlier value, before it is set
                // below.
                outer.setMenuVisibility();
                AudioItem audioitem = item;
                outer.trackInfoTitle = audioitem.title;
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
                outer.trackInfoShoutcast = "";
                AudioItem audioitem1 = item;
                // The item's description is copied here, not its URL.
                outer.trackInfoDescription = audioitem1.description;
                outer.fetchArt();
                // Set before showDialog, as in the callback that receives fetched info.
                outer.showingTrackInfo = true;
                outer.showDialog(2);
    }

    Audioplayer_1592697885_f5536435cf_NoInfoRunnable(Audioplayer_1592697885_f5536435cf audioplayer_1592697885_f5536435cf, AudioItem audioitem) {
        outer = audioplayer_1592697885_f5536435cf;
        item = audioitem;
    }

    final Audioplayer_1592697885_f5536435cf outer;

    final AudioItem item;
}
