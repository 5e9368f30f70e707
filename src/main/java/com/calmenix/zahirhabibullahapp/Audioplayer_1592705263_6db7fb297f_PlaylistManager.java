/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus
 * both in memory and in SharedPreferences, so that static helpers such as readStatus and
 * isLoadingOrExpanding can query progress from any component. The current playlist is held
 * statically: a load or expand replaces it, and an expand or save reads it. A CANCEL request is
 * caught in onStartCommand on the main thread, where it flags the running loader or expander,
 * while other requests wait their turn in the queue.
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

public class Audioplayer_1592705263_6db7fb297f_PlaylistManager extends IntentService {
	/**
	 * Serves as the preferences file name and, with a dot added, as the base of every action and
	 * broadcast name; extras use the separate PREFIX instead.
	 */
	private static final String SHARED_PREFS_NAME = "com.example.audioapp.Audioplayer_1592705263_6db7fb297f.PlaylistManager";
	private static final String PACKAGE_BASE_NAME = SHARED_PREFS_NAME + ".";
	private static final String PREFIX = "com.example.audioapp.PlaylistManager.extra.";
	private static final String ACTION_LOAD = PACKAGE_BASE_NAME + "action.LOAD";
	private static final String ACTION_SAVE = PACKAGE_BASE_NAME + "action.SAVE";
	private static final String ACTION_EXPAND = PACKAGE_BASE_NAME + "action.EXPAND";
	private static final String ACTION_CANCEL = PACKAGE_BASE_NAME + "action.CANCEL";
	private static final String BROADCAST_ERROR = PACKAGE_BASE_NAME
			+ "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_BASE_NAME
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_BASE_NAME
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_BASE_NAME
			+ "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_BASE_NAME
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String STATUS = "STATUS";
	private static final String EXTRA_FILENAME = PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
	/**
	 * Holds the loader for both loading and saving. The field is volatile because onStartCommand
	 * and onDestroy read and change it on the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a CANCEL request and never cleared, so every later load or expand handled by
	 * this service instance also reports a cancelled status.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives one service instance.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1592705263_6db7fb297f_PlaylistManager() {
		super(Audioplayer_1592705263_6db7fb297f_PlaylistManager.class
				.getSimpleName());
	}

	/**
	 * A maximum age of 0 accepts a saved playlist of any age; an intent without this extra gets
	 * the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent result = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1592705263_6db7fb297f_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filePath);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Returns null unless a fresh playlist was loaded. A failed loader sets ERROR_LOADING; a
	 * cancelled one leaves the caller's LOADING status as it is.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs) {
		Playlist playlist = null;
		loadTask = new Playlist.PlaylistLoader();
		try {
			// The time is taken before the load, so time spent reading the file does not add to
			// the playlist's age.
			long now = System.currentTimeMillis();
			loadTask.load(this, filePath);
			if (!loadTask.isCancelled() && !loadTask.isFailed()) {
				// Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms before
				// now, age is larger than the maximum, so the status becomes STALE and null is
				// returned. A timestamp later than now gives a negative age, which is also stale.
				long age = now - loadTask.timestamp;
				// A non-positive maximum age accepts playlists of any age
				if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loadTask.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist as current
					// and sends its broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loadTask.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// A missing file gets NOT_FOUND, so receivers can tell it apart from a read error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		// The default is used only when the key is absent. A stored string that is not a constant
		// name makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	public static String getKeyPrefix() {
		return PACKAGE_BASE_NAME;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1592705263_6db7fb297f_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filePath) {
		// A null playlist or a null or empty path skips the save entirely and ends in
		// ERROR_SAVING.
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loadTask field, which is why onDestroy checks for SAVING before it
			// cancels that task.
			loadTask = new Playlist.PlaylistLoader(playlist);
			try {
				loadTask.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filePath);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The error broadcast carries ERROR_SAVING and also the path when it is not null.
		broadcastError(filePath, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filePath != null)
			intent.putExtra(EXTRA_FILENAME, filePath);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding, since an expand request may end
	 * in a save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An unfinished save is left to finish, while a pending or running load is marked
		// cancelled by setting its state directly.
		if (status != PlaylistStatus.SAVING && loadTask != null
				&& (loadTask.isPending() || loadTask.isRunning())) {
			loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the path is checked, so isLoadingOrExpanding reports
				// true from this point.
				setStatus(PlaylistStatus.LOADING);
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						(EXTRA_MAX_AGE_MILLISECS), (24L * 60L * 60L * 1000L));
				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				} else {
					Playlist result = loadPlaylist(filePath, maxAgeMillisecs);
					// The expander checked here may be left over from an earlier expand request in
					// the same service instance.
					if (cancelled
							|| (loadTask != null && loadTask.isCancelled() || (expandTask != null && expandTask
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else if (result != null) {
						if (result != null) {
							Intent intentToBroadcast = new Intent();
							intentToBroadcast
									.setAction(BROADCAST_PLAYLIST_LOADED);
							intentToBroadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast is sent, so
							// receivers that call getCurrentPlaylist get the new one.
							setCurrentPlaylist(result);
							intentToBroadcast.putExtra(EXTRA_FILENAME, filePath);
							intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID,
									result.id);
							broadcastManager.sendBroadcast(intentToBroadcast);
						}
					} else {
						// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent intentToBroadcast = new Intent();
						intentToBroadcast
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intentToBroadcast.putExtra(EXTRA_STATUS,
								this.status.name());
						intentToBroadcast.putExtra(EXTRA_FILENAME, filePath);
						broadcastManager.sendBroadcast(intentToBroadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expand works on the current playlist as it is at this moment; with none
				// loaded, it fails with ERROR_EXPANDING and no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the extra is true and the path is not empty. A null
					// path passes this test, and savePlaylist then turns it into ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filePath) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist result = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander starts from the playlist's id and title, and the
							// remaining metadata is copied to it before expand runs.
							expandTask = new Playlist.PlaylistExpander(
									playlist.id, playlist.title);
							// The four string arrays come from the resource ids in the extras, and
							// each id defaults to 0 when its extra is missing.
							String[] files = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							expandTask.description = playlist.description;
							expandTask.imageUrl = playlist.imageUrl;
							expandTask.artist = playlist.artist;
							expandTask.genre = playlist.genre;
							result = expandTask.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
					// Cancellation is checked before the result, so a cancelled expand reports
					// CANCELLED_EXPANDING even if it built a playlist.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (result != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The order here is to notify AudioService, replace the current playlist
						// and broadcast, then optionally save. The persisted status therefore
						// moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent intentToBroadcast = new Intent();
							intentToBroadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentToBroadcast
									.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(result);
							intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID,
									result.id);
							broadcastManager.sendBroadcast(intentToBroadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(result, filePath);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; it is set here so that a save request
				// shows as saving from the moment it is taken off the queue.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filePath);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread even while the worker is busy, so a cancel reaches the
		// running task at once instead of waiting behind it in the queue. The CANCEL intent is
		// still passed to super, and onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
