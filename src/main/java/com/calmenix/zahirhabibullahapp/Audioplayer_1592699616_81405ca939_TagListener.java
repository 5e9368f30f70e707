/*
 * Applies tag metadata for one AudioItem to Audioplayer_1592699616_81405ca939. It writes the
 * item's title and description and the tag values into the activity's shared trackInfo fields,
 * starts the art fetch and opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592699616_81405ca939_TagListener implements TrackMetadataListener
{
	final Audioplayer_1592699616_81405ca939 activity;

	final AudioItem item;
	
	Audioplayer_1592699616_81405ca939_TagListener(Audioplayer_1592699616_81405ca939 audioplayer, AudioItem item)
	{
		activity = audioplayer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackInfo)
	{
		// Closes dialog 3 and ends the fetch, fills the detail fields from the item and trackInfo,
		// then opens dialog 2.
		activity.removeDialog(3);
		activity.cancelTrackInfoTimers();
		activity.trackInfoTitle = item.title;
		// A null trackInfo clears artist, album and genre instead of leaving the previous item's
		// values.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			// The genre is stored in trackInfoYear, under genre, the third heading this screen
			// returns.
			activity.trackInfoYear = trackInfo.genre;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The metadata supplies no shoutcast value here, so it is always blanked.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.fetchArt();
		activity.showingTrackInfo = true;	
		activity.setMenuVisibility();
		activity.showDialog(2);					
	}
}
