package com.calmenix.zahirhabibullahapp;

/**
 * Info callback for one item. It clears dialog 3, fills the player's track fields and shows dialog
 * 2.
 */
final class Audioplayer_1592705799_6ccb887bbd$17 implements InfoCallback {
	final Audioplayer_1592705799_6ccb887bbd player;
	final AudioItem item;

	Audioplayer_1592705799_6ccb887bbd$17(Audioplayer_1592705799_6ccb887bbd player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info) {
		this.player.removeDialog(3);
		Audioplayer_1592705799_6ccb887bbd.access$5300(this.player);

		// Assign the track info to the player's
		// data variables
		this.player.title = this.item.title;
		// Null info gives empty strings rather than nulls; the title always comes from the item.
		if (info != null) {
			this.player.artist = info.artist;
			this.player.album = info.album;
			this.player.year = info.year;
		} else {
			this.player.artist = ""; //$NON-NLS-1$
			this.player.album = ""; //$NON-NLS-1$
			this.player.year = ""; //$NON-NLS-1$
		}
		this.player.subtitle = ""; //$NON-NLS-1$
		this.player.filePath = this.item.filePath;

		Audioplayer_1592705799_6ccb887bbd.access$5100(this.player);

		// Set before access$5500 and showDialog(2) run, so both see it.
		this.player.infoReady = true;
		Audioplayer_1592705799_6ccb887bbd.access$5500(this.player);

		this.player.showDialog(2);
	}
}
