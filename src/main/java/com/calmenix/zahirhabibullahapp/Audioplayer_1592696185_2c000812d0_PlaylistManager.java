/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request moves a status through LOADING,
 * EXPANDING or SAVING to a final value. setStatus keeps that status in a field and also writes it
 * to private SharedPreferences, so static helpers such as isLoadingOrExpanding can query it
 * without a service instance. A loaded or expanded playlist becomes the static current playlist,
 * which later expand and save requests read. Cancel requests are handled in onStartCommand on the
 * calling thread by flagging the active loader or expander, and onDestroy does the same for
 * unfinished work.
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

public class Audioplayer_1592696185_2c000812d0_PlaylistManager extends IntentService {
    public static final String
            ACTION_CANCEL = "com.calmenix.zahirhabibullahapp.Audioplayer_1592696185_2c000812d0.PlaylistManager.action.CANCEL",
            ACTION_LOAD = "com.calmenix.zahirhabibullahapp.Audioplayer_1592696185_2c000812d0.PlaylistManager.action.LOAD",
            ACTION_EXPAND = "com.calmenix.zahirhabibullahapp.Audioplayer_1592696185_2c000812d0.PlaylistManager.action.EXPAND",
            ACTION_SAVE = "com.calmenix.zahirhabibullahapp.Audioplayer_1592696185_2c000812d0.PlaylistManager.action.SAVE";
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category or LocalBroadcastManager will not match it.
     */
    public static final String
            BROADCAST_PLAYLIST_LOADED
            = "com.calmenix.zahirhabibullahapp.Audioplayer_1592696185_2c000812d0.PlaylistManager.broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "com.calmenix.zahirhabibullahapp.Audioplayer_1592696185_2c000812d0.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "com.calmenix.zahirhabibullahapp.Audioplayer_1592696185_2c000812d0.PlaylistManager.broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_NOT_LOADED
            = "com.calmenix.zahirhabibullahapp.Audioplayer_1592696185_2c000812d0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_ERROR = "com.calmenix.zahirhabibullahapp.Audioplayer_1592696185_2c000812d0.PlaylistManager.broadcast.ERROR";
    private static final String
            EXTRA_PREFIX =
            "com.calmenix.zahirhabibullahapp.PlaylistManager.extra.";
    /**
     * The four resource-id extras, SAVE_AFTER_EXPANDING and FILENAME drive EXPAND requests, and
     * MAX_AGE_MILLISECS drives LOAD requests. STATUS and PLAYLIST_ID are put only on outgoing
     * broadcasts.
     */
    public static final String
            EXTRA_FILESRES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLESRES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONSRES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACKTYPESRES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME",
            EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS",
            EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // The action prefix without its trailing dot
    private static final String
            PREFERENCES_NAME = getActionPrefix().substring(0,
            getActionPrefix().lastIndexOf('.')),
            PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance. It is written by setCurrentPlaylist and by
     * both success broadcasts, and read by EXPAND and SAVE requests.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing resets it, so once set it stays true for every later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * The broadcast helpers copy this field into EXTRA_STATUS, so it must already hold the outcome
     * before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and every save, so cancellation in onStartCommand and onDestroy
     * reaches whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;

