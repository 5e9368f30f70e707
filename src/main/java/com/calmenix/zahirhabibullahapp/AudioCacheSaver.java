/*
 * An IntentService that writes the map registered in AudioCacheService for a file name back to
 * that private file as JSON, then reports the result by local broadcast. onStartCommand puts the
 * service in the foreground before each request is queued. buildNotification and save are shared
 * with AudioCacheUpdater, which does the same.
 */
package com.calmenix.zahirhabibullahapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the map that AudioCacheService has registered under FILENAME into that file in the app's
 * private files, and broadcasts SAVED or ERROR with FILENAME. A request carries no action; it is
 * started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a worker service in the foreground.
     */
    static Notification buildNotification(Context context) {
        // Built on AudioCacheService's download channel id; the channel itself is not created
        // here.
        return new NotificationCompat.Builder(context, AudioCacheService.DOWNLOAD_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     * Writes the map into the cache file fileName.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        String json = map.toJson();
        // MODE_PRIVATE replaces the file's previous contents rather than appending.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request before super queues the intent, so the service is in the
        // foreground before the worker thread takes the request.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String fileName = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR is the default, so a name with no registered map reports ERROR and writes nothing.
        String result = "ERROR";
        try {
            if (map != null) {
                save(this, fileName, map);
                result = "SAVED";
            }
        }
        catch (IOException | JSONException e) {
            // reported as ERROR
        }
        // Only the file name is echoed; unlike AudioCacheLoader's broadcast, no MERGE_AND_DELETE
        // flag is added.
        Intent intent = new Intent("com.example.audiocache.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
