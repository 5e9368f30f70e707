package com.calmenix.zahirhabibullahapp;

final class AudioplayerActivity_NoInfoRunnable implements Runnable
    {

        final AudioplayerActivity this$0;
        final AudioItem audioItem;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // This follows the same sequence as AudioplayerActivity_TagListener.onMetadata without track info.
            // Here setMenuVisibility runs before the fields are filled.
            this$0.cancelTrackInfoTimers();
            this$0.setMenuVisibility();
            this$0.trackInfoTitle = audioItem.title;
            // Only the title and URL come from the item. Every other field is emptied.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = audioItem.url;
            this$0.fetchArt();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        AudioplayerActivity_NoInfoRunnable(AudioplayerActivity activity, AudioItem audioitem)
        {
            this$0 = activity;
            audioItem = audioitem;
        }
    }
