package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696968_1930f95dd6_NoInfoRunnable implements Runnable {
    final AudioItem item;
    final Audioplayer_1592696968_1930f95dd6 this$0;
    
    Audioplayer_1592696968_1930f95dd6_NoInfoRunnable(Audioplayer_1592696968_1930f95dd6 iaudioplayer, AudioItem audioitem) {
        this$0 = iaudioplayer;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        // Without track data, name, artist, details and extra are blank. Title and description
        // come from the item, and showingTrackInfo is set before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.cancelTrackInfoTimers();
        this$0.setMenuVisibility();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoAlbum = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.fetchArt();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
