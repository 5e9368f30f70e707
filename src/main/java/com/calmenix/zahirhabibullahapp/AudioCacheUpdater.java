/*
 * An IntentService that records one finished download. It picks the cache map: the registered one,
 * else one read from the file, else a new empty one. It then sets the key's file path, flag and
 * DOWNLOADED state and writes the whole map back with AudioCacheSaver.save. A registered map is
 * changed in place, so its users see the update and its statusCallback fires.
 */
package com.calmenix.zahirhabibullahapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file's contents) and saves that file. It broadcasts SAVED or ERROR with
 * the request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "com.example.audiocache.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action is ignored and no broadcast is sent.
        if (!ACTION_SET_DOWNLOADED.equals(request.getAction()))
            return;
        String fileName = request.getStringExtra("com.example.audiocache.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.example.audiocache.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map read or created here is not registered, so only the file keeps the change.
                map = getFileStreamPath(fileName).exists()
                        ? AudioCacheLoader.load(this, fileName)
                        : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            }
            map.setFilePath(key, request.getStringExtra("com.example.audiocache.extra.PATH"));
            map.setFlag(key, true);
            // DOWNLOADED is set last, so a statusCallback already sees the path and the flag in
            // place.
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
        }
        catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        // putExtras copies all of the request's extras, so the receiver gets the file name, KEY
        // and PATH back.
        Intent intent = new Intent("com.example.audiocache.AudioCacheUpdater.broadcast." + result).putExtras(request);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
