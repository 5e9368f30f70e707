/*
 * Fallback that opens dialog 2 on Audioplayer_1592701475_d329078668 when an item's lookup gave no
 * details. The item's title and url are written into the activity's shared trackInfo fields before
 * showDialog(2) is called.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Shows the track info dialog of a playlist item without track details.
 */
final class Audioplayer_1592701475_d329078668_NoInfoRunnable implements Runnable {

	final Audioplayer_1592701475_d329078668 activity;

	/**
	 * Playlist item being viewed
	 */
	final AudioItem item;

	Audioplayer_1592701475_d329078668_NoInfoRunnable(Audioplayer_1592701475_d329078668 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Applies the item information to the view and displays the information. 
	 */
	@Override
	public final void run() {
		// Dismiss the wait dialog
		activity.removeDialog(3);
		
		activity.cancelTrackInfoTimers();
		// Menu visibility is updated here before the fields are set, whereas the tag listener does
		// it after setting them.
		activity.setMenuVisibility();
		
		activity.trackInfoTitle = item.title;
		
		// No track details are available on this path, so only title and url come from the item
		// and the other fields are blank.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.url;

		activity.fetchArt();

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
