package com.calmenix.zahirhabibullahapp;

/**
 * Repeats the TrackInfoCallback steps without publisher info. Every publisher field is blanked so
 * values from an earlier track do not show.
 */
final class ShowTrackDialogRunnable implements Runnable {
    private final Audioplayer_1592701198_9e435a9b50 player;
    private final AudioItem item;

    ShowTrackDialogRunnable(Audioplayer_1592701198_9e435a9b50 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.clearIfEmbeddedPlayback();
        this.player.saveIfEmbeddedPlayback();
        this.player.infoTitle = item.title;
        this.player.infoName = "";
        this.player.infoDetails = "";
        this.player.infoLink = "";
        this.player.infoExtra = "";
        this.player.infoDescription = item.description;
        this.player.clearBenchmarks();
        this.player.infoReady = true;
        this.player.showDialog(2);
    }
}
