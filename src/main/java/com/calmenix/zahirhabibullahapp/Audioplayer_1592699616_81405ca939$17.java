package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592699616_81405ca939$17 implements TrackInfoListener
{
	final Audioplayer_1592699616_81405ca939 this$0;

	final AudioItem val$item;
	
	Audioplayer_1592699616_81405ca939$17(Audioplayer_1592699616_81405ca939 audioplayer, AudioItem item)
	{
		this$0 = audioplayer;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Closes dialog 3 and the indicator, fills the detail fields from the item and trackInfo,
		// then opens dialog 2.
		this$0.removeDialog(3);
		this$0.hideLoadDataIndicator();
		this$0.detailTitle = val$item.title;
		// A null trackInfo clears artist, album and genre instead of leaving the previous item's
		// values.
		if (trackInfo != null)
		{
			this$0.detailArtist = trackInfo.artist;
			this$0.detailAlbum = trackInfo.album;
			this$0.detailGenre = trackInfo.genre;
		}
		else
		{
			this$0.detailArtist = "";
			this$0.detailAlbum = "";
			this$0.detailGenre = "";
		}
		this$0.detailComment = "";
		this$0.detailDescription = val$item.description;
		this$0.displayCurrentItem();
		this$0.showingDetails = true;	
		this$0.onTrackInfoReceived();
		this$0.showDialog(2);					
	}
}
