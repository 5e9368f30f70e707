package com.calmenix.zahirhabibullahapp;

/**
 * Closes dialog 3, fills the owner's info fields from the item and the loaded info, then shows
 * dialog 2.
 */
final class Audioplayer_1592703649_576a6eff82$17 implements InfoCallback {
    final /* synthetic */ Audioplayer_1592703649_576a6eff82 owner;
    final /* synthetic */ AudioItem item;

    Audioplayer_1592703649_576a6eff82$17(Audioplayer_1592703649_576a6eff82 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        this.owner.removeDialog(3);
        Audioplayer_1592703649_576a6eff82.access$5300(this.owner);
        this.owner.infoTitle = this.item.title;
        // With null info, artist, album and year become empty strings instead of keeping older
        // values.
        if (info != null) {
            this.owner.infoArtist = info.artist;
            this.owner.infoAlbum = info.album;
            this.owner.infoYear = info.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        // The comment is always cleared, whatever info holds.
        this.owner.infoComment = "";
        this.owner.infoSource = this.item.source;
        Audioplayer_1592703649_576a6eff82.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        Audioplayer_1592703649_576a6eff82.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
