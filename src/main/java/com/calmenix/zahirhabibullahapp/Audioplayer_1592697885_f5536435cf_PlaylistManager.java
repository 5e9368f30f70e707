/*
 * Runs playlist loading, expanding and saving on the IntentService's worker thread, one queued
 * intent at a time, selected by the intent's action. Every step records a PlaylistStatus both in a
 * volatile field and in SharedPreferences, so the static query methods can read the state from any
 * context. Results go out as local broadcasts that carry the status, file name or playlist id. The
 * static currentPlaylist is shared with callers: a successful load or expand replaces it, and
 * expand and save read it, so an expand or save needs an earlier load or setCurrentPlaylist. A
 * CANCEL intent is caught in onStartCommand, which sets flags that the worker checks after each
 * long step.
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

public class Audioplayer_1592697885_f5536435cf_PlaylistManager extends IntentService {
  /**
   * SharedPreferences file that holds the single "STATUS" entry written by saveStatus and read by
   * readStatus.
   */
  private static final String PREFS_NAME = "com.example.player.Audioplayer_1592697885_f5536435cf.PlaylistManager";

  /**
   * Static, so it outlives any single service instance; a successful LOAD or EXPAND replaces it,
   * and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist = null;

  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The same field holds the loader of the current load or save, so onDestroy and onStartCommand
   * can mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  private static final String ACTION_LOAD = "com.example.player.Audioplayer_1592697885_f5536435cf.PlaylistManager.action.LOAD";
  private static final String ACTION_CANCEL = "com.example.player.Audioplayer_1592697885_f5536435cf.PlaylistManager.action.CANCEL";
  private static final String ACTION_SAVE = "com.example.player.Audioplayer_1592697885_f5536435cf.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND = "com.example.player.Audioplayer_1592697885_f5536435cf.PlaylistManager.action.EXPAND";

  private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";

  private static final String BROADCAST_PLAYLIST_LOADED = "com.example.player.Audioplayer_1592697885_f5536435cf.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.player.Audioplayer_1592697885_f5536435cf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.player.Audioplayer_1592697885_f5536435cf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.example.player.Audioplayer_1592697885_f5536435cf.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = "com.example.player.Audioplayer_1592697885_f5536435cf.PlaylistManager.broadcast.ERROR";

  public Audioplayer_1592697885_f5536435cf_PlaylistManager() {
    super("Audioplayer_1592697885_f5536435cf_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592697885_f5536435cf_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept the saved copy however old it is; with the extra
    // absent, onHandleIntent would use one day instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    
    return intent;
  }

  /**
   * Returns null on cancel, failure, staleness, a missing file or an IO error. A cancelled read
   * leaves the status unchanged, and a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    loader = new Playlist.PlaylistLoader();
    
    try {
      // The time is taken before the read, so a slow read does not add to the measured age.
      long now = System.currentTimeMillis();
      loader.load(this, filename);
      
      if (loader.isCancelled() || loader.isFailed()) {
        if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }
      
      // a non-positive max age accepts the saved copy regardless of its age
      long age = now - loader.timestamp;
      // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, age exceeds the
      // limit and the status becomes STALE; a timestamp in the future gives a negative age and is
      // treated as stale as well.
      if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      Playlist playlist = loader.toPlaylist(this);

      setStatus(PlaylistStatus.FRESH);
      // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
      AudioService.onPlaylistLoaded(playlist);

      return playlist;
    }

    catch (FileNotFoundException ex) {
      setStatus(PlaylistStatus.NOT_FOUND);
    }

    catch (IOException iox) {
      iox.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return null;
  }

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

    if ((prefs != null) && prefs.contains("STATUS")) {
      String value = prefs.getString("STATUS", status.name());
      // The stored text must be a PlaylistStatus constant name, since valueOf throws on any other
      // string; setStatus only ever stores such names.
      status = PlaylistStatus.valueOf(value);
    }

    return status;
  }

  public static String getActionPrefix() {
    return "com.example.player.Audioplayer_1592697885_f5536435cf.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Rejects a null playlist and a null or empty file name with ERROR_SAVING and an error
   * broadcast, without touching the file.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // The save loader goes into the shared field so onDestroy sees it, and onDestroy leaves it
    // running while the status is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);

    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    }
    
    catch (IOException iox) {
      iox.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit writes synchronously, so a readStatus from another component sees the new value as
    // soon as this returns.
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcast);
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs == null) {
      return;
    }

    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }

    editor.putString(key, value.name());
    editor.commit();
  }

  private void broadcastError(String filename, String playlist_id) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status field, so callers set the failure status first and broadcast
    // after it.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    
    if (filename != null)
      broadcast.putExtra(EXTRA_FILENAME, filename);
    
    if (playlist_id != null)
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
    
    broadcaster.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    // Reads the persisted status rather than a live instance, so these checks work from any
    // component and give UNKNOWN until a status has been written.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before onHandleIntent runs, since every broadcast path uses it.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; only loads and expansions are cancelled when the
    // service is destroyed.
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

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      // LOADING is recorded before the file name is checked, so an empty name still moves through
      // LOADING to ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);

      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Defaults to one day (24 × 60 × 60,000 = 86,400,000 ms) only when the intent lacks the
      // extra; createLoadIntent always supplies 0.
      long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60000);

      if ((filename == null) || ("".equals(filename))) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, max_age_millisecs);

      // Checked after the read finishes, so a cancel that arrives during loading overrides any
      // result, even a loaded playlist, with CANCELLED_LOADING.
      if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist == null) {
        // The status tells why: STALE, NOT_FOUND, or ERROR_LOADING, also when the read failed
        // without throwing.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
        return;
      }

      if (playlist != null) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is replaced before the broadcast, so receivers calling
        // getCurrentPlaylist get the new one.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(broadcast);
      }
    }

    else if (ACTION_EXPAND.equals(action)) {
      // Expansion starts from the current playlist, so it needs an earlier load or
      // setCurrentPlaylist; without one it ends in ERROR_EXPANDING with no id.
      setStatus(PlaylistStatus.EXPANDING);

      Playlist playlist = null;
      Playlist expanded_playlist = getCurrentPlaylist();
  
      if (expanded_playlist != null) {
        String playlist_id = expanded_playlist.id;
  
        // Missing resource-id extras come back as 0 and are passed on to getStringArray as they
        // are.
        int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty file name turns saving off; a null one does not, and it then reaches
        // savePlaylist, which ends with ERROR_SAVING.
        boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
  
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, expanded_playlist.id);
          return;
        }
  
        else if (expanded_playlist != null) {
          Resources resources = getResources();
  
          if (resources != null) {
            // The expander is built from the current playlist's id, title, artist, album, genre
            // and image URL, and gets the four resource arrays as the track data.
            expander = new Playlist.PlaylistExpander(expanded_playlist.id, expanded_playlist.title);
  
            String[] files = resources.getStringArray(files_res_id);
            String[] titles = resources.getStringArray(titles_res_id);
            String[] descriptions = resources.getStringArray(descriptions_res_id);
            String[] track_types = resources.getStringArray(track_types_res_id);
  
            expander.artist = expanded_playlist.artist;
            expander.album = expanded_playlist.album;
            expander.genre = expanded_playlist.genre;
            expander.imageUrl = expanded_playlist.imageUrl;
  
            playlist = expander.expand(files, titles, descriptions, track_types).build();
          }
        }
  
        // A cancel that arrived while expand ran wins over its result, and the id taken before
        // expanding goes in the error broadcast.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist_id);
          return;
        }
  
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told before the shared playlist is replaced and the broadcast is sent.
          AudioService.onPlaylistExpanded(playlist);
  
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcast);
          }
  
          if (save_after_expanding) {
            // Saving follows the EXPANDED broadcast, so the persisted status moves on to SAVING
            // and then SAVED or ERROR_SAVING.
            savePlaylist(playlist, filename);
          }
        }
  
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlist_id);
        }
      }
  
      else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }

    else if (ACTION_SAVE.equals(action)) {
      // savePlaylist sets SAVING again itself, except on bad input, where it goes straight to
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
    }

    else if (ACTION_CANCEL.equals(action)) {
      // cancellation is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent waits in
    // the queue, so a cancel has to act here to reach work already running.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;

      if (loader != null) {
        // The loader's state is written directly because the shared field holds no cancel method
        // call here; the loader and the worker thread then see CANCELLED.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      
      if (expander != null) {
        expander.cancel();
      }
  
      // stopSelf ends the service once the queue is empty, and onDestroy cancels the loader and
      // expander again.
      stopSelf();
    }

    // The CANCEL intent is still handed to the superclass, so it is queued and later reaches
    // onHandleIntent, where its branch does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
