/*
 * Runnable that opens dialog 2 for an item with no track data: it cancels the pending timers,
 * rewrites the outer activity's shared track-info fields, fetches art and marks showingTrackInfo.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Fills only the item's title and location and empties the other fields. Here setMenuVisibility
 * runs before the fields are set, unlike the TrackMetadataListener path.
 */
final class Audioplayer_1592696592_9098724e56_NoInfoRunnable implements Runnable {
	final AudioItem item;
	final Audioplayer_1592696592_9098724e56 activity;

	Audioplayer_1592696592_9098724e56_NoInfoRunnable(Audioplayer_1592696592_9098724e56 activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoTimers();
		this.activity.setMenuVisibility();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		// On this screen the item's URL fills the description field.
		this.activity.trackInfoDescription = this.item.url;
		this.activity.fetchArt();
		this.activity.showingTrackInfo = true;
		// Opened last, when showingTrackInfo is already true.
		this.activity.showDialog(2);
	}
}
