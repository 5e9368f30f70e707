package com.calmenix.zahirhabibullahapp;

/**
 * Fallback that shows dialog 2 without track info. Only title and location are filled, and every
 * other info field is blank.
 */
final class Audioplayer_1592705546_24724edc61_NoInfoRunnable implements Runnable {
	final Audioplayer_1592705546_24724edc61 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1592705546_24724edc61_NoInfoRunnable(Audioplayer_1592705546_24724edc61 activity, AudioItem audioItem) {
		this.this$0 = activity;
		val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoTimers();
		this.this$0.setMenuVisibility();
		this.this$0.trackInfoTitle = val$audioItem.title;
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$audioItem.url;
		this.this$0.fetchArt();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
