/*
 * Receives the tag-read result for the item this listener was built with and turns it into the
 * player's trackInfo fields. Every field, and the art fetch, comes before showingTrackInfo is set
 * and dialog 2 is shown.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Info callback for one item. It clears dialog 3, fills the player's track fields and shows dialog
 * 2.
 */
final class Audioplayer_1592705799_6ccb887bbd_TagListener implements TrackMetadataListener {
	final Audioplayer_1592705799_6ccb887bbd player;
	final AudioItem item;

	Audioplayer_1592705799_6ccb887bbd_TagListener(Audioplayer_1592705799_6ccb887bbd player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata info) {
		// Dialog 3 is removed and the timers cancelled before any field changes, the same start
		// the no-info path uses.
		this.player.removeDialog(3);
		this.player.cancelTrackInfoTimers();

		// Assign the track info to the player's
		// data variables
		this.player.trackInfoTitle = this.item.title;
		// Null info gives empty strings rather than nulls; the title always comes from the item.
		if (info != null) {
			this.player.trackInfoArtist = info.artist;
			this.player.trackInfoAlbum = info.album;
			this.player.trackInfoYear = info.year;
		} else {
			this.player.trackInfoArtist = ""; //$NON-NLS-1$
			this.player.trackInfoAlbum = ""; //$NON-NLS-1$
			this.player.trackInfoYear = ""; //$NON-NLS-1$
		}
		// The shoutcast field is emptied even when tags were read, and the location always comes
		// from the item's url.
		this.player.trackInfoShoutcast = ""; //$NON-NLS-1$
		this.player.trackInfoDescription = this.item.url;

		this.player.fetchArt();

		// Set before setMenuVisibility and showDialog(2) run, so both see it.
		this.player.showingTrackInfo = true;
		this.player.setMenuVisibility();

		this.player.showDialog(2);
	}
}
