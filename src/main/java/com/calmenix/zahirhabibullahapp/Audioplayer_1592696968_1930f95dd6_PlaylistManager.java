/*
 * Loads, expands and saves a process-wide playlist on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step of progress is
 * written both to the status field and to private shared preferences, so other components can poll
 * it through readStatus and the is... helpers even when they hold no reference to the service. A
 * load publishes the file's playlist as currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources, replaces it, and can save it. A save writes
 * currentPlaylist to a file. Cancel intents are handled in onStartCommand on the main thread, so
 * they can reach a loader or expander that is still running.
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

public class Audioplayer_1592696968_1930f95dd6_PlaylistManager extends IntentService
{
  /**
   * Shared by the whole process: written after a successful load or expand, and read as the source
   * for expand and save.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand and
   * onDestroy read or change them on the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a CANCEL intent; the load path checks it after loading and the expand path checks
   * it before reading resources.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  /**
   * Returns UNKNOWN when the preferences hold no STATUS key. The stored string must name a
   * PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise. The value
   * persists after the service stops, so it shows the last state written.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager", MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
    {
      status = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public Audioplayer_1592696968_1930f95dd6_PlaylistManager()
  {
    super("Audioplayer_1592696968_1930f95dd6_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    return "com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A maximum age of 0 makes loadPlaylist accept a file of any age. An intent built without this
   * extra falls back to 86400000 ms, which is one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent localIntent = new Intent("com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager.action.LOAD", null, context, Audioplayer_1592696968_1930f95dd6_PlaylistManager.class);
    localIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
    localIntent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * A CANCEL would only reach onHandleIntent after the current job finished, so it is caught here
   * instead. It marks the loader CANCELLED, cancels the expander and calls stopSelf. The intent is
   * still passed to super, which queues it, but onHandleIntent does nothing with it.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int flags, int startId)
  {
    if ((paramIntent != null) && ("com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // Dispatches on the action; a null intent or an unrecognised action does nothing.
    if (paramIntent != null)
    {
      if ("com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager.action.LOAD".equals(paramIntent.getAction()))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = paramIntent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
        long maxAgeMillisecs = paramIntent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A null or empty filename skips loading, sets ERROR_LOADING and sends an error broadcast.
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after loading, so a playlist that loaded in full is still
          // thrown away and reported as CANCELLED_LOADING.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            if (playlist != null)
            {
              loadedIntent.setAction("com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is set before the broadcast, so a receiver calling
              // getCurrentPlaylist sees the new playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
              loadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcaster.sendBroadcast(loadedIntent);
            }
            return;
          }
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // loadPlaylist has left this as STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
          this.broadcaster.sendBroadcast(notLoadedIntent);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager.action.EXPAND".equals(paramIntent.getAction()))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // The static field is copied to a local, so every later step uses the same source even if
        // currentPlaylist changes meanwhile.
        Playlist source = currentPlaylist;
        if (source != null)
        {
          String sourceId = source.id;
          boolean saveAfterExpanding = false;
          // Each of the four resource ids defaults to 0, and getStringArray throws
          // Resources.NotFoundException for an id that does not exist. An EXPAND intent must
          // therefore carry all four ids.
          int filesResId = paramIntent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = paramIntent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
          // Saving needs the flag plus a filename that is not empty. A null filename still passes
          // this test, because "".equals(null) is false, and savePlaylist then reports
          // ERROR_SAVING.
          if ((!"".equals(filename)) && (paramIntent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist playlist = null;
          // Checking here skips the resource reads and the expansion when a cancel has already
          // arrived.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
          }
          else if (source != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              // The expander takes the source's id and title, and the remaining metadata is copied
              // over before expand runs.
              this.expander = new Playlist.PlaylistExpander(source.id, source.title);
              String[] files = localResources.getStringArray(filesResId);
              String[] titles = localResources.getStringArray(titlesResId);
              String[] descriptions = localResources.getStringArray(descriptionsResId);
              String[] trackTypes = localResources.getStringArray(trackTypesResId);
              this.expander.description = source.description;
              this.expander.imageUrl = source.imageUrl;
              this.expander.author = source.author;
              this.expander.genre = source.genre;
              playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
          // A cancel during expansion wins over a playlist that was built, and the error broadcast
          // carries the source id.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourceId);
            return;
          }
          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist, which replaces currentPlaylist just below.
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcaster.sendBroadcast(expandedIntent);
            }
            // The save runs after the EXPANDED broadcast, so listeners hear about the expansion
            // before they get SAVED or an error.
            if (saveAfterExpanding)
              savePlaylist(playlist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourceId);
          }
          return;
        }
        // With no currentPlaylist to expand from, the error broadcast carries neither a filename
        // nor an id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager.action.SAVE".equals(paramIntent.getAction()))
      {
        // The playlist saved is whatever currentPlaylist holds at this moment; savePlaylist sets
        // SAVING again itself.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager.action.CANCEL".equals(paramIntent.getAction());
    }
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING, the loader is doing a write, so it is left alone. Otherwise only
    // a running or pending loader or expander is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Returns a playlist only when it is fresh; otherwise it returns null and leaves the status at
   * STALE, NOT_FOUND or ERROR_LOADING. On cancellation no status is set here.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    Playlist localPlaylist = null;
    this.loader = new Playlist.PlaylistLoader();
    try
    {
      long start = System.currentTimeMillis();
      this.loader.load(this, filename);
      if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
      {
        // For example, with a limit of 86400000 and a file stamped 90000000 ms before start, the
        // age exceeds the limit and the result is STALE. A negative age, where the timestamp is
        // later than start, is STALE too unless the limit is 0 or less.
        long age = start - this.loader.timestamp;
        // a non-positive maximum age accepts a file of any age
        if ((maxAgeMillisecs <= 0L) || ((age >= 0L) && (age <= maxAgeMillisecs)))
        {
          localPlaylist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist before it returns to onHandleIntent, which
          // then publishes it as currentPlaylist.
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else
        {
          setStatus(PlaylistStatus.STALE);
        }
      }
      else if (this.loader.isFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
    }
    catch (FileNotFoundException localFileNotFoundException)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return localPlaylist;
  }

  /**
   * The STATUS extra copies the current status field, so callers set the failing status before
   * calling. The filename and id extras are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      localIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      localIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(localIntent);
  }

  /**
   * A null playlist, a null or empty filename, or an IOException during the write all end in
   * ERROR_SAVING with an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader means a later CANCEL or onDestroy acts on this saving loader rather
      // than on an earlier loading one.
      this.loader = new Playlist.PlaylistLoader(playlist);
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastSaved(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(localIntent);
  }

  /**
   * The field and the stored preference are updated together, so in-process checks and readStatus
   * agree.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatusPref("STATUS", paramPlaylistStatus);
  }

  private void saveStatusPref(String key, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.example.audioapp.Audioplayer_1592696968_1930f95dd6.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(key, paramPlaylistStatus.name());
        // commit writes synchronously; every setStatus call comes from onHandleIntent, so the
        // write blocks the worker thread, not the main thread.
        localEditor.commit();
      }
    }
  }
}
