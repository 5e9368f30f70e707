package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592700887_6b738d205c$17 implements InfoCallback  {
	final Audioplayer_1592700887_6b738d205c outer;
	final com.calmenix.zahirhabibullahapp.AudioItem item;

	Audioplayer_1592700887_6b738d205c$17(com.calmenix.zahirhabibullahapp.Audioplayer_1592700887_6b738d205c outer, com.calmenix.zahirhabibullahapp.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoReceived(final TrackInfo trackInfo) {

		// Removes dialog 3 and the retrieval dialog before dialog 2 is shown. A null trackInfo
		// leaves artist, album and genre blank.
		outer.removeDialog(3);
		outer.dismissTrackInfoRetrievalDialog();

		outer.trackTitle = item.title;

		if (trackInfo != null) {
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		} else {
			outer.trackArtist = ""; //$NON-NLS-1$
			outer.trackAlbum = ""; //$NON-NLS-1$
			outer.trackGenre = ""; //$NON-NLS-1$
		}

		outer.trackComment = ""; //$NON-NLS-1$
		outer.trackDescription = item.description;

		outer.prepareTrackInfoDialog();
		outer.trackInfoShown = true;
		outer.taskSetTrackInfoAutomaticallyToTrackName();
		outer.showDialog(2);
	}
}
