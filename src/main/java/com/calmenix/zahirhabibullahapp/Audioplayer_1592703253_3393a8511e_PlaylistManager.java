/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by action
 * intents, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static helpers can report
 * progress to other components without a service instance. A loaded or expanded playlist goes into
 * the static currentPlaylist and is handed to AudioService. Expand and save both read
 * currentPlaylist, so a load or setCurrentPlaylist must come first. Cancel intents are intercepted
 * on the main thread and set flags that the worker checks after its blocking steps.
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

public class Audioplayer_1592703253_3393a8511e_PlaylistManager extends IntentService {
    /**
     * Names the SharedPreferences file that holds the persisted status; getPrefix derives its
     * result from the same string.
     */
    private static final String PREFS_NAME = "com.example.audioapp.Audioplayer_1592703253_3393a8511e.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read and
     * mark it on the main thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander builder;
    private static final String PACKAGE_NAME = "com.example.audioapp.Audioplayer_1592703253_3393a8511e.PlaylistManager";
    private static final String EXTRA_PACKAGE_NAME = "com.example.audioapp.PlaylistManager";
    // action names
    private static final String ACTION_LOAD = PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + ".action.CANCEL";

    private static final String BROADCAST_PACKAGE_NAME = "com.example.audioapp.Audioplayer_1592703253_3393a8511e.PlaylistManager.broadcast";
    // broadcast action names
    private static final String BROADCAST_ERROR = BROADCAST_PACKAGE_NAME + ".ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PACKAGE_NAME + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PACKAGE_NAME + ".PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PACKAGE_NAME + ".PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PACKAGE_NAME + ".PLAYLIST_SAVED";

    // extra keys
    private static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME +
            ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + ".extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME +
            ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME +
            ".extra.TRACK_TYPES_RES_ID";

    /**
     * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
     * copy its name into the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel intent and checked by the worker after loading and before
     * expanding.
     */
    private volatile boolean cancelled;

    public Audioplayer_1592703253_3393a8511e_PlaylistManager() {
        super("Audioplayer_1592703253_3393a8511e_PlaylistManager");
    }

    /**
     * The zero max age disables the age check in loadPlaylist; a load intent without this extra
     * falls back to a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1592703253_3393a8511e_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // never regard playlists as stale
        return loadIntent;
    }

    /**
     * Returns a playlist only when the loader succeeded and its timestamp passes the age check;
     * otherwise it returns null and leaves the reason in status. For example, with maxAge
     * 86,400,000 and a timestamp two hours old, the age is 7,200,000, so the result is FRESH. A
     * timestamp in the future gives a negative age and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        final long now = System.currentTimeMillis();
        Playlist playlist = null;
        // A fresh loader per call, kept in the field so a cancel or onDestroy can mark it while
        // load runs.
        this.store = new Playlist.PlaylistLoader();
        try {
            this.store.load(this, filename);
            // If the loader reports cancelled or failed, nothing is read; a failed loader
            // sets ERROR_LOADING.
            if (!this.store.isCancelled() && !this.store.isFailed()) {
                final long lastLoadedAge = now - this.store.timestamp;
                // The && binds tighter than ||, so a non-positive max age accepts any timestamp,
                // including one in the future.
                if (maxAgeMilliseconds <= 0 || lastLoadedAge >= 0 &&
                        lastLoadedAge <= maxAgeMilliseconds) {
                    playlist = this.store.toPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent broadcasts, so it already holds
                    // the playlist when receivers react.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            } else if (this.store.isFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnf) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status from any context, so it works while the service is not running.
     * It returns UNKNOWN when nothing was ever written. Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(
                    prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPrefix() {
        return PREFS_NAME + '.';
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty arguments report ERROR_SAVING without creating a loader. The filename is
     * passed to broadcastError as is, so a null one is left out of the extras.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        // While status is SAVING, onDestroy leaves the store alone, so an in-progress write is not
        // marked cancelled.
        this.setStatus(PlaylistStatus.SAVING);
        this.store = new Playlist.PlaylistLoader(playlist);
        try {
            this.store.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before the preferences write, so a broadcast that follows reads the
     * same value that readStatus will return.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus(PREFS_KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs =
                this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the reason from the status extra; the filename and playlist id extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks and isLoadingOrExpanding and isSavingOrExpanding below read the persisted
     * value, not the instance field, so they reflect whichever instance wrote last.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and onCreate runs before any intent is
        // delivered.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly, except during SAVING. The
        // expander is cancelled regardless of status.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.store != null) && (this.store.isPending() || this.store.isRunning())) {
                this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.builder != null) && (this.builder.isPending() || this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one queued intent at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliseconds);
                    // Any of three cancel signals turns the load into CANCELLED_LOADING, even when
                    // a playlist was read. The builder check also sees an expander cancelled
                    // during an earlier expand on this instance.
                    if (this.cancelled || ((this.store != null) && this.store.isCancelled()) ||
                            ((this.builder != null) && this.builder.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        this.broadcastLoaded(filename, loadedPlaylist);
                    } else {
                        // The status extra says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent secondIntent = new Intent();
                        secondIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        secondIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        secondIntent.putExtra(EXTRA_STATUS, this.status.name());
                        secondIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(secondIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the current playlist; with none set, the branch below reports
                // ERROR_EXPANDING with no playlist id.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int trackTypesResId = 0;
                    String filepath = null;
                    Playlist expandedPlaylist = null;
                    boolean saveAfterExpanding = false;
                    final String playlistId = playlist.id;
                    // Each resource id defaults to 0, so callers must supply all four array ids
                    // for getStringArray to find them.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filepath = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filepath with the flag set still
                    // schedules a save, which savePlaylist then rejects as ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filepath)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building, so a cancel already received skips the resource
                    // reads entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand or onDestroy can cancel it
                            // during expand.
                            this.builder = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            final String[] filenames = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the source playlist; the id and title were
                            // given to the constructor.
                            this.builder.author =       playlist.author;
                            this.builder.imageUrl =           playlist.imageUrl;
                            this.builder.album = playlist.album;
                            this.builder.copyright = playlist.copyright;
                            expandedPlaylist = this.builder.expand(filenames, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // A cancel that arrives during expand shows up here and takes precedence over
                    // any result that was built.
                    if ((this.builder != null) && this.builder.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; currentPlaylist and the
                        // broadcast get it too.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // This call replaces currentPlaylist with the expanded one, so a later
                        // SAVE intent writes the expanded version.
                        this.broadcastExpanded(expandedPlaylist);
                        // The save runs only after the expanded broadcast, so status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filepath);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when the
                // playlist or filename is missing.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * currentPlaylist is replaced before sending, so a receiver that calls getCurrentPlaylist gets
     * this playlist. Only its id travels in the extras.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Same ordering as broadcastExpanded: currentPlaylist is updated first, then the filename and
     * id are sent.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.store != null) {
                    this.store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
