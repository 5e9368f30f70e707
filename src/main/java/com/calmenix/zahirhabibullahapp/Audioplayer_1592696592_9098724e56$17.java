package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592696592_9098724e56$17 implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1592696592_9098724e56 this$0;

	Audioplayer_1592696592_9098724e56$17(Audioplayer_1592696592_9098724e56 param1,
			AudioItem item) {
		super();
		this.this$0 = param1;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown. trackInfoLoaded is set before access$5500
		// runs.
		this.this$0.removeDialog(3);
		Audioplayer_1592696592_9098724e56.access$5300(this.this$0);
		this.this$0.trackTitle = this.item.title;
		// A null info empties artist, album and genre rather than keeping the previous track's
		// values.
		if (info != null) {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackGenre = info.genre;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackGenre = "";
		}
		this.this$0.trackComment = "";
		this.this$0.trackPath = this.item.path;
		Audioplayer_1592696592_9098724e56.access$5100(this.this$0);
		this.this$0.trackInfoLoaded = true;
		Audioplayer_1592696592_9098724e56.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
