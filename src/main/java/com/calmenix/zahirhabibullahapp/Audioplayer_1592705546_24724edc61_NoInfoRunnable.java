/*
 * Runnable from createNoInfoRunnable that writes the item's title and url into the activity and
 * opens dialog 2 with every other info field blank.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Fallback that shows dialog 2 without track info. Only title and location are filled, and every
 * other info field is blank.
 */
final class Audioplayer_1592705546_24724edc61_NoInfoRunnable implements Runnable {
	final Audioplayer_1592705546_24724edc61 activity;
	final AudioItem audioItem;

	Audioplayer_1592705546_24724edc61_NoInfoRunnable(Audioplayer_1592705546_24724edc61 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoTimers();
		// The menu is updated before showingTrackInfo becomes true, whereas the tag listener calls
		// it after.
		this.activity.setMenuVisibility();
		this.activity.trackInfoTitle = audioItem.title;
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = audioItem.url;
		this.activity.fetchArt();
		// The flag is set before showDialog(2), in the same order as in the other no-info
		// runnables.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
