/*
 * Bridges a Fetcher lookup back to the activity: a result goes to showTrackInfo together with the
 * item captured at construction, and a status call can only record a message in lastBadHtml.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Receives the track lookup result for one item and passes it to the outer activity.
 */
final class Audioplayer_1592696185_2c000812d0_StreamListener
        implements Fetcher.TrackInfoListener
{
    final Audioplayer_1592696185_2c000812d0 activity;
    final AudioItem item;

    Audioplayer_1592696185_2c000812d0_StreamListener(Audioplayer_1592696185_2c000812d0 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onTrackInfoStatus(String badHtml, int status) {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if ((status == -3) || (status == -1)) {
            // A later -3 or -1 overwrites any earlier message rather than adding to it.
            activity.lastBadHtml = badHtml;
        }
    }
}
