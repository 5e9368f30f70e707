package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592695044_de54c0802f$18 implements Runnable
{
	final  Audioplayer_1592695044_de54c0802f this$0;
	private final AudioItem item;
	
	Audioplayer_1592695044_de54c0802f$18(Audioplayer_1592695044_de54c0802f activity, AudioItem audioItem)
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
		Audioplayer_1592695044_de54c0802f.access$5300(this.this$0);
		Audioplayer_1592695044_de54c0802f.access$5500(this.this$0);
		this.this$0.infoTitle = this.item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoLocation = this.item.location;
		Audioplayer_1592695044_de54c0802f.access$5100(this.this$0);
		this.this$0.trackInfoReady = true;
		this.this$0.showDialog(2);
	}
}
