/*
 * Listener handed to Fetcher for one audio item; a result goes to the activity's showTrackInfo
 * with that item, and a status call can only set lastBadHtml.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696968_1930f95dd6_StreamListener implements Fetcher.TrackInfoListener {
    /**
     * Final, so every result from this listener is shown against the same item.
     */
    final AudioItem item;
    final Audioplayer_1592696968_1930f95dd6 activity;
    
    Audioplayer_1592696968_1930f95dd6_StreamListener(Audioplayer_1592696968_1930f95dd6 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Passes the item captured at creation, so the result belongs to the track that was asked
        // for.
        activity.showTrackInfo(item, info);
    }
    
    @Override
    public final void onTrackInfoStatus(String badHtml, int status) {
        // Only codes -3 and -1 record the message. Other codes are ignored.
        if(status == -3 || status == -1)
            activity.lastBadHtml = badHtml;
    }
}
