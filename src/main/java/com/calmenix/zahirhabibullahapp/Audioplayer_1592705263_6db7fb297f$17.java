package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592705263_6db7fb297f$17 implements TrackInfoListener {
    final Audioplayer_1592705263_6db7fb297f activity;
    final AudioItem m_item;

    Audioplayer_1592705263_6db7fb297f$17(Audioplayer_1592705263_6db7fb297f activity, AudioItem item) {
        this.activity = activity;
        this.m_item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1592705263_6db7fb297f.access$5300(this.activity);
        this.activity.infoTitle = this.m_item.title;
        // A null trackInfo still opens dialog 2, with the item's title and path and blank artist,
        // album and year.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The comment is never taken from trackInfo, so it is always blank.
        this.activity.infoComment = "";
        this.activity.infoPath = this.m_item.path;
        Audioplayer_1592705263_6db7fb297f.access$5100(this.activity);
        this.activity.refreshInfoDialog = true;
        Audioplayer_1592705263_6db7fb297f.access$5500(this.activity);
        this.activity.showDialog(2);
        return;
    }
}
