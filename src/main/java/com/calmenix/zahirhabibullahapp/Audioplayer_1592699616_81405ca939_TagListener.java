package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592699616_81405ca939_TagListener implements TrackMetadataListener
{
	final Audioplayer_1592699616_81405ca939 this$0;

	final AudioItem val$item;
	
	Audioplayer_1592699616_81405ca939_TagListener(Audioplayer_1592699616_81405ca939 audioplayer, AudioItem item)
	{
		this$0 = audioplayer;
		val$item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo)
	{
		// Closes dialog 3 and ends the fetch, fills the detail fields from the item and trackInfo,
		// then opens dialog 2.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoTimers();
		this$0.trackInfoTitle = val$item.title;
		// A null trackInfo clears artist, album and genre instead of leaving the previous item's
		// values.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.genre;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.fetchArt();
		this$0.showingTrackInfo = true;	
		this$0.setMenuVisibility();
		this$0.showDialog(2);					
	}
}
