package com.calmenix.zahirhabibullahapp;

/**
 * Receives the track lookup result for one item and passes it to the outer activity.
 */
final class Audioplayer_1592696185_2c000812d0_StreamListener
        implements Fetcher.TrackInfoListener
{
    final Audioplayer_1592696185_2c000812d0 activity;
    final AudioItem val$item;

    Audioplayer_1592696185_2c000812d0_StreamListener(Audioplayer_1592696185_2c000812d0 paramAudioplayer_1592696185_2c000812d0, AudioItem paramAudioItem) {
        activity = paramAudioplayer_1592696185_2c000812d0;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackResult) {
        activity.showTrackInfo(val$item, paramTrackResult);
    }

    @Override
    public final void onTrackInfoStatus(String paramString, int paramInt) {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1)) {
            activity.lastBadHtml = paramString;
        }
    }
}
