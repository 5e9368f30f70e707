package com.calmenix.zahirhabibullahapp;

final class AudioplayerActivity_TagListener implements TrackMetadataListener
    {

        final AudioplayerActivity this$0;
        final AudioItem audioItem;

        @Override
        public final void onMetadata(TrackMetadata trackinfo)
        {
            this$0.removeDialog(3);
            this$0.cancelTrackInfoTimers();
            this$0.trackInfoTitle = audioItem.title;
            // A null trackinfo clears artist, album and year, so the previous track's values are
            // never shown.
            if(trackinfo != null)
            {
                this$0.trackInfoArtist = trackinfo.artist;
                this$0.trackInfoAlbum = trackinfo.album;
                this$0.trackInfoYear = trackinfo.year;
            } else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            // The shoutcast text is always cleared, even when track info is available.
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = audioItem.url;
            this$0.fetchArt();
            // The open flag is set before the dialog is shown.
            this$0.showingTrackInfo = true;
            this$0.setMenuVisibility();
            this$0.showDialog(2);
        }

        AudioplayerActivity_TagListener(AudioplayerActivity activity, AudioItem audioitem)
        {
            this$0 = activity;
            audioItem = audioitem;
        }
    }
