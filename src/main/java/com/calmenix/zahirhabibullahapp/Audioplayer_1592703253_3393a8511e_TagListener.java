/*
 * Listener that copies one item's metadata into the activity's track-info fields, blanking them
 * when no metadata comes, and then shows dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592703253_3393a8511e_TagListener implements TrackMetadataListener {
	
	final Audioplayer_1592703253_3393a8511e activity;
	final AudioItem item;
	
	Audioplayer_1592703253_3393a8511e_TagListener(Audioplayer_1592703253_3393a8511e activity, AudioItem item2) {
		this.activity = activity;
		item = item2;
	}
	@Override
	public final void onMetadata(TrackMetadata trackInfo) {
		activity.removeDialog(3);
		activity.cancelTrackInfoTimers();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			// The genre tag is stored in trackInfoYear, in line with the genre heading that this
			// screen supplies.
			activity.trackInfoYear = trackInfo.genre;
			activity.trackInfoAlbum = trackInfo.album;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoYear = "";
			activity.trackInfoAlbum = "";
		}
		// The shoutcast field is set to empty on both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.url;
		activity.fetchArt();
		activity.showingTrackInfo = true;
		activity.setMenuVisibility();
		activity.showDialog(2);
	}
	
}
