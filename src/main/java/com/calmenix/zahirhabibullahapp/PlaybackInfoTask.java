/*
 * Opens the location in a MediaMetadataRetriever in the background and wraps it in a
 * TrackMetadata. On completion the listener always gets the result, or null when opening or
 * reading failed.
 */
package com.calmenix.zahirhabibullahapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file that is not an asset. Executed with its location: a file path
 * or an http(s) URL.
 */
final class PlaybackInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackMetadataListener listener;

    PlaybackInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        String location = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource(String) opens files only; a URL needs the form with headers.
            if (location.startsWith("http://") || location.startsWith("https://")) {
                retriever.setDataSource(location, new HashMap<String, String>());
            } else {
                retriever.setDataSource(location);
            }
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            // setDataSource reports a source it cannot open with a runtime exception such as
            // IllegalArgumentException, which ends here as a null result.
            return null;
        } finally {
            try {
                // The retriever is released once TrackMetadata has been built, so that constructor
                // must read everything it needs straight away.
                retriever.release();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
