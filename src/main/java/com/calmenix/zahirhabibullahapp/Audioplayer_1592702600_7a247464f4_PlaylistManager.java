/*
 * Loads, expands and saves one playlist on the IntentService worker thread, handling LOAD, EXPAND,
 * SAVE and CANCEL intents. Each step records a PlaylistStatus in a field and in shared
 * preferences, so other components can poll it through the static read helpers. Results go out as
 * local broadcasts, and the current playlist is kept in a static cache. A load, or
 * setLoadedPlaylist, must fill that cache before EXPAND or SAVE, which both read it. CANCEL is
 * acted on in onStartCommand on the calling thread by flagging the loader and expander that the
 * worker is using.
 */
package com.calmenix.zahirhabibullahapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.calmenix.zahirhabibullahapp.Playlist.PlaylistExpander;
import com.calmenix.zahirhabibullahapp.Playlist.PlaylistLoader;
import com.calmenix.zahirhabibullahapp.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1592702600_7a247464f4_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_LOAD = "com.example.playerapp.Audioplayer_1592702600_7a247464f4.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.playerapp.Audioplayer_1592702600_7a247464f4.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.playerapp.Audioplayer_1592702600_7a247464f4.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.playerapp.Audioplayer_1592702600_7a247464f4.PlaylistManager.action.CANCEL";

	// Extras
	private static final String EXTRA_FILENAME = "com.example.playerapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.playerapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.example.playerapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.playerapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.playerapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.playerapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.playerapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.example.playerapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.example.playerapp.PlaylistManager.extra.STATUS";
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.playerapp.Audioplayer_1592702600_7a247464f4.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.playerapp.Audioplayer_1592702600_7a247464f4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.playerapp.Audioplayer_1592702600_7a247464f4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.playerapp.Audioplayer_1592702600_7a247464f4.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.example.playerapp.Audioplayer_1592702600_7a247464f4.PlaylistManager.broadcast.ERROR";

	private static final String STATUS = "STATUS";

	// Shared preferences
	private static final String SHARED_PREFS = "com.example.playerapp.Audioplayer_1592702600_7a247464f4.PlaylistManager";

	/**
	 * Equals 86,400,000 ms. It applies only when a LOAD intent has no max-age extra;
	 * createLoadIntent always supplies 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; // 24 hours
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write or cancel them on the
	 * main thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the cached playlist outlives a single service instance; getLoadedPlaylist reads
	 * it from other components.
	 */
	private static Playlist loadedPlaylist;
	
	public Audioplayer_1592702600_7a247464f4_PlaylistManager() {
		super("Audioplayer_1592702600_7a247464f4_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING, playlistLoader is the one savePlaylist created, so it is not
		// marked cancelled; otherwise a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys, which use
	 * a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.example.playerapp.Audioplayer_1592702600_7a247464f4.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	/**
	 * Keeps the field and the stored copy in step; broadcastError and the NOT_LOADED broadcast
	 * read the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			String str = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(str);
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns null unless a fresh playlist was read. The time is taken before loading, and age is
	 * now minus the stored timestamp. For example, with a max age of 86,400,000 and a timestamp
	 * 90,000,000 ms old, status becomes STALE and null is returned. A timestamp in the future also
	 * counts as stale, and a max age of 0 skips the check. A cancelled load leaves status at
	 * LOADING for the caller to change.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigned before load runs so that onStartCommand and onDestroy can mark it cancelled
		// mid-load.
		playlistLoader = new PlaylistLoader();
		try {
			long nowMillisecs = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
				long ageMillisecs = nowMillisecs - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					setStatus(PlaylistStatus.STALE);
				else {
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent caches and broadcasts the
					// playlist.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (playlistLoader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e) {
			// Must stay before the IOException catch, since FileNotFoundException is a subclass of
			// it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. The early return
	 * on success keeps the error status and broadcast from also running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && (filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the current status name, so callers must call setStatus first for receivers to see why
	 * the step failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Max age 0 disables the staleness check, so a playlist built from this intent loads however
	 * old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592702600_7a247464f4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, outside the worker thread
		// that runs onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The cancelled flag covers the case where no loader or expander exists yet;
			// onHandleIntent checks it after loading and before expanding.
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = LoaderState.CANCELLED; // force this off
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The intent is still queued by super and later reaches the empty CANCEL branch of
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding reports true from
				// the start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so even a loaded playlist is dropped and
					// reported as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is filled before sending, so receivers that call
							// getLoadedPlaylist see the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING, as set by
						// loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else { // filename is null or blank
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the cache; with nothing cached the step ends as
				// ERROR_EXPANDING with no playlist id.
				Playlist origPlaylist = loadedPlaylist;
				if (origPlaylist != null) {
					String playlistId = origPlaylist.id;
					Playlist expandedPlaylist = null;
					// An absent resource id reads as 0, which getStringArray cannot resolve.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set, and savePlaylist then
					// reports it as ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					}
					else {
						if (origPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field before expand runs so a CANCEL can reach it;
								// the copied fields carry the original's source details into the
								// expanded playlist.
								playlistExpander = new PlaylistExpander(origPlaylist.id, origPlaylist.title);
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.sourceUrl = origPlaylist.sourceUrl;
								playlistExpander.resourceName = origPlaylist.resourceName;
								playlistExpander.fileUrl = origPlaylist.fileUrl;
								playlistExpander.extras = origPlaylist.extras;
								expandedPlaylist = playlistExpander
								 .expand(files, 
									titles, 
									descriptions,
								 	trackTypes).build();
							}
						}
					}
					// Cancellation takes priority over any partial result the expander returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, as do the cache and
						// broadcast below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the original in the cache before the
							// broadcast goes out.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, moving status on to SAVING and
							// then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the cache holds at this moment; an empty cache ends as
				// ERROR_SAVING.
				final Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
}
