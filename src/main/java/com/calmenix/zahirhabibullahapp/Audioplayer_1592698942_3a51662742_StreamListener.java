/*
 * Receives the fetcher's callbacks for one AudioItem on behalf of
 * Audioplayer_1592698942_3a51662742. A parsed TrackInfo is handed to showTrackInfo together with
 * the stored item, and selected status messages are kept in the owner's lastBadHtml field.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Each instance is tied to one item, so track details are applied to the item the request was made
 * for.
 */
final class Audioplayer_1592698942_3a51662742_StreamListener implements Fetcher.TrackInfoListener {
    final AudioItem item;
    /**
     * Held as a strong reference for the life of this listener, so a pending request keeps the
     * activity reachable.
     */
    final Audioplayer_1592698942_3a51662742 owner;

    /**
     * Constructor.
     *
     * @param owner    the Audioplayer_1592698942_3a51662742 that owns this listener
     * @param item     the audio item
     */
    Audioplayer_1592698942_3a51662742_StreamListener(final Audioplayer_1592698942_3a51662742 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo details) {
        owner.showTrackInfo(item, details);
    }

    @Override
    public final void onTrackInfoStatus(final String message, final int status) {
        // Only statuses -3 and -1 store the message; any other status is ignored.
        if (status == -3 || status == -1)
            owner.lastBadHtml = message;
    }
}
