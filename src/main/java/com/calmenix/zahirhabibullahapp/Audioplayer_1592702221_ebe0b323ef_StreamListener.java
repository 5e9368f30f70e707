/*
 * Callback pair for one lookup of Audioplayer_1592702221_ebe0b323ef. A result always goes to
 * showTrackInfo with the bound item, while codes -3 and -1 only record their message in
 * lastBadHtml and show nothing.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * Load listener bound to one activity and one audio item.
 */
final class Audioplayer_1592702221_ebe0b323ef_StreamListener implements Fetcher.TrackInfoListener
{
    final Audioplayer_1592702221_ebe0b323ef activity;
    final AudioItem item;

    Audioplayer_1592702221_ebe0b323ef_StreamListener(final Audioplayer_1592702221_ebe0b323ef activity, final AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackResult)
    {
        // Hands the result and the item to showTrackInfo.
        this.activity.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onTrackInfoStatus(final String message, final int code)
    {
        // Only codes -3 and -1 store the message. Any other code is ignored.
        if (code == -3 || code == -1)
        {
            // The latest -3 or -1 message replaces any earlier one.
            this.activity.lastBadHtml = message;
        }
    }
}
