/*
 * Metadata callback for one audio item on this screen: it cancels the track-info timers, fills the
 * outer activity's shared fields from the item and metadata, fetches art and opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696968_1930f95dd6_TagListener implements TrackMetadataListener {
    final AudioItem item;
    final Audioplayer_1592696968_1930f95dd6 activity;
    
    Audioplayer_1592696968_1930f95dd6_TagListener(Audioplayer_1592696968_1930f95dd6 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
    
    @Override
    public final void onMetadata(TrackMetadata trackinfo) {
        // Dialog 3 goes first. Dialog 2 is shown only after every info field is set.
        activity.removeDialog(3);
        activity.cancelTrackInfoTimers();
        activity.trackInfoTitle = item.title;
        // Without track info, name, artist and details are blank, so nothing from an earlier track
        // shows.
        if(trackinfo != null) {
            // The metadata name goes into the album field and its format into the year field; the
            // screen's headings label these as name and details.
            activity.trackInfoAlbum = trackinfo.name;
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoYear = trackinfo.format;
        } else {
            activity.trackInfoAlbum = "";
            activity.trackInfoArtist = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast stays blank even when metadata is present.
        activity.trackInfoShoutcast = "";
        // The description comes from the item, matching the no-info path on this screen.
        activity.trackInfoDescription = item.description;
        activity.fetchArt();
        // Set only after all info fields are filled.
        activity.showingTrackInfo = true;
        // Called after showingTrackInfo is set; the no-info runnable calls it before the fields
        // change.
        activity.setMenuVisibility();
        activity.showDialog(2);
    }
}
