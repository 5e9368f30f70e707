/*
 * Receives the tag result of one metadata read for the item this listener was built with. It
 * writes that result into the activity's shared trackInfo fields, so every field is set before
 * showDialog(2) opens the dialog. The activity holds no per-request state for this; the item that
 * was asked for is captured here instead.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Fills the activity's info fields from the fetched track info, then replaces dialog 3 with dialog
 * 2.
 */
final class Audioplayer_1592705546_24724edc61_TagListener implements TrackMetadataListener {
	final Audioplayer_1592705546_24724edc61 activity;
	final AudioItem audioItem;

	Audioplayer_1592705546_24724edc61_TagListener(Audioplayer_1592705546_24724edc61 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackInfo) {
		// Dialog 3 is removed and the track-info timers cancelled before any field changes, the
		// same start as the no-info path.
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoTimers();
		this.activity.trackInfoTitle = audioItem.title;
		// A null result still opens the dialog, with album, artist and genre blank. Title and location
		// always come from the captured item.
		if (trackInfo != null) {
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoYear = trackInfo.genre;
		} else {
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = audioItem.url;
		this.activity.fetchArt();
		// Set before setMenuVisibility and showDialog(2) run, so both already see the info as
		// showing.
		this.activity.showingTrackInfo = true;
		this.activity.setMenuVisibility();
		this.activity.showDialog(2);
	}
}
