/*
 * Holds one parsed status of a stream server as immutable values, with a single shared all-zero
 * instance that stands for no status.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * The status of a live stream's server, as {@link Fetcher} reads it from the server's status
 * page: whether a source is on air, the listener counts, the bitrate and the stream's text (the
 * song now playing).
 */
final class TrackInfo {
    /**
     * Because callers test for this instance by identity, a separately built all-zero TrackInfo
     * does not count as empty.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while a source is on air. */
    final int online;
    /**
     * The listener counts are kept as the status page reports them.
     */
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    /**
     * Private, so that it is read only through getDescription.
     */
    private final String description;

    TrackInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * The one instance that stands for "no status"; callers compare against it by identity.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    /** The stream's text, usually the song now playing; never null, may be empty. */
    String getDescription() {
        return description;
    }
}
