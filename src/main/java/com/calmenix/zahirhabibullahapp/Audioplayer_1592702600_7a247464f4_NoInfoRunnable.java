/*
 * Runnable returned by createNoInfoRunnable that fills the owning screen's track-info fields from
 * one AudioItem alone and then opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592702600_7a247464f4_NoInfoRunnable implements Runnable {
	final Audioplayer_1592702600_7a247464f4 outer;
	final AudioItem item;

	Audioplayer_1592702600_7a247464f4_NoInfoRunnable(
			Audioplayer_1592702600_7a247464f4 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as a null result: only the title and location come from the item, and
		// every other field is cleared before dialog 2.
		outer.removeDialog(3);
		// The owner's timers are cancelled before any field changes, as the tag listener also
		// does.
		outer.cancelTrackInfoTimers();
		outer.setMenuVisibility();
		outer.trackInfoTitle = item.title;
		outer.trackInfoAlbum = "";
		outer.trackInfoArtist = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.url;
		outer.fetchArt();
		// showingTrackInfo is set to true before showDialog(2), in the same order as in the tag
		// listener.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
