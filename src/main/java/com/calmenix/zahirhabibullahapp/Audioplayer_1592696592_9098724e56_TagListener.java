package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696592_9098724e56_TagListener implements TrackMetadataListener {
	final AudioItem item;
	final Audioplayer_1592696592_9098724e56 this$0;

	Audioplayer_1592696592_9098724e56_TagListener(Audioplayer_1592696592_9098724e56 param1,
			AudioItem item) {
		super();
		this.this$0 = param1;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata info) {
		// Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set before setMenuVisibility
		// runs.
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoTimers();
		this.this$0.trackInfoTitle = this.item.title;
		// A null info empties artist, album and genre rather than keeping the previous track's
		// values.
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.genre;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.url;
		this.this$0.fetchArt();
		this.this$0.showingTrackInfo = true;
		this.this$0.setMenuVisibility();
		this.this$0.showDialog(2);
	}
}
