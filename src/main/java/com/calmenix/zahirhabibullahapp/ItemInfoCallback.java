package com.calmenix.zahirhabibullahapp;

final class ItemInfoCallback implements ItemInfoListener
{
	final Audioplayer_1592701857_1afa0c44ba activity;
	final AudioItem item;

	ItemInfoCallback(Audioplayer_1592701857_1afa0c44ba audioplayer,
			AudioItem audioItem)
	{
		this.activity = audioplayer;
		item = audioItem;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown. A null itemInfo gives empty artist, album and
	 * genre, and the comment is always cleared.
	 */
	@Override
	public final void onItemInfoLoaded(ItemInfo itemInfo)
	{
		this.activity.removeDialog(3);
		
		this.activity.unbindPlayerDrawables();
		this.activity.infoTitle = item.title;
		
		if (null != itemInfo)
		{
			this.activity.infoArtist = itemInfo.artist;
			this.activity.infoAlbum = itemInfo.album;
			this.activity.infoGenre = itemInfo.genre;
		}
		else
		{
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoComment = "";
		this.activity.infoPath = item.path;
		this.activity.loadItemInfoDialogData();
		
		// Set before showDialog so dialog creation sees the item info state.
		this.activity.showingItemInfo = true;
		
    	this.activity.unbindItemInfoDrawables();
	    
		this.activity.showDialog(2);
	}
}
