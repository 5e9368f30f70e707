package com.calmenix.zahirhabibullahapp;

/**
 * Shows dialog 2 using only the captured item's title and description. The artist, album, year and
 * comment fields are cleared to empty strings.
 */
final class Audioplayer_1592697885_f5536435cf$18 implements Runnable {

    @Override
    public final void run() {
                outer.removeDialog(3);
                Audioplayer_1592697885_f5536435cf.access$5300(outer);
                Audioplayer_1592697885_f5536435cf.access$5500(outer);
                AudioItem audioitem = item;
                outer.infoTitle = audioitem.title;
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
                outer.infoComment = "";
                AudioItem audioitem1 = item;
                outer.infoDescription = audioitem1.description;
                Audioplayer_1592697885_f5536435cf.access$5100(outer);
                // Set before showDialog, as in the callback that receives fetched info.
                outer.showingTrackInfo = true;
                outer.showDialog(2);
    }

    Audioplayer_1592697885_f5536435cf$18(Audioplayer_1592697885_f5536435cf audioplayer_1592697885_f5536435cf, AudioItem audioitem) {
        outer = audioplayer_1592697885_f5536435cf;
        item = audioitem;
    }

    final Audioplayer_1592697885_f5536435cf outer;

    final AudioItem item;
}
