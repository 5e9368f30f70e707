package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696968_1930f95dd6$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1592696968_1930f95dd6 this$0;
    
    Audioplayer_1592696968_1930f95dd6$18(Audioplayer_1592696968_1930f95dd6 iaudioplayer, AudioItem audioitem) {
        this$0 = iaudioplayer;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        // Without track data, name, artist, details and extra are blank. Title and description
        // come from the item, and infoReady is set before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1592696968_1930f95dd6.access$5300(this$0);
        Audioplayer_1592696968_1930f95dd6.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoName = "";
        this$0.infoArtist = "";
        this$0.infoDetails = "";
        this$0.infoExtra = "";
        this$0.infoDescription = item.description;
        Audioplayer_1592696968_1930f95dd6.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
