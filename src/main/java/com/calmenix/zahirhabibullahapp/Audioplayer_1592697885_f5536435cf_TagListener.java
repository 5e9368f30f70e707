/*
 * Receives tag metadata for one captured item, fills the activity's track-info fields and then
 * opens dialog 2. Dialog 3 is removed and the track-info timers are cancelled before any field
 * changes. The art fetch starts before the flag is set and the dialog is shown.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592697885_f5536435cf_TagListener implements TrackMetadataListener {

    /**
     * Closes dialog 3 and fills the info fields before showing dialog 2.
     */
    @Override
    public final void onMetadata(TrackMetadata trackinfo) {
                outer.removeDialog(3);
                outer.cancelTrackInfoTimers();
                AudioItem audioitem1 = item;
                // Title and description always come from the captured item. Only artist, album and
                // year come from trackinfo.
                outer.trackInfoTitle = audioitem1.title;
                // A null result still opens the dialog, with artist, album and year set to empty
                // strings, never to null.
                if (trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
                // The shoutcast field is cleared on both branches, so no value written earlier
                // remains.
                outer.trackInfoShoutcast = "";
                AudioItem audioitem = item;
                outer.trackInfoDescription = audioitem.description;
                outer.fetchArt();
                // Set before showDialog, so code run by showing the dialog sees it as true.
                outer.showingTrackInfo = true;
                // Runs after showingTrackInfo becomes true, so it sees the new value of the flag.
                outer.setMenuVisibility();
                outer.showDialog(2);
    }

    Audioplayer_1592697885_f5536435cf_TagListener(Audioplayer_1592697885_f5536435cf audioplayer_1592697885_f5536435cf, AudioItem audioitem) {
        outer = audioplayer_1592697885_f5536435cf;
        item = audioitem;
    }

    final Audioplayer_1592697885_f5536435cf outer;

    final AudioItem item;
}
