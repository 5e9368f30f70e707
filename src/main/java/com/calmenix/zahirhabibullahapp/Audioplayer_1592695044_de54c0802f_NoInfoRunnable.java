/*
 * Shows the track-info dialog for an item that has no tags. It fills the title from the item, puts
 * the item's URL into the description field and empties the artist, album, year and shoutcast
 * fields, then fetches art and opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592695044_de54c0802f_NoInfoRunnable implements Runnable
{
	final  Audioplayer_1592695044_de54c0802f activity;
	private final AudioItem item;
	
	Audioplayer_1592695044_de54c0802f_NoInfoRunnable(Audioplayer_1592695044_de54c0802f activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}
	/**
	 * Used when no track info is available. It shows the same dialog with only the title and
	 * location filled and the other fields empty.
	 */
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoTimers();
		// setMenuVisibility runs here before any field changes and before showingTrackInfo is
		// raised. The tag listener calls it afterwards.
		this.activity.setMenuVisibility();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		// The item's URL is the only location shown when there are no tags.
		this.activity.trackInfoDescription = this.item.url;
		this.activity.fetchArt();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
