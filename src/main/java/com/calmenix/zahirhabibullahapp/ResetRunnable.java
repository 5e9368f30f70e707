package com.calmenix.zahirhabibullahapp;

final class ResetRunnable implements Runnable {
    final Audioplayer_1592705263_6db7fb297f activity;
    final AudioItem m_item;

    ResetRunnable(Audioplayer_1592705263_6db7fb297f activity, AudioItem item) {
        this.activity = activity;
        this.m_item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1592705263_6db7fb297f.access$5300(this.activity);
        Audioplayer_1592705263_6db7fb297f.access$5500(this.activity);
        this.activity.infoTitle = this.m_item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoPath = this.m_item.path;
        Audioplayer_1592705263_6db7fb297f.access$5100(this.activity);
        this.activity.refreshInfoDialog = true;
        this.activity.showDialog(2);
        return;
    }
}
