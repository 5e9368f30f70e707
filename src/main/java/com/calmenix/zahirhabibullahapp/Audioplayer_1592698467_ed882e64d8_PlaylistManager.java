/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It records each
 * step's status in private shared preferences, so static helpers can query progress from any
 * context, and it reports results through local broadcasts. onHandleIntent dispatches on the
 * action. Load reads a file through a PlaylistLoader and checks its age, expand builds a new
 * playlist from the static current playlist plus four string-array resources, and save writes the
 * current playlist. Cancel requests are handled in onStartCommand, which runs on the main thread
 * and flags the loader and expander that the worker thread checks.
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
 * Background service for loading, saving and expanding playlists.
 */
public class Audioplayer_1592698467_ed882e64d8_PlaylistManager extends IntentService {

    /** Base name for actions, broadcasts and preferences **/
    private static final String NAME = "com.example.audioplayerapp.Audioplayer_1592698467_ed882e64d8.PlaylistManager";

    /** Actions **/
    private static final String ACTION_PREFIX = NAME + ".action.";
    /**
     * Every action except CANCEL is handled in onHandleIntent; CANCEL takes effect in
     * onStartCommand, before the intent is queued.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /** Parameters **/
    private static final String EXTRA_PREFIX = "com.example.audioplayerapp.PlaylistManager.extra.";

    /**
     * FILENAME is used both in requests and in the result broadcasts.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * createLoadIntent passes 0, which disables the age check; if the extra is absent,
     * onHandleIntent falls back to 86400000 ms, one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * The four resource ids name string arrays that go to the expander in the order files, titles,
     * descriptions, track types; each defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the persisted status; sendErrorBroadcast and the NOT_LOADED broadcast
     * report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and not cleared in this class, so later requests handled by the
     * same instance also see it.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast sent here goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String BROADCAST_PREFIX = NAME + ".broadcast.";

    /**
     * LOADED and EXPANDED carry the playlist id, while NOT_LOADED and ERROR carry the status name.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * The status enum name is stored under this key in the preferences file named NAME.
     */
    private static final String STATUS_PREFERENCE_KEY = "STATUS";

    /**
     * Static, so it outlives service instances and is reachable from the static accessors; load,
     * expand and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor.
     */
    public Audioplayer_1592698467_ed882e64d8_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super(Audioplayer_1592698467_ed882e64d8_PlaylistManager.class.getSimpleName());
    }

    /**
     * Returns a playlist only when it is fresh; otherwise it returns null and the status records
     * why. With a maximum age of 86400000 and a file stamped 90000000 ms before now, the age
     * exceeds the limit, so the result is STALE and null. A negative age, a timestamp in the
     * future, is also stale. A maximum of 0 skips the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can cancel it while the load runs.
        loader = new Playlist.PlaylistLoader();

        try {
            // now is taken before loading, so time spent reading the file does not count toward
            // the age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A failed load sets ERROR_LOADING; a cancelled one returns without changing the
            // status, and the caller then sets CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            final long age = now - loader.timestamp;

            if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // Update current playlist
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (final FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and must be caught first to get
            // the separate NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Creates an intent to load a playlist.
     *
     * @param context the context
     * @param filename the file name for the playlist to load
     * @return the initialized intent
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A maximum age of zero loads the playlist regardless of its age
        final long age = 0L;

        // Explicit intent aimed at this service class.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592698467_ed882e64d8_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, age);

        return intent;
    }

    /**
     * Reads the status of the playlist manager from the shared preferences.
     *
     * @param wrapper the context
     * @return the status or UNKNOWN if the status cannot be read
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        // UNKNOWN is returned when there are no preferences or no stored key.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                wrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREFERENCE_KEY))
            status =
                PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE_KEY, PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * Returns the playlist manager's action prefix.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        // Ends right after NAME, so the prefix matches both the ".action." and ".broadcast."
        // names.
        return NAME + ".";
    }

    /**
     * Stores the current playlist.
     *
     * @param playlist the playlist to make current
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once. Otherwise a loader wrapping the
     * playlist writes it, ending in SAVED with a saved broadcast, or in ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }

        // onDestroy does not cancel the loader while the status is SAVING, so an in-progress write
        // is allowed to finish.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
            // Returning here keeps the success path from falling through to the error handling
            // below.
            return;
        } catch (final IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the persisted copy stay in step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFERENCE_KEY, status);
    }

    /**
     * Broadcasts an intent informing clients that a playlist has been saved.
     *
     * @param filename the name of the file for the saved playlist
     */
    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores an entry into the playlist manager's shared preferences.
     *
     * @param key the preference key for the entry
     * @param status the status to store
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(NAME, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus in other components sees the new
                // value as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the status first; the filename and id
     * extras are added only when non-null.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist maintained by the playlist manager.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks if the playlist manager is expanding a playlist.
     *
     * @param wrapper the context
     * @return <b>true</b> if the playlist manager is expanding a playlist
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is loading a playlist.
     *
     * @param wrapper the context
     * @return <b>true</b> if the playlist manager is loading a playlist
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        // Expanding counts as loading here, and as saving in isSavingOrExpanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is saving a playlist.
     *
     * @param wrapper the context
     * @return <b>true</b> if the playlist manager is saving a playlist
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the manager exists for every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled by setting its state directly; an expander is cancelled through
        // its method.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long age =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, age);

                // Checked after the load returns; any of the three flags turns the result into
                // CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // A null playlist produces NOT_LOADED, with the status (STALE, NOT_FOUND or
                // ERROR_LOADING) telling receivers why.
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    final Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                final Playlist basePlaylist = currentPlaylist;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                // The id is kept for the error broadcasts sent after expansion.
                final String basePlaylistId = basePlaylist.id;

                final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding =
                    "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                final Playlist playlist;

                // Checked before any resources are read, so a pending cancel skips the expansion
                // entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, basePlaylist.id);
                    playlist = null;
                    return;
                } else if (basePlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // Stored in the field so cancellation can reach it; the expanded playlist
                        // keeps the base id and title.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                        // A missing id extra leaves 0, which getStringArray rejects with
                        // Resources.NotFoundException.
                        final String[] files = resources.getStringArray(filesId);
                        final String[] titles = resources.getStringArray(titlesId);
                        final String[] descriptions = resources.getStringArray(descriptionsId);
                        final String[] trackTypes = resources.getStringArray(trackTypesId);

                        // We want to keep the original information for these fields
                        expander.description = basePlaylist.description;
                        expander.copyright = basePlaylist.copyright;
                        expander.author = basePlaylist.author;
                        expander.imageUrl = basePlaylist.imageUrl;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // The expander may have been cancelled from the main thread while expand ran.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, basePlaylistId);
                    return;
                }

                if (playlist != null) {
                    // The order is: status, then AudioService, then the current playlist, then the
                    // broadcast.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Update the playlist inside the audio service as well
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }

                    // The save runs after the EXPANDED broadcast, moving the status to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(playlist, saveFilename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist sets
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread, so it takes effect even while the worker is busy with another
        // intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // The CANCEL intent is still passed to super below, so it is queued and reaches
            // onHandleIntent, which ignores it.
            stopSelf();
        }

        // The superclass queues the intent for the worker thread and returns its start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
