/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent's action,
 * while onStartCommand catches CANCEL on the main thread so it can stop a loader or expander that
 * is already running. Progress is kept as a PlaylistStatus both in a field and in private
 * SharedPreferences, which is how the static query methods read it from other components. The last
 * loaded or expanded playlist lives in a static field shared across the process, and EXPAND and
 * SAVE both work on it, so one must be loaded or set first.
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
 * <p>An {@link IntentService} subclass for handling asynchronous
 * task requests in a service on a separate handler thread.
 */
public class Audioplayer_1592695044_de54c0802f_PlaylistManager extends IntentService {

  // Data members:
  private static Playlist lastPlaylist = null; 
  /**
   * Mirrors the value setStatus last wrote to SharedPreferences; broadcasts read this copy, so it
   * must be set before each broadcast that reports it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Written by a CANCEL intent on the main thread and read on the worker thread; nothing in this
   * class sets it back to false, so it holds for the rest of the instance.
   */
  private volatile boolean cancelled;
  /**
   * Replaced by each load and save so onStartCommand and onDestroy, on the main thread, can mark
   * the current operation cancelled.
   */
  private volatile Playlist.PlaylistLoader playlistStorage;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set in onCreate; every broadcast reaches only receivers in this process.
   */
  private LocalBroadcastManager broadcastManager;
  
  // API:
  
