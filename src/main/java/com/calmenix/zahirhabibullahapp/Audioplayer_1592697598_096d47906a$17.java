package com.calmenix.zahirhabibullahapp;

/**
 * Fills the activity's info fields for one item, then shows dialog 2. Missing info gives empty
 * artist, album and year. The comment is always cleared, and title and URL come from the item.
 */
final class Audioplayer_1592697598_096d47906a$17 implements InfoCallback {
    final Audioplayer_1592697598_096d47906a activity;
    final AudioItem item;

    Audioplayer_1592697598_096d47906a$17(Audioplayer_1592697598_096d47906a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        Audioplayer_1592697598_096d47906a.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audioplayer_1592697598_096d47906a.access$5100(this.activity);
        this.activity.trackInfoReady = true;
        Audioplayer_1592697598_096d47906a.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
