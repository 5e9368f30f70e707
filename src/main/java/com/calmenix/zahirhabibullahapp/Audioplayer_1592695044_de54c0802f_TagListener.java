package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592695044_de54c0802f_TagListener implements TrackMetadataListener
{
	final  Audioplayer_1592695044_de54c0802f this$0;
	private final AudioItem item;
	
	Audioplayer_1592695044_de54c0802f_TagListener(Audioplayer_1592695044_de54c0802f activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}
	/**
	 * Replaces dialog 3 with dialog 2, filled from the item and the track info.
	 */
	@Override
	public final void onMetadata(TrackMetadata trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoTimers();
		this.this$0.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and genre empty rather than null.
		if (trackInfo == null)
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		else
		{
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.genre;
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.url;
		this.this$0.fetchArt();
		// Set only after every info field has been filled.
		this.this$0.showingTrackInfo = true;
		this.this$0.setMenuVisibility();
		this.this$0.showDialog(2);
	}
}
