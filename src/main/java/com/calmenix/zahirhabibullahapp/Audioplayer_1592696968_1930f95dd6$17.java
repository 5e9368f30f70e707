package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696968_1930f95dd6$17 implements InfoCallback {
    final AudioItem item;
    final Audioplayer_1592696968_1930f95dd6 this$0;
    
    Audioplayer_1592696968_1930f95dd6$17(Audioplayer_1592696968_1930f95dd6 iaudioplayer, AudioItem audioitem) {
        this$0 = iaudioplayer;
        item = audioitem;
    }
    
    @Override
    public final void onInfo(TrackInfo trackinfo) {
        // Dialog 3 goes first. Dialog 2 is shown only after every info field is set.
        this$0.removeDialog(3);
        Audioplayer_1592696968_1930f95dd6.access$5300(this$0);
        this$0.infoTitle = item.title;
        // Without track info, name, artist and details are blank, so nothing from an earlier track
        // shows.
        if(trackinfo != null) {
            this$0.infoName = trackinfo.name;
            this$0.infoArtist = trackinfo.artist;
            this$0.infoDetails = trackinfo.details;
        } else {
            this$0.infoName = "";
            this$0.infoArtist = "";
            this$0.infoDetails = "";
        }
        this$0.infoExtra = "";
        this$0.infoDescription = item.description;
        Audioplayer_1592696968_1930f95dd6.access$5100(this$0);
        // Set only after all info fields are filled.
        this$0.infoReady = true;
        Audioplayer_1592696968_1930f95dd6.access$5500(this$0);
        this$0.showDialog(2);
    }
}
