package com.calmenix.zahirhabibullahapp;

final class ItemInfoCallback implements TrackMetadataListener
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
	 * genre, and the shoutcast line is always cleared.
	 */
	@Override
	public final void onMetadata(TrackMetadata itemInfo)
	{
		this.activity.removeDialog(3);
		
		this.activity.cancelTrackInfoTimers();
		this.activity.trackInfoTitle = item.title;
		
		if (null != itemInfo)
		{
			this.activity.trackInfoArtist = itemInfo.artist;
			this.activity.trackInfoAlbum = itemInfo.album;
			this.activity.trackInfoYear = itemInfo.genre;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.url;
		this.activity.fetchArt();
		
		// Set before showDialog so dialog creation sees the item info state.
		this.activity.showingTrackInfo = true;
		
    	this.activity.setMenuVisibility();
	    
		this.activity.showDialog(2);
	}
}