  /**
   * Creates an intent that loads a playlist regardless of its age.
   * 
   * @param context The context you are calling from.
   * @param filename The name/path of the filename to load.
   * @return The intent to use for the loading. You can call startService with this intent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    // The action string must match the LOAD check in onHandleIntent exactly, or the intent is
    // ignored.
    Intent intent = 
      new Intent(
          "com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager.action.LOAD", 
          null, 
          context, 
          Audioplayer_1592695044_de54c0802f_PlaylistManager.class);
    
    intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the age check in loadPlaylist.
    intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    
    return intent;
  }
  
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Same preferences file and key that saveStatus writes, so any component with a context can
    // poll the worker's progress.
    SharedPreferences prefs = context.getSharedPreferences(
        "com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager",
        Context.MODE_PRIVATE
    );
    
    // A missing key, as before the first request, leaves the result UNKNOWN.
    if(prefs != null && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(
          prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
      );
    
    return status;
  }

  public static String getActionPrefix() {
	return "com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist() {
    return lastPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    lastPlaylist = playlist;
  }
  
  // Logic: 
  private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
    Playlist playlist = null;
    long timeBeforeLoad;
    long playlistAge;
    
    playlistStorage = new Playlist.PlaylistLoader();
    
    try {
      timeBeforeLoad = System.currentTimeMillis();
      playlistStorage.load(this, playlistFileName);
      
      // A cancelled load sets no status here; onHandleIntent detects the cancellation and reports
      // CANCELLED_LOADING.
      if(!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
        playlistAge = timeBeforeLoad - playlistStorage.timestamp;
        
        // Stale when a positive limit is set and the saved timestamp is either in the future or
        // older than the limit; with the default of 86,400,000 ms, a playlist saved 90,000,000 ms
        // before the load is STALE and null is returned.
        if(maxAgeMillis > 0l && (playlistAge < 0l || playlistAge > maxAgeMillis))
          setStatus(PlaylistStatus.STALE);
        else {
          playlist = playlistStorage.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      else if(playlistStorage.isFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      
    }
    catch(FileNotFoundException e) {
      // FileNotFoundException is caught ahead of IOException, its superclass, so a missing file
      // reports NOT_FOUND rather than ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch(IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, a null or empty filename, or an IOException all fall through to the
    // ERROR_SAVING path below; only a successful save returns early past it.
    if(playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      playlistStorage = new Playlist.PlaylistLoader(playlist);
      
      try {
        playlistStorage.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch(IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit writes synchronously, so readStatus sees the new status as soon as setStatus returns.
    saveStatus("STATUS", status);
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent statusChange = new Intent();
    
    statusChange.setAction(
        "com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager.broadcast.ERROR");
    statusChange.addCategory(Intent.CATEGORY_DEFAULT);
    // The status comes from the field, so callers must call setStatus first for the broadcast to
    // carry the right outcome.
    statusChange.putExtra(
        "com.example.player.PlaylistManager.extra.STATUS", 
        status.name());
    if(filename != null)
      statusChange.putExtra(
          "com.example.player.PlaylistManager.extra.FILENAME", 
          filename);
    if(playlistId != null)
      statusChange.putExtra(
          "com.example.player.PlaylistManager.extra.PLAYLIST_ID", 
          playlistId);
    
    broadcastManager.sendBroadcast(statusChange);
  }
  
  private void broadcastPlaylistSaved(String filename) {
    Intent saved = new Intent();
    
    saved.setAction(
        "com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager.broadcast.PLAYLIST_SAVED");
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    saved.putExtra(
        "com.example.player.PlaylistManager.extra.FILENAME", 
        filename);
    
    broadcastManager.sendBroadcast(saved);
  }
  
  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(
        "com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager",
        Context.MODE_PRIVATE
    );
    
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      
      if(editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  // --------------------------------------------------------------------------------
  
  
  public Audioplayer_1592695044_de54c0802f_PlaylistManager() {
    super("Audioplayer_1592695044_de54c0802f_PlaylistManager");
  }

 // Service lifecycle logic:
 @Override
  public void onCreate() {
    super.onCreate();
    // Must be ready before onHandleIntent runs, since every result is sent through this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if(intent != null) {
      final String action = intent.getAction();
      
      // CANCEL is acted on here on the main thread because the worker thread may still be busy
      // with the request being cancelled; the intent is still passed to super below, and
      // onHandleIntent skips it when dequeued.
      if("com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager.action.CANCEL".equals(action)) {
        cancelled = true;
        
        if(playlistStorage != null)
          playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        
        if(playlistExpander != null)
          playlistExpander.cancel();
        
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is left to finish when the service is destroyed, while a pending or
    // running load is marked cancelled.
    if(status != PlaylistStatus.SAVING && playlistStorage != null)
      if(playlistStorage.isPending() || playlistStorage.isRunning())
        playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    
    if(playlistExpander != null)
      if(playlistExpander.isPending() || playlistExpander.isRunning())
        playlistExpander.cancel();
    
    super.onDestroy();
  }

  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      
      
      if ("com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports true
        // for the whole request.
        setStatus(PlaylistStatus.LOADING);
        final String filename = 
          intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
        // Intents not built by createLoadIntent get a default age limit of 86,400,000 ms, one day.
        final long maxAgeMillis = 
          intent.getLongExtra(
              "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 
              86400000l
          );
        
        if(filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation is checked before the null result, since a cancelled load also returns
          // null but should report CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
          if(cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
             (playlistExpander != null && playlistExpander.isCancelled())
          ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(playlist == null) {
            // The STATUS extra tells why nothing loaded, such as STALE, NOT_FOUND or
            // ERROR_LOADING, as set inside loadPlaylist.
            Intent notLoaded = new Intent();
            
            notLoaded.setAction(
                "com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            notLoaded.putExtra(
                "com.example.player.PlaylistManager.extra.STATUS", 
                status.name());
            notLoaded.putExtra(
                "com.example.player.PlaylistManager.extra.FILENAME", 
                filename);
            
            broadcastManager.sendBroadcast(notLoaded);
          }
          else {
            if(playlist != null) {
              Intent loaded = new Intent();

              loaded.setAction(
                  "com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loaded.addCategory(Intent.CATEGORY_DEFAULT);
              // lastPlaylist is updated before sending so receivers can fetch it through
              // getCurrentPlaylist.
              lastPlaylist = playlist;
              loaded.putExtra(
                  "com.example.player.PlaylistManager.extra.FILENAME", 
                  filename);
              loaded.putExtra(
                  "com.example.player.PlaylistManager.extra.PLAYLIST_ID", 
                  playlist.id);


              broadcastManager.sendBroadcast(loaded);
            }
          }
        }
      } 
      else if ("com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on the last loaded or set playlist; without one it ends with ERROR_EXPANDING and
        // an error broadcast carrying neither filename nor id.
        Playlist playlist = lastPlaylist;
        
        if(playlist != null) {
          // Kept aside because playlist is reassigned below and may end up null, yet error
          // broadcasts still need the id.
          final String playlistIdentifier = playlist.id;
          final int filesResId =
              intent.getIntExtra(
                  "com.example.player.PlaylistManager.extra.FILES_RES_ID", 
                  0);
          final int titlesResId =
              intent.getIntExtra(
                  "com.example.player.PlaylistManager.extra.TITLES_RES_ID", 
                  0);
          final int descriptionsResId =
              intent.getIntExtra(
                  "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                  0);
          final int trackTypesResId =
              intent.getIntExtra(
                  "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                  0);
          final String saveFileName =
              intent.getStringExtra(
                  "com.example.player.PlaylistManager.extra.FILENAME");
          // Saving needs the flag set and a filename other than the empty string; a null filename
          // still passes here and is then rejected by savePlaylist with ERROR_SAVING.
          final boolean saveAfterExpanding =
              !("".equals(saveFileName)) &&
              intent.getBooleanExtra(
                  "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

          Resources res;
          String[] titles;
          String[] descriptions;
          String[] files;
          String[] trackTypes;

          // A cancel that arrived before expansion started skips the resource work entirely.
          if(cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            playlist = null;
            return;
          }
          else if(playlist != null && (res = getResources()) != null) {
            // Published before expand runs so a CANCEL can reach it; it starts with the id and
            // title, and the lines below copy artist, image, album and genre so the expanded
            // playlist keeps them.
            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            
            files = res.getStringArray(filesResId);
            titles = res.getStringArray(titlesResId);
            descriptions = res.getStringArray(descriptionsResId);
            trackTypes = res.getStringArray(trackTypesResId);
              
            playlistExpander.artist = playlist.artist;
            playlistExpander.imageUrl = playlist.imageUrl;
            playlistExpander.album = playlist.album;
            playlistExpander.genre = playlist.genre;

            // expand gets the string arrays named by the intent's resource ids, and build yields a
            // new Playlist that replaces the local reference.
            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
            playlist = null;


          // A cancel during expand is checked first, so the built playlist is neither broadcast
          // nor stored.
          if(playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistIdentifier);
          }
          else if(playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, which lastPlaylist also becomes below.
            AudioService.onPlaylistExpanded(playlist);
            if(playlist != null) {
              Intent loaded = new Intent();

              loaded.setAction(
                  "com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              loaded.addCategory(Intent.CATEGORY_DEFAULT);
              lastPlaylist = playlist;
              loaded.putExtra(
                  "com.example.player.PlaylistManager.extra.PLAYLIST_ID", 
                  playlist.id);


              broadcastManager.sendBroadcast(loaded);
            }
            // Saving runs after the broadcast and moves the status on to SAVING, then SAVED or
            // ERROR_SAVING.
            if(saveAfterExpanding)
              savePlaylist(playlist, saveFileName);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistIdentifier);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } 
      else if ("com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager.action.SAVE".equals(action)) {
        // SAVE always uses lastPlaylist; with none, savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(
            lastPlaylist,
            intent.getStringExtra(
                "com.example.player.PlaylistManager.extra.FILENAME")
        );
      }
      else if("com.example.player.Audioplayer_1592695044_de54c0802f.PlaylistManager.action.CANCEL".equals(action)) {
        ; // Ignore; onStartCommand should handle setting cancelled to true and telling loader and 
        // expander objects to cancel.
      }
    }
  }
}
