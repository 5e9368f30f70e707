/*
 * Bridges the Fetcher callbacks for one AudioItem back to Audioplayer_1592701475_d329078668. A
 * finished lookup is forwarded with the item to showTrackInfo, while failure codes only touch
 * lastBadHtml and never show a dialog.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Listener notified when loading of a playlist item completes or fails.
 */
final class Audioplayer_1592701475_d329078668_StreamListener implements Fetcher.TrackInfoListener {

	/**
	 * Activity that receives both callbacks; it is fixed at construction.
	 */
	final Audioplayer_1592701475_d329078668 activity;

	/**
	 * The audio item being loaded
	 */
	final AudioItem item;

	Audioplayer_1592701475_d329078668_StreamListener(Audioplayer_1592701475_d329078668 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Hands the loaded result of the item to the activity.
	 */
	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.showTrackInfo(item, result);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Remembers the url of the item for error codes -3 and -1.
	 */
	@Override
	public final void onTrackInfoStatus(String itemUrl, int errorId) {
		// Only codes -3 and -1 record the url in lastBadHtml; other error codes are ignored
		// here.
		if (errorId == -3 || errorId == -1) {
			// A later -3 or -1 overwrites the stored url, so only the most recent one is kept.
			activity.lastBadHtml = itemUrl;
		}
	}
}
