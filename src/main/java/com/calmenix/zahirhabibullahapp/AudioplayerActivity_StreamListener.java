/*
 * Receives the results of one Fetcher track-info request on the AudioplayerActivity screen. A
 * result is passed to showTrackInfo together with the item captured at construction. A status with
 * code -3 or -1 keeps its text in lastBadHtml.
 */
package com.calmenix.zahirhabibullahapp;

final class AudioplayerActivity_StreamListener implements Fetcher.TrackInfoListener
    {

        final AudioplayerActivity activity;
        final AudioItem audioItem;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // This forwards the item captured at construction, not the current track.
            activity.showTrackInfo(audioItem, trackInfo);
        }

        @Override
        public final void onTrackInfoStatus(String badHtml, int status)
        {
            // Only codes -3 and -1 store the message. Other error codes are ignored.
            if(status == -3 || status == -1)
                activity.lastBadHtml = badHtml;
        }

        /**
         * Both fields are final, so one listener stays tied to one item for its whole life.
         */
        AudioplayerActivity_StreamListener(AudioplayerActivity activity, AudioItem audioitem)
        {
            this.activity = activity;
            audioItem = audioitem;
        }
    }
