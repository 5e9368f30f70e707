package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592697885_f5536435cf$17 implements InfoCallback {

    /**
     * Closes dialog 3 and fills the info fields before showing dialog 2.
     */
    @Override
    public final void onInfoReady(TrackInfo trackinfo) {
                outer.removeDialog(3);
                Audioplayer_1592697885_f5536435cf.access$5300(outer);
                AudioItem audioitem1 = item;
                // Title and description always come from the captured item. Only artist, album and
                // year come from trackinfo.
                outer.infoTitle = audioitem1.title;
                if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoYear = trackinfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
                outer.infoComment = "";
                AudioItem audioitem = item;
                outer.infoDescription = audioitem.description;
                Audioplayer_1592697885_f5536435cf.access$5100(outer);
                // Set before showDialog, so code run by showing the dialog sees it as true.
                outer.showingTrackInfo = true;
                Audioplayer_1592697885_f5536435cf.access$5500(outer);
                outer.showDialog(2);
    }

    Audioplayer_1592697885_f5536435cf$17(Audioplayer_1592697885_f5536435cf audioplayer_1592697885_f5536435cf, AudioItem audioitem) {
        outer = audioplayer_1592697885_f5536435cf;
        item = audioitem;
    }

    final Audioplayer_1592697885_f5536435cf outer;

    final AudioItem item;
}
