package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696185_2c000812d0_NoInfoRunnable
        implements Runnable
{
    final Audioplayer_1592696185_2c000812d0 this$0;
    final AudioItem val$item;

    Audioplayer_1592696185_2c000812d0_NoInfoRunnable(Audioplayer_1592696185_2c000812d0 paramAudioplayer_1592696185_2c000812d0, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1592696185_2c000812d0;
        val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        // This path has no lookup result. It follows the listener's sequence but leaves every
        // metadata field empty; only the title and URL come from the item.
        this$0.removeDialog(3);
        this$0.cancelTrackInfoTimers();
        this$0.setMenuVisibility();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.url;
        this$0.fetchArt();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
