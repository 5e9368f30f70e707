/*
 * Runs playlist jobs for one audio screen as a queued IntentService: LOAD reads a saved file and
 * checks its age, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Before sending a local broadcast, each job sets a status
 * with setStatus, which also stores it in shared preferences, so EXTRA_STATUS and readStatus
 * agree. The static currentPlaylist passes playlists between callers and jobs. Cancel requests are
 * caught in onStartCommand on the main thread and reach the running job through volatile fields
 * that it checks after each long step.
 */
package com.calmenix.zahirhabibullahapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save jobs one intent at a time on the IntentService worker thread and
 * reports each outcome by local broadcast. The status is also stored in shared preferences, so
 * readStatus and the is* helpers can report progress without a running instance.
 */
public class Audioplayer_1592698186_b8de740442_PlaylistManager extends IntentService {
    /**
     * This string starts every action name and, with a suffix, names the shared-preferences file,
     * so changing it also moves the stored status to a new file.
     */
    private static final String PACKAGE_NAME = "com.example.audioapp.Audioplayer_1592698186_b8de740442";

    /**
     * Actions and broadcasts use this prefix, while extras use EXTRA_PREFIX, which is a different
     * string, so receivers must match each against its own prefix.
     */
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.extra.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The preference key under which setStatus stores the enum name and readStatus looks it up.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * LOAD, SAVE and EXPAND are queued and handled one at a time in onHandleIntent.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * CANCEL is acted on in onStartCommand before it is queued.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager when a job ends.
     */
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a load returns no playlist without being cancelled. EXTRA_STATUS names the status
     * that loadPlaylist left, such as STALE or NOT_FOUND.
     */
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent for rejected input, cancels and failed expand or save jobs. Receivers read EXTRA_STATUS
     * to tell these apart.
     */
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Read only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * A long extra: 0 or any negative value turns the staleness test off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Carries playlist.id on loaded and expanded broadcasts and on some error broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it is shared with other components in the process. Successful load and expand
     * broadcasts replace it, and EXPAND and SAVE read it instead of taking a playlist from the
     * intent.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each load and each save replaces it, so it always refers to the latest one. onStartCommand
     * and onDestroy use it to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created per expand job and left in place afterwards. onDestroy cancels it only while it is
     * pending or running, while a cancel request cancels it whenever it is set.
     */
    private volatile Playlist.PlaylistExpander expander;

    // Set from onStartCommand when a cancel request arrives.
    private volatile boolean cancelled;

