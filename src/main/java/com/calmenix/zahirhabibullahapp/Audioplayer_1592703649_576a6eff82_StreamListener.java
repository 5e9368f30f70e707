/*
 * Listener built by createStreamListener with an owner activity and one item. Results go to
 * showTrackInfo, and some status messages are kept in lastBadHtml.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Forwards fetched track info for one item to the owner.
 */
final class Audioplayer_1592703649_576a6eff82_StreamListener implements Fetcher.TrackInfoListener {
    final Audioplayer_1592703649_576a6eff82 owner;
    final AudioItem item;

    Audioplayer_1592703649_576a6eff82_StreamListener(Audioplayer_1592703649_576a6eff82 activity, AudioItem audioItem) {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The item kept at construction goes with the info, so the owner can tie the result to the
        // track that was asked for.
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onTrackInfoStatus(String message, int errorType) {
        // Only error types -3 and -1 store the message; all other errors are ignored.
        if ((errorType == -3) || (errorType == -1)) {
            this.owner.lastBadHtml = message;
        }
    }
}
