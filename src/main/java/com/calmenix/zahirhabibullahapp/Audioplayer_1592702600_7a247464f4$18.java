package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592702600_7a247464f4$18 implements Runnable {
	final Audioplayer_1592702600_7a247464f4 outer;
	final AudioItem item;

	Audioplayer_1592702600_7a247464f4$18(
			Audioplayer_1592702600_7a247464f4 outer,
			AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same outcome as a null result: only the title and file name come from the item, and
		// every other field is cleared before dialog 2.
		outer.removeDialog(3);
		Audioplayer_1592702600_7a247464f4.access$5300(outer);
		Audioplayer_1592702600_7a247464f4.access$5500(outer);
		outer.trackTitle = item.title;
		outer.trackAlbum = "";
		outer.trackArtist = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackFileName = item.fileName;
		Audioplayer_1592702600_7a247464f4.access$5100(outer);
		outer.showTrackInfo = true;
		outer.showDialog(2);
	}
}
