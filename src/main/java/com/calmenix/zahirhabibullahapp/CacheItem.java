/*
 * A plain mutable record with public fields. A new item starts in state NONE with no file name,
 * flag false and progress 0.
 */
package com.calmenix.zahirhabibullahapp;

/**
 * One entry of an AudioCacheMap: the file a URI is cached in, its state and its flag.
 */
public class CacheItem {

    /**
     * The state of a cached item: its download (QUEUED to DOWNLOADED, CANCELLED or ERROR, READY
     * once its cached copy is settled) and its playback on the screens (PLAYING, STREAMING,
     * PAUSED, STOPPED). NONE is an item with nothing going on.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The name of the cached file inside the cache directory, or null before a download. */
    public String fileName;
    public CacheState state = CacheState.NONE;
    /** Set when the item's file is downloaded completely and kept in the cache. */
    public boolean flag;
    /** The download progress. */
    public int progress;

    /**
     * An item that stands for no entry.
     */
    public static CacheItem empty() {
        // Returns a new object on every call, so a caller can change it without affecting any
        // other empty item.
        return new CacheItem();
    }
}
