package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592699616_81405ca939$18 implements Runnable
{

	final Audioplayer_1592699616_81405ca939 this$0;

	final AudioItem val$item;
	
	Audioplayer_1592699616_81405ca939$18(Audioplayer_1592699616_81405ca939 audioplayer, AudioItem item)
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
		this$0.hideLoadDataIndicator();
		this$0.onTrackInfoReceived();
		this$0.detailTitle = val$item.title;
		this$0.detailArtist = "";
		this$0.detailAlbum = "";
		this$0.detailGenre = "";
		this$0.detailComment = "";
		this$0.detailDescription = val$item.description;
		this$0.displayCurrentItem();
		this$0.showingDetails = true;	
		this$0.showDialog(2);		
	}
}
