package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592703253_3393a8511e$18 implements Runnable {

	final Audioplayer_1592703253_3393a8511e this$0;
	final AudioItem item;
	
	Audioplayer_1592703253_3393a8511e$18(Audioplayer_1592703253_3393a8511e activity, AudioItem item2) {
		this$0 = activity;
		item = item2;
	}
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.updateDisplay();
		this$0.updateDuration();
		this$0.title = item.title;
		this$0.artist = "";
		this$0.genre = "";
		this$0.album = "";
		this$0.albumArt = "";
		this$0.url = item.url;
		this$0.displayPlayerLayout();
		this$0.running = true;
		this$0.showDialog(2);
	}
	
}
