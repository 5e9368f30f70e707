/*
 * Forwards fetch callbacks for one AudioItem to Audioplayer_1592699616_81405ca939: a result goes
 * to showTrackInfo with the stored item, and chosen status messages land in the activity's
 * lastBadHtml field.
 */
package com.calmenix.zahirhabibullahapp;

final class  Audioplayer_1592699616_81405ca939_StreamListener implements Fetcher.TrackInfoListener
{
	final Audioplayer_1592699616_81405ca939 activity;

	final AudioItem item;
	
	Audioplayer_1592699616_81405ca939_StreamListener(Audioplayer_1592699616_81405ca939 audioplayer, AudioItem item)
	{
		activity = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// The item comes from the constructor, not from the result.
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onTrackInfoStatus(String message, int code)
	{
		// Only codes -3 and -1 keep the message for the activity. All other errors are dropped.
		if (code == -3 || code == -1)
		{
			activity.lastBadHtml = message;
		}
	}
}
