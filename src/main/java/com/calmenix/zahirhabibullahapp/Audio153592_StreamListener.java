/*
 * Receives the outcome of a Fetcher track-info request for one AudioItem. A result is passed with
 * that item to the owner's showTrackInfo, and status reports may store the returned text in the
 * owner's lastBadHtml.
 */
package com.calmenix.zahirhabibullahapp;

final class Audio153592_StreamListener implements Fetcher.TrackInfoListener
{
    Audio153592_StreamListener(Audio153592 audio153588, AudioItem audioitem)
    {
        owner = audio153588;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackresult)
    {
        // The item captured at construction is passed on, not whatever the owner holds when the
        // result arrives.
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onTrackInfoStatus(String badHtml, int status)
    {
        // Only failure codes -3 and -1 keep the returned string in lastBadHtml; other codes drop
        // it.
        if(status == -3 || status == -1)
            owner.lastBadHtml = badHtml;
    }

    final Audio153592 owner;
    final AudioItem item;
}
