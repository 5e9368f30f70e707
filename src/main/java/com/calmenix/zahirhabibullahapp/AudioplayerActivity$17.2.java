package com.calmenix.zahirhabibullahapp;

final class AudioplayerActivity$17 implements TrackInfoListener
{
	final  AudioplayerActivity this$0;
	private final AudioItem item;
	
	AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem)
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
		AudioplayerActivity.access$5300(this.this$0);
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
		AudioplayerActivity.access$5100(this.this$0);
		// Set only after every info field has been filled.
		this.this$0.trackInfoReady = true;
		AudioplayerActivity.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
