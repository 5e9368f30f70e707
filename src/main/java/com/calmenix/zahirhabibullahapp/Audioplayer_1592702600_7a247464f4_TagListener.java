/*
 * Listener returned by createTagListener that writes one item's metadata result into the screen's
 * track-info fields and then opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592702600_7a247464f4_TagListener implements TrackMetadataListener {
	final Audioplayer_1592702600_7a247464f4 outer;
	final AudioItem item;
	
	Audioplayer_1592702600_7a247464f4_TagListener(
			Audioplayer_1592702600_7a247464f4 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(final TrackMetadata result) {
		// Dialog 3 is removed first, and dialog 2 is shown only after every track field is set.
		outer.removeDialog(3);
		outer.cancelTrackInfoTimers();
		outer.trackInfoTitle = item.title;
		// Without a result, album, artist and genre are blanked so values from an earlier track
		// are not shown.
		if (result != null) {
			outer.trackInfoAlbum = result.album;
			outer.trackInfoArtist = result.artist;
			// The genre tag goes into trackInfoYear, and on this screen the third heading from
			// getTrackInfoHeadings is genre.
			outer.trackInfoYear = result.genre;
		} else {
			outer.trackInfoAlbum = "";
			outer.trackInfoArtist = "";
			outer.trackInfoYear = "";
		}
		// Cleared on every call, so an older shoutcast value never survives this callback.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.url;
		outer.fetchArt();
		outer.showingTrackInfo = true;
		// setMenuVisibility runs after showingTrackInfo becomes true, whereas the no-info runnable
		// calls it before the fields are set.
		outer.setMenuVisibility();
		outer.showDialog(2);
	}
	
}
