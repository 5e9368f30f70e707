package com.calmenix.zahirhabibullahapp;

/**
 * Repeats the Audioplayer_1592701198_9e435a9b50_TagListener steps without tags. Every tag field is blanked so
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
        this.player.cancelTrackInfoTimers();
        this.player.setMenuVisibility();
        this.player.trackInfoTitle = item.title;
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = item.description;
        this.player.fetchArt();
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
