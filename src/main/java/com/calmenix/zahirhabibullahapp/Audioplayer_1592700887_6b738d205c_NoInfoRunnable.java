/*
 * Runnable that opens dialog 2 on the outer screen for an AudioItem whose lookup gave no details.
 * It first closes dialog 3 and cancels the track-info timers, then writes the screen's shared
 * trackInfo fields from the item alone and starts fetchArt.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592700887_6b738d205c_NoInfoRunnable implements Runnable  {
	final Audioplayer_1592700887_6b738d205c outer;
	final com.calmenix.zahirhabibullahapp.AudioItem item;

	Audioplayer_1592700887_6b738d205c_NoInfoRunnable(com.calmenix.zahirhabibullahapp.Audioplayer_1592700887_6b738d205c outer, com.calmenix.zahirhabibullahapp.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		outer.cancelTrackInfoTimers();

		// Fallback path: every field is blank except title and description. Here
		// setMenuVisibility runs before the fields are set.
		outer.setMenuVisibility();

		outer.trackInfoTitle = item.title;

		outer.trackInfoArtist = ""; //$NON-NLS-1$
		outer.trackInfoAlbum = ""; //$NON-NLS-1$
		outer.trackInfoYear = ""; //$NON-NLS-1$
		outer.trackInfoShoutcast = ""; //$NON-NLS-1$
		outer.trackInfoDescription = item.description;

		outer.fetchArt();
		// The flag is set before showDialog(2), so it is already true when that call runs.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
