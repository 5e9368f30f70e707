/*
 * Switches an activity to showing track info for one AudioItem: it removes dialog 3, cancels the
 * track-info timers, fills the info fields from the item and blanks the rest, fetches art and
 * shows dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class TrackInfoRunnable implements Runnable {
	private final Audioplayer_1592699329_4d9cfb0073 activity;
	private final AudioItem item;
	
	TrackInfoRunnable(final Audioplayer_1592699329_4d9cfb0073 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
    	activity.removeDialog(3);
        activity.cancelTrackInfoTimers();
        activity.setMenuVisibility();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        // Only the item's title and url are used, and the url fills the description field.
        activity.trackInfoDescription = item.url;
        activity.fetchArt();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
