package com.calmenix.zahirhabibullahapp;

/**
 * Fallback that shows dialog 2 without track info. Only title and path are filled, and every other
 * info field is blank.
 */
final class Audioplayer_1592705546_24724edc61$18 implements Runnable {
	final Audioplayer_1592705546_24724edc61 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1592705546_24724edc61$18(Audioplayer_1592705546_24724edc61 activity, AudioItem audioItem) {
		this.this$0 = activity;
		val$audioItem = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1592705546_24724edc61.access$5300(this.this$0);
		Audioplayer_1592705546_24724edc61.access$5500(this.this$0);
		this.this$0.infoTitle = val$audioItem.title;
		this.this$0.infoAlbum = "";
		this.this$0.infoArtist = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoPath = val$audioItem.path;
		Audioplayer_1592705546_24724edc61.access$5100(this.this$0);
		this.this$0.showingInfo = true;
		this.this$0.showDialog(2);
	}
}
