/*
 * Turns tag metadata for one item into the track-info dialog on this screen. It closes dialog 3,
 * stops the timers, fills the fields from the item and the metadata, fetches art and opens dialog
 * 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592695044_de54c0802f_TagListener implements TrackMetadataListener
{
	final  Audioplayer_1592695044_de54c0802f activity;
	private final AudioItem item;
	
	Audioplayer_1592695044_de54c0802f_TagListener(Audioplayer_1592695044_de54c0802f activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}
	/**
	 * Replaces dialog 3 with dialog 2, filled from the item and the track info.
	 */
	@Override
	public final void onMetadata(TrackMetadata trackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoTimers();
		this.activity.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and genre empty rather than null.
		if (trackInfo == null)
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		else
		{
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			// The genre goes into trackInfoYear, which this screen shows under its genre heading.
			this.activity.trackInfoYear = trackInfo.genre;
		}
		// The shoutcast field is emptied even when metadata is present.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.url;
		this.activity.fetchArt();
		// Set only after every info field has been filled.
		this.activity.showingTrackInfo = true;
		// Runs after showingTrackInfo is set, just before dialog 2 opens.
		this.activity.setMenuVisibility();
		this.activity.showDialog(2);
	}
}
