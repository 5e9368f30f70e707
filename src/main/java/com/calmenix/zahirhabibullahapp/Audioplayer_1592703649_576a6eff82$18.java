package com.calmenix.zahirhabibullahapp;

/**
 * Shows dialog 2 with only the item's title and source; artist, album, year and comment are
 * blanked.
 */
final class Audioplayer_1592703649_576a6eff82$18 implements Runnable {
    final /* synthetic */ Audioplayer_1592703649_576a6eff82 owner;
    final /* synthetic */ AudioItem item;

    Audioplayer_1592703649_576a6eff82$18(Audioplayer_1592703649_576a6eff82 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1592703649_576a6eff82.access$5300(this.owner);
        // Unlike the info-loaded callback, access$5500 runs here before the fields are filled.
        Audioplayer_1592703649_576a6eff82.access$5500(this.owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoSource = this.item.source;
        Audioplayer_1592703649_576a6eff82.access$5100(this.owner);
        this.owner.trackInfoShown = true;
        this.owner.showDialog(2);
    }
}
