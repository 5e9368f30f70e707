package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592695044_de54c0802f$17 implements TrackInfoListener
{
	final  Audioplayer_1592695044_de54c0802f this$0;
	private final AudioItem item;
	
	Audioplayer_1592695044_de54c0802f$17(Audioplayer_1592695044_de54c0802f activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}
	/**
	 * Replaces dialog 3 with dialog 2, filled from the item and the track info.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		Audioplayer_1592695044_de54c0802f.access$5300(this.this$0);
		this.this$0.infoTitle = this.item.title;
		// A null trackInfo leaves artist, album and genre empty rather than null.
		if (trackInfo == null)
		{
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		else
		{
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		}
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.item.location;
		Audioplayer_1592695044_de54c0802f.access$5100(this.this$0);
		// Set only after every info field has been filled.
		this.this$0.trackInfoReady = true;
		Audioplayer_1592695044_de54c0802f.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
