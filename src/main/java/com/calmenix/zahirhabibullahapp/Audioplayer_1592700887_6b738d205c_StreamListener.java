/*
 * Receives the outcome of a track-info lookup for one AudioItem of
 * Audioplayer_1592700887_6b738d205c. A result is passed with the bound item to showTrackInfo,
 * while failure statuses only leave their error text in lastBadHtml and show nothing.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Listener for track info.
 */
final class Audioplayer_1592700887_6b738d205c_StreamListener implements Fetcher.TrackInfoListener  {
	final Audioplayer_1592700887_6b738d205c outer;
	/**
	 * Item this listener reports for; it is fixed at construction and never changes.
	 */
	final com.calmenix.zahirhabibullahapp.AudioItem item;

	Audioplayer_1592700887_6b738d205c_StreamListener(com.calmenix.zahirhabibullahapp.Audioplayer_1592700887_6b738d205c outer, com.calmenix.zahirhabibullahapp.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackInfoStatus(String error, int status) {
		// Only errors with status -3 or -1 are kept; all others are dropped without effect.
		if (status == -3 || status == -1) {
			outer.lastBadHtml = error;
		}
	}
}
