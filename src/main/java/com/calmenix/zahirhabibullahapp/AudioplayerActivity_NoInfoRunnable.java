/*
 * Handles an item that has no track info on the AudioplayerActivity screen. It closes dialog 3,
 * stops the track-info timers, fills the track-info fields with only the item's title and URL,
 * fetches art and opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class AudioplayerActivity_NoInfoRunnable implements Runnable
    {

        final AudioplayerActivity activity;
        final AudioItem audioItem;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // This follows the same sequence as AudioplayerActivity_TagListener.onMetadata without track info.
            // Here setMenuVisibility runs before the fields are filled.
            activity.cancelTrackInfoTimers();
            activity.setMenuVisibility();
            activity.trackInfoTitle = audioItem.title;
            // Only the title and URL come from the item. Every other field is emptied.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            // The URL goes into the description field, so dialog 2 still shows where the item
            // comes from even though every tag is empty.
            activity.trackInfoDescription = audioItem.url;
            // fetchArt runs only after every text field is set, and before showingTrackInfo is
            // raised and dialog 2 opens.
            activity.fetchArt();
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }

        AudioplayerActivity_NoInfoRunnable(AudioplayerActivity activity, AudioItem audioitem)
        {
            this.activity = activity;
            audioItem = audioitem;
        }
    }
