package com.calmenix.zahirhabibullahapp;

/**
 * Listener notified when information about a playlist item is obtained.
 */
final class Audioplayer_1592701475_d329078668_TagListener implements TrackMetadataListener {

	final Audioplayer_1592701475_d329078668 this$0;

	/**
	 * Playlist item being viewed
	 */
	final AudioItem val$item;

	Audioplayer_1592701475_d329078668_TagListener(Audioplayer_1592701475_d329078668 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Stores the information about the playlist item and shows it in the track info dialog.
	 */
	@Override
	public final void onMetadata(TrackMetadata info) {
		// Dismiss the wait dialog
		this$0.removeDialog(3);
		
		this$0.cancelTrackInfoTimers();
		
		this$0.trackInfoTitle = val$item.title;
	
		// A null info still opens the dialog, with format, bitrate and length blank rather than
		// null.
		if (info != null) {
			this$0.trackInfoArtist = info.format;
			this$0.trackInfoAlbum = info.bitrate;
			this$0.trackInfoYear = info.length;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		// This listener always leaves the shoutcast line blank.
		this$0.trackInfoShoutcast = "";

		this$0.trackInfoDescription = val$item.url;

		this$0.fetchArt();

		// Set before showDialog(2) so the flag is already true when the dialog is shown.
		this$0.showingTrackInfo = true;
		this$0.setMenuVisibility();
		this$0.showDialog(2);
	}
}
