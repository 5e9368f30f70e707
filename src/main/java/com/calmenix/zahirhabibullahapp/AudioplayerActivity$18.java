package com.calmenix.zahirhabibullahapp;

final class AudioplayerActivity$18 implements Runnable
    {

        final AudioplayerActivity this$0;
        final AudioItem audioItem;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // This follows the same sequence as AudioplayerActivity$17.onInfo without track info.
            // Here access$5500 runs before the fields are filled.
            AudioplayerActivity.access$5300(this$0);
            AudioplayerActivity.access$5500(this$0);
            this$0.infoTitle = audioItem.title;
            // Only the title and URL come from the item. Every other field is emptied.
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
            this$0.infoComment = "";
            this$0.infoUrl = audioItem.url;
            AudioplayerActivity.access$5100(this$0);
            this$0.infoDialogOpen = true;
            this$0.showDialog(2);
        }

        AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioitem)
        {
            this$0 = activity;
            audioItem = audioitem;
        }
    }
