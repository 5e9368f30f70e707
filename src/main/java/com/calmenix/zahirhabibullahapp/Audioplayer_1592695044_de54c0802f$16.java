package com.calmenix.zahirhabibullahapp;

/**
 * Listener tied to one item. Results are forwarded to the activity together with that item.
 */
final class Audioplayer_1592695044_de54c0802f$16 implements ItemLoader.ItemLoadListener
{
	final  Audioplayer_1592695044_de54c0802f this$0;
	private final AudioItem item;
	
	Audioplayer_1592695044_de54c0802f$16(Audioplayer_1592695044_de54c0802f activity, AudioItem audioItem)
	{
		this.this$0 = activity;
		this.item = audioItem;
	}
	@Override
	public final void onResult(TrackResult trackResult)
	{
		Audioplayer_1592695044_de54c0802f.access$3300(this.this$0, this.item, trackResult);
	}
	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 keep their message in loadErrorMessage. Other error codes are
		// ignored.
		if ((code == -3) || (code == -1))
		{
			this.this$0.loadErrorMessage = message;
		}
	}
}
