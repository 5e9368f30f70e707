/*
 * Listener handed to Fetcher for one audio item; a result goes to the activity's showTrackInfo
 * together with that item, and a status call can store a message on the activity.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Passes a loaded result with its item to showTrackInfo. Errors only update lastBadHtml, and
 * other codes leave the previous message in place.
 */
final class Audioplayer_1592696592_9098724e56_StreamListener implements Fetcher.TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1592696592_9098724e56 activity;

	Audioplayer_1592696592_9098724e56_StreamListener(Audioplayer_1592696592_9098724e56 activity,
			AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// The item comes from the constructor, not from whatever the activity shows when the
		// callback runs.
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onTrackInfoStatus(String error, int errorCode) {
		// Only these error codes keep their message
		if (errorCode == -3 || errorCode == -1)
			this.activity.lastBadHtml = error;
	}
}
