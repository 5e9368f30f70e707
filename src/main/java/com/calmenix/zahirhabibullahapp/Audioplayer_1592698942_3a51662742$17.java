package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592698942_3a51662742$17 implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1592698942_3a51662742 owner;

    /**
     * Constructor.
     *
     * @param owner    the Audioplayer_1592698942_3a51662742 that owns this callback
     * @param item     the audio item
     */
    Audioplayer_1592698942_3a51662742$17(final Audioplayer_1592698942_3a51662742 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the owner's fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Audioplayer_1592698942_3a51662742.access$5300(owner);
        owner.itemTitle = item.title;

        if (trackInfo != null) {
            owner.artistName = trackInfo.artist;
            owner.albumName = trackInfo.album;
            owner.genreName = trackInfo.genre;
        } else {
            // Empty strings instead of nulls, so the previous item's artist, album and genre never
            // carry over.
            owner.artistName = owner.albumName = owner.genreName = "";
        }

        owner.extraInfo = "";
        owner.itemDescription = item.description;
        Audioplayer_1592698942_3a51662742.access$5100(owner);
        // Set before showDialog so the dialog sees the info as ready.
        owner.infoReady = true;
        Audioplayer_1592698942_3a51662742.access$5500(owner);
        owner.showDialog(2);
    }
}
