/*
 * Track-info callback for one AudioItem of Audioplayer_1592701198_9e435a9b50. A result goes with
 * the item to showTrackInfo, and failure codes only store their URL string in lastBadHtml.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592701198_9e435a9b50_StreamListener implements Fetcher.TrackInfoListener {
    private final Audioplayer_1592701198_9e435a9b50 player;
    private final AudioItem item;

    Audioplayer_1592701198_9e435a9b50_StreamListener(Audioplayer_1592701198_9e435a9b50 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onTrackInfoStatus(String trackUrl, int error) {
        // Only error codes -3 and -1 record the failing URL on the player. Any other code is
        // ignored.
        switch(error) {
            case -3:
            case -1:
                // No break is needed here: -3 falls through to the -1 label, and the switch ends
                // after this assignment.
                player.lastBadHtml = trackUrl;
        }
    }
}
