/*
 * Fills the track-info fields of Audioplayer_1592699329_4d9cfb0073 for one AudioItem once tag
 * metadata arrives. It first closes dialog 3 and calls cancelTrackInfoTimers, then copies the
 * values and opens dialog 2.
 */
package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592699329_4d9cfb0073_TagListener implements TrackMetadataListener {
	private final Audioplayer_1592699329_4d9cfb0073 activity;
	private final AudioItem item;

	Audioplayer_1592699329_4d9cfb0073_TagListener(final Audioplayer_1592699329_4d9cfb0073 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
	}

	/**
	 * A null trackInfo clears artist, album and album artist to empty strings, not null. The
	 * shoutcast field is always cleared and the description takes the item's location.
	 */
	@Override
    public final void onMetadata(final TrackMetadata trackInfo) {
		activity.removeDialog(3);
		activity.cancelTrackInfoTimers();
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			// albumArtist is stored in trackInfoYear, under the third heading, album artist, that
			// this screen returns.
			activity.trackInfoYear = trackInfo.albumArtist;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		// Fits the fourth heading, location, which this screen returns in place of a description
		// heading.
		activity.trackInfoDescription = item.url;
		activity.fetchArt();
		// The flag is set before setMenuVisibility runs, and dialog 2 is shown last.
		activity.showingTrackInfo = true;
		activity.setMenuVisibility();
		activity.showDialog(2);
	}
}