    /**
     * Set in onCreate. Every broadcast helper sends through it, so none of them can run before
     * onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
     * accepted. Leaving the extra out would apply the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The explicit component makes the intent start this service class. The data URI is null,
        // so only the action and extras matter.
        Intent intent = new Intent(ACTION_LOAD,
                null, context,
                Audioplayer_1592698186_b8de740442_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    public Audioplayer_1592698186_b8de740442_PlaylistManager() {
        // IntentService uses the name for its worker thread.
        super("Audioplayer_1592698186_b8de740442_PlaylistManager");
    }

    /**
     * These read the persisted status, not the instance field, so callers need only a context.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING is in this set and in isSavingOrExpanding, as an expand job may go on to save.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager",
                Context.MODE_PRIVATE);
        // A null preferences object also gives UNKNOWN.
        if (prefs == null) {
            return status;
        }
        if (prefs.contains(STATUS_KEY)) {
            // The stored text is an enum name written by saveStatus, so valueOf maps it back.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit() writes synchronously, so the stored status is current before the broadcast that
     * follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds EXTRA_STATUS in this instance's broadcasts, while the stored copy feeds
        // readStatus in other components.
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager",
                Context.MODE_PRIVATE);
        // With no preferences or editor, the in-memory status still changes but readStatus will
        // not see it.
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        editor.commit();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager keeps these broadcasts inside the app's own process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the service status is SAVING.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) &&
                (expander.isRunning() || expander.isPending())) {
            // The expander has its own cancel method, while the loader is stopped by setting its
            // state field.
            expander.cancel();
        }
        // The superclass teardown runs only after both workers have been flagged.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here on the main thread. onHandleIntent would only see this intent
        // after the running job finished. The job checks the flag and the loader and expander
        // states once its long step returns.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                expander.cancel();
            }
            // The service is asked to stop, and onDestroy checks the loader and expander again.
            stopSelf();
        }
        // The cancel intent still goes to the queue, and its onHandleIntent branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so readers see LOADING even for a request
                // that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours (24 × 60 × 60 × 1000). It applies only
                // when the extra is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist lastPlaylist = null;
                // Null and empty names are rejected before a loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                lastPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loadPlaylist returns, because a cancel can arrive while it blocks.
                // Any of the three signals overrides a loaded result.
                if (cancelled || ((loader != null) && loader.isCancelled())
                        || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A non-null result is only possible after FRESH was set, so the loaded broadcast
                // needs no status extra.
                if (lastPlaylist != null) {
                    broadcastLoadedPlaylist(lastPlaylist, filename);
                    return;
                }
                else {
                    // Reached for stale, missing or unreadable files. EXTRA_STATUS tells receivers
                    // which one.
                    broadcastNotLoadedPlaylist(filename);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistID = null;
                // Local copy, so a later change to currentPlaylist does not affect this job.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                // There is nothing to expand unless a load, an expand or setCurrentPlaylist left a
                // playlist behind.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistID = playlist.id;
                // Each id defaults to 0, which is not a valid resource id, so callers must supply
                // all four arrays for getStringArray to succeed.
                int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename also passes this test. savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                // A cancel that arrives before expansion starts skips reading the resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expansion, so a cancel from onStartCommand or
                        // onDestroy can reach it during the expand call.
                        expander =
                        new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            files = res.getStringArray(filesID);
                            titles = res.getStringArray(titlesID);
                            descriptions = res.getStringArray(descriptionsID);
                            trackTypes = res.getStringArray(trackTypesID);
                            // Copies the playlist settings so the expanded result keeps them.
                            expander.source = playlist.source;
                            expander.repeatMode = playlist.repeatMode;
                            expander.removeUnavailableAssets = playlist.removeUnavailableAssets;
                            expander.title = playlist.title;
                            expander.expanded = playlist.expanded;
                            // The cancel flags are checked only after expand and build return.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander takes precedence over any built result, which is then
                // neither broadcast nor saved.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The broadcast carries it too,
                    // and it becomes currentPlaylist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // savePlaylist sets the status to SAVING and then SAVED or ERROR_SAVING,
                    // replacing EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                }
                else {
                    // Also reached when getResources returns null, because expandedPlaylist then
                    // stays null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE takes no playlist from the intent and saves whatever currentPlaylist holds
                // when the job runs.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and sends a broadcast on every outcome.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null on cancel, failure, stale data or a missing file. The status set here tells
     * which case occurred.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The new loader is published in the volatile field before load starts, so a cancel can
        // reach it during the load.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before load, so the time spent loading does not count toward the data age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load that did not fail keeps LOADING here, and onHandleIntent then turns
            // it into CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: a timestamp one hour old gives 3,600,000 ms, under the 86,400,000 default,
            // so the data is fresh. A negative age, from a future timestamp, counts as stale.
            long dataAge = (now - loader.timestamp);
            // With maxAgeMillisecs 0, the first test fails, so data of any age, even negative,
            // takes the else branch.
            if ((maxAgeMillisecs > 0) && ((dataAge < 0) || (dataAge > maxAgeMillisecs))) {
                setStatus(PlaylistStatus.STALE);
            }
            else {
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here, before onHandleIntent sends the
                // loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        }
        catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist and a null or empty filename before any write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing loader lets onDestroy and cancel see the save in progress.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            // SAVED is set only if save returns without throwing.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter has to include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist get this playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoadedPlaylist(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status.name() holds the last value set by loadPlaylist.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is replaced before sending, as in broadcastLoadedPlaylist, so receivers
            // that read currentPlaylist get the expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    /**
     * Either identifier may be null, and only non-null ones are added as extras.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which is how receivers tell what failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
