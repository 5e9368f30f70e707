/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * to in-app receivers through local broadcasts. onHandleIntent chooses the LOAD, EXPAND or SAVE
 * path from the intent action. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static helpers can check progress without a reference to the service.
 * The last loaded or expanded playlist is kept in the static currentPlaylist, and EXPAND and SAVE
 * work from it. CANCEL is caught in onStartCommand on the main thread, where it sets flags that
 * the running worker checks once loading or expanding returns.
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

public class Audioplayer_1592695503_7140b4aa2a_PlaylistManager
        extends IntentService
{
    /**
     * Kept equal to the persisted "STATUS" value by setStatus; broadcastError and the not-loaded
     * broadcast read it to tell receivers which step ended the work.
     */
    private volatile PlaylistStatus status;
    /**
     * These three fields are volatile because onStartCommand and onDestroy write them on the main
     * thread while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static, so it lasts beyond this service instance; it is set after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1592695503_7140b4aa2a_PlaylistManager() {
        super("Audioplayer_1592695503_7140b4aa2a_PlaylistManager");
        // Only the field starts as UNKNOWN; the stored preference keeps its last value until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }


    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist takes to mean any age; without
     * this extra, onHandleIntent uses 86400000 ms, which is one day.
     */
    static Intent buildLoadIntent(Context paramContext, String paramString) {
        Intent localIntent = new Intent("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1592695503_7140b4aa2a_PlaylistManager.class);
        localIntent.putExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.FILENAME", paramString);
        localIntent.putExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return localIntent;
    }


    /**
     * Returns null when the file is stale, missing, failed or cancelled. For a cancel it leaves
     * the status unchanged, so the caller can set CANCELLED_LOADING. Example: start 10000 and
     * timestamp 4000 give an age of 6000. With a max of 5000 the result is STALE; with a max of 0
     * it is FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist localPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is taken before load, so any time spent reading counts toward the age. A
            // timestamp later than start gives a negative age, and that is rejected whenever the
            // max is positive.
            long start = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = start - loader.timestamp;
                // a non-positive max age accepts a playlist of any age
                if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                    localPlaylist = loader.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the new playlist here, before onHandleIntent
                    // sends its PLAYLIST_LOADED broadcast.
                    AudioService.onPlaylistLoaded(localPlaylist);
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException localFileNotFoundException) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
    }


    /**
     * Static so other components can query progress from the shared preferences file. It gives
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager", MODE_PRIVATE);
        if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
            localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return localPlaylistStatus;
    }


    /**
     * The same string as the preferences file name, plus a trailing dot.
     */
    public static String getPrefix() {
        return "com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager.";
    }


    static void setCurrentPlaylist(Playlist paramPlaylist) {
        currentPlaylist = paramPlaylist;
    }


    /**
     * A null playlist, a null filename or an empty filename skips the save and goes straight to
     * ERROR_SAVING plus an error broadcast. An IOException reaches the same path. The early return
     * keeps a successful save from falling into it.
     */
    private void savePlaylist(Playlist paramPlaylist, String paramString) {
        if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(paramPlaylist);
            try {
                loader.save(this, paramString);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(paramString);
                return;
            } catch (IOException localIOException) {
                localIOException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(paramString, null);
    }


    /**
     * Updates the in-memory and the persisted copy together, so readStatus matches the field.
     */
    private void setStatus(PlaylistStatus paramPlaylistStatus) {
        status = paramPlaylistStatus;
        saveStatus("STATUS", paramPlaylistStatus);
    }


    private void broadcastPlaylistSaved(String paramString) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.FILENAME", paramString);
        broadcastManager.sendBroadcast(localIntent);
    }


    /**
     * commit writes synchronously, so a readStatus call made right after it sees the new value.
     */
    private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus) {
        SharedPreferences localSharedPreferences = getSharedPreferences("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager", MODE_PRIVATE);
        if (localSharedPreferences != null) {
            SharedPreferences.Editor localEditor = localSharedPreferences.edit();
            if (localEditor != null) {
                localEditor.putString(paramString, paramPlaylistStatus.name());
                localEditor.commit();
            }
        }
    }


    /**
     * Carries the current status name so receivers know which step failed. A filename or id that
     * is null is left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Each of these helpers reads the persisted status once and compares it with the states it
     * names.
     */
    static boolean isExpanding(ContextWrapper paramContextWrapper) {
        return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
        PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
        return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader running a save is not cancelled here; a loader that is still loading or pending
        // is marked CANCELLED, and so is an active expander.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (
                (loader.isRunning()) || (loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (
                (expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent paramIntent) {
        // A null intent, or an unknown action, does nothing.
        if (paramIntent != null) {
            String action = paramIntent.getAction();
            if ("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true while this runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = paramIntent.getStringExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.FILENAME");
                long maxAgeMillisecs = paramIntent.getLongExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked only after loadPlaylist returns, so a playlist that
                // finished loading is thrown away if CANCEL came in meanwhile.
                if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so a receiver that calls getCurrentPlaylist gets
                    // the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                // Reached when loadPlaylist returned null without a cancel.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status (NOT_FOUND, STALE or ERROR_LOADING) tells receivers why nothing was
                // loaded.
                notLoadedIntent.putExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.STATUS", status.name());
                notLoadedIntent.putExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if ("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a later change to the static field does not swap the source
                // partway through.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String sourceId = source.id;
                    // These ids default to 0, so the intent must carry valid string-array ids;
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId = paramIntent.getIntExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = paramIntent.getIntExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = paramIntent.getIntExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = paramIntent.getIntExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = paramIntent.getStringExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A missing filename is null, and !"".equals(null) is true, so the save flag
                    // is still read. savePlaylist then rejects the null name with ERROR_SAVING.
                    // Only an empty string turns saving off.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = paramIntent.getBooleanExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A CANCEL handled before this point stops the work before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        Resources localResources = getResources();
                        if (localResources != null) {
                            // The expander gets the source's id and title, then copies its
                            // description, image, author and category.
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            String[] files = localResources.getStringArray(filesResId);
                            String[] titles = localResources.getStringArray(titlesResId);
                            String[] descriptions = localResources.getStringArray(descriptionsResId);
                            String[] trackTypes = localResources.getStringArray(trackTypesResId);
                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            expander.author = source.author;
                            expander.category = source.category;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel reported by the expander takes priority over any playlist it built.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which currentPlaylist also
                        // becomes.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast for the same reason as in the load path.
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // savePlaylist then sets SAVED or ERROR_SAVING, so the stored status ends
                        // at the save result, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                    return;
                }
                // With no current playlist, nothing can be expanded, so the error broadcast
                // carries no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when the input is valid; if it is not, it moves
                // on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.calmenix.zahirhabibullahapp.PlaylistManager.extra.FILENAME"));
                return;
            }
            // CANCEL still reaches this queue after onStartCommand has already acted on it.
            if ("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }


    @Override
    public int onStartCommand(Intent paramIntent, int flags, int startId) {
        // This runs on the main thread, so CANCEL takes effect while the worker is still busy
        // instead of waiting in the queue. stopSelf leads to onDestroy, which runs its own cancel
        // checks.
        if ((paramIntent != null) && ("com.calmenix.zahirhabibullahapp.Audioplayer_1592695503_7140b4aa2a.PlaylistManager.action.CANCEL".equals(paramIntent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The superclass puts every intent, CANCEL included, on the worker queue for
        // onHandleIntent.
        return super.onStartCommand(paramIntent, flags, startId);
    }
}
