package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592702600_7a247464f4$17 implements InfoCallback {
	final Audioplayer_1592702600_7a247464f4 outer;
	final AudioItem item;
	
	Audioplayer_1592702600_7a247464f4$17(
			Audioplayer_1592702600_7a247464f4 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(final TrackInfo result) {
		// Dialog 3 is removed first, and dialog 2 is shown only after every track field is set.
		outer.removeDialog(3);
		Audioplayer_1592702600_7a247464f4.access$5300(outer);
		outer.trackTitle = item.title;
		// Without a result, album, artist and genre are blanked so values from an earlier track
		// are not shown.
		if (result != null) {
			outer.trackAlbum = result.album;
			outer.trackArtist = result.artist;
			outer.trackGenre = result.genre;
		} else {
			outer.trackAlbum = "";
			outer.trackArtist = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackFileName = item.fileName;
		Audioplayer_1592702600_7a247464f4.access$5100(outer);
		outer.showTrackInfo = true;
		Audioplayer_1592702600_7a247464f4.access$5500(outer);
		outer.showDialog(2);
	}
	
}
