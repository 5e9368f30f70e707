package com.calmenix.zahirhabibullahapp;

final class ItemInfoRunnable implements Runnable
{
	final Audioplayer_1592701857_1afa0c44ba activity;
	final AudioItem item;

	ItemInfoRunnable(Audioplayer_1592701857_1afa0c44ba audioplayer,
			AudioItem itemToLoadInfoFor)
	{
		this.activity = audioplayer;
		item = itemToLoadInfoFor;
	}

	/**
	 * Same path as ItemInfoCallback but with no metadata: only title and url come from the item.
	 * The fetch is closed and the menu set before the fields are filled.
	 */
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
    	this.activity.cancelTrackInfoTimers();
    	this.activity.setMenuVisibility();
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.url;
		this.activity.fetchArt();
		
		this.activity.showingTrackInfo = true;
		
		this.activity.showDialog(2);
	}
}
