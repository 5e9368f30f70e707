/*
 * Loads a playlist file, expands a loaded playlist from string-array resources, and saves
 * playlists, all on the IntentService worker thread, reporting each outcome as a local broadcast.
 * Progress is kept both in a volatile field and in private SharedPreferences, so the static
 * helpers can report the status to other components. The static loadedPlaylist is the shared
 * hand-off: a load fills it, and expand and save both read it, so one of those must run only after
 * a load or setLoadedPlaylist. Cancel intents are handled in onStartCommand on the main thread,
 * which flags the current loader or expander while the worker thread checks those flags.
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

public class Audioplayer_1592701857_1afa0c44ba_PlaylistManager extends IntentService
{
    /**
     * Action and broadcast names share this prefix, and getActionPrefix exposes it for receivers
     * building filters; extra keys use their own prefix below.
     */
    private static final String ACTION_PREFIX
            = "com.example.playerapp.Audioplayer_1592701857_1afa0c44ba.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PREFIX = "com.example.playerapp.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "com.example.playerapp.Audioplayer_1592701857_1afa0c44ba.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    volatile private boolean cancelled;
    volatile private Playlist.PlaylistLoader playlistFile;
    volatile private Playlist.PlaylistExpander playlistExpander;
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives this service instance, which stops once its intent queue is
     * empty; the next instance can still expand or save it.
     */
    private static Playlist loadedPlaylist;

    public Audioplayer_1592701857_1afa0c44ba_PlaylistManager()
    {
        super("Audioplayer_1592701857_1afa0c44ba_PlaylistManager");
    }

    /**
     * Builds an explicit load intent; onHandleIntent falls back to a one-day max age only when the
     * extra is absent, so loads started here never come back stale.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592701857_1afa0c44ba_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 uses the cached playlist whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; otherwise it maps back the enum
     * name that writeStatusPref stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Audioplayer_1592701857_1afa0c44ba_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * These predicates read the persisted status rather than the instance field, so they work from
     * any component without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (Audioplayer_1592701857_1afa0c44ba_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1592701857_1afa0c44ba_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audioplayer_1592701857_1afa0c44ba_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcaster must exist before any intent is handled, since every result is sent
        // through it and stays inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, playlistFile holds the saving loader, so it is left alone; otherwise a
        // pending or running load is marked cancelled so loadPlaylist and onHandleIntent see it.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
// If a valid cancel intent comes in, interrupt any loader or expander
// that might be running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // Only ever set to true, so once a cancel arrives, any load or expand still queued to
            // this instance reports cancellation.
            cancelled = true;

            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            // super.onStartCommand still queues the cancel intent, but onHandleIntent has no
            // branch for ACTION_CANCEL and ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Keeps the field and the preference in step; broadcastError and the not-loaded broadcast read
     * the field for EXTRA_STATUS, so status must be set before broadcasting.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatusPref(STATUS_KEY, status);
    }

    private void writeStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus already sees the new status when the
                // broadcast that follows it arrives.
                editor.commit();
            }
        }
    }

    /**
     * Runs one queued intent at a time on the worker thread, so load, expand and save never
     * overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day, and applies only when
            // the extra is missing.
            final long maxAge = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result, so a cancelled load reports
                // CANCELLED_LOADING with an error broadcast even if loadPlaylist returned a
                // playlist.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);
                }
                else if (playlist != null)
                {
                    Intent loadedIntent = new Intent();

                    loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static is set before the broadcast so a receiver calling
                    // getLoadedPlaylist gets this playlist; the status stays as loadPlaylist set
                    // it.
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                else
                {
                    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so the receiver can tell why nothing loaded.
                    Intent notLoadedIntent = new Intent();

                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            }
            else
            {
                // A null or empty filename never reaches the loader.
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

// Expanding needs the loaded playlist.
            Playlist loadedPlaylist = Audioplayer_1592701857_1afa0c44ba_PlaylistManager.loadedPlaylist;

            if (loadedPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);
                return;
            }

            String playlistId = loadedPlaylist.id;

            // Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an
            // id that does not exist, so callers must supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String savedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes the empty-string test: with the boolean extra true,
            // savePlaylist(playlist, null) rejects it and reports ERROR_SAVING.
            boolean savePlaylist = !"".equals(savedPlaylistFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, loadedPlaylist.id);
                return;
            }
            else if (loadedPlaylist != null)
            {
                Resources resources = getResources();

                if (resources != null)
                {
                    // The expander is stored in the field before expanding so a cancel from the
                    // main thread can reach it; metadata is copied from the loaded playlist first.
                    playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

                    String[] filenames = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] typeStrings = resources.getStringArray(trackTypesResId);

                    playlistExpander.description = loadedPlaylist.description;
                    playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                    playlistExpander.author = loadedPlaylist.author;
                    playlistExpander.version = loadedPlaylist.version;

                    playlist = playlistExpander.expand(filenames, titles, descriptions,
                            typeStrings).build();
                }
            }

            // As with loading, cancellation outranks a built playlist, and the error carries the
            // id captured before expansion.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);
            }
            else if (playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told before the broadcast, and the expanded playlist replaces
                // the static one so later saves and expansions use it.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null)
                {
                    Intent expandedIntent = new Intent();

                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1592701857_1afa0c44ba_PlaylistManager.loadedPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }

                // Saving happens after the expanded broadcast, moving the status on from EXPANDED
                // to SAVING, then to SAVED or ERROR_SAVING.
                if (savePlaylist)
                {
                    savePlaylist(playlist, savedPlaylistFilename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Saves whatever the static field holds; if no playlist is loaded, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        }
    }

    /**
     * Returns a playlist only when the load succeeds and is fresh enough, and sets FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING on the way. Example: with a max age of 86400000 and a file
     * timestamp 90000000 ms before now, the age exceeds the limit, so the status becomes STALE and
     * null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // Stored in the field before load runs so onStartCommand or onDestroy can mark it
        // cancelled mid-load.
        playlistFile = new Playlist.PlaylistLoader();

        try
        {
            // The time is taken before the load, so time spent loading does not count toward the
            // file's age.
            long nowMillisecs = System.currentTimeMillis();

            playlistFile.load(this, filename);

            if (!(playlistFile.isCancelled() || playlistFile.isFailed()))
            {
                long ageMillisecs = (nowMillisecs - playlistFile.timestamp);

// A max age of zero or less means the cached playlist is used
// regardless of its age.  Otherwise a negative age or one larger
// than the max age means the cached playlist is stale.
                if (maxAgeMillisecs <= 0
                        || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                {
                    playlist = playlistFile.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            else if (playlistFile.isFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Wraps the playlist in a new loader held in playlistFile; status SAVING keeps onDestroy from
     * cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);

            try
            {
                playlistFile.save(this, filename);

                success = true;

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached with success false when the playlist or filename is missing or when the save
        // throws; the error carries the filename, which may be null.
        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Announces a completed save with the filename, after the status is already SAVED.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the current status field for EXTRA_STATUS, so callers set the status first; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }
}
