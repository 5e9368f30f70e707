package com.calmenix.zahirhabibullahapp;

// API:
final class ItemLoadCallback implements Fetcher.TrackInfoListener {
	
	// Data members:
	final AudioItem item;
	final Audioplayer_1592695503_7140b4aa2a owner;

	// Constructors:
	ItemLoadCallback(Audioplayer_1592695503_7140b4aa2a owner, AudioItem item) {
		
		this.owner = owner;
		this.item = item;
		
	}
	
	// Logic:
	@Override
	public final void onTrackInfo(TrackInfo result) {
		
		owner.showTrackInfo(item, result);
		
	}
	
	/**
	 * Errors with other codes are dropped, and the owner's lastBadHtml keeps its previous
	 * value.
	 */
	@Override
	public final void onTrackInfoStatus(String errorMsg, int errorCode) {
		
			// Only error codes -3 and -1 keep their message.
			if(errorCode == -3 || errorCode == -1)
				owner.lastBadHtml = errorMsg;
		
	}
	
}
