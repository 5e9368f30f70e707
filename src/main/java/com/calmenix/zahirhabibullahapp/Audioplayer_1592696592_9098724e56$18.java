package com.calmenix.zahirhabibullahapp;

/**
 * Fills only the item's title and path and empties the other fields. Here access$5500 runs before
 * the fields are set, unlike the TrackInfoListener path.
 */
final class Audioplayer_1592696592_9098724e56$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1592696592_9098724e56 this$0;

	Audioplayer_1592696592_9098724e56$18(Audioplayer_1592696592_9098724e56 param1,
			AudioItem item) {
		super();
		this.this$0 = param1;
		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1592696592_9098724e56.access$5300(this.this$0);
		Audioplayer_1592696592_9098724e56.access$5500(this.this$0);
		this.this$0.trackTitle = this.item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackGenre = "";
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.item.path;
		Audioplayer_1592696592_9098724e56.access$5100(this.this$0);
		this.this$0.trackInfoLoaded = true;
		this.this$0.showDialog(2);
	}
}
