package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696185_2c000812d0_TagListener
        implements TrackMetadataListener
{
    final Audioplayer_1592696185_2c000812d0 activity;
    final AudioItem val$item;

    Audioplayer_1592696185_2c000812d0_TagListener(Audioplayer_1592696185_2c000812d0 paramAudioplayer_1592696185_2c000812d0, AudioItem paramAudioItem) {
        activity = paramAudioplayer_1592696185_2c000812d0;
        val$item = paramAudioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata paramTrackInfo) {
        // Closes dialog 3, fills the track-info fields and shows dialog 2. A null result leaves
        // artist, album and year empty, while the title and URL always come from the item.
        activity.removeDialog(3);
        activity.cancelTrackInfoTimers();
        activity.trackInfoTitle = val$item.title;
        if (paramTrackInfo != null) {
            activity.trackInfoArtist = paramTrackInfo.artist;
            activity.trackInfoAlbum = paramTrackInfo.album;
            activity.trackInfoYear = paramTrackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.url;
        activity.fetchArt();
        activity.showingTrackInfo = true;
        activity.setMenuVisibility();
        activity.showDialog(2);
    }
}