    public Audioplayer_1592696185_2c000812d0_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1592696185_2c000812d0_PlaylistManager");
    }

    static Intent createLoadIntent(Context context
            , String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context
                , Audioplayer_1592696185_2c000812d0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts a file of any age. Without this extra, onHandleIntent would
        // fall back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file was read and passed the age check; otherwise it
     * returns null, with status recording why (FRESH, STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The clock is read before loading, so the time the load itself takes does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // A failed loader sets ERROR_LOADING, a cancelled one leaves the status at LOADING,
            // and both return null.
            if (!loader.isCancelled()
                    && (!loader.isFailed())) {
                // Example: with a limit of 86,400,000 ms, a timestamp one hour old gives an age of
                // 3,600,000 and is FRESH. A two-day-old file is STALE, and so is a timestamp in
                // the future, because its age is negative.
                long
                        age =
                        now - loader.timestamp;
                // A non-positive maximum age accepts the file regardless of its age
                if (maxAgeMillis <= 0
                        || age >= 0
                        && age <= maxAgeMillis) {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told first; the LOADED broadcast is sent afterwards by
                    // onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component holding a context. It returns
     * UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences
                prefs =
                contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a string that names no constant. The
            // stored values come from writeStatusPref, which writes enum names.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.calmenix.zahirhabibullahapp.Audioplayer_1592696185_2c000812d0.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus
                loadStatus =
                loadStatus(contextWrapper);
        return loadStatus == PlaylistStatus.LOADING
                || loadStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus
                status =
                loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field before persisting, and callers set the status before broadcasting because
     * the broadcast reads this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_STATUS, status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is skipped while saving, because savePlaylist reuses the loader field for the
        // write and marking it cancelled would target the save.
        if (status
                != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any checks, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String
                        filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra
                // is absent.
                final long
                        maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                24
                                        * 60
                                        * 60
                                        * 1000);
                // A null or empty filename fails immediately with ERROR_LOADING, and the error
                // broadcast carries that filename (possibly null).
                if (filename != null
                        && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // && binds tighter than ||, so this reads as: cancelled, or the loader is
                    // cancelled, or the expander is cancelled. Any of these reports
                    // CANCELLED_LOADING, even if a playlist was produced.
                    if (cancelled
                            || loader != null
                            && loader.isCancelled()
                            || expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING outcomes.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
                // midway through expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    String
                            playlistId =
                            playlist.id;
                    // All four ids must name string-array resources. getStringArray throws
                    // Resources.NotFoundException for an id of 0 or any unknown id.
                    final int
                            filesResId =
                            intent.getIntExtra(EXTRA_FILESRES_ID,
                                    0);
                    final int
                            titlesResId =
                            intent.getIntExtra(EXTRA_TITLESRES_ID,
                                    0);
                    final int
                            descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONSRES_ID,
                                    0);
                    final int
                            trackTypesResId =
                            intent
                                    .getIntExtra(
                                            EXTRA_TRACKTYPESRES_ID,
                                            0);
                    final String
                            filename =
                            intent
                                    .getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the follow-up save; savePlaylist separately
                    // rejects a null filename with ERROR_SAVING.
                    boolean
                            saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began ends the request here, before
                    // any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources
                                != null) {
                            String[] filenames = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            expander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                filenames =
                                        resources.getStringArray(filesResId);
                                titles =
                                        resources.getStringArray(titlesResId);
                                descriptions =
                                        resources.getStringArray(descriptionsResId);
                                trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander
                                        expander =
                                        this.expander;
                                // The expander gets the source playlist's metadata, settings,
                                // options and extras, so the expanded playlist keeps them.
                                expander.metadata = playlist.metadata;
                                expander.settings = playlist.settings;
                                expander.options = playlist.options;
                                expander.extras = playlist.extras;

                                expanded =
                                        expander.expand(filenames,
                                                titles, descriptions,
                                                trackTypes)
                                                .build();
                            }
                        }
                    }

                    // Cancellation takes priority over a result: even a completed expansion
                    // reports CANCELLED_EXPANDING once the expander is flagged.
                    if (expander != null
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        // The broadcast also makes the expanded playlist the current one, before
                        // the optional save below.
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            // The save moves the status on from EXPANDED to SAVING, then to SAVED
                            // or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist, there is nothing to expand; the error carries
                    // neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist, or a null or empty filename, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, which also runs onDestroy and its cancellation
                // checks.
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent treats ACTION_CANCEL as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a fresh loader so the same serializer that reads files
            // also writes them. Storing it in the loader field is why onDestroy checks for SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the shared failure path below, which handles invalid
                // arguments and write errors alike.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Sending this broadcast also makes the loaded playlist the current one that later
            // EXPAND and SAVE requests use.
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(localIntent);
        }
    }

    /**
     * EXTRA_STATUS gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent
                .putExtra(EXTRA_STATUS, status.name());
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String filename,
                                String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and playlist id are optional, so receivers should check for each extra;
        // STATUS is always present.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void writeStatusPref(String key, PlaylistStatus value) {
        SharedPreferences
                prefs =
                getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before setStatus
                // returns and static queries see it right away.
                editor.commit();
            }
        }
    }
}
