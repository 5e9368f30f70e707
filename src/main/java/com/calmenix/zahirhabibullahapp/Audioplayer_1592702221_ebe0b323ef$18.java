package com.calmenix.zahirhabibullahapp;

/**
 * Shows dialog 2 for an item using only its title and location. All other info fields are blank.
 */
final class Audioplayer_1592702221_ebe0b323ef$18 implements Runnable
{
    final Audioplayer_1592702221_ebe0b323ef activity;
    final AudioItem item;

    Audioplayer_1592702221_ebe0b323ef$18(final Audioplayer_1592702221_ebe0b323ef activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1592702221_ebe0b323ef.access$5300(this.activity);
        Audioplayer_1592702221_ebe0b323ef.access$5500(this.activity);
        // Every field is reset, so nothing from an earlier item carries over.
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1592702221_ebe0b323ef.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
