package com.calmenix.zahirhabibullahapp;

/**
 * Listener notified when information about a playlist item is obtained.
 */
final class Audioplayer_1592701475_d329078668$17 implements TrackInfoListener {

	final Audioplayer_1592701475_d329078668 this$0;

	/**
	 * Playlist item being viewed
	 */
	final AudioItem val$item;

	Audioplayer_1592701475_d329078668$17(Audioplayer_1592701475_d329078668 activity, AudioItem item) {
		this$0 = activity;
		val$item = item;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Stores the information about the playlist item and shows it in the track info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dismiss the wait dialog
		this$0.removeDialog(3);
		
		Audioplayer_1592701475_d329078668.access$5300(this$0);
		
		this$0.infoTitle = val$item.title;
	
		// A null info still opens the dialog, with format, bitrate and length blank rather than
		// null.
		if (info != null) {
			this$0.infoFormat = info.format;
			this$0.infoBitrate = info.bitrate;
			this$0.infoLength = info.length;
		} else {
			this$0.infoFormat = "";
			this$0.infoBitrate = "";
			this$0.infoLength = "";
		}
		
		// This listener always leaves the comment blank.
		this$0.infoComment = "";

		this$0.infoUrl = val$item.url;

		Audioplayer_1592701475_d329078668.access$5100(this$0);

		// Set before showDialog(2) so the flag is already true when the dialog is shown.
		this$0.showTrackInfo = true;
		Audioplayer_1592701475_d329078668.access$5500(this$0);
		this$0.showDialog(2);
	}
}
