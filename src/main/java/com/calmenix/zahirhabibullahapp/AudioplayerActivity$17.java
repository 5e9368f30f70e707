package com.calmenix.zahirhabibullahapp;

final class AudioplayerActivity$17 implements InfoCallback
    {

        final AudioplayerActivity this$0;
        final AudioItem audioItem;

        @Override
        public final void onInfo(TrackInfo trackinfo)
        {
            this$0.removeDialog(3);
            AudioplayerActivity.access$5300(this$0);
            this$0.infoTitle = audioItem.title;
            // A null trackinfo clears artist, album and year, so the previous track's values are
            // never shown.
            if(trackinfo != null)
            {
                this$0.infoArtist = trackinfo.artist;
                this$0.infoAlbum = trackinfo.album;
                this$0.infoYear = trackinfo.year;
            } else
            {
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoYear = "";
            }
            // The comment is always cleared, even when track info is available.
            this$0.infoComment = "";
            this$0.infoUrl = audioItem.url;
            AudioplayerActivity.access$5100(this$0);
            // The open flag is set before the dialog is shown.
            this$0.infoDialogOpen = true;
            AudioplayerActivity.access$5500(this$0);
            this$0.showDialog(2);
        }

        AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioitem)
        {
            this$0 = activity;
            audioItem = audioitem;
        }
    }
