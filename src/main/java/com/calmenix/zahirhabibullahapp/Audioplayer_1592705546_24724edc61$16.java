package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592705546_24724edc61$16 implements TrackInfoFetcher.TrackInfoListener {
	final Audioplayer_1592705546_24724edc61 this$0;
	final AudioItem val$audioItem;

	Audioplayer_1592705546_24724edc61$16(Audioplayer_1592705546_24724edc61 activity, AudioItem audioItem) {
		this.this$0 = activity;
		this.val$audioItem = audioItem;
	}

	/**
	 * Passes the fetched info for the captured item on to the activity.
	 */
	@Override
	public final void onTrackInfo(TrackInfo2 trackInfo) {
		Audioplayer_1592705546_24724edc61.access$3300(this.this$0, this.val$audioItem, trackInfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 keep the message; any other error code is ignored.
		if ((code == -3) || (code == -1))
			this.this$0.trackInfoError = message;
	}
}
