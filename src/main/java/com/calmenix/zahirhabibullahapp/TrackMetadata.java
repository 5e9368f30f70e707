/*
 * Copies the tags of one audio source out of a MediaMetadataRetriever into final string fields,
 * all in the constructor. Afterwards the values no longer depend on the retriever.
 */
package com.calmenix.zahirhabibullahapp;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as {@link AssetInfoTask} and {@link PlaybackInfoTask} read them.
 * A tag the file does not hold is null.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;
    final String genre;
    final String albumArtist;
    /** The track's own title tag. */
    final String name;
    /** The MIME type of the file. */
    final String format;
    /** In bit/s. */
    final String bitrate;
    /** The duration in milliseconds. */
    final String length;

    /** Reads the tags of the data source that the retriever has been given. */
    TrackMetadata(MediaMetadataRetriever retriever) {
        // The retriever must already have a data source. extractMetadata returns null for a key
        // the source does not hold, and that null is stored as is.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        name = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        format = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        // The bitrate and duration stay strings, as the retriever returns them; a caller that
        // needs numbers must parse them and handle null.
        bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
    }
}
