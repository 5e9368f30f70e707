/*
 * Forwards fetched track info for one audio item to the activity's showTrackInfo.
 */
package com.calmenix.zahirhabibullahapp;

final class AudioItemCallback implements Fetcher.TrackInfoListener {
    final Audio153588 activity;
    final AudioItem item;

    AudioItemCallback(Audio153588 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackInfoStatus(String badHtml, int status) {
        // Only statuses -3 and -1 keep the returned HTML in lastBadHtml; every other status is
        // ignored.
        if(status == -3 || status == -1) {
            activity.lastBadHtml = badHtml;
        }
    }
}
