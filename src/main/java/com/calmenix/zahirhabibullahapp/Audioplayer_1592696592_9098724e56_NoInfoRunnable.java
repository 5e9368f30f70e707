package com.calmenix.zahirhabibullahapp;

/**
 * Fills only the item's title and location and empties the other fields. Here setMenuVisibility
 * runs before the fields are set, unlike the TrackMetadataListener path.
 */
final class Audioplayer_1592696592_9098724e56_NoInfoRunnable implements Runnable {
	final AudioItem item;
	final Audioplayer_1592696592_9098724e56 this$0;

	Audioplayer_1592696592_9098724e56_NoInfoRunnable(Audioplayer_1592696592_9098724e56 param1,
			AudioItem item) {
		super();
		this.this$0 = param1;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoTimers();
		this.this$0.setMenuVisibility();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.url;
		this.this$0.fetchArt();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
