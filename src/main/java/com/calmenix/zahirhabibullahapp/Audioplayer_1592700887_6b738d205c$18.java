package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592700887_6b738d205c$18 implements Runnable  {
	final Audioplayer_1592700887_6b738d205c outer;
	final com.calmenix.zahirhabibullahapp.AudioItem item;

	Audioplayer_1592700887_6b738d205c$18(com.calmenix.zahirhabibullahapp.Audioplayer_1592700887_6b738d205c outer, com.calmenix.zahirhabibullahapp.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		outer.dismissTrackInfoRetrievalDialog();

		// Fallback path: every field is blank except title and description. Here the automatic
		// track-name task runs before the fields are set.
		outer.taskSetTrackInfoAutomaticallyToTrackName();

		outer.trackTitle = item.title;

		outer.trackArtist = ""; //$NON-NLS-1$
		outer.trackAlbum = ""; //$NON-NLS-1$
		outer.trackGenre = ""; //$NON-NLS-1$
		outer.trackComment = ""; //$NON-NLS-1$
		outer.trackDescription = item.description;

		outer.prepareTrackInfoDialog();
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
