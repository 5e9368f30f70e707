/*
 * Fills the activity's track-info fields for one audio item from its title and URL (artist, album,
 * year and shoutcast left empty), after closing dialog 3, stopping the track-info timers and
 * refreshing menu visibility, then fetches art and opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class ResetRunnable implements Runnable {
    final Audioplayer_1592705263_6db7fb297f activity;
    final AudioItem m_item;

    ResetRunnable(Audioplayer_1592705263_6db7fb297f activity, AudioItem item) {
        this.activity = activity;
        this.m_item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoTimers();
        this.activity.setMenuVisibility();
        this.activity.trackInfoTitle = this.m_item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        // With no description available, the item's URL fills that field in the dialog.
        this.activity.trackInfoDescription = this.m_item.url;
        this.activity.fetchArt();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
