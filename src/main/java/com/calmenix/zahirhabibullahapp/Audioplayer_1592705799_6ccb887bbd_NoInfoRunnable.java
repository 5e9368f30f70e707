/*
 * Shows the info dialog from one item alone, with no tag read and no server status. The result
 * matches the tag callback with null info, except that the menu is refreshed before the fields and
 * the showing flag are set.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Fallback when no track info is used: the item's title and location, with empty strings for the
 * rest.
 */
final class Audioplayer_1592705799_6ccb887bbd_NoInfoRunnable implements Runnable {
	final Audioplayer_1592705799_6ccb887bbd player;
	final AudioItem item;

	Audioplayer_1592705799_6ccb887bbd_NoInfoRunnable(Audioplayer_1592705799_6ccb887bbd player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		this.player.cancelTrackInfoTimers();
		// Unlike the info callback, setMenuVisibility runs here before the fields are filled and
		// before showingTrackInfo is set.
		this.player.setMenuVisibility();

		// Assign the item data to the player's
		// data variables, without track info
		this.player.trackInfoTitle = this.item.title;
		this.player.trackInfoArtist = ""; //$NON-NLS-1$
		this.player.trackInfoAlbum = ""; //$NON-NLS-1$
		this.player.trackInfoYear = ""; //$NON-NLS-1$
		this.player.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.player.trackInfoDescription = this.item.url;

		// The art is fetched after the fields are filled, in the same order the tag callback uses.
		this.player.fetchArt();

		this.player.showingTrackInfo = true;
		this.player.showDialog(2);
	}
}
