package com.calmenix.zahirhabibullahapp;

/**
 * Shows the track info dialog of a playlist item without track details.
 */
final class Audioplayer_1592701475_d329078668_NoInfoRunnable implements Runnable {

	final Audioplayer_1592701475_d329078668 this$0;

	/**
	 * Playlist item being viewed
	 */
	final AudioItem val$item;

	Audioplayer_1592701475_d329078668_NoInfoRunnable(Audioplayer_1592701475_d329078668 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	/**
	 * Applies the item information to the view and displays the information. 
	 */
	@Override
	public final void run() {
		// Dismiss the wait dialog
		this$0.removeDialog(3);
		
		this$0.cancelTrackInfoTimers();
		this$0.setMenuVisibility();
		
		this$0.trackInfoTitle = val$item.title;
		
		// No track details are available on this path, so only title and url come from the item
		// and the other fields are blank.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = val$item.url;

		this$0.fetchArt();

		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
