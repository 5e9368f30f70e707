/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, with the intent's action choosing the job. Each job moves through statuses via
 * setStatus, which writes both a field and a SharedPreferences entry, so the static status checks
 * can answer from other components. A loaded or expanded playlist becomes the static
 * currentPlaylist before its broadcast goes out, and AudioService is also told about it directly.
 * Cancel requests act at once in onStartCommand by flagging the running loader or expander, and
 * each job checks those flags afterwards to report a cancelled status.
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

// Loads, expands and saves playlists in the background and reports the
// results as local broadcasts.
public class AudioplayerPlaylistManager
  extends IntentService
{
  private static final String ACTION_LOAD = "com.example.playerapp.Audioplayer_1592651774_4b1c63c554.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.example.playerapp.Audioplayer_1592651774_4b1c63c554.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.example.playerapp.Audioplayer_1592651774_4b1c63c554.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.example.playerapp.Audioplayer_1592651774_4b1c63c554.PlaylistManager.action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED = "com.example.playerapp.Audioplayer_1592651774_4b1c63c554.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.playerapp.Audioplayer_1592651774_4b1c63c554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = "com.example.playerapp.Audioplayer_1592651774_4b1c63c554.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.playerapp.Audioplayer_1592651774_4b1c63c554.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = "com.example.playerapp.Audioplayer_1592651774_4b1c63c554.PlaylistManager.broadcast.ERROR";
  
  /**
   * Every ACTION_ and BROADCAST_ string above begins with this prefix, so a receiver can match all
   * of this service's actions by it; the EXTRA_ keys use a different prefix.
   */
  private static final String PREFIX = "com.example.playerapp.Audioplayer_1592651774_4b1c63c554.PlaylistManager.";
  private static final String PREFS_NAME = "com.example.playerapp.Audioplayer_1592651774_4b1c63c554.PlaylistManager";
  private static final String EXTRA_FILENAME = "com.example.playerapp.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.example.playerapp.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.example.playerapp.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.playerapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.playerapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.playerapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String EXTRA_STATUS = "com.example.playerapp.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.example.playerapp.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.playerapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms; this is the load age limit when an intent carries no
   * EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long MILLISECS_PER_DAY = 1000L*60*60*24;
  private static final String PREF_KEY_STATUS = "STATUS";
  
  // Current playlist being loaded / expanded or being saved.
  // May be null.
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and cancel these objects
   * while the worker thread is using them.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile Playlist.PlaylistExpander expander = null;
  // Whether or not the playlist manager has been cancelled:
  private volatile boolean cancelled = false;
  // The current status of the loader / saver / expander:
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  /**
   * The name passed to IntentService becomes the name of its worker thread.
   */
  public AudioplayerPlaylistManager() {
    super("Audioplayer_1592651774_4b1c63c554_PlaylistManager");
  }

  public static String getActionPrefix() {
    return PREFIX;
  }
  
  /**
   * A max age of 0 turns the staleness check in loadPlaylist off, so a load started through this
   * intent accepts a playlist file of any age.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(
        ACTION_LOAD,
        null,
        context,
        AudioplayerPlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Static and based on the persisted status, so an activity or AudioService can call it without a
   * reference to a running instance of this service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    // Reads the persisted status, not the field.
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isExpanding(ContextWrapper wrapper) {
    // Reads the persisted status, not the field.
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Kept in a field because every send*Broadcast method uses it; onCreate runs before any intent
    // is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // While SAVING, the loader field holds the object that savePlaylist is writing with, so it is
    // not marked cancelled and the save can finish.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isRunning() || expander.isPending()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      // Sets LOADING first so that isLoadingOrExpanding reports true to other components for the
      // whole load.
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The age limit defaults to one day when the extra is absent; buildLoadIntent always
        // passes 0.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Any of the three cancellation signals overrides the load result; loadPlaylist leaves
          // the status unchanged on cancellation, so it is set here.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander !=null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          } else {
            if (playlist != null) {
              sendLoadSuccessBroadcast(filename, playlist);
            } else {
              // A null result here means loadPlaylist already set NOT_FOUND, STALE or
              // ERROR_LOADING, and that status goes out in the broadcast.
              sendLoadFailureBroadcast(filename);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion always works on the playlist already held in currentPlaylist, normally one set
        // by an earlier load.
        Playlist basePlaylist = getCurrentPlaylist();
        String basePlaylistId = null;
        Playlist result = null;
        int filesResId = 0;
        int titlesResId = 0;
        int descriptionsResId = 0;
        int tracktypesResId = 0;
        String filename = null;
        boolean saveAfterExpanding = false;
        if (basePlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        } else {
          basePlaylistId = basePlaylist.id;
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename disables saving here; a null filename still passes this check,
          // and savePlaylist then reports ERROR_SAVING for it.
          saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // Checked before any resources are read, so a cancel that arrives before this job starts
          // skips the expansion entirely.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, basePlaylist.id);
            return;
          } else if (basePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
              // The four arrays come from the resource ids in the intent extras and are handed to
              // the expander together.
              String files[] = resources.getStringArray(filesResId);
              String titles[] = resources.getStringArray(titlesResId);
              String descriptions[] = resources.getStringArray(descriptionsResId);
              String tracktypes[] = resources.getStringArray(tracktypesResId);
              // Carry the base playlist's settings over to the expanded one:
              expander.currentIndex = basePlaylist.currentIndex;
              expander.repeatMode = basePlaylist.repeatMode;
              expander.currentPosition = basePlaylist.currentPosition;
              expander.shuffleMode = basePlaylist.shuffleMode;
              result = expander.expand(files, titles, descriptions, tracktypes).build();
            }
          }
          // Cancellation is checked before the null result, so a cancelled expansion is reported
          // as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, basePlaylistId);
          } else if (result == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, basePlaylistId);
          } else {
            setStatus(PlaylistStatus.EXPANDED);
            // Now that we have set the status correctly, let's inform AudioService
            // that we have expanded the playlist:
            AudioService.onPlaylistExpanded(result);
            sendExpandedBroadcast(result);
            if (saveAfterExpanding) {
              // savePlaylist will set the status and send a broadcast, so
              // just return here.
              savePlaylist(result, filename);
              return;
            }
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds now; savePlaylist reports ERROR_SAVING if that is
        // null.
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  /**
   * Updates the field used by the broadcasts and the persisted value read by readStatus, in that
   * order.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatusPref(PREF_KEY_STATUS, status);
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise the stored enum name is turned
   * back into the constant with valueOf.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPref = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPref != null && sharedPref.contains(PREF_KEY_STATUS)) {
      String statusString = sharedPref.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  private void putStatusPref(String key, PlaylistStatus status) {
    SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (sharedPref != null) {
      SharedPreferences.Editor editor = sharedPref.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so a readStatus call made after setStatus returns sees the
        // new value.
        editor.commit();
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
      // handles queued intents one by one, so only here can a cancel reach a job that is already
      // running.
      if (ACTION_CANCEL.equals(action)) {
        // Cancel here rather than in onHandleIntent, which would only
        // run after the current work has finished.
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The cancel intent is still queued by the superclass; onHandleIntent simply ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a playlist only when the file loads and its age is acceptable, otherwise null with the
   * status set to explain why. A cancelled load returns null without changing the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    try {
      // Taken before load so the age is measured from when the request started, not from when
      // reading the file ended.
      long startTime = System.currentTimeMillis();
      loader.load(this, filename);
      // Only use the playlist if loading was neither cancelled nor failed:
      if (!loader.isCancelled() && !loader.isFailed()) {
        // For example, with startTime 10,000 and timestamp 4,000 the span is 6,000 ms, accepted
        // under the one-day limit; a timestamp of 12,000 gives -2,000 and is rejected as STALE.
        long timespanSinceCreationInMilliSecs = startTime - loader.timestamp;
        // A positive maxAgeMillisecs rejects playlists older than that
        // (or created in the future):
        if (maxAgeMillisecs <= 0 || 
            (timespanSinceCreationInMilliSecs >= 0 && timespanSinceCreationInMilliSecs <= maxAgeMillisecs)) {
          result = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told about the playlist here, before onHandleIntent sends the loaded
          // broadcast.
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
  
  /**
   * Writes the given playlist to filename and always ends in SAVED or ERROR_SAVING, with a
   * matching broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one that wraps the playlist, so onStartCommand can mark
      // this saver as cancelled while it runs.
      loader = new Playlist.PlaylistLoader(playlist);
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        sendSavedBroadcast(filename);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
      }
    }
  }
  
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status name so receivers can tell apart error, not-found and cancelled
    // cases that share this one action.
    intent.putExtra(EXTRA_STATUS, status.name()); 
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
  
  private void sendSavedBroadcast(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void sendLoadFailureBroadcast(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void sendLoadSuccessBroadcast(String filename, Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist sees the
    // new playlist.
    setCurrentPlaylist(playlist);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }
  
  private void sendExpandedBroadcast(Playlist playlist) {
    // Sends nothing for a null playlist; onHandleIntent calls this only with a non-null result.
    if (playlist != null) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // As with a load, the expanded playlist replaces currentPlaylist before receivers are told.
      setCurrentPlaylist(playlist);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }
}
