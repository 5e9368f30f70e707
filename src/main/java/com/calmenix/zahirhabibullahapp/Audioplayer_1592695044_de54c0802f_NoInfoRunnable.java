package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592695044_de54c0802f_NoInfoRunnable implements Runnable
{
	final  Audioplayer_1592695044_de54c0802f this$0;
	private final AudioItem item;
	
	Audioplayer_1592695044_de54c0802f_NoInfoRunnable(Audioplayer_1592695044_de54c0802f activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}
	/**
	 * Used when no track info is available. It shows the same dialog with only the title and
	 * location filled and the other fields empty.
	 */
	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.cancelTrackInfoTimers();
		this.this$0.setMenuVisibility();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.url;
		this.this$0.fetchArt();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
