package com.calmenix.zahirhabibullahapp;

final class ItemTrackInfoListener implements Fetcher.TrackInfoListener
{
	final Audioplayer_1592701857_1afa0c44ba activity;
	final AudioItem item;

	ItemTrackInfoListener(Audioplayer_1592701857_1afa0c44ba audioplayer,
			AudioItem audioItem)
	{
		this.activity = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this.activity.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onTrackInfoStatus(final String message, final int status)
	{
		// Only statuses -3 and -1 keep the message for the activity; any other message is
		// dropped.
		if (status == -3 || status == -1)
		{
			this.activity.lastBadHtml = message;
		}
	}
}
