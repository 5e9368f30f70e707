/*
 * Metadata callback for one audio item on this screen: it cancels the track-info timers, copies
 * item and metadata values into the outer activity's shared fields, fetches art and opens dialog
 * 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696592_9098724e56_TagListener implements TrackMetadataListener {
	final AudioItem item;
	final Audioplayer_1592696592_9098724e56 activity;

	Audioplayer_1592696592_9098724e56_TagListener(Audioplayer_1592696592_9098724e56 activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set before setMenuVisibility
		// runs.
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoTimers();
		this.activity.trackInfoTitle = this.item.title;
		// A null info empties artist, album and genre rather than keeping the previous track's
		// values.
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			// The genre value goes into the trackInfoYear field; the third heading of this screen
			// is the genre heading.
			this.activity.trackInfoYear = info.genre;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Shoutcast is blank on this path even when metadata is present.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.url;
		this.activity.fetchArt();
		this.activity.showingTrackInfo = true;
		this.activity.setMenuVisibility();
		this.activity.showDialog(2);
	}
}
