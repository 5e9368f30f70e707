/*
 * Runnable that fills the activity's track-info fields from the item alone, blanking artist, year,
 * album and shoutcast, and then shows dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592703253_3393a8511e_NoInfoRunnable implements Runnable {

	final Audioplayer_1592703253_3393a8511e activity;
	final AudioItem item;
	
	Audioplayer_1592703253_3393a8511e_NoInfoRunnable(Audioplayer_1592703253_3393a8511e activity, AudioItem item2) {
		this.activity = activity;
		item = item2;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelTrackInfoTimers();
		// The menu is updated before showingTrackInfo becomes true, which is the reverse of the
		// tag listener's order.
		activity.setMenuVisibility();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoYear = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.url;
		activity.fetchArt();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
