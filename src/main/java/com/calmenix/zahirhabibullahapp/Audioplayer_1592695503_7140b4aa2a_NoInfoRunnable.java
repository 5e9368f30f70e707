/*
 * Opens the track-info dialog for an item without tags. It removes dialog 3, stops the timers,
 * sets the menu, fills the title and URL, empties the remaining fields, fetches art and shows
 * dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592695503_7140b4aa2a_NoInfoRunnable implements Runnable {
	
	// Data members:
	final AudioItem item;
	final Audioplayer_1592695503_7140b4aa2a owner;

	
	// Constructors:
	Audioplayer_1592695503_7140b4aa2a_NoInfoRunnable(Audioplayer_1592695503_7140b4aa2a owner, AudioItem item) {

		this.owner = owner;
		this.item = item;

	}
	
	// Logic:
	@Override
	public final void run() {
		
		// This shows only the title and location with empty tags, the same as TrackInfoCallback given
		// null info. The pending request is cancelled first.
		owner.removeDialog(3);
		owner.cancelTrackInfoTimers();
		owner.setMenuVisibility();
		owner.trackInfoTitle = item.title;
		// The order among these empty assignments does not matter. Only removing dialog 3 first
		// and showing dialog 2 last are ordered.
		owner.trackInfoAlbum = "";
		owner.trackInfoArtist = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		// The URL is stored in the description field as the item's location.
		owner.trackInfoDescription = item.url;
		owner.fetchArt();
		// The flag is raised after the fields and art are set, and before dialog 2 opens.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	
	}

}
