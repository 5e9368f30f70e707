/*
 * Passes the Fetcher result for one item to the player together with that item. The failing
 * location is kept as lastBadHtml for an HTTP error (-3) or a page that is not a status page (-1),
 * but not for a connection failure (-2).
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Load callback for one item of the player.
 */
final class Audioplayer_1592705799_6ccb887bbd_StreamListener implements Fetcher.TrackInfoListener {
	final Audioplayer_1592705799_6ccb887bbd player;
	final AudioItem item;

	Audioplayer_1592705799_6ccb887bbd_StreamListener(Audioplayer_1592705799_6ccb887bbd player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track) {
		this.player.showTrackInfo(
				this.item,
				track);
	}

	/**
	 * Any other result code leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onTrackInfoStatus(String message, int result) {
		// Keep the message only for result codes -3 and -1
		if ((result == -3) || (result == -1)) {
			this.player.lastBadHtml = message;
		}
	}
}
