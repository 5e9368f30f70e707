/*
 * Relays fetcher callbacks for a single AudioItem to the activity. A successful result goes to
 * showTrackInfo together with the item this listener was built for, and some failure reports leave
 * their message in the activity's lastBadHtml field.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Passes the load result for one item back to the activity.
 */
final class Audioplayer_1592697598_096d47906a_StreamListener implements Fetcher.TrackInfoListener {
    final Audioplayer_1592697598_096d47906a activity;
    final AudioItem item;
    Audioplayer_1592697598_096d47906a_StreamListener(Audioplayer_1592697598_096d47906a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoStatus(String errorMsg, int errorCode) {
        // Only codes -3 and -1 store the message on the activity; other codes are ignored.
        if (errorCode != -3) {
            if (errorCode == -1) {
                this.activity.lastBadHtml = errorMsg;
            }
        } else {
            this.activity.lastBadHtml = errorMsg;
        }
    }

    @Override
    public final void onTrackInfo(TrackInfo trackResult) {
        // The item comes from the constructor, not from the result, so the result is paired with
        // the item whose fetch created this listener.
        this.activity.showTrackInfo(this.item, trackResult);
    }
}
