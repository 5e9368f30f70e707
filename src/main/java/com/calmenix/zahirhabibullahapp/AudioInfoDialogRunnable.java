/*
 * Shows dialog 2 for an audio item using only its own title and description, blanking artist,
 * album, year and Shoutcast fields after closing dialog 3 and cancelling the track-info timers.
 */
package com.calmenix.zahirhabibullahapp;

final class AudioInfoDialogRunnable implements Runnable {
    final Audio153588 activity;
    final AudioItem item;

    AudioInfoDialogRunnable(Audio153588 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoTimers();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Art is fetched before the dialog opens, as in the metadata callback.
        activity.fetchArt();
        activity.showingTrackInfo = true;
        activity.setMenuVisibility();
        activity.showDialog(2);
    }
}
