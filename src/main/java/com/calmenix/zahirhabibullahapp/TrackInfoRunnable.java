package com.calmenix.zahirhabibullahapp;

final class TrackInfoRunnable implements Runnable {
	private final Audioplayer_1592699329_4d9cfb0073 activity;
	private final AudioItem item;
	
	TrackInfoRunnable(final Audioplayer_1592699329_4d9cfb0073 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
    	activity.removeDialog(3);
        activity.onTrackInfoRequestDone();
        activity.refreshTrackInfoDialog();
        activity.mTitle = item.title;
        activity.mArtist = "";
        activity.mAlbum = "";
        activity.mAlbumArtistName = "";
        activity.mAlbumArtUrl = "";
        activity.mAlbumArtPath = item.albumArtPath;
        activity.updateNotification();
        activity.mTrackInfoDialogNeedsUpdate = true;
        activity.showDialog(2);
    }
}
