package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696185_2c000812d0_TagListener
        implements TrackMetadataListener
{
    final Audioplayer_1592696185_2c000812d0 this$0;
    final AudioItem val$item;

    Audioplayer_1592696185_2c000812d0_TagListener(Audioplayer_1592696185_2c000812d0 paramAudioplayer_1592696185_2c000812d0, AudioItem paramAudioItem) {
        this$0 = paramAudioplayer_1592696185_2c000812d0;
        val$item = paramAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata paramTrackInfo) {
        // Closes dialog 3, fills the track-info fields and shows dialog 2. A null result leaves
        // artist, album and year empty, while the title and URL always come from the item.
        this$0.removeDialog(3);
        this$0.cancelTrackInfoTimers();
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
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.url;
        this$0.fetchArt();
        this$0.showingTrackInfo = true;
        this$0.setMenuVisibility();
        this$0.showDialog(2);
    }
}
