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
	 * Same path as ItemInfoCallback but with no metadata: only title and path come from the item.
	 * Drawables are unbound before the dialog data is loaded.
	 */
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
    	this.activity.unbindPlayerDrawables();
    	this.activity.unbindItemInfoDrawables();
		this.activity.infoTitle = item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoPath = item.path;
		this.activity.loadItemInfoDialogData();
		
		this.activity.showingItemInfo = true;
		
		this.activity.showDialog(2);
	}
}
