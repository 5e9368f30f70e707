/*
 * Bridges the fetcher's two callbacks to the activity for one captured item. Results go to
 * showTrackInfo together with that item, while status reports can only update lastBadHtml.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Passes fetched track info for the AudioItem captured at construction back to the outer activity.
 */
final class Audioplayer_1592697885_f5536435cf_StreamListener implements Fetcher.TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo info) {
                // The item comes from the constructor, not from info, so the dialog is built for
                // the item that started the fetch.
                outer.showTrackInfo(item, info);
    }

    @Override
    public final void onTrackInfoStatus(String badHtml, int status) {
                // Only codes -3 and -1 store the message. Any other failure code is ignored, and a
                // later qualifying failure overwrites the stored text.
                if (status == -3 || status == -1) {
            outer.lastBadHtml = badHtml;
        }
    }

    Audioplayer_1592697885_f5536435cf_StreamListener(Audioplayer_1592697885_f5536435cf audioplayer_1592697885_f5536435cf, AudioItem audioitem) {
        outer = audioplayer_1592697885_f5536435cf;
        item = audioitem;
    }

    final Audioplayer_1592697885_f5536435cf outer;

    final AudioItem item;
}
