package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592699616_81405ca939_NoInfoRunnable implements Runnable
{

	final Audioplayer_1592699616_81405ca939 this$0;

	final AudioItem val$item;
	
	Audioplayer_1592699616_81405ca939_NoInfoRunnable(Audioplayer_1592699616_81405ca939 audioplayer, AudioItem item)
	{
		this$0 = audioplayer;
		val$item = item;
	}

	@Override
	public final void run()
	{
		// Path with no track info: dialog 2 shows only the title and description, and fields left
		// from an earlier item are cleared.
		this$0.removeDialog(3);
		this$0.cancelTrackInfoTimers();
		this$0.setMenuVisibility();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.fetchArt();
		this$0.showingTrackInfo = true;	
		this$0.showDialog(2);		
	}
}
