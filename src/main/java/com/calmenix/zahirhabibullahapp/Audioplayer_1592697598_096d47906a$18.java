package com.calmenix.zahirhabibullahapp;

/**
 * Fallback that shows only the item's title and URL, with empty artist, album, year and comment,
 * then shows dialog 2.
 */
final class Audioplayer_1592697598_096d47906a$18 implements Runnable {
    final Audioplayer_1592697598_096d47906a activity;
    final AudioItem item;

    Audioplayer_1592697598_096d47906a$18(Audioplayer_1592697598_096d47906a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1592697598_096d47906a.access$5300(this.activity);
        Audioplayer_1592697598_096d47906a.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audioplayer_1592697598_096d47906a.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
