package com.calmenix.zahirhabibullahapp;

// API:
final class TrackInfoCallback implements TrackInfoListener {

	
	// Data members:
	final AudioItem item;
	final Audioplayer_1592695503_7140b4aa2a owner;

	
	// Constructors:
	TrackInfoCallback(Audioplayer_1592695503_7140b4aa2a owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
		
	}
	
	// Logic:
	@Override
	public final void onTrackInfo(TrackInfo info) {
		
		// With null info, the tag fields are cleared to empty so the previous track's values are
		// not shown.
		owner.removeDialog(3);
		owner.dismissProgress();
		owner.infoTitle = item.title;
		if(info != null) {
			owner.infoAlbum = info.album;
			owner.infoArtist = info.artist;
			owner.infoYear = info.year;
		}
		else {
			owner.infoAlbum = "";
			owner.infoArtist = "";
			owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoPath = item.path;
			owner.updateTags();
		
		// trackInfoReady is set before showDialog(2), so the dialog finds the fields filled in.
		owner.trackInfoReady = true;
		owner.cancelTrackInfoRequest();
		owner.showDialog(2);
	}
	
}
