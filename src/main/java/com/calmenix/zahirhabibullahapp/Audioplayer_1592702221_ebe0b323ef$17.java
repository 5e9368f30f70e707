package com.calmenix.zahirhabibullahapp;

/**
 * Fills the activity's info fields for one item, then shows dialog 2.
 */
final class Audioplayer_1592702221_ebe0b323ef$17 implements InfoCallback
{
    final Audioplayer_1592702221_ebe0b323ef activity;
    final AudioItem item;

    Audioplayer_1592702221_ebe0b323ef$17(final Audioplayer_1592702221_ebe0b323ef activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audioplayer_1592702221_ebe0b323ef.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        // With no track info, artist, album and year are blanked so values from an earlier item do
        // not remain.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // The comment is always cleared, whatever trackInfo holds.
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.location;
        Audioplayer_1592702221_ebe0b323ef.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audioplayer_1592702221_ebe0b323ef.access$5500(this.activity);
        // Shown last, so the dialog reads fields that are already set.
        this.activity.showDialog(2);
    }
}
