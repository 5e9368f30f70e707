/*
 * Routes fetch callbacks for one AudioItem to Audioplayer_1592699329_4d9cfb0073. A result goes to
 * showTrackInfo, and only certain status messages are stored in the activity's shared lastBadHtml
 * field.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Ties an item to the activity, so a load result reaches showTrackInfo together with that item.
 */
final class Audioplayer_1592699329_4d9cfb0073_StreamListener implements Fetcher.TrackInfoListener {
	private final Audioplayer_1592699329_4d9cfb0073 activity;
	private final AudioItem item;
	
	Audioplayer_1592699329_4d9cfb0073_StreamListener(final Audioplayer_1592699329_4d9cfb0073 activity, final AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
    public final void onTrackInfo(final TrackInfo result) {
        // The result is passed on as given, and any null handling is left to showTrackInfo.
        activity.showTrackInfo(item, result);
    }

	@Override
	public final void onTrackInfoStatus(final String message, final int error) {
		// Only the messages of error codes -3 and -1 are kept
		if ((error == -3) || (error == -1)) {
			// Errors with other codes leave lastBadHtml as it was.
			activity.lastBadHtml = message;
		}
	}
}
