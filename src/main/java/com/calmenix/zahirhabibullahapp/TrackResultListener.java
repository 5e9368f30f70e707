package com.calmenix.zahirhabibullahapp;

/**
 * Passes the track result for m_item back to the activity.
 */
final class TrackResultListener implements Fetcher.TrackInfoListener {
    final Audioplayer_1592705263_6db7fb297f activity;
    final AudioItem m_item;

    TrackResultListener(Audioplayer_1592705263_6db7fb297f activity, AudioItem item) {
        this.activity = activity;
        this.m_item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackResult) {
        this.activity.showTrackInfo(this.m_item, trackResult);
    }

    @Override
    public final void onTrackInfoStatus(String errorMsg, int errorCode) {
        // Only codes -3 and -1 keep their message in lastBadHtml. Any other error is dropped
        // without a trace.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.activity.lastBadHtml = errorMsg;
        }
    }
}
