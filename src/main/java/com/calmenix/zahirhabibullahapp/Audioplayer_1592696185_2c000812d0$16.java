package com.calmenix.zahirhabibullahapp;

/**
 * Receives the track lookup result for one item and passes it to the outer activity.
 */
final class Audioplayer_1592696185_2c000812d0$16
        implements TrackResultLoader.ItemLoadListener
{
    final Audioplayer_1592696185_2c000812d0 this$0;
    final AudioItem val$item;

    Audioplayer_1592696185_2c000812d0$16(Audioplayer_1592696185_2c000812d0 paramAudioplayer_1592696185_2c000812d0, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1592696185_2c000812d0;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackResult(TrackResult paramTrackResult) {
        Audioplayer_1592696185_2c000812d0.access$3300(this$0, val$item, paramTrackResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 store the message; other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1)) {
            this$0.trackInfoError = paramString;
        }
    }
}
