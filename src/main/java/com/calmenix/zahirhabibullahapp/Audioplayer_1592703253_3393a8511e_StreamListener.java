/*
 * Listener that forwards fetched track info for its item to the activity and keeps the status
 * label in lastBadHtml for codes -3 and -1.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592703253_3393a8511e_StreamListener implements Fetcher.TrackInfoListener {
	
	final Audioplayer_1592703253_3393a8511e activity;
	final AudioItem item;

	Audioplayer_1592703253_3393a8511e_StreamListener(Audioplayer_1592703253_3393a8511e activity, AudioItem item2) {
		this.activity = activity;
		item = item2;
	}
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// The item stored at construction is sent along, so the result stays tied to the track
		// that asked for it.
		activity.showTrackInfo(item, result);
	}
	@Override
	public final void onTrackInfoStatus(String label, int code) {
		// Only codes -3 and -1 store the label on the activity; any other error code is ignored.
		if (code == -3 || code == -1)
			activity.lastBadHtml = label;
	}
}
