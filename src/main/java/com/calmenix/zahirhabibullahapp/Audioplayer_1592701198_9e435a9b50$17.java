package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592701198_9e435a9b50$17 implements PublisherInfoCallback {
    private final Audioplayer_1592701198_9e435a9b50 player;
    private final AudioItem item;

    Audioplayer_1592701198_9e435a9b50$17(Audioplayer_1592701198_9e435a9b50 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(PublisherInfo publisherInfo) {
        this.player.removeDialog(3);
        this.player.clearIfEmbeddedPlayback();
        this.player.infoTitle = item.title;
        if (publisherInfo != null) {
            this.player.infoName = publisherInfo.name;
            this.player.infoDetails = publisherInfo.details;
            this.player.infoLink = publisherInfo.link;
        } else {
            this.player.infoName = "";
            this.player.infoDetails = "";
            this.player.infoLink = "";
        }
        this.player.infoExtra = "";
        this.player.infoDescription = item.description;
        this.player.clearBenchmarks();
        this.player.infoReady = true;
        this.player.saveIfEmbeddedPlayback();
        this.player.showDialog(2);
    }
}
