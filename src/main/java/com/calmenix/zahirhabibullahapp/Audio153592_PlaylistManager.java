/*
 * Loads, expands and saves a playlist on the IntentService worker thread, picking the job from the
 * intent action (KEY_PREFIX plus "action.LOAD", "action.EXPAND" or "action.SAVE") and reporting
 * the outcome through local broadcasts. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it through readStatus and the is... helpers.
 * The loaded or expanded playlist goes into a static field that getCurrentPlaylist reads, and
 * AudioService is told about each load and expansion. EXPAND and SAVE work on that static
 * playlist, so a successful LOAD or a setCurrentPlaylist call must come first. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through volatile
 * fields.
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

public class Audio153592_PlaylistManager extends IntentService {
    /**
     * A reference to the playlist that is currently loaded in memory, cannot be
     * represented using shared preferences
     */
    private static Playlist currentPlaylist;
    /** Status saved to shared preferences so it is accessible by other entities */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save, replaced at the start of each one; volatile because
     * onStartCommand and onDestroy read it and set its state from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by an EXPAND request; onStartCommand and onDestroy cancel it from the main thread
     * while it is still pending or running.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    // Must be volatile because it may be modified by another thread in onStartCommand
    private volatile boolean cancelled;
    /**
     * Obtained in onCreate, so it is ready before any intent is handled; receivers must register
     * with the same LocalBroadcastManager to get these broadcasts.
     */
    private LocalBroadcastManager localBroadcaster;

    // Prefix of the actions, broadcasts and shared preferences of this service
    private static final String KEY_PREFIX = "com.example.audioplayer.Audio153592.PlaylistManager.";
    // Prefix of the intent extras
    private static final String EXTRA_PREFIX = "com.example.audioplayer.PlaylistManager.";

    public Audio153592_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio153592_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file loads and is young enough, and otherwise null with
     * the reason left in the status; a load cancelled without failing returns null and leaves the
     * status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistLoader();
        try {
            // The clock is read before loading, so the age is measured from the moment the request
            // started, not from when reading ended.
            long sysTime = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled()
            && !playlistFile.isFailed()) {
                // Example: with a max age of 86400000 and a file stamped 90000000 ms before
                // sysTime, timeDiff is 90000000 and the playlist is STALE; a negative timeDiff,
                // meaning a stamp later than the clock, is also treated as stale.
                long timeDiff = sysTime - playlistFile.timestamp;
                // A max age of 0 or less accepts a saved playlist of any age
                if (maxAgeMillis > 0
                && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    loadedPlaylist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before the static field is set and
                    // the loaded broadcast goes out in onHandleIntent.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            } else if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            // Possibly no playlist has been saved yet
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            // Any other read error is reported the same way as a loader that reports failure.
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /** Saves the status of this playlist loader to shared prefs which can later
     *  be read using the static readStatus() */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the not-loaded broadcast put the
        // field's value into their STATUS extra.
        this.status = status;
        String key = "STATUS";
        saveStatusToPrefs(key, status);
    }

    /** @param ctx The context wrapper to be used. For example getActivity()
     * @return Status of the playlist loader. Useful to determine if a
     * playlist is loaded */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus loaderStatus = PlaylistStatus.UNKNOWN;
        String key = "STATUS";
        // The preference file is KEY_PREFIX without its trailing dot, the same name
        // saveStatusToPrefs writes to; UNKNOWN is returned when nothing was ever saved.
        SharedPreferences prefs = ctx.getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(key))
                loaderStatus = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
        }
        return loaderStatus;
    }

    /** @return Whether or not playlist is being built in memory */
    static boolean isExpanding(ContextWrapper ctx){
        // Reads the persisted status, so it reflects the last status any instance of this service
        // wrote, even one that has already finished.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /** @return Whether or not a playlist is being loaded and/ or expanded */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /** @return Whether or not a playlist is being saved or expanded */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public static String getKeyPrefix(){
        // Includes the trailing dot, so callers append names such as "broadcast.PLAYLIST_LOADED"
        // directly.
        return Audio153592_PlaylistManager.KEY_PREFIX;
    }

    /** Saves a playlist to in memory cache globally */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Lets a caller provide the playlist that a later EXPAND or SAVE request works on without
        // loading it from a file.
        Audio153592_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /** Saves a playlist to file */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING with
        // an error broadcast.
        boolean saved = false;
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the loader alone, so a write in
            // progress is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(currentPlaylist);
            try {
                playlistFile.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(!saved) {
            // Setting ERROR_SAVING first puts that name in the STATUS extra of the error
            // broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(KEY_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus status) {
        // commit writes synchronously, so the new status is stored before the broadcast that
        // follows it, and a receiver calling readStatus sees it.
        SharedPreferences prefs = getSharedPreferences(KEY_PREFIX.substring(0, KEY_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, status.name());
        editor.commit();
    }

    private void broadcastError(String filename, String currentPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(KEY_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, such as ERROR_SAVING or CANCELLED_LOADING, which tells
        // receivers which step failed; the filename and playlist id extras are added only when
        // known.
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        if(currentPlaylistId != null)
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", currentPlaylistId);
        localBroadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        // Returns the shared in-memory playlist, which is null until a load, an expansion or
        // setCurrentPlaylist sets it.
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops loading or expanding work still pending or running when the service goes away; a
        // loader in the middle of saving is kept going.
        if (status != PlaylistStatus.SAVING
        && playlistFile != null && (playlistFile.isPending()
        || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(playlistBuilder != null
        && (playlistBuilder.isPending()
        || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Actions are compared in full against the prefixed names; an unknown action or a null
            // intent does nothing.
            if ((Audio153592_PlaylistManager.KEY_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // Without the extra the max age is 86400000 ms, one day; createLoadIntent passes 0
                // instead, which accepts any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel from onStartCommand, or either worker marked cancelled, turns the
                    // result into CANCELLED_LOADING even if a playlist was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                    && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if(loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                // Notify listeners that the playlist is loaded
                                Intent intent1 = new Intent();
                                intent1.setAction(KEY_PREFIX + "broadcast.PLAYLIST_LOADED");
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast, so a receiver
                                // calling getCurrentPlaylist gets the new one.
                                Audio153592_PlaylistManager.currentPlaylist = loadedPlaylist;
                                intent1.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                                intent1.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", loadedPlaylist.id);
                                localBroadcaster.sendBroadcast(intent1);
                            }
                        } else {
                            // A null result that was not cancelled means the file was stale,
                            // missing or unreadable.
                            Intent intent1 = new Intent();
                            intent1.setAction(KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            intent1.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                            intent1.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                            localBroadcaster.sendBroadcast(intent1);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // There was an error during loading request
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((Audio153592_PlaylistManager.KEY_PREFIX + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Copied once, so the expansion works on one playlist even if setCurrentPlaylist
                // is called meanwhile.
                final Playlist currentPlaylistLocal = Audio153592_PlaylistManager.currentPlaylist;
                String currentPlaylistId = null;
                boolean explodedAndSavedAndQueing = false;
                if(currentPlaylistLocal != null) {
                    currentPlaylistId = currentPlaylistLocal.id;
                    // Resource ids default to 0 when the extra is absent; getStringArray then has
                    // no valid id to resolve.
                    int audioFilesRes = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    int audioTitlesRes = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    int audioDescRes = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int audioTypesRes = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileNa = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // Saving after expansion needs the flag set to true and a filename other than
                    // the empty string; a missing filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    if(!"".equals(playlistFileNa)
                    && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false) /*default to do not save*/)
                        explodedAndSavedAndQueing = true;
                    Resources resources = null;
                    // A cancel that arrived before expansion begins stops here, with the playlist
                    // id in the error broadcast.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistLocal.id);
                        return;
                    } else if(currentPlaylistLocal != null
                        && (resources = getResources()) != null) {
                        playlistBuilder = new Playlist.PlaylistExpander(currentPlaylistLocal.id, currentPlaylistLocal.title);
                        // The four arrays are passed to expand in the order files, titles,
                        // descriptions, types, so each id extra must name the matching array.
                        String[] audioFiles = resources.getStringArray(audioFilesRes);
                        String[] audioTitles = resources.getStringArray(audioTitlesRes);
                        String[] audioDescs = resources.getStringArray(audioDescRes);
                        String[] audioTypes = resources.getStringArray(audioTypesRes);
                        // Metadata is copied from the loaded playlist, so the expanded playlist
                        // keeps its title, author, description and version.
                        playlistBuilder.title = currentPlaylistLocal.title;
                        playlistBuilder.author = currentPlaylistLocal.author;
                        playlistBuilder.description = currentPlaylistLocal.description;
                        playlistBuilder.version = currentPlaylistLocal.version;
                        expandedPlaylist = playlistBuilder.expand(audioFiles, audioTitles, audioDescs, audioTypes)
                                                       .build();
                    }
                    // A builder cancelled during expansion ends in CANCELLED_EXPANDING even if it
                    // produced a playlist.
                    if(playlistBuilder == null
                            || !playlistBuilder.isCancelled()) {
                        if(expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before the static field is replaced and before
                            // listeners get the expanded broadcast.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if(expandedPlaylist != null) {
                                // Notify listeners that the playlist is expanded
                                Intent intent1 = new Intent();
                                intent1.setAction(KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the loaded one in memory, so a
                                // later SAVE request writes the expanded form.
                                Audio153592_PlaylistManager.currentPlaylist = expandedPlaylist;
                                intent1.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
                                localBroadcaster.sendBroadcast(intent1);
                            }
                            if(explodedAndSavedAndQueing)
                                // This will also set the loader status to SAVED or ERROR_SAVING
                                savePlaylist(expandedPlaylist, playlistFileNa);
                        } else {
                            // Reached when no resources were available or the builder produced no
                            // playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // There is no playlist in memory to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Audio153592_PlaylistManager.KEY_PREFIX + "action.SAVE").equals(action)) {
                // Saves whatever playlist is in memory at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = Audio153592_PlaylistManager.currentPlaylist;
                final String playlistFileNa = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(currentPlaylist, playlistFileNa);
            } else if ((Audio153592_PlaylistManager.KEY_PREFIX + "action.CANCEL").equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it joins the worker queue, so a
     * CANCEL can stop the load or expansion that is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if ((Audio153592_PlaylistManager.KEY_PREFIX + "action.CANCEL").equals(action)) {
                // The flag stays set for the rest of this service instance, and both the load and
                // the expand paths check it.
                cancelled = true;
                if(playlistFile != null)
                    // Stop the current loading process now
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistBuilder != null)
                    // Stop the current expanding process now
                    playlistBuilder.cancel();
                // Asks the service to stop, so onDestroy also runs its cancel checks.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Return an intent suitable for loading a playlist */
    static Intent createLoadIntent(Context context, String filename) {
    	// Builds an explicit intent for this service; the caller passes it to startService to run
    	// the load.
    	Intent intent = new Intent(context, Audio153592_PlaylistManager.class);
        intent.setAction(KEY_PREFIX + "action.LOAD");
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // A max age of 0 loads the saved playlist regardless of its age
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
