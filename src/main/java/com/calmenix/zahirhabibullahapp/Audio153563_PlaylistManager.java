/*
 * Handles playlist work on the IntentService worker thread for four actions: LOAD reads a named
 * file through a PlaylistLoader and checks its age, EXPAND rebuilds the current playlist from four
 * string-array resources with a PlaylistExpander, SAVE writes the current playlist, and CANCEL
 * takes effect early in onStartCommand. Each step records a PlaylistStatus both in the volatile
 * field and in a private SharedPreferences file, so the static is* helpers can read progress
 * without a service instance. The static currentPlaylist carries a loaded or expanded result into
 * later EXPAND and SAVE requests. Results go out as local broadcasts whose extras carry the
 * filename, playlist id or status name.
 */
package com.calmenix.zahirhabibullahapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio153563_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError reads it for its
     * STATUS extra, so setStatus must run before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these
     * cancelled while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request in onStartCommand and checked after loading and before
     * expanding.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives one service instance; it is set after a successful LOAD or EXPAND or
     * through setCurrentPlaylist, and is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    public Audio153563_PlaylistManager() {
        super("Audio153563_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no limit because its
     * staleness test runs only when maxAgeMillis is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.audioapp.Audio153563.PlaylistManager.action.LOAD", null, context, Audio153563_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist or null after recording why: ERROR_LOADING on loader failure or
     * IOException, NOT_FOUND on a missing file, STALE when too old, FRESH on success; a cancelled
     * load returns null with the status left for onHandleIntent to set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before the read, so the age is measured from when loading began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.isCancelled() || loader.isFailed()) {
                if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give age
            // 90000000, above the limit, so STALE; a timestamp later than now makes age negative
            // and is also STALE.
            long age = now - loader.timestamp;
            if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted value, so it reflects the latest setStatus of any instance; UNKNOWN if
     * nothing is stored, while a stored name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.example.audioapp.Audio153563.PlaylistManager", MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS")) {
            String name = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getPrefix() {
        return "com.example.audioapp.Audio153563.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the playlist is wrapped in a fresh loader and written, ending in SAVED
     * or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing it in the loader field lets a CANCEL in onStartCommand mark it cancelled, though
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.Audio153563.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after sees the new value; a null
     * preferences object or editor skips the write without error.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences("com.example.audioapp.Audio153563.PlaylistManager", MODE_PRIVATE);
        if(settings == null) return;
        SharedPreferences.Editor editor = settings.edit();
        if(editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.Audio153563.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
        if(filename != null) {
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
        }
        if(playlistId != null) {
            intent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These compare only the persisted status, so a LOADING or EXPANDING entry stays until the
     * next setStatus call replaces it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled when the service is destroyed, except
        // while saving, so a write in progress is not cut short.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs one intent at a time on the worker thread; each branch sets its starting status first
     * so the static helpers report progress while it runs.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.example.audioapp.Audio153563.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename ends with ERROR_LOADING and an error broadcast, which
                // carries no FILENAME extra when the name is null.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked even after a successful load, so a CANCEL that arrived during the read
                // overrides FRESH with CANCELLED_LOADING and no playlist is broadcast.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null) {
                    if(playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.audioapp.Audio153563.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                // stale, not found or failed to load
                Intent broadcast = new Intent();
                // Unlike the error broadcast, this one always carries the filename, and its STATUS
                // extra is the reason loadPlaylist recorded.
                broadcast.setAction("com.example.audioapp.Audio153563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } else if("com.example.audioapp.Audio153563.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Snapshot of the shared playlist, so the rest of this branch works on one object
                // even if currentPlaylist is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean save = false;
                String playlistId = null;
                if(playlist != null) {
                    playlistId = playlist.id;
                    filesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so save can still be true; savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if(!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    if(playlist != null) {
                        Resources resources = this.getResources();
                        if(resources != null) {
                            // The expander copies id, title, author, description and image URL
                            // from the current playlist and builds its tracks from the four string
                            // arrays named by the intent's resource ids.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand returns, so a CANCEL during expansion discards the result
                // even if one was built.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // On success the order is: EXPANDED status, AudioService notified, currentPlaylist
                // replaced and broadcast, then the optional save, which moves the status on to
                // SAVED or ERROR_SAVING.
                if(expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if(expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.example.audioapp.Audio153563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if(save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else if("com.example.audioapp.Audio153563.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist reads currentPlaylist, so a SAVE while it is null ends in
                // ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME"));
                return;
            } else if("com.example.audioapp.Audio153563.PlaylistManager.action.CANCEL".equals(action)) {
                // The cancel work happens in onStartCommand; the queued CANCEL intent does nothing
                // here.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // the running loader or expander instead of waiting behind it.
        if(intent != null && "com.example.audioapp.Audio153563.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
