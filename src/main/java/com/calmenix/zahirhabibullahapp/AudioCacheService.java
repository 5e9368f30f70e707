/*
 * Keeps a cache map of downloaded audio items for one named cache file at a time, and drives
 * separate worker services (AudioCacheLoader, AudioCacheSaver, FileDownloader, AudioCacheUpdater)
 * by intents, reacting to their local broadcasts through four inner receivers. The current file
 * name and map are shared by every method, and maps are handed to the workers by file name through
 * a static registry. Guards such as loadingFileName, savingFileName and pendingDownloads stop
 * duplicate work. Each started download raises a counter and keeps the service in the foreground;
 * the DOWNLOADED, CANCELLED and ERROR handlers lower it, and at zero the map is saved if it
 * changed and the foreground notification is removed. onCreate must run first, since it creates
 * the broadcast manager, the notification channel and the receivers the rest relies on.
 */
package com.calmenix.zahirhabibullahapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheConnectionState {

    // Intent Actions
    public final static String START_SERVICE = "com.example.audiocache.AudioCache.action.START";
    /**
     * Saves the file named in EXTRA_FILENAME, or the current file when that extra is missing or
     * empty; the save is skipped when EXTRA_ONLY_IF_CHANGED is true and nothing changed since the
     * last completed save.
     */
    public static final String ACTION_SAVE_CACHE = "com.example.audiocache.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.example.audiocache.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM = "com.example.audiocache.AudioCache.action.SET_ITEM";

    /**
     * Reads EXTRA_FROM_URI plus optional overwrite, autoplay and autoplay PendingIntent extras,
     * and passes them all to download().
     */
    public static final String ACTION_DOWNLOAD = "com.example.audiocache.AudioCache.action.DOWNLOAD";
    /**
     * Removes the cached copy of the item keyed by EXTRA_FROM_URI through deleteCachedFile; the
     * intent carries no result back to the sender.
     */
    public static final String ACTION_DELETE = "com.example.audiocache.AudioCache.action.DELETE";

    // Intent Extras
    public static final String EXTRA_FILENAME = "com.example.audiocache.extra.FILENAME";
    /**
     * The source URI doubles as the item key in the cache map, in pendingDownloads and in every
     * item broadcast.
     */
    public static final String EXTRA_FROM_URI = "com.example.audiocache.extra.FROM_URI";
    /**
     * Local file path of a downloaded item, sent to the downloader and echoed in DOWNLOADING,
     * DOWNLOADED, DELETED and ALREADY_IN_CACHE broadcasts.
     */
    public static final String EXTRA_TO_PATH = "com.example.audiocache.extra.TO_PATH";

    /**
     * Private, so it is only read here; when true, ACTION_SAVE_CACHE saves only if
     * hasChangesSinceSave() holds.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.example.audiocache.extra.ONLY_IF_CHANGED";

    // Broadcasts
    public static final String BROADCAST_STATUS_CHANGE = "com.example.audiocache.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Every client broadcast below goes through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * only receivers in this process see them. Item broadcasts carry EXTRA_FROM_URI and
     * EXTRA_TO_PATH.
     */
    public static final String BROADCAST_DELETED = "com.example.audiocache.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADING = "com.example.audiocache.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.example.audiocache.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.example.audiocache.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * SAVED and LOADED carry the cache file name in EXTRA_FILENAME rather than an item URI.
     */
    public static final String BROADCAST_SAVED = "com.example.audiocache.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.example.audiocache.AudioCache.broadcast.LOADED";

    /**
     * ERROR always carries the FILE extra, a URI or an empty string, and carries
     * EXTRA_ERROR_MESSAGE only when a message is known; CANCELLED carries the cache file name of a
     * cancelled save or load.
     */
    public static final String BROADCAST_ERROR = "com.example.audiocache.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.example.audiocache.AudioCache.broadcast.CANCELLED";

    /**
     * Same key is read from downloader ERROR broadcasts and written into this service's own ERROR
     * broadcasts, so the message passes through unchanged.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.example.audiocache.extra.ERROR_MESSAGE";


    /**
     * SharedPreferences file that holds only the not-found flags written by markNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * A flag key is this prefix followed by the cache file name, so file "a.cache" is stored under
     * "notfound_a.cache".
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";

    /**
     * Used both for the channel created in onCreate and for the notification builder; on Android O
     * and later a notification on a missing channel is not shown.
     */
    static final String DOWNLOAD_CHANNEL_ID = "audio_cache";

    /**
     * Number of foreground notifications started by download() that have not yet ended. For
     * example, two downloads raise it to 2; the first DOWNLOADED lowers it to 1 and the service
     * stays in the foreground; the second lowers it to 0, which triggers saveIfChanged and
     * stopForeground. Values below zero are clamped back to 0.
     */
    private int activeDownloads;
    /**
     * Created lazily and set back to null whenever it becomes empty, so null means nothing is
     * pending; isPendingDownload copes with both states.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * One builder is reused for all download notifications, so each build keeps whatever an
     * earlier call set on it, such as the last setProgress values.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built on first use with the ongoing and only-alert-once flags, so repeated notify calls
     * under the same id update the shown notification quietly instead of alerting again.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), DOWNLOAD_CHANNEL_ID
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The counter is raised before startForeground. The same notification id is used by the
     * PROGRESS handler, so progress updates replace this foreground notification rather than
     * adding a second one.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Static, so a map registered under a file name outlives this service instance and can be
     * fetched by any code in the process through getCacheMap; a ConcurrentHashMap is created on
     * the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty name means no cache file has been chosen yet; setCurrentFile then merges the map
     * built so far into the first file chosen instead of saving it.
     */
    private String currentFileName = "";

    /**
     * File name whose load waits for a running save; each saver outcome starts its loader and
     * clears it, and startLoader also clears it when it starts that same name.
     */
    private String queuedFileName = "";
    /**
     * Name of the file whose load is in flight, so startLoader will not start it twice; reset to
     * "" by onCreate and by the loader outcomes for that name.
     */
    private String loadingFileName;
    /**
     * Name of the file whose save is in flight; startSaver refuses that name again, and saver
     * broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Both times are wall-clock milliseconds, and a save counts from when it started. For example,
     * a change at 1000 and a save started at 1100 give no pending changes once SAVED arrives; a
     * further change at 1150, while that save runs, makes hasChangesSinceSave true.
     */
    private long lastSaveTime;
    /**
     * Set when a save starts and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;

    // Cache settings
    static int getMaxCacheSize() { return 1024; }

    /**
     * Raised by every map status change and by each applied load, then compared with lastSaveTime
     * to decide whether a save is due.
     */
    private long lastChangeTime;
    /**
     * Handed to every map this service adopts, so a map's own deletions reach clients as DELETED,
     * or as ERROR with a formatted message when the delete failed.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDelete(String fromUri, String path, boolean success) {
            if (success)
                broadcastDeleted(fromUri, path);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Created at construction with the delete callback only; onCreate attaches the status
     * callback. onDestroy sets it to null, which is why the public accessors check for null.
     */
    private AudioCacheMap currentCacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);

    /**
     * Each status change records its time, so the next saveIfChanged writes it, and is sent to
     * clients as STATUS_CHANGE and to the optional listener.
     */
    private CacheStatusCallback statusCallback = new CacheStatusCallback() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(url, status);

            if (statusListener != null)
                statusListener.onStatusChanged(url, status);
        }
    };

    /**
     * Optional in-process listener, checked for null before each call.
     */
    private CacheStatusCallback statusListener;

    // Manage broadcast receivers of the service and clients.
    LocalBroadcastManager broadcastManager;
    /**
     * A non-null receiver means it is registered; onCreate registers only null ones and onDestroy
     * unregisters and clears each, so neither happens twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Both times start at 0, so this is false until the first status change or load is recorded.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called when the last active download ends and from onDestroy, so changes are written once
     * activity stops.
     */
    private void saveIfChanged() {
        if(hasChangesSinceSave()) {
            startSaver(currentFileName, currentCacheMap);
        }
    }

    /**
     * Saves regardless of changes; startSaver still drops empty names and a name already being
     * saved.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, currentCacheMap);
    }

    /**
     * Ignores null or empty names and the name already loading. For example, two ACTION_LOAD_CACHE
     * intents for "x" start one loader; the second is dropped until LOADED, CANCELLED or an error
     * for "x" resets loadingFileName. The loader intent carries only the name, so the map must be
     * in the registry for the loader to fill it.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length()>0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            loadingFileName = fileName;

            startService(intent);

            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * A null map removes the entry for that name; an empty or null name is ignored, and the
     * registry is not created in that case.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length()>0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map!=null)
                cacheMaps.put(fileName, map);
            else
                cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null when the name is empty, nothing has ever been registered, or no map is stored
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName){
        if (fileName != null && fileName.length()>0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * The saver gets only a file name in its intent, so the map is registered under that name
     * before the save starts.
     */
    private void saveCurrentCache() {
        registerCacheMap(currentFileName, currentCacheMap);
        saveFile(currentFileName);
    }

    /**
     * With no registered map, the current map when merge is set, else a fresh one, is registered
     * before the loader starts, so getCacheMap(fileName) returns it during the load. A registered
     * map is reused, its callbacks are rebound to this service, and it absorbs the current map
     * only when merge is set.
     */
    private void switchToFile(String fileName, boolean merge) {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // With merge set, the map built while no file was chosen is kept and becomes this
            // file's map; otherwise a fresh map starts for the file.
            if (!merge || currentCacheMap == null)
                currentCacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
            // The callback is attached before registration, so status changes made while the load
            // runs are recorded and broadcast.
            currentCacheMap.statusCallback = statusCallback;
            registerCacheMap(fileName, currentCacheMap);
            startLoader(fileName);
        }
        else {
            // A map registered earlier may still point at callbacks of a destroyed instance, so
            // they are rebound to this one.
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;
            if (merge && currentCacheMap != null && map != currentCacheMap) {
                map.mergeFrom(currentCacheMap);
            }
            currentCacheMap = map;
        }
        // Set in both branches, so a later LOADED for this name matches currentFileName and is
        // applied.
        currentFileName = fileName;
    }

    /**
     * Example traces: with the current name empty, choosing "a" merges the existing map into "a";
     * with "a" current, choosing "b" saves "a" and then switches to a fresh or registered map for
     * "b"; choosing "a" again does nothing. With no current map, as after onDestroy, it switches
     * without saving. An empty name is ignored.
     */
    public void setCurrentFile(String fileName){
        if (fileName.length()>0) {
            if (currentCacheMap != null ) {
                if (fileName.equals(currentFileName))
                    return;
                else if ( currentFileName == null || currentFileName.length()<=0 ) {
                    switchToFile(fileName, true);
                    return;
                }
                saveCurrentCache();
            }
            switchToFile(fileName, false);
        }
    }

    /**
     * The flag persists across restarts; apply() writes asynchronously, so the flag is readable in
     * memory at once but may reach disk later.
     */
    private  static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length()>0) {
            SharedPreferences settings = context.getSharedPreferences(AudioCacheService.PREFS_NAME, Context.MODE_PRIVATE);
            if (settings!=null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor!=null) {
                    editor.putBoolean(NOT_FOUND_PREFIX +fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for empty names and for names never flagged.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length()>0) {
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (settings!=null) {
                return settings.getBoolean(NOT_FOUND_PREFIX +fileName, false);
            }
        }
        return false;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set;
     * AudioCacheLoaderReceiver then merges it with the current map and deletes the file. Names
     * already flagged not found and the current file are skipped, so each old file is tried until
     * it is merged or reported missing.
     */
    public void startMergeAndDelete(String key) {
        if (key.length()>0 && !isMarkedNotFound(this, key) && !key.equals(currentFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, key);
            loadIntent.putExtra("com.example.audiocache.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * Refuses a null map, an empty name or the name already being saved.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later,
     * which requires the started service to call startForeground soon after it starts.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length()>0 && cacheMap != null && ! fileName.equals(savingFileName)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);

            registerCacheMap(fileName, cacheMap);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind instead of onBind when a client binds
        // again after all had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All client broadcasts and receiver registrations go through this manager, so it must be
        // set before anything else here runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Settings are loaded here because download() and deleteCachedFile() check
        // CacheSettings.isEnabled().
        CacheSettings.load(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; earlier versions use the builder's
        // channel id as-is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(DOWNLOAD_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance with no badge, lights, vibration or lock-screen display keeps the
            // download notification silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared AudioCacheMap.EMPTY_MAP is replaced by a fresh map before the
        // status callback is attached, so the callback is never set on EMPTY_MAP.
        if (currentCacheMap == null || currentCacheMap == AudioCacheMap.EMPTY_MAP) {
            currentCacheMap = new AudioCacheMap(getMaxCacheSize(), deleteCallback);
        }

        currentCacheMap.statusCallback = statusCallback;

        // Receives the downloader's start, progress, finish, cancel and error broadcasts; the
        // handlers match by action string.
        if (downloaderReceiver==null) {
            IntentFilter filter =
                    new IntentFilter("com.example.audiocache.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audiocache.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audiocache.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audiocache.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audiocache.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(
                    downloaderReceiver, filter);
        }

        if (saverReceiver==null) {
            IntentFilter filter =
                    new IntentFilter("com.example.audiocache.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audiocache.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audiocache.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(
                    saverReceiver, filter);
            // A stale save name would block startSaver for that file, so the guard starts empty.
            savingFileName = "";
        }

        if (loaderReceiver==null) {
            IntentFilter filter =
                    new IntentFilter("com.example.audiocache.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audiocache.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audiocache.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audiocache.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(
                    loaderReceiver,filter);
            // Likewise, a stale load name would make startLoader drop a load of that file.
            loadingFileName = "";
        }

        // Receives results of forwarding a finished download into another cache file's map.
        if (updaterReceiver==null) {
            IntentFilter filter =
                    new IntentFilter("com.example.audiocache.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audiocache.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audiocache.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(
                    updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action; every branch returns START_NOT_STICKY.
        final String action = intent.getAction();

        if (action.equals(START_SERVICE)) {

        }
        else if (action.equals(ACTION_SAVE_CACHE) ) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // If both the extra and the current name are empty, the name stays empty and
            // startSaver ignores it.
            if ((fileName==null || fileName.length()==0) && currentFileName!= null && currentFileName.length()>0) {
                fileName = currentFileName;
            }
            final boolean onlyIfChanged =
                    intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Example: with onlyIfChanged true, lastChangeTime 500 and lastSaveTime 800, no save
            // starts; with lastChangeTime 900 the file is saved.
            if (! onlyIfChanged || hasChangesSinceSave()) {
                saveFile(fileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName==null || fileName.length()==0) && currentFileName!= null && currentFileName.length()>0) {
                fileName = currentFileName;
            }
            // The same fallback to the current file applies, and startLoader drops empty names and
            // loads already running.
            startLoader(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM)) {

        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite =
                    intent.getBooleanExtra("com.example.audiocache.extra.OVERWRITE", false);
            final boolean autoplay =
                    intent.getBooleanExtra("com.example.audiocache.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.example.audiocache.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY means the platform does not restart the service with a null intent
        // after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no worker result reaches this instance after this
        // point.
        if (downloaderReceiver!=null) {
            broadcastManager.unregisterReceiver(
                    downloaderReceiver);
            downloaderReceiver=null;
        }

        if (saverReceiver!=null) {
            broadcastManager.unregisterReceiver(
                    saverReceiver);
            saverReceiver=null;
            // Clearing the save guard here lets saveIfChanged below start the final save even if
            // an earlier save was still marked as running.
            savingFileName = "";
        }
        if (loaderReceiver!=null) {
            broadcastManager.unregisterReceiver(
                    loaderReceiver);
            loaderReceiver=null;
            loadingFileName = "";
        }
        if (updaterReceiver!=null) {
            broadcastManager.unregisterReceiver(
                    updaterReceiver);
            updaterReceiver=null;
        }

        saveIfChanged();

        // The map may stay in the static registry after the service is gone, so its callbacks are
        // detached to stop it calling into this instance.
        if (currentCacheMap != null) {
            currentCacheMap.statusCallback = null;
            currentCacheMap.deleteCallback = null;
        }
        currentCacheMap = null;

        super.onDestroy();
    }

    /**
     * Downloader events are handled only when they come from the current cache file or name a URI
     * known to the current map; a CANCELLED or ERROR of a pending URI is still counted off.
     * isCurrentFile compares the file name that download() attached.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The handlers below are separate if statements, each compared with the same action,
            // so at most one runs per broadcast.
            final String action = intent.getAction();
            final String fileName =
                    intent.getStringExtra("com.example.audiocache.extra.AUDIO_CACHE_FILENAME");
            // download() and cancelDownload() attach the cache file name that was current when the
            // request was made; a mismatch means the current file has changed since.
            final boolean isCurrentFile = (fileName != null && fileName.equals(currentFileName));
            String fromUri;

            if ("com.example.audiocache.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Only URIs of the current file or already in the current map are marked
                // DOWNLOADING, added to pendingDownloads and reported to clients.
                if (fromUri!=null && fromUri.length()>0 && (isCurrentFile || currentCacheMap.hasItem(fromUri)) ) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    trackPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            // On success the item is flagged, marked DOWNLOADED, autoplayed if requested, removed
            // from pending, and reported; the active count drops if the download was counted.
            if ("com.example.audiocache.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri==null || fromUri.length()==0) {
                    return;
                }
                if (!isCurrentFile && !currentCacheMap.hasItem(fromUri)) {
                    // not present
                }
                else {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Sets the item's flag to true; deleteCachedFile sets it back to false.
                    currentCacheMap.setFlag(fromUri, true);
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    final boolean autoplay =
                            intent.getBooleanExtra("com.example.audiocache.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.example.audiocache.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            // A cancelled PendingIntent only skips autoplay; the rest of the
                            // handling still runs.
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the URI is removed from pendingDownloads, since removal would
                    // make isPendingDownload false.
                    boolean hasActiveDownload = isCurrentFile || isPendingDownload(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, path);
                    // Example: one counted download gives activeDownloads 1; this DOWNLOADED takes
                    // it to 0, so the map is saved if changed and the foreground notification is
                    // removed.
                    if (hasActiveDownload) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // This runs whether or not the block above did. When the download was requested
                // under another cache file, that file's map is updated by AudioCacheUpdater, whose
                // SAVED broadcast ends the download in AudioCacheUpdaterReceiver.
                if (!isCurrentFile) {

                    final String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // All three values are required, since the updater needs the file, key and
                    // path to change the right entry.
                    if (fileName != null && !fileName.isEmpty() && fromUri!=null && !fromUri.isEmpty() && path!=null && !path.isEmpty()) {
                        Intent setDownloadedIntent = new Intent("com.example.audiocache.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        // Add all download parameters to intent.
                        setDownloadedIntent.putExtras(intent.getExtras());
                        // Put cache file name, key and path to be updated in that cache map.
                        setDownloadedIntent.putExtra("com.example.audiocache.extra.AUDIO_CACHE_FILENAME", fileName);
                        setDownloadedIntent.putExtra("com.example.audiocache.extra.KEY", fromUri);
                        setDownloadedIntent.putExtra("com.example.audiocache.extra.PATH", path);
                        // Start the service to update the other cache map.
                        ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                    }
                }
            }
            // Updates the shared download notification with the downloaded file's name and byte
            // counts.
            if ("com.example.audiocache.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri==null || fromUri.length()==0) {
                    return;
                }
                if (!isCurrentFile && !currentCacheMap.hasItem(fromUri)) {
                    // fromUri not present
                }
                else {
                    // The shown name is the text after the last '/' or, failing that, the last
                    // '\'; "/data/audio/song.mp3" gives "song.mp3", and a path without separators
                    // is shown whole.
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    long progress = intent.getLongExtra("com.example.audiocache.extra.PROGRESS_BYTES",0);
                    long total = intent.getLongExtra("com.example.audiocache.extra.TOTAL_BYTES", 0);
                    String info = "";
                    if (path!=null) {
                        int index = path.lastIndexOf('/');
                        if (index < 0) index = path.lastIndexOf('\\');
                        if (index>=0)
                            info = path.substring(index+1);
                        else info = path;
                    }
                    // The byte counts are cast to int for setProgress, so counts above
                    // Integer.MAX_VALUE do not keep their value.
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(info)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the foreground notification's id, so the foreground notification itself
                    // shows the progress.
                    notificationManager.notify(
                            R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED when it belongs here, then ends the download in the count
            // the same way as DOWNLOADED.
            if ("com.example.audiocache.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri==null || fromUri.length()==0) {
                    return;
                }
                if (!isCurrentFile && !currentCacheMap.hasItem(fromUri)) {
                    // fromUri not present
                }
                else {
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
                // Only downloads of the current file or still pending are counted off, so a stray
                // broadcast cannot lower the count.
                if (isCurrentFile || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // Marks the item ERROR and reports it to clients, then counts the download off under
            // the same rule as CANCELLED.
            if ("com.example.audiocache.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri==null || fromUri.length()==0) {
                    return;
                }
                if (!isCurrentFile && !currentCacheMap.hasItem(fromUri)) {
                    // fromUri not present
                }
                else {
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    // A downloader message goes out with the URI in the FILE extra; without one,
                    // broadcastError sends an empty FILE.
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (error!=null && error.length()>0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
                        errorIntent.putExtra("com.example.audiocache.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else broadcastError();
                }
                // Same counting rule as for CANCELLED: only the current file's downloads or
                // pending URIs lower the count.
                if (isCurrentFile || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Saver outcomes are accepted only for the name in savingFileName. Each outcome clears that
     * guard and starts the queued load, if any, so a file switch waits for the save before it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audiocache.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName =
                        intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName==null || !fileName.equals(savingFileName)) {
                    return;
                }
                // The save time is when the save started, so a change made while it ran is saved
                // by the next saveIfChanged.
                lastSaveTime = saveStartTime;
                broadcastSaved(fileName);
                savingFileName = "";
                if (queuedFileName !=null && queuedFileName.length()>0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }
            // A cancelled save leaves lastSaveTime unchanged, so the same changes stay due for the
            // next saveIfChanged.
            if ("com.example.audiocache.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName =
                        intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName==null || !fileName.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                savingFileName = "";
                if (queuedFileName !=null && queuedFileName.length()>0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }
            // Same as a cancelled save: lastSaveTime is left alone, so the changes are not treated
            // as saved.
            if ("com.example.audiocache.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName =
                        intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName==null || !fileName.equals(savingFileName)) {
                    return;
                }
                broadcastError();
                savingFileName = "";
                if (queuedFileName !=null && queuedFileName.length()>0) {
                    startLoader(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Handles both ordinary loads of the current file and MERGE_AND_DELETE loads started by
     * startMergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audiocache.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName =
                        intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // An unnamed result cannot be matched to any load, so it is dropped.
                if (fileName == null || fileName.length()==0) {
                    return;
                }

                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.audiocache.extra.MERGE_AND_DELETE", false);
                // A merge result for the current file is ignored, and in either case this branch
                // returns without touching loadingFileName.
                if (mergeAndDelete) {
                    if (!fileName.equals(currentFileName)) {

                        boolean removeFile = false;
                        // Merge the current map into the loaded one, then delete the loaded file.
                        AudioCacheMap map = getCacheMap(fileName);
                        // With no map registered under the loaded name nothing changes, so the
                        // file is neither deleted nor flagged.
                        if (map != null) {
                            map.deleteCallback = deleteCallback;
                            map.statusCallback = statusCallback;
                            if (map != currentCacheMap && currentCacheMap != null) {
                                map.mergeFrom(currentCacheMap);
                            }
                            // The loaded map, now holding the merged items, becomes the current
                            // map.
                            currentCacheMap = map;
                            // Registered under the current name so the next save writes the merged
                            // items into the current file.
                            registerCacheMap(currentFileName, currentCacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where cache files are kept.
                            final File file = getFileStreamPath(fileName);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                (new FileDeleteTask(new FileDeleteTask.FileDeleteResultListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // The result is not reported.
                                    }
                                })).execute(path);
                            }
                            // Set whenever a map was found, even when no file existed to delete,
                            // so the cleanup below still runs.
                            removeFile = true;
                        }
                        if (removeFile) {
                            // Flagged so startMergeAndDelete never asks for this file again, and
                            // its map leaves the registry.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName!=null && fileName.length()>0 && cacheMaps!=null)
                                cacheMaps.remove(fileName);
                            // Recording a change makes the next saveIfChanged write the merged
                            // items.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    return;
                }

                // A load is applied only if its file is still current; a result for a file
                // switched away from is not applied.
                if (fileName.equals(currentFileName)) {
                    // With a registered map this rebinds its callbacks and calls mergeFrom when it
                    // differs from the current map; without one it registers the current map and
                    // asks for the load again.
                    switchToFile(fileName, true);
                    if (fileName.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.example.audiocache.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName =
                        intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName==null || !fileName.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(fileName);
                loadingFileName = "";
            }
            else if ("com.example.audiocache.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName =
                        intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.audiocache.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // mark the file to be not merged
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName==null || !fileName.equals(loadingFileName)) {
                        return;
                    }
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.example.audiocache.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName =
                        intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                final boolean mergeAndDelete =
                        intent.getBooleanExtra("com.example.audiocache.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // do nothing..
                } else {
                    if (fileName==null || !fileName.equals(loadingFileName)) {
                        return;
                    }
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Mirrors the downloader's end-of-download handling for downloads forwarded to another cache
     * file, reading the URI from the KEY extra. Only URIs still pending are counted off, since
     * these broadcasts never concern the current file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audiocache.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.example.audiocache.extra.KEY");
                if (fromUri==null || fromUri.length()==0) {
                    return;
                }
                String path = intent.getStringExtra("com.example.audiocache.extra.PATH");
                final boolean autoplay =
                        intent.getBooleanExtra("com.example.audiocache.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.example.audiocache.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Checked before removal for the same reason as in FileDownloaderReceiver.
                boolean hasActiveDownload = isPendingDownload(fromUri);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if(pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                broadcastDownloaded(fromUri, path);
                if (hasActiveDownload) {
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged(); // check for changes
                        stopForeground(true);
                    }
                }
                return;
            }
            // A cancelled update ends the download in the count without any client broadcast.
            if ("com.example.audiocache.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.example.audiocache.extra.KEY");
                if (fromUri==null || fromUri.length()==0) {
                    return;
                }
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged(); // check for changes
                        stopForeground(true);
                    }
                }
                return;
            }
            // A failed update ends the download in the count without any client broadcast.
            if ("com.example.audiocache.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra("com.example.audiocache.extra.KEY");
                if (fromUri==null || fromUri.length()==0) {
                    return;
                }
                if (isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged(); // check for changes
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * ArraySet ignores duplicates, so tracking the same URI twice keeps a single entry.
     */
    private void trackPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }


    /**
     * Plain download: no overwrite, no autoplay.
     */
    public boolean enqueueDownload(String fromUri) {
       return download(fromUri, false, false, null);
    }

    /**
     * A URI already pending returns true without adding to the count. Otherwise the foreground
     * notification is shown and counted only when a download is started.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returning early keeps a second request for a pending URI from raising activeDownloads
        // again.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        if (currentCacheMap != null && fromUri != null && fromUri.length()>0 ) {
            // A ready item whose file still exists is reported as already cached and marked READY;
            // if the file is gone, the URI is downloaded again.
            if (!overwrite && currentCacheMap.isReady(fromUri)) {
                String path = currentCacheMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    currentCacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }

            // The enabled check comes after the cache check, so cached items are still reported
            // while caching is off.
            if (!CacheSettings.isEnabled()) return false;

            currentCacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

            // mkdirs creates any missing directories and leaves existing ones as they are.
            String cacheDirPath = currentCacheMap.getDirectory();
            File cacheDir = new File(cacheDirPath);
            cacheDir.mkdirs();

            // The new path is stored in the map before the request is built, and the request reads
            // it back from the map.
            String savePath = currentCacheMap.createDownloadPath(fromUri);
            currentCacheMap.setFilePath(fromUri, savePath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, currentCacheMap.getFilePath(fromUri));
            intent.putExtra("com.example.audiocache.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.audiocache.extra.AUTOPLAY", autoplay);
            // The current file name lets FileDownloaderReceiver tell whether the result belongs to
            // the file that is current when it arrives.
            intent.putExtra("com.example.audiocache.extra.AUDIO_CACHE_FILENAME", currentFileName);

            intent.putExtra("com.example.audiocache.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.example.audiocache.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.example.audiocache.extra.OVERWRITE", false);
            // Responses typed text/html are listed as unacceptable in the request.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.audiocache.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            final Notification notification =
                    getDownloadNotificationBuilder()
                            .setContentText("")
                            .build();
            // The notification is shown and counted before the downloader starts, so a quick
            // result cannot lower the count first.
            showForegroundNotification(notification);
            startService(intent);

            trackPendingDownload(fromUri);
            return true;
        }

        // False when there is no map or the URI is null or empty.
        return false;
    }

    /**
     * The item setters and getters below forward to the current map and do nothing, or return an
     * empty default, when no map exists.
     */
    public void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCacheMap!=null) {
            this.currentCacheMap.setStatus(fromUri, status);
        }
    }

    public void setItemProgress(String fromUri, int progress) {
        if (currentCacheMap!=null) {
            this.currentCacheMap.setProgress(fromUri, progress);
        }
    }

    public void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
        if (currentCacheMap!=null) {
            this.currentCacheMap.setProgressStatus(fromUri, progress, status);
        }
    }

    /**
     * Sends a cancel only for items QUEUED or DOWNLOADING; the outcome arrives later as the
     * downloader's CANCELLED broadcast.
     */
    public void cancelDownload(String fromUri) {
        if (currentCacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentCacheMap.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.example.audiocache.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra("com.example.audiocache.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.audiocache.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty URI, caching disabled or an item not ready; otherwise
     * true, even when the file is already gone or its deletion fails later.
     */
    public boolean deleteCachedFile(final String fromUri) {
        if (currentCacheMap == null || fromUri == null || fromUri.length()==0 || !(CacheSettings.isEnabled()) || !currentCacheMap.isReady(fromUri)) {
            return false;
        }
        final String path = currentCacheMap.getFilePath(fromUri);
        // The map is captured so the delete result updates the map the item came from, even if the
        // current map changes before the task finishes.
        final AudioCacheMap map = currentCacheMap;
        if (path!=null && path.length()>0) {
            final File file = new File(path);
            if (file.exists()) {
                (new FileDeleteTask(new FileDeleteTask.FileDeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // After a delete the flag is cleared and the item set to READY, the
                            // same end state as the branch for a file that no longer exists.
                            map.setFlag(fromUri, false);
                            map.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        }
                        else
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                })).execute(path);
            }
            else {
                // With the file already gone, only the map is updated and no DELETED broadcast is
                // sent.
                currentCacheMap.setFlag(fromUri, false);
                currentCacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        // remove or not, the cached version cannot be used, so return true.
        return true;
    }

    /**
     * Returns CacheItem.empty() rather than null when no map exists.
     */
    public CacheItem getCacheItem(String fromUri) {
        if (currentCacheMap!=null) {
            return currentCacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean hasCacheItem(String fromUri) {
        if (currentCacheMap!=null) {
            return currentCacheMap.hasItem(fromUri);
        }
        return false;
    }

    public boolean isCacheItemReady(String fromUri) {
        if (currentCacheMap!=null) {
            return currentCacheMap.isReady(fromUri);
        }
        return false;
    }

    /**
     * An empty string, never null, is returned when no map exists.
     */
    public String getCacheFilePath(String fromUri) {
        if (currentCacheMap!=null) {
            return currentCacheMap.getFilePath(fromUri);
        }
        return "";
    }

    public String getCacheFileName(String fromUri) {
        if (currentCacheMap!=null) {
            return currentCacheMap.getFileName(fromUri);
        }
        return "";
    }

    public String getCacheDirectory() {
        if (currentCacheMap!=null) {
            return currentCacheMap.getDirectory();
        }
        return "";
    }

    public void setItemFlag(String fromUri, boolean flag) {
        if (currentCacheMap!=null)
            currentCacheMap.setFlag(fromUri, flag);
    }

    /**
     * The status goes out as its enum name, so receivers get a string such as "DOWNLOADED".
     */
    private void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.STATUS", status.name());
        intent.putExtra("com.example.audiocache.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String path) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the item URI in FILE together with a readable message.
     */
    void broadcastErrorMessage(String fromUri, String error) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        intent.putExtra("com.example.audiocache.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when no message or item is known, so FILE is empty and no message extra is added.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audiocache.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
}
