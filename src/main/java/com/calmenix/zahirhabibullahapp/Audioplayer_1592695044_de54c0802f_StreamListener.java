/*
 * Receives one Fetcher track-info request's results on this screen. It forwards each result, with
 * its captured item, to showTrackInfo and keeps the text of status codes -3 and -1 in lastBadHtml.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Listener tied to one item. Results are forwarded to the activity together with that item.
 */
final class Audioplayer_1592695044_de54c0802f_StreamListener implements Fetcher.TrackInfoListener
{
	final  Audioplayer_1592695044_de54c0802f activity;
	private final AudioItem item;
	
	Audioplayer_1592695044_de54c0802f_StreamListener(Audioplayer_1592695044_de54c0802f activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackResult)
	{
		// The captured item is passed, not whatever track the activity is on when the reply
		// arrives.
		this.activity.showTrackInfo(this.item, trackResult);
	}
	@Override
	public final void onTrackInfoStatus(String message, int code)
	{
		// Only codes -3 and -1 keep their message in lastBadHtml. Other error codes are
		// ignored.
		if ((code == -3) || (code == -1))
		{
			this.activity.lastBadHtml = message;
		}
	}
}
