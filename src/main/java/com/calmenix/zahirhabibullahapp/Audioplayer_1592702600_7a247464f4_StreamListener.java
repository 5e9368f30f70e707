/*
 * Listener returned by createStreamListener that hands a fetched TrackInfo, together with the item
 * it was built for, to the screen's showTrackInfo, and keeps the title from some status reports in
 * lastBadHtml.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592702600_7a247464f4_StreamListener implements Fetcher.TrackInfoListener {
	final Audioplayer_1592702600_7a247464f4 outer;
	final AudioItem item;
	
	Audioplayer_1592702600_7a247464f4_StreamListener(
			Audioplayer_1592702600_7a247464f4 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo result) {
		// The result is passed on without any check, so showTrackInfo must handle whatever
		// arrives, null included.
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onTrackInfoStatus(String errorTitle, int errorCode) {
		// Only codes -3 and -1 record the error title. Any other code is ignored and changes
		// nothing.
		if (errorCode == -3 ||
				errorCode == -1) {
			outer.lastBadHtml = errorTitle;
		}
	}
}
