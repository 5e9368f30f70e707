/*
 * Turns the metadata read for one AudioItem into the outer screen's dialog 2. It writes the item's
 * title and description plus up to three metadata values into the shared trackInfo fields, starts
 * fetchArt, and opens the dialog last.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592700887_6b738d205c_TagListener implements TrackMetadataListener  {
	final Audioplayer_1592700887_6b738d205c outer;
	final com.calmenix.zahirhabibullahapp.AudioItem item;

	Audioplayer_1592700887_6b738d205c_TagListener(com.calmenix.zahirhabibullahapp.Audioplayer_1592700887_6b738d205c outer, com.calmenix.zahirhabibullahapp.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackInfo) {

		// Removes dialog 3 and ends the retrieval before dialog 2 is shown. A null trackInfo
		// leaves artist, album and genre blank.
		outer.removeDialog(3);
		outer.cancelTrackInfoTimers();

		outer.trackInfoTitle = item.title;

		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			// In this listener trackInfoYear receives the metadata's genre value.
			outer.trackInfoYear = trackInfo.genre;
		} else {
			outer.trackInfoArtist = ""; //$NON-NLS-1$
			outer.trackInfoAlbum = ""; //$NON-NLS-1$
			outer.trackInfoYear = ""; //$NON-NLS-1$
		}

		outer.trackInfoShoutcast = ""; //$NON-NLS-1$
		outer.trackInfoDescription = item.description;

		outer.fetchArt();
		// The flag and the menu update both come before showDialog(2), so the flag is already true
		// when the dialog is requested.
		outer.showingTrackInfo = true;
		outer.setMenuVisibility();
		outer.showDialog(2);
	}
}
