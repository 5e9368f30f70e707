/*
 * Static holder of the cache settings. load fills the three fields from resources and a Context,
 * and the getters only read them. Before load runs, isEnabled and isAutoDownload both return
 * false.
 */
package com.calmenix.zahirhabibullahapp;

import android.content.Context;

import java.io.File;

/**
 * The audio cache's settings. Their values are resources (res/values/cache_settings.xml), read
 * by load, which AudioCacheService calls when it is created; until then every setting is off.
 */
public class CacheSettings {

    private static boolean enabled;
    private static boolean autoDownload;
    private static String directory = "";

    /**
     * Reads the settings from the app's resources; the cache directory is "audio" in the app's
     * cache directory.
     */
    static void load(Context context) {
        enabled = context.getResources().getBoolean(R.bool.cache_enabled);
        autoDownload = context.getResources().getBoolean(R.bool.cache_auto_download);
        // getCacheDir is absolute, so the stored path is absolute too. The directory is only named
        // here, not created.
        directory = new File(context.getCacheDir(), "audio").getPath();
    }

    /** Whether audio files may be downloaded into the cache and deleted from it. */
    public static boolean isEnabled() {
        return enabled;
    }

    /** Whether queued items of a playlist are downloaded without being asked for. */
    public static boolean isAutoDownload() {
        return autoDownload;
    }

    /** The directory the cached audio files are kept in. */
    static String getDirectory() {
        return directory;
    }
}
