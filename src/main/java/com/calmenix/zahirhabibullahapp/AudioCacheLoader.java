/*
 * An IntentService that reads a cache file from private storage on its worker thread and parses it
 * into an AudioCacheMap sized by AudioCacheService.getMaxCacheSize. It registers the map under the
 * file's name. The outcome goes out as a local broadcast whose action ends in LOADED,
 * FILE_NOT_FOUND or ERROR, echoing the file name and the request's MERGE_AND_DELETE flag.
 * AudioCacheUpdater also calls load directly when no map is registered.
 */
package com.calmenix.zahirhabibullahapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a cache file (FILENAME, in the app's private files) into a new AudioCacheMap, registers it
 * with AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and MERGE_AND_DELETE. A request carries no action.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Only echoed back; this service does not act on it.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.audiocache.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the cache file fileName into a new map.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // The whole file is read into memory first, since JSONArray parses complete text.
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
        }
        // The new map has no delete callback, so evictions during readJson delete files
        // unannounced. For example, with a maximum of 2 and three items in the file, the first
        // item is dropped and its file deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        map.readJson(bytes.toString("UTF-8"));
        return map;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        // A missing file registers nothing, so any map registered earlier under this name stays.
        if (!getFileStreamPath(fileName).exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheService.registerCacheMap(fileName, load(this, fileName));
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        // The result word is part of the action, so each outcome needs its own filter.
        Intent intent = new Intent("com.example.audiocache.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, request.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
