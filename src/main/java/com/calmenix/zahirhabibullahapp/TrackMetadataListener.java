package com.calmenix.zahirhabibullahapp;

/**
 * Called back on the main thread by {@link AssetInfoTask} and {@link PlaybackInfoTask} with the
 * tags they read; not called when the task was cancelled.
 */
interface TrackMetadataListener {
    /**
     * @param metadata the file's tags, or null when the file could not be read
     */
    void onMetadata(TrackMetadata metadata);
}
