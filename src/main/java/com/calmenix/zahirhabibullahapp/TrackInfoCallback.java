/*
 * Receives metadata for one AudioItem and copies it into its owner's track-info fields, blanking
 * album, artist and year when the metadata is null, then removes dialog 3, fetches art and shows
 * dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

// API:
final class TrackInfoCallback implements TrackMetadataListener {

	
	// Data members:
	final AudioItem item;
	final Audioplayer_1592695503_7140b4aa2a owner;

	
	// Constructors:
	TrackInfoCallback(Audioplayer_1592695503_7140b4aa2a owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
		
	}
	
	// Logic:
	@Override
	public final void onMetadata(TrackMetadata info) {
		
		owner.removeDialog(3);
		owner.cancelTrackInfoTimers();
		owner.trackInfoTitle = item.title;
		if(info != null) {
			owner.trackInfoAlbum = info.album;
			owner.trackInfoArtist = info.artist;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoAlbum = "";
			owner.trackInfoArtist = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		// The item's URL fills the description, and the shoutcast field is blanked on every call.
		owner.trackInfoDescription = item.url;
			owner.fetchArt();
		
		// showingTrackInfo is set before showDialog(2), so the dialog finds the fields filled in.
		owner.showingTrackInfo = true;
		owner.setMenuVisibility();
		owner.showDialog(2);
	}
	
}
