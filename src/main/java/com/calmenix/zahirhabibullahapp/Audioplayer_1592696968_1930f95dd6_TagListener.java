package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696968_1930f95dd6_TagListener implements TrackMetadataListener {
    final AudioItem item;
    final Audioplayer_1592696968_1930f95dd6 this$0;
    
    Audioplayer_1592696968_1930f95dd6_TagListener(Audioplayer_1592696968_1930f95dd6 iaudioplayer, AudioItem audioitem) {
        this$0 = iaudioplayer;
        item = audioitem;
    }
    
    @Override
    public final void onMetadata(TrackMetadata trackinfo) {
        // Dialog 3 goes first. Dialog 2 is shown only after every info field is set.
        this$0.removeDialog(3);
        this$0.cancelTrackInfoTimers();
        this$0.trackInfoTitle = item.title;
        // Without track info, name, artist and details are blank, so nothing from an earlier track
        // shows.
        if(trackinfo != null) {
            this$0.trackInfoAlbum = trackinfo.name;
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoYear = trackinfo.format;
        } else {
            this$0.trackInfoAlbum = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.fetchArt();
        // Set only after all info fields are filled.
        this$0.showingTrackInfo = true;
        this$0.setMenuVisibility();
        this$0.showDialog(2);
    }
}
