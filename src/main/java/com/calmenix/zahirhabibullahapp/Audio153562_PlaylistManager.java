/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) one
 * request at a time on the IntentService worker thread, and reports each outcome as a local
 * broadcast. Every step sets a PlaylistStatus that is kept both in the status field and in the
 * service's SharedPreferences, so the static getStatus and the is…ing helpers can read it from
 * other components. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come first. A CANCEL intent is
 * handled in onStartCommand on the main thread, where it flags the running loader or expander.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results as local broadcasts.
 */
public class Audio153562_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
     * is the value sent as the STATUS extra in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set once by a CANCEL intent and never cleared, so every request after it that this instance
     * handles also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
     * worker thread may be running it; savePlaylist also replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio153562_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super(Audio153562_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an intent that starts this service to load a Playlist.
     *
     * @param context Any Context for starting the service
     * @param file    The path to the file with playlist extension to load
     * @return Service start intent
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent("com.example.player.Audio153562.PlaylistManager.action.LOAD", null, context, Audio153562_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", file);
        // A max age of 0 turns off the staleness check in loadPlaylist, so intents built here
        // accept a file of any age; an intent without this extra gets onHandleIntent's one-day
        // default.
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on any failure or cancel, with the reason left in status, and the caller turns
     * that into the broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before load runs, so the time spent loading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A loader error sets ERROR_LOADING; a cancel returns null and leaves the status.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: with maxage 86400000 and a timestamp 90000000 ms before now, age exceeds
            // maxage and the result is STALE; a timestamp later than now gives a negative age and
            // is also STALE.
            long age = now - loader.timestamp;
            if ((maxage > 0) && ((age < 0) || (age > maxage))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist items = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores currentPlaylist and broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(items);
            return items;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the persisted status, so it reflects the last step of any instance; UNKNOWN if none
     * was stored yet. valueOf would throw on a string that is not a constant name, but setStatus
     * only ever stores names.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.example.player.Audio153562.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        // The action and broadcast names in this class start with this prefix; the extra keys use
        // a different one.
        return "com.example.player.Audio153562.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist items) {
        currentPlaylist = items;
    }

    private void savePlaylist(Playlist items, String filename) {
        // A null items, null filename or empty filename skips the save and falls through to
        // ERROR_SAVING.
        if ((items != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, which is why onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(items);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus state) {
        status = state;
        // Every status change is also persisted, so readers in other components see the same value
        // as the field.
        saveStatus("STATUS", state);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audio153562.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.example.player.Audio153562.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call right after this one sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistid) {
        Intent intent = new Intent();
        intent.setAction("com.example.player.Audio153562.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistid != null) {
            intent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistid);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress uses the same loader field, so the SAVING check keeps a save from
        // being marked cancelled when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Requests arrive one at a time in the order they were started, so an EXPAND or SAVE
            // queued after a LOAD sees the playlist that load stored.
            if ("com.example.player.Audio153562.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                long maxage = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist items = loadPlaylist(filename, maxage);
                    // A cancel can arrive while loadPlaylist runs; if either the flag or a
                    // cancelled loader or expander is seen, the result is dropped and reported as
                    // CANCELLED_LOADING, replacing the LOADING that a cancelled load leaves
                    // behind.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                            ((expander == null) || !expander.isCancelled())) {
                        if (items != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.example.player.Audio153562.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver that calls
                            // getCurrentPlaylist gets the new list.
                            currentPlaylist = items;
                            loadedIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", items.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.example.player.Audio153562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.example.player.Audio153562.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist stored by a previous LOAD, EXPAND or setCurrentPlaylist;
                // with none, it ends as ERROR_EXPANDING with no playlist id.
                Playlist items = currentPlaylist;
                Playlist expandedItems = null;
                String playlistid = null;
                final String filename;
                boolean savexpanded = false;

                if (items != null) {
                    playlistid = items.id;
                    Resources res = getResources();
                    // All four array resource ids must be supplied, because getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, such as the
                    // default 0.
                    int filescode = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlescode = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionscode = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int tracktypescode = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                    // Saving after expanding also needs the SAVE_AFTER_EXPANDING extra to be true;
                    // a missing filename still passes this test and then ends in savePlaylist as
                    // ERROR_SAVING.
                    savexpanded = (!"".equals(filename)) &&
                            intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, items.id);
                        return;
                    } else if (items != null) {
                        if (res != null) {
                            // The expander keeps the id and title of the current playlist and
                            // copies its source, author, category and description, so the expanded
                            // list shows the same details.
                            expander = new Playlist.PlaylistExpander(items.id, items.title);
                            String[] files = res.getStringArray(filescode);
                            String[] titles = res.getStringArray(titlescode);
                            String[] descriptions = res.getStringArray(descriptionscode);
                            String[] types = res.getStringArray(tracktypescode);
                            expander.source = items.source;
                            expander.author = items.author;
                            expander.category = items.category;
                            expander.description = items.description;
                            expandedItems = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                    // A cancel during expand wins over any result expand may have returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistid);
                    } else if (expandedItems != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedItems);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.example.player.Audio153562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the current playlist before the broadcast, so receivers and a
                        // later SAVE use the expanded list.
                        currentPlaylist = expandedItems;
                        expandedIntent.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", expandedItems.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        if (savexpanded) {
                            // Runs after the EXPANDED broadcast, so the status moves on to SAVING
                            // and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedItems, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistid);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.example.player.Audio153562.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the current playlist is when this request runs, not when it was
                // queued.
                final Playlist items = currentPlaylist;
                final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
                savePlaylist(items, filename);
            } else if ("com.example.player.Audio153562.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked here on the main thread, because onHandleIntent would only see CANCEL after the
        // running request had finished.
        if ((intent != null) && "com.example.player.Audio153562.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
