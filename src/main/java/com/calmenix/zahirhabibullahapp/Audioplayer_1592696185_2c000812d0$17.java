package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696185_2c000812d0$17
        implements TrackInfoListener
{
    final Audioplayer_1592696185_2c000812d0 this$0;
    final AudioItem val$item;

    Audioplayer_1592696185_2c000812d0$17(Audioplayer_1592696185_2c000812d0 paramAudioplayer_1592696185_2c000812d0, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1592696185_2c000812d0;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Closes dialog 3, fills the track-info fields and shows dialog 2. A null result leaves
        // artist, album and year empty, while the title and URL always come from the item.
        this$0.removeDialog(3);
        Audioplayer_1592696185_2c000812d0.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (paramTrackInfo != null) {
            this$0.trackInfoArtist = paramTrackInfo.artist;
            this$0.trackInfoAlbum = paramTrackInfo.album;
            this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoUrl = val$item.url;
        Audioplayer_1592696185_2c000812d0.access$5100(this$0);
        this$0.trackInfoRequested = true;
        Audioplayer_1592696185_2c000812d0.access$5500(this$0);
        this$0.showDialog(2);
    }
}
