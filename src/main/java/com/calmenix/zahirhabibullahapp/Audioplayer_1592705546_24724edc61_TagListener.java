package com.calmenix.zahirhabibullahapp;

/**
 * Fills the activity's info fields from the fetched track info, then replaces dialog 3 with dialog
 * 2.
 */
final class Audioplayer_1592705546_24724edc61_TagListener implements TrackMetadataListener {
	final Audioplayer_1592705546_24724edc61 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1592705546_24724edc61_TagListener(Audioplayer_1592705546_24724edc61 activity, AudioItem audioItem) {
		this.this$0 = activity;
		val$audioItem = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoTimers();
		this.this$0.trackInfoTitle = val$audioItem.title;
		// A null result still opens the dialog, with album, artist and genre blank. Title and location
		// always come from the captured item.
		if (trackInfo != null) {
			this.this$0.trackInfoAlbum = (trackInfo).album;
			this.this$0.trackInfoArtist = (trackInfo).artist;
			this.this$0.trackInfoYear = (trackInfo).genre;
		} else {
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$audioItem.url;
		this.this$0.fetchArt();
		this.this$0.showingTrackInfo = true;
		this.this$0.setMenuVisibility();
		this.this$0.showDialog(2);
	}
}
