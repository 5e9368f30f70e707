package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592703253_3393a8511e_NoInfoRunnable implements Runnable {

	final Audioplayer_1592703253_3393a8511e this$0;
	final AudioItem item;
	
	Audioplayer_1592703253_3393a8511e_NoInfoRunnable(Audioplayer_1592703253_3393a8511e activity, AudioItem item2) {
		this$0 = activity;
		item = item2;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoTimers();
		this$0.setMenuVisibility();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.url;
		this$0.fetchArt();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
	
}
