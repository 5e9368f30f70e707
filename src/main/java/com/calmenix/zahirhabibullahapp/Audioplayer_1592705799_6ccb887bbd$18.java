package com.calmenix.zahirhabibullahapp;

/**
 * Fallback when no track info is used: the item's title and path, with empty strings for the rest.
 */
final class Audioplayer_1592705799_6ccb887bbd$18 implements Runnable {
	final Audioplayer_1592705799_6ccb887bbd player;
	final AudioItem item;

	Audioplayer_1592705799_6ccb887bbd$18(Audioplayer_1592705799_6ccb887bbd player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		Audioplayer_1592705799_6ccb887bbd.access$5300(this.player);
		// Unlike the info callback, access$5500 runs here before the fields are filled and before
		// infoReady is set.
		Audioplayer_1592705799_6ccb887bbd.access$5500(this.player);

		// Assign the item data to the player's
		// data variables, without track info
		this.player.title = this.item.title;
		this.player.artist = ""; //$NON-NLS-1$
		this.player.album = ""; //$NON-NLS-1$
		this.player.year = ""; //$NON-NLS-1$
		this.player.subtitle = ""; //$NON-NLS-1$
		this.player.filePath = this.item.filePath;

		Audioplayer_1592705799_6ccb887bbd.access$5100(this.player);

		this.player.infoReady = true;
		this.player.showDialog(2);
	}
}
