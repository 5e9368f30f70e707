package com.calmenix.zahirhabibullahapp;

// API:
final class ItemLoadCallback implements TrackLoader.Listener {
	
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
	public final void onLoaded(TrackResult result) {
		
		owner.onTrackLoaded(item, result);
		
	}
	
	/**
	 * Errors with other codes are dropped, and the owner's lastErrorMessage keeps its previous
	 * value.
	 */
	@Override
	public final void onError(String errorMsg, int errorCode) {
		
			// Only error codes -3 and -1 keep their message.
			if(errorCode == -3 || errorCode == -1)
				owner.lastErrorMessage = errorMsg;
		
	}
	
}
