/*
 * Maps one item's metadata onto the track-info fields of Audioplayer_1592701475_d329078668 and
 * opens dialog 2. The fields are reused: trackInfoArtist holds the format, trackInfoAlbum the
 * bitrate and trackInfoYear the length, matching the format, bitrate, length and location headings
 * that this screen returns.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Listener notified when information about a playlist item is obtained.
 */
final class Audioplayer_1592701475_d329078668_TagListener implements TrackMetadataListener {

	final Audioplayer_1592701475_d329078668 activity;

	/**
	 * Playlist item being viewed
	 */
	final AudioItem item;

	Audioplayer_1592701475_d329078668_TagListener(Audioplayer_1592701475_d329078668 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Stores the information about the playlist item and shows it in the track info dialog.
	 */
	@Override
	public final void onMetadata(TrackMetadata info) {
		// Dismiss the wait dialog
		activity.removeDialog(3);
		
		activity.cancelTrackInfoTimers();
		
		// The title always comes from the item, never from the metadata.
		activity.trackInfoTitle = item.title;
	
		// A null info still opens the dialog, with format, bitrate and length blank rather than
		// null.
		if (info != null) {
			activity.trackInfoArtist = info.format;
			activity.trackInfoAlbum = info.bitrate;
			activity.trackInfoYear = info.length;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// This listener always leaves the shoutcast line blank.
		activity.trackInfoShoutcast = "";

		// The fourth field holds the item's url, in line with the location heading.
		activity.trackInfoDescription = item.url;

		activity.fetchArt();

		// Set before showDialog(2) so the flag is already true when the dialog is shown.
		activity.showingTrackInfo = true;
		activity.setMenuVisibility();
		activity.showDialog(2);
	}
}
