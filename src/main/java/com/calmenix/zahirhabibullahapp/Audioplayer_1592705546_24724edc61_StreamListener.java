/*
 * Called back by a Fetcher for one audio item. It passes the server status to the activity with
 * that item, and keeps the failing location for some error codes.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592705546_24724edc61_StreamListener implements Fetcher.TrackInfoListener {
	final Audioplayer_1592705546_24724edc61 activity;
	final AudioItem audioItem;

	Audioplayer_1592705546_24724edc61_StreamListener(Audioplayer_1592705546_24724edc61 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	/**
	 * Passes the fetched info for the captured item on to the activity.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.showTrackInfo(this.audioItem, trackInfo);
	}

	/**
	 * Fetcher calls this just before onTrackInfo(null), so lastBadHtml is already set when
	 * showTrackInfo gets the null. Code -3 is an HTTP error and -1 a page that is not a status
	 * page. A connection failure (-2) is not kept.
	 */
	@Override
	public final void onTrackInfoStatus(String message, int code) {
		// Only codes -3 and -1 keep the message; any other error code is ignored.
		if ((code == -3) || (code == -1))
			this.activity.lastBadHtml = message;
	}
}
