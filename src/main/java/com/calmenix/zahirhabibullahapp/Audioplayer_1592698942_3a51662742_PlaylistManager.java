/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by each Intent's action, and reports each outcome as a local broadcast carrying a
 * filename, playlist id or status name. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the status helpers. A successful load or expand stores its result in the static lastPlaylist.
 * Expand and save work on that stored playlist, so it must first be set by a load, an earlier
 * expand or setLastPlaylist. Cancel requests arrive through onStartCommand on the main thread and
 * flag the running loader or expander, which the worker checks after loading and expanding.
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

public class Audioplayer_1592698942_3a51662742_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share this namespace, while extras use the shorter EXTRA_PREFIX, so
     * extra keys do not begin with PREFIX.
     */
    private static final String PREFIX = "com.example.audioapp.Audioplayer_1592698942_3a51662742.PlaylistManager.";
    /**
     * Name of the shared preferences file that holds the single "STATUS" key written by
     * persistStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.example.audioapp.Audioplayer_1592698942_3a51662742.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.";

    public static String getPrefix() {
        return PREFIX;
    }

	/*
	 * Actions
	 */

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/*
	 * Broadcast Actions
	 */

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/*
	 * Extras
	 */

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist whatever its timestamp; leaving
     * the extra out would instead apply the one-day default.
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592698942_3a51662742_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted value rather than mStatus, so it works from any component even when the
     * service is not running. It returns UNKNOWN when no status was ever stored; Enum.valueOf
     * throws IllegalArgumentException if the stored string matches no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                final String str = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                final PlaylistStatus status = PlaylistStatus.valueOf(str);
                return status;
            }
        }
        return defaultStatus;
    }

    /**
     * These helpers see the last persisted status, which stays stored until the next setStatus,
     * even after the service stops.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

    }

	/*
	 * Last loaded or expanded playlist
	 */

    private static Playlist lastPlaylist = null;

    /**
     * The backing field is static, so it outlives each service instance; broadcastLoaded,
     * broadcastExpanded and setLastPlaylist write it, and the expand and save actions read it.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static void setLastPlaylist(final Playlist p) {
        lastPlaylist = p;
    }

    /*
     * Local broadcast manager
     */
    private android.support.v4.content.LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy touch these tasks on the main thread while the
     * worker creates and runs them; the loader field is also reused to hold the saver.
     */
    private volatile Playlist.PlaylistLoader mPlaylistLoadTask;
    private volatile Playlist.PlaylistExpander mPlaylistExpandTask;

    /**
     * Set by ACTION_CANCEL and checked by the worker after a load and before an expansion starts.
     */
    private volatile boolean mCancelled = false;

    public Audioplayer_1592698942_3a51662742_PlaylistManager() {
        super("Audioplayer_1592698942_3a51662742_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast helper sends through it, so the broadcasts stay
        // inside the app process.
        mLocalBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request. The intent still goes to
        // super and reaches onHandleIntent, which ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mPlaylistLoadTask != null) {
                    mPlaylistLoadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mPlaylistExpandTask != null) {
                    mPlaylistExpandTask.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING; with a null
                // filename the error broadcast has no filename extra.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, max_age);
                    // Cancellation wins over the FRESH or STALE status loadPlaylist set, even when
                    // a playlist was read, in which case AudioService has already been told of it.
                    if (mCancelled || ((mPlaylistLoadTask != null) && mPlaylistLoadTask.isCancelled()) || ((mPlaylistExpandTask != null) && mPlaylistExpandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // A null result leaves the status loadPlaylist chose (STALE, NOT_FOUND
                            // or ERROR_LOADING), which broadcastNotLoaded sends as EXTRA_STATUS.
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the last loaded playlist
                final Playlist savedPlaylist = lastPlaylist;
                if (savedPlaylist != null) {
                    final String playlistId = savedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent; the four string
                    // arrays are read from the app's resources.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename passes this check,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = !("".equals(saveAs)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylist.id);
                        return;
                    } else if (savedPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The expander is published in mPlaylistExpandTask before the arrays
                            // are read, so a cancel arriving now can reach it. Source, image URL,
                            // description and options are copied from the saved playlist, not
                            // taken from the resources.
                            mPlaylistExpandTask = new Playlist.PlaylistExpander(savedPlaylist.id, savedPlaylist.title);
                            final String[] files = r.getStringArray(filesRes);
                            final String[] titles = r.getStringArray(titlesRes);
                            final String[] descriptions = r.getStringArray(descsRes);
                            final String[] trackTypes = r.getStringArray(typesRes);
                            final Playlist.PlaylistExpander expander = mPlaylistExpandTask;
                            expander.source = savedPlaylist.source;
                            expander.imageUrl = savedPlaylist.imageUrl;
                            expander.description = savedPlaylist.description;
                            expander.options = savedPlaylist.options;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel seen after expand returns takes precedence over a playlist that was
                    // built.
                    if ((mPlaylistExpandTask != null) && mPlaylistExpandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, which the broadcast carries
                        // too.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        if (saveAfter) {
                            // The save runs after the expanded broadcast, so listeners get
                            // EXPANDED first and then SAVED or ERROR.
                            savePlaylist(playlist, saveAs);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no stored playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String saveAs = intent.getStringExtra(EXTRA_FILENAME);
                // A null lastPlaylist or filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(lastPlaylist, saveAs);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the data is fresh
     * enough. Otherwise it returns null with the status recording why; a cancelled load sets no
     * status here, and the caller reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long max_age) {
        mPlaylistLoadTask = new Playlist.PlaylistLoader();
        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the age.
            long current = System.currentTimeMillis();
            mPlaylistLoadTask.load(this, filename);
            if (!(mPlaylistLoadTask.isCancelled() || mPlaylistLoadTask.isFailed())) {
                long delta = current - mPlaylistLoadTask.timestamp;
                // With max_age 86400000 and a timestamp one hour earlier, delta is 3600000, so the
                // load is FRESH. With a timestamp two days earlier, delta is 172800000, so it is
                // STALE and null is returned. A timestamp later than current gives a negative
                // delta, which also counts as STALE.
                if ((max_age <= 0) || ((delta >= 0) && (delta <= max_age))) {
                    final Playlist playlist = mPlaylistLoadTask.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (mPlaylistLoadTask.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (final FileNotFoundException fnfe) {
            // FileNotFoundException extends IOException, so it must be caught first to be reported
            // as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    /**
     * Wraps the playlist in a new loader kept in mPlaylistLoadTask. Both failure paths broadcast
     * an error carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (!((playlist == null) || (filename == null) || ("".equals(filename)))) {
            setStatus(PlaylistStatus.SAVING);
            mPlaylistLoadTask = new Playlist.PlaylistLoader(playlist);
            try {
                mPlaylistLoadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
            return;
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if ((mStatus != PlaylistStatus.SAVING) && (mPlaylistLoadTask != null) && (mPlaylistLoadTask.isPending() || mPlaylistLoadTask.isRunning())) {
            mPlaylistLoadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((mPlaylistExpandTask != null) && (mPlaylistExpandTask.isPending() || mPlaylistExpandTask.isRunning())) {
            mPlaylistExpandTask.cancel();
        }
        super.onDestroy();
    }

    /**
     * The broadcast helpers read mStatus for EXTRA_STATUS, so the status must be set before each
     * broadcast. commit writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        mStatus = status;
        persistStatus("STATUS", status);
    }

    private void broadcastLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before sending, so receivers can fetch it through
            // getLastPlaylist.
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why no playlist came back: STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            mLocalBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        // Null filename or id extras are left out, so receivers must allow for either being
        // absent.
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

}
