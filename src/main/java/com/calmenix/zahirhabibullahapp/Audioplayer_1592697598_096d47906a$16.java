package com.calmenix.zahirhabibullahapp;

/**
 * Passes the load result for one item back to the activity.
 */
final class Audioplayer_1592697598_096d47906a$16 implements TrackLoader.ItemLoadListener {
    final Audioplayer_1592697598_096d47906a activity;
    final AudioItem item;
    Audioplayer_1592697598_096d47906a$16(Audioplayer_1592697598_096d47906a activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only codes -3 and -1 store the message on the activity; other codes are ignored.
        if (errorCode != -3) {
            if (errorCode == -1) {
                this.activity.errorMessage = errorMsg;
            }
        } else {
            this.activity.errorMessage = errorMsg;
        }
    }

    @Override
    public final void onLoaded(TrackResult trackResult) {
        Audioplayer_1592697598_096d47906a.access$3300(this.activity, this.item, trackResult);
    }
}
