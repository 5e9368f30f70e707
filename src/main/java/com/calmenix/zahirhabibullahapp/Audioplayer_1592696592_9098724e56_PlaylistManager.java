/*
 * Runs playlist load, expand and save requests one at a time on a background thread, and reports
 * each outcome through app-local broadcasts. Every step records a status value both in a field and
 * in private shared preferences, so the static query helpers can read it from any context. The
 * playlist from the latest successful load or expand is kept in a static field, and it is the
 * input for later expand and save requests. Cancel requests skip the queue: onStartCommand handles
 * them on the main thread and sets volatile flags, which the worker thread checks.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1592696592_9098724e56_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the status under STATUS_KEY, so readStatus
     * works even when no instance of this service exists.
     */
    private static final String  PREFERENCES_NAME = "com.example.sampleapp.Audioplayer_1592696592_9098724e56.PlaylistManager";
    /**
     * Actions that onHandleIntent dispatches on; CANCEL is acted on earlier, in onStartCommand.
     */
    private static final String  ACTION_CANCEL    = "com.example.sampleapp.Audioplayer_1592696592_9098724e56.PlaylistManager.action.CANCEL";
    private static final String  ACTION_LOAD      = "com.example.sampleapp.Audioplayer_1592696592_9098724e56.PlaylistManager.action.LOAD";
    private static final String  ACTION_SAVE      = "com.example.sampleapp.Audioplayer_1592696592_9098724e56.PlaylistManager.action.SAVE";
    private static final String  ACTION_EXPAND    = "com.example.sampleapp.Audioplayer_1592696592_9098724e56.PlaylistManager.action.EXPAND";
    private static final String  EXTRA_FILENAME   = "com.example.sampleapp.PlaylistManager.extra.FILENAME";
    private static final String  EXTRA_MAX_AGE    = "com.example.sampleapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays that an expand request passes to the expander; each one
     * reads as 0 when absent.
     */
    private static final String  EXTRA_FILES_RES_ID = "com.example.sampleapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String  EXTRA_TITLES_RES_ID = "com.example.sampleapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String  EXTRA_DESCRIPTIONS_RES_ID = "com.example.sampleapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String  EXTRA_TRACK_TYPES_RES_ID = "com.example.sampleapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String  EXTRA_SAVE_AFTER_EXPANDING = "com.example.sampleapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

    /**
     * Each suffix is appended to getActionPrefix() plus "broadcast." to form the action of an
     * outgoing broadcast.
     */
    private static final String  PLAYLIST_LOADED  = "PLAYLIST_LOADED"; 
    private static final String  PLAYLIST_NOT_LOADED  = "PLAYLIST_NOT_LOADED"; 
    private static final String  PLAYLIST_SAVED  = "PLAYLIST_SAVED"; 
    private static final String  PLAYLIST_EXPANDED= "PLAYLIST_EXPANDED"; 
    private static final String  ERROR = "ERROR"; 
    private static final String  STATUS_KEY       = "STATUS";
    private static final String  EXTRA_STATUS     = "com.example.sampleapp.PlaylistManager.extra.STATUS";
    private static final String  EXTRA_PLAYLIST_ID= "com.example.sampleapp.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Assigned in onCreate and used by every broadcast method.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy cancel these from the main thread while
     * onHandleIntent uses them on the worker thread; each load and each save stores a new loader
     * here.
     */
    private volatile Playlist.PlaylistLoader          loader;
    private volatile Playlist.PlaylistExpander        expander;
    /**
     * Mirrors the last status written; broadcastError and the not-loaded broadcast read it to tell
     * receivers why.
     */
    private volatile PlaylistStatus    status    = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared in this class, so later load and expand
     * requests in the same instance report cancellation.
     */
    private volatile boolean           cancelled;
    /**
     * Static, so it outlives any single service instance; broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setLoadedPlaylist assign it.
     */
    private static Playlist            loadedPlaylist; 
    
    public Audioplayer_1592696592_9098724e56_PlaylistManager() {
        // The name labels the worker thread of IntentService.
        super(Audioplayer_1592696592_9098724e56_PlaylistManager.class.getSimpleName());
    }

    /**
     * Builds an intent that makes this service load the given playlist file.
     */
    static Intent newLoadIntent(Context context, String filename) {
        // The explicit component means the intent starts only this service.
        Intent retval;
        retval = new Intent(ACTION_LOAD, null, context, Audioplayer_1592696592_9098724e56_PlaylistManager.class);
        retval.putExtra(EXTRA_FILENAME, filename);
        retval.putExtra(EXTRA_MAX_AGE, 0L);  // default to 0 (always load)
        return retval;
    }

    /**
     * Handles an intent in a background thread.
     * 
     * @param intent
     *            The value passed to {@link android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            String incoming_action = intent.getAction();
            if (ACTION_LOAD.equals(incoming_action)) {
                Playlist new_playlist = null;
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback of 86400000 ms (24 hours) applies only when the request has no max
                // age; newLoadIntent always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename != null && !"".equals(filename)) {
                      new_playlist = loadPlaylist(filename, maxAge);
                      // Cancellation is checked after loadPlaylist returns, because loading runs
                      // synchronously here; the shared flag, the loader state or an expander left
                      // from an earlier expand each count.
                      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                          setStatus(PlaylistStatus.CANCELLED_LOADING);
                          broadcastError(filename, null);
                      } else if (new_playlist == null) { 
                          // loadPlaylist() sets the status when the file is missing, unreadable or stale
                          Intent intentNew = new Intent();
                          // A null result without cancellation leaves the status at NOT_FOUND,
                          // STALE or ERROR_LOADING, and that name goes into the broadcast.
                          intentNew.setAction(getActionPrefix() + "broadcast." + PLAYLIST_NOT_LOADED);
                          intentNew.addCategory(Intent.CATEGORY_DEFAULT);
                          intentNew.putExtra(EXTRA_STATUS, status.name());
                          intentNew.putExtra(EXTRA_FILENAME, filename);
                          broadcaster.sendBroadcast(intentNew);
                      } else {
                          // This also stores the playlist in loadedPlaylist.
                          broadcastPlaylistLoaded(new_playlist, filename);
                      }
                } else {
                      // Reached when the filename is null or empty.
                      setStatus(PlaylistStatus.ERROR_LOADING);
                      broadcastError(filename, null);
                }
              
              
            } else if (ACTION_EXPAND.equals(incoming_action)) {
                Playlist new_playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from loadedPlaylist, not from a file; when it is null
                // the outer else reports ERROR_EXPANDING with no id.
                Playlist oldPlaylist = loadedPlaylist;
                String playlist_id = null;
                if (oldPlaylist != null) {
                    playlist_id = oldPlaylist.id;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a null filename passes this test, and
                    // savePlaylist then answers with ERROR_SAVING.
                    boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checked before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                         Resources res = getResources();
                         if (res != null) {
                            // The expander is published in the volatile field before it works, so
                            // onStartCommand or onDestroy can cancel it mid-expansion; it copies
                            // id, title and the metadata from the old playlist.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            String[] files_array = res.getStringArray(files_res_id);
                            String[] titles_array = res.getStringArray(titles_res_id);
                            String[] descriptions_array = res.getStringArray(descriptions_res_id);
                            String[] track_types_array = res.getStringArray(track_types_res_id);
                            expander.description = oldPlaylist.description;
                            expander.category = oldPlaylist.category;
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            // The four arrays go to expand together; how they are paired is up to
                            // Playlist.PlaylistExpander.
                            new_playlist = expander.expand(
                                        files_array, titles_array, descriptions_array, 
                                        track_types_array).build();
                        }
                    }
                    
                    // A cancelled expander wins even when build produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (new_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService hears of the playlist before receivers of the broadcast do;
                        // the broadcast then replaces loadedPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(new_playlist);
                        broadcastPlaylistExpanded(new_playlist, playlist_id);
                        if (save_after_expanding) {
                            savePlaylist(new_playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(incoming_action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds; a null playlist or missing filename ends as
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(incoming_action)) {
                // cancelling is handled in onStartCommand()
            }
            
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       // Runs on the main thread for every start request before the intent is queued, so a cancel
       // reaches a busy worker without waiting behind earlier requests; the cancel intent is still
       // queued, and onHandleIntent does nothing with it.
       String action = intent != null ? intent.getAction() : null;
       if (ACTION_CANCEL.equals(action)) {
           cancelled = true;
           if (loader != null) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
           }
           if (expander != null) {
               expander.cancel();
           }
           stopSelf();
       }
       return super.onStartCommand(intent,flags,startId);
   }

    /**
     * Prefix of every outgoing broadcast action, so receivers can build matching filters from it.
     */
    public static String getActionPrefix() {
        return "com.example.sampleapp.Audioplayer_1592696592_9098724e56.PlaylistManager.";
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast methods always find this
        // set.
        broadcaster   = android.support.v4.content.LocalBroadcastManager.getInstance(this) ;
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING, the loader field holds the saving loader and is left alone; in
        // any other state, a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) { 
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
         super.onDestroy();
     }

    /**
     * Returns null when the loader fails or is cancelled, and leaves the status at LOADING on
     * cancellation. Otherwise the age is the time from the saved timestamp to the start of this
     * load. Example: maxAge 86400000 and a timestamp two hours old give an age of 7200000, which
     * is accepted as FRESH; a timestamp in the future gives a negative age, which is STALE unless
     * maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist       retval        = null;
        
        loader = new Playlist.PlaylistLoader();
        try {
            long loadStartTime = System.currentTimeMillis();
            loader.load(this,filename); 
            if (loader.isCancelled() || loader.isFailed()) {
                retval = null;  
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
               long age_in_millisecs = loadStartTime - loader.timestamp;
               if (maxAge <= 0L || age_in_millisecs >= 0L && age_in_millisecs <= maxAge) {
                   retval = loader.toPlaylist(this);
                   setStatus(PlaylistStatus.FRESH);
                   AudioService.onPlaylistLoaded(retval);
               } else {
                   retval = null;
                   setStatus(PlaylistStatus.STALE);
               }
            }
        } catch (FileNotFoundException fne) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return retval;
    }
    
    /**
     * Wraps the playlist in a new loader held in the shared field, so onDestroy sees it, and sets
     * SAVING first, so onDestroy does not cancel it. Bad input or an IOException ends as
     * ERROR_SAVING with an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist pl, String filename) {
        boolean  success      = false; 
        if (pl != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            try {
                loader.save(this, filename);
                success = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns UNKNOWN until a status has been written.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus   retval          = PlaylistStatus.UNKNOWN;
        SharedPreferences settings       = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) { 
            String statusString = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(statusString);
        }
        return retval;
    }
    
    /**
     * commit writes synchronously; every caller runs on the worker thread.
     */
    private void writeStatus(String key, PlaylistStatus new_status) {
        SharedPreferences settings       = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, new_status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The field serves this instance's broadcasts; the preference serves the static queries.
     */
    private void setStatus(PlaylistStatus new_status) {
        status = new_status;
        writeStatus(STATUS_KEY, new_status);
    }
    
    private void broadcastPlaylistLoaded (Playlist new_playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast." + PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // loadedPlaylist is set before the broadcast is sent, which LocalBroadcastManager delivers
        // asynchronously, so receivers calling getLoadedPlaylist see the new playlist.
        loadedPlaylist = new_playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast." + PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastPlaylistExpanded (Playlist new_playlist, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast." + PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = new_playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * The status extra is the most recent setStatus value, so callers set the status before
     * calling this; filename and id are added only when non-null.
     */
    private void broadcastError (String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast." + ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Null until a load or expand succeeds or setLoadedPlaylist is called.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * These helpers read the persisted status, so they answer without binding to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus statusToCheck = readStatus(context);
        return (statusToCheck == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus statusToCheck = readStatus(context);
        return (statusToCheck == PlaylistStatus.LOADING || statusToCheck == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus statusToCheck = readStatus(context);
        return (statusToCheck == PlaylistStatus.SAVING || statusToCheck == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Sets the playlist that later expand and save requests operate on.
     */
    static void setLoadedPlaylist(Playlist new_playlist) {
        loadedPlaylist = new_playlist;
    }
}
