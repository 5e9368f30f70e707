/*
 * Passes fetched track info for one item to the owner's showTrackInfo, and keeps the HTML from
 * some failed fetch statuses in the owner's lastBadHtml field.
 */
package com.calmenix.zahirhabibullahapp;

final class TrackInfoFetchListener implements Fetcher.TrackInfoListener {
    final Audio153563 owner;
    final AudioItem item;

    TrackInfoFetchListener(Audio153563 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackInfoStatus(String html, int status) {
        // Only HTML with status -3 or -1 is kept; all other statuses are ignored.
        if ((status == -3) || (status == -1)) {
            owner.lastBadHtml = html;
        }
    }
}
