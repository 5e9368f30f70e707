/*
 * Turns metadata for one AudioItem into dialog 2 of Audioplayer_1592701198_9e435a9b50. It removes
 * dialog 3, cancels the info timers, fills the screen's trackInfo fields, starts fetchArt and then
 * shows the dialog.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592701198_9e435a9b50_TagListener implements TrackMetadataListener {
    private final Audioplayer_1592701198_9e435a9b50 player;
    private final AudioItem item;

    Audioplayer_1592701198_9e435a9b50_TagListener(Audioplayer_1592701198_9e435a9b50 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.player.removeDialog(3);
        this.player.cancelTrackInfoTimers();
        this.player.trackInfoTitle = item.title;
        if (metadata != null) {
            // Only the metadata's name is used, stored in trackInfoArtist. Album and year stay
            // blank even when metadata is present, so both branches differ only in this one field.
            this.player.trackInfoArtist = metadata.name;
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = item.description;
        this.player.fetchArt();
        this.player.showingTrackInfo = true;
        this.player.setMenuVisibility();
        this.player.showDialog(2);
    }
}
