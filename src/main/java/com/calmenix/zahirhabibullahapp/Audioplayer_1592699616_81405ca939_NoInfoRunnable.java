/*
 * Completes the no-info path of Audioplayer_1592699616_81405ca939. It closes dialog 3, cancels the
 * info timers, sets the title and description from the item, blanks the other shared fields,
 * starts the art fetch and opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592699616_81405ca939_NoInfoRunnable implements Runnable
{

	final Audioplayer_1592699616_81405ca939 activity;

	final AudioItem item;
	
	Audioplayer_1592699616_81405ca939_NoInfoRunnable(Audioplayer_1592699616_81405ca939 audioplayer, AudioItem item)
	{
		activity = audioplayer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Path with no track info: dialog 2 shows only the title and description, and fields left
		// from an earlier item are cleared.
		activity.removeDialog(3);
		activity.cancelTrackInfoTimers();
		activity.setMenuVisibility();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fetchArt();
		// Set before showDialog(2), so the flag is already true when the dialog is created.
		activity.showingTrackInfo = true;	
		activity.showDialog(2);		
	}
}
