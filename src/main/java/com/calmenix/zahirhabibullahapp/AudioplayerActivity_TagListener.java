/*
 * Turns tag metadata for one item into the track-info dialog on the AudioplayerActivity screen. It
 * removes dialog 3, stops the track-info timers, fills the activity's track-info fields from the
 * item and the metadata, fetches art, and then opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class AudioplayerActivity_TagListener implements TrackMetadataListener
    {

        final AudioplayerActivity activity;
        final AudioItem audioItem;

        @Override
        public final void onMetadata(TrackMetadata trackinfo)
        {
            activity.removeDialog(3);
            // The timers are cancelled before any track-info field is written.
            activity.cancelTrackInfoTimers();
            activity.trackInfoTitle = audioItem.title;
            // A null trackinfo clears artist, album and year, so the previous track's values are
            // never shown.
            if(trackinfo != null)
            {
                activity.trackInfoArtist = trackinfo.artist;
                activity.trackInfoAlbum = trackinfo.album;
                activity.trackInfoYear = trackinfo.year;
            } else
            {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // The shoutcast text is always cleared, even when track info is available.
            activity.trackInfoShoutcast = "";
            // For example, an item with URL u ends with u as trackInfoDescription whether or not
            // metadata arrived.
            activity.trackInfoDescription = audioItem.url;
            activity.fetchArt();
            // The open flag is set before the dialog is shown.
            activity.showingTrackInfo = true;
            // Here setMenuVisibility runs after showingTrackInfo is true. The no-info runnable
            // calls it before filling any field.
            activity.setMenuVisibility();
            activity.showDialog(2);
        }

        AudioplayerActivity_TagListener(AudioplayerActivity activity, AudioItem audioitem)
        {
            this.activity = activity;
            audioItem = audioitem;
        }
    }
