package com.calmenix.zahirhabibullahapp;

final class Audioplayer_1592699329_4d9cfb0073$17 implements InfoCallback {
	private final Audioplayer_1592699329_4d9cfb0073 activity;
	private final AudioItem item;

	Audioplayer_1592699329_4d9cfb0073$17(final Audioplayer_1592699329_4d9cfb0073 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
	}

	/**
	 * A null trackInfo clears artist, album and album artist to empty strings, not null. The art
	 * URL is always cleared and the path comes from the item.
	 */
	@Override
    public final void onInfo(final TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.onTrackInfoRequestDone();
		activity.mTitle = item.title;
		if (trackInfo != null) {
			activity.mArtist = trackInfo.artist;
			activity.mAlbum = trackInfo.album;
			activity.mAlbumArtistName = trackInfo.albumArtist;
		} else {
			activity.mArtist = "";
			activity.mAlbum = "";
			activity.mAlbumArtistName = "";
		}
		activity.mAlbumArtUrl = "";
		activity.mAlbumArtPath = item.albumArtPath;
		activity.updateNotification();
		// The flag is set before refreshTrackInfoDialog runs, and dialog 2 is shown last.
		activity.mTrackInfoDialogNeedsUpdate = true;
		activity.refreshTrackInfoDialog();
		activity.showDialog(2);
	}
}
