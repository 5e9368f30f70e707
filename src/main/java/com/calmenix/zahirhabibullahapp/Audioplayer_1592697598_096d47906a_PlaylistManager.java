/*
 * Runs playlist load, expand and save jobs sent as intents and reports each outcome through
 * in-process broadcasts. A load reads a stored playlist by file name and accepts it only if its
 * timestamp is recent enough. An accepted playlist becomes the shared current playlist. Expand
 * takes that current playlist, builds its tracks from four string-array resources and can go on to
 * save it. Save writes the current playlist to a file. Each step stores a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can report progress without a
 * service instance.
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
 * As an IntentService, onHandleIntent runs intents one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. The volatile fields carry status and
 * cancellation between those threads.
 */
public class Audioplayer_1592697598_096d47906a_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD =
            "com.example.playerapp.Audioplayer_1592697598_096d47906a.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.example.playerapp.Audioplayer_1592697598_096d47906a.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.example.playerapp.Audioplayer_1592697598_096d47906a.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.example.playerapp.Audioplayer_1592697598_096d47906a.PlaylistManager.action.CANCEL";
    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers in this process get
     * them, and each carries CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED =
            "com.example.playerapp.Audioplayer_1592697598_096d47906a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED =
            "com.example.playerapp.Audioplayer_1592697598_096d47906a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED =
            "com.example.playerapp.Audioplayer_1592697598_096d47906a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED =
            "com.example.playerapp.Audioplayer_1592697598_096d47906a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR =
            "com.example.playerapp.Audioplayer_1592697598_096d47906a.PlaylistManager.broadcast.ERROR";
    /**
     * EXTRA_FILENAME is read from incoming load, expand and save intents and also put on outgoing
     * broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.example.playerapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.example.playerapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.example.playerapp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.example.playerapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.example.playerapp.PlaylistManager.extra.TITLES_RES_ID";
    
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.example.playerapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.example.playerapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.playerapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds a PlaylistStatus name() on ERROR and PLAYLIST_NOT_LOADED broadcasts, so receivers can
     * tell NOT_FOUND, STALE or a cancelled state apart.
     */
    public static final String EXTRA_STATUS =
            "com.example.playerapp.PlaylistManager.extra.STATUS";
    /**
     * PREFS_NAME names the private preference file, and PREFS_STATUS is the single key in it that
     * holds the last status written.
     */
    private static final String PREFS_NAME =
            "com.example.playerapp.Audioplayer_1592697598_096d47906a.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    /**
     * Written on the worker thread and read by onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and checked by the load and expand branches before they report a
     * result.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance. Load and expand broadcasts replace it, and
     * later expand and save intents read from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Each of these holds the expander or loader of the job in progress, so a cancel on the main
     * thread can reach it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Returns the prefix of the action and broadcast names: the preference file name with a
     * trailing dot.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }
    
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a stored playlist of any
     * age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null,
                context, Audioplayer_1592697598_096d47906a_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(
                EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Returns UNKNOWN when the key has never been written, for example before the first job has
     * run.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ( (preferences != null)  &&  (preferences.contains(PREFS_STATUS)) ) {
            String status = preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }
    /**
     * This check and the two below read the persisted status, so they work from any component
     * holding a ContextWrapper, with no reference to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if ( (status == PlaylistStatus.LOADING)  ||  (status == PlaylistStatus.EXPANDING) ) {
            result = true;
        }
        return result;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;
        PlaylistStatus status = getStatus(context);
        if ( (status == PlaylistStatus.SAVING)  ||  (status == PlaylistStatus.EXPANDING) ) {
            result = true;
        }
        return result;
    }
    public Audioplayer_1592697598_096d47906a_PlaylistManager() {
        super("Audioplayer_1592697598_096d47906a_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // Cancel a running load, but don't interfere with saving the playlist.
        if (
                (status != PlaylistStatus.SAVING)  &&
                (loader != null)  &&
                (
                        (loader.isRunning())  ||
                        (loader.isPending())
                )
                ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is, since saving never uses it.
        if (
                (expander != null)  &&
                (
                        (expander.isRunning())  ||
                        (expander.isPending())
                )
                ) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must act here on the main thread: the queue runs serially, so a cancel intent
        // handed to onHandleIntent would not run until the current job had finished.
        if ( (intent != null)  &&  (ACTION_CANCEL.equals(intent.getAction())) ) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels a pending or running loader or expander
            // again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default of 86400000 allows a playlist up to that
                // many units old. createLoadIntent always sets the extra to 0.
                long maxAgeMillisecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or null name fails at once. The error broadcast carries "" as the file
                // name but leaves out a null one.
                if ( (filename == null)  ||  ("".equals(filename)) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // don't broadcast the result if loading was cancelled:
                if ( (!cancelled)  &&
                        ((loader == null) || (!loader.isCancelled())) &&
                        ((expander == null) || (!expander.isCancelled())) ) {
                    // A null playlist here means loadPlaylist stored NOT_FOUND, STALE or
                    // ERROR_LOADING, and the not-loaded broadcast passes that status on.
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // loadPlaylist leaves the status at LOADING when the loader was cancelled, so
                    // this line replaces it.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // work with the playlist held in memory
                Playlist playlist = currentPlaylist;
                // The playlist is null when no load or expand has stored one yet.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept here because the local playlist is replaced or set to null below,
                // and the error broadcasts still need it.
                String playlistId = playlist.id;
                // The four ids must name string-array resources. An absent extra gives 0, which
                // getStringArray cannot resolve.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. In that case savePlaylist later
                // rejects it and stores ERROR_SAVING after the expand has been broadcast.
                boolean saveAfterExpanding =
                        (!"".equals(filename))  &&
                                (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    playlist = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The constructor takes only the id and title, so the artist, album, image
                        // URL and genre are copied across below.
                        expander =
                                new Playlist.PlaylistExpander(
                                        playlist.id, playlist.title);
                        if (expander != null) {
                            String[] fileResNames =
                                    resources.getStringArray(filesResId);
                            String[] titleResNames =
                                    resources.getStringArray(titlesResId);
                            String[] descriptionResNames =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypeResNames =
                                    resources.getStringArray(trackTypesResId);
                            expander.artist = playlist.artist;
                            expander.album = playlist.album;
                            expander.imageUrl = playlist.imageUrl;
                            expander.genre = playlist.genre;
                            // expand(...).build() returns a new playlist, which replaces the
                            // in-memory one in this local variable.
                            playlist =
                                    expander.expand(
                                            fileResNames,
                                            titleResNames,
                                            descriptionResNames,
                                            trackTypeResNames
                                    ).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }
                // A cancel that arrives during expansion is checked afterwards. Any playlist
                // already built is then dropped without being broadcast.
                if ( (expander != null)  &&  (expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast. The broadcast then makes the
                    // expanded playlist the current one.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastPlaylistExpanded(playlist);
                    // Saving overwrites EXPANDED with SAVING, then with SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The save uses the shared current playlist. If it is null, savePlaylist stores
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
            }
        }
    }
    /**
     * Creates a fresh loader, stores it in the field so it can be cancelled, and sets the status
     * for every outcome except cancellation. It returns the playlist only when it is fresh.
     */
    private Playlist loadPlaylist(String filename, long maxage) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        try {
            long starttime = System.currentTimeMillis();
            loader.load(this, filename);
            if (
                    (!loader.isCancelled())  &&
                            (!loader.isFailed())
                    ) {
                // Example: starttime 5000 and timestamp 1000 give elapsed 4000. With maxage
                // 86400000 that is FRESH. A timestamp later than starttime makes elapsed negative,
                // which is STALE unless maxage is 0 or less.
                long elapsed = starttime - loader.timestamp;
                if (
                        (maxage <= 0)  ||
                                (
                                        (elapsed >= 0)  &&
                                                (elapsed <= maxage)
                                )
                        ) {
                    // Only a fresh playlist is turned into a Playlist object and passed to
                    // AudioService.
                    result = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        if ( (playlist == null)  ||  (filename == null)  ||  ("".equals(filename)) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving, which is why onDestroy skips cancelling it while
        // the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only after an IOException, since the success path returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Every status change goes through here, so the field and the stored preference stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFS_STATUS, status);
    }
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A loaded playlist becomes the shared current playlist before receivers are told, so
            // an expand or save that follows finds it.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    /**
     * Only the file name is sent. The saved playlist stays available as the current playlist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
