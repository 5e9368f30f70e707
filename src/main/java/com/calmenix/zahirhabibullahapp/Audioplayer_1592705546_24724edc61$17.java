package com.calmenix.zahirhabibullahapp;

/**
 * Fills the activity's info fields from the fetched track info, then replaces dialog 3 with dialog
 * 2.
 */
final class Audioplayer_1592705546_24724edc61$17 implements InfoCallback {
	final Audioplayer_1592705546_24724edc61 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1592705546_24724edc61$17(Audioplayer_1592705546_24724edc61 activity, AudioItem audioItem) {
		this.this$0 = activity;
		val$audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audioplayer_1592705546_24724edc61.access$5300(this.this$0);
		this.this$0.infoTitle = val$audioItem.title;
		// A null result still opens the dialog, with album, artist and genre blank. Title and path
		// always come from the captured item.
		if (trackInfo != null) {
			this.this$0.infoAlbum = (trackInfo).album;
			this.this$0.infoArtist = (trackInfo).artist;
			this.this$0.infoGenre = (trackInfo).genre;
		} else {
			this.this$0.infoAlbum = "";
			this.this$0.infoArtist = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoPath = val$audioItem.path;
		Audioplayer_1592705546_24724edc61.access$5100(this.this$0);
		this.this$0.showingInfo = true;
		Audioplayer_1592705546_24724edc61.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
