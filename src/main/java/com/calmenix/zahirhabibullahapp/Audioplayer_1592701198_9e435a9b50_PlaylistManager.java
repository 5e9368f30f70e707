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
 * An {@link IntentService} subclass for loading, expanding, and saving playlists in a background thread.
 * The static {@link #readStatus(ContextWrapper)} method can be used to read the loading status of the
 * current playlist. The service is cancelled by an intent with the cancel action.
 */
public class Audioplayer_1592701198_9e435a9b50_PlaylistManager extends IntentService {
	
	public static final String action_PLAYLIST_LOADED = "com.example.audioapp.Audioplayer_1592701198_9e435a9b50.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String action_PLAYLIST_NOT_LOADED = "com.example.audioapp.Audioplayer_1592701198_9e435a9b50.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String action_PLAYLIST_EXPANDED = "com.example.audioapp.Audioplayer_1592701198_9e435a9b50.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String action_PLAYLIST_SAVED = "com.example.audioapp.Audioplayer_1592701198_9e435a9b50.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String action_ERROR = "com.example.audioapp.Audioplayer_1592701198_9e435a9b50.PlaylistManager.broadcast.ERROR";

	private static final String action_LOAD = "com.example.audioapp.Audioplayer_1592701198_9e435a9b50.PlaylistManager.action.LOAD";
	private static final String action_EXPAND = "com.example.audioapp.Audioplayer_1592701198_9e435a9b50.PlaylistManager.action.EXPAND";
	private static final String action_SAVE = "com.example.audioapp.Audioplayer_1592701198_9e435a9b50.PlaylistManager.action.SAVE";
	private static final String action_CANCEL = "com.example.audioapp.Audioplayer_1592701198_9e435a9b50.PlaylistManager.action.CANCEL";
	
	private static final String extra_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
	private static final String extra_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
	private static final String extra_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String extra_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extra_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extra_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extra_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String extra_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS"; // maximum age of saved playlist in milliseconds to load it

	public static final String extra_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";

	private static final String PREFS_FILE = "com.example.audioapp.Audioplayer_1592701198_9e435a9b50.PlaylistManager";
	private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * EXPAND reads it as its source and SAVE writes it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread; setStatus also
	 * persists it so readStatus works without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The local broadcast manager of playlist events. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/** True once loading and expanding have been cancelled, otherwise, false. */
	private volatile boolean cancelled;
	
	/** Helper for loading and saving playlist files. */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	/** Helper for expanding playlist. */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Creates an intent for the {@code PlaylistManager} service to load a playlist.
	 * 
	 * @param playlistFile
	 *            filename of a playlist file
	 * @return an intent to start the service
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(action_LOAD, null, context,
				Audioplayer_1592701198_9e435a9b50_PlaylistManager.class);
		intent.putExtra(extra_FILENAME, playlistFile);
		intent.putExtra(extra_MAX_AGE_MILLISECS, 0L); // ignore the age of the playlist file when loading it
		return intent;
	}
	
	/**
	 * Obtains the status of the loading or expanding process of the current playlist.
	 * 
	 * @param contextWrapper {@code Context} from which the service is obtained
	 * @return status of the current playlist
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.
				getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
			String statusName = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// The stored name must match a PlaylistStatus constant, since valueOf throws
			// IllegalArgumentException otherwise; renaming a constant affects values already
			// persisted.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Tests if the service is currently expanding playlists.
	 * 
	 * @param contextWrapper {@code Context} from which the service is obtained
	 * @return true if the service is expanding a playlist, otherwise, false
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Tests if the service is currently saving or expanding a playlist.
	 * 
	 * @param contextWrapper {@code Context} from which the service is obtained
	 * @return true if the service is saving or expanding a playlist, otherwise, false 
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests if the service is currently loading or expanding a playlist.
	 * 
	 * @param contextWrapper {@code Context} from which the service is obtained
	 * @return true if the service is loading or expanding a playlist, otherwise, false 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Only the action and broadcast constants start with this prefix; the extra keys use a shorter
	 * one.
	 */
	public static String getActionPrefix() {
		return "com.example.audioapp.Audioplayer_1592701198_9e435a9b50.PlaylistManager.";
	}

	/**
	 * Gets the current playlist being loaded or expanded.
	 * 
	 * @return the playlist that is currently loaded or expanded 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the playlist to be loaded or expanded.
	 * 
	 * @param playlist the playlist that is currently loaded or expanded
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Constructs a playlist manager.
	 */
	public Audioplayer_1592701198_9e435a9b50_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1592701198_9e435a9b50_PlaylistManager");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Handle cancellation.
		if (intent != null && action_CANCEL.equals(intent.getAction())) {
			// Handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent takes intents one at a time, so a queued cancel would wait for the
			// running load or expansion to end.
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
	    // The cancel intent is still queued, and it reaches onHandleIntent as a no-op.
	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (action_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extra_FILENAME);
				// Intents without the extra get 86,400,000 ms (24 h); createLoadIntent always puts
				// 0, which turns the age check off.
				final long maxAgeMillis = intent.getLongExtra(extra_MAX_AGE_MILLISECS,
						86400000L);
				// A null or empty filename fails at once without creating a loader.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load because a cancel can arrive from the main thread
					// while it runs; any one of the three flags counts as cancelled.
					if (!cancelled && 
							(playlistFile == null || !playlistFile.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						// The status extra carries the reason loadPlaylist recorded, such as STALE
						// or NOT_FOUND.
						if (playlist == null) {  // loading failed
							Intent broadcast = new Intent();
							broadcast.setAction(action_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(extra_STATUS, status.name());
							broadcast.putExtra(extra_FILENAME, filename); // include requested filename
							broadcastManager.sendBroadcast(broadcast);
						} else {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(action_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced only on success, so a failed load keeps the previous
								// playlist.
								currentPlaylist = playlist;
								broadcast.putExtra(extra_FILENAME, filename); // include requested filename
								broadcast.putExtra(extra_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (action_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a concurrent setCurrentPlaylist cannot change the source
				// during expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					Playlist playlist = null;
					String playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied; an id of 0 makes getStringArray
					// throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(extra_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean savePlaylist = !"".equals(filename) &&
							intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else {
						// Get resources.
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.link = sourcePlaylist.link;
							expander.author = sourcePlaylist.author;
							expander.publishDate = sourcePlaylist.publishDate;
							expander.copyright = sourcePlaylist.copyright;
							playlist = expander.expand(files, titles, 
									descriptions, trackTypes).build();
						}
					}
					// Cancellation is tested before the null check so a cancelled run reports
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(action_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// From here currentPlaylist is the expanded playlist, so a later SAVE
							// writes that one.
							currentPlaylist = playlist;
							broadcast.putExtra(extra_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (savePlaylist) {
							// Runs after the EXPANDED broadcast, moving status on to SAVING and
							// then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (action_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(extra_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (action_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * A playlist file older than the maximum age is reported as stale and is not loaded.
	 * 
	 * @param filename filename of the playlist to load
	 * @param maxAgeMillis maximum age of playlist file in milliseconds, or 0 to ignore the age
	 * @return playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stays null on success and on cancellation, so no failure status is written in those
		// cases.
		PlaylistStatus status = null;
		try {
			playlistFile = new Playlist.PlaylistLoader();
			// Taken before the load so the age counts from the start of the request, not from
			// after a slow read.
			long millis = System.currentTimeMillis();
			playlistFile.load(this, filename);
				
			// Read the playlist only if loading was neither cancelled nor failed.
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				long playlistAge = millis - playlistFile.timestamp;
				// A maxAgeMillis of 0 or less disables the check. A timestamp in the future
				// counts as stale. With a limit of 86,400,000, a file 90,000,000 ms old is
				// STALE.
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					status = PlaylistStatus.STALE;
				} else {
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (playlistFile.isFailed()) {
				status = PlaylistStatus.ERROR_LOADING;
			}
		} catch (FileNotFoundException e) {
			// Must precede the IOException catch because FileNotFoundException is a subclass of
			// it; the reverse order does not compile.
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		
		if (status != null) {
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param playlist the playlist to be saved
	 * @param filename filename to write to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Create the playlist file from the playlist.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			
			// Write the playlist file.
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// This early return is the only way to skip the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Broadcast {@link #action_ERROR} event.
	 * 
	 * @param filename the filename of the playlist being saved or loaded
	 * @param playlistId the id of the playlist being expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(action_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus before broadcastError.
		broadcast.putExtra(extra_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(extra_FILENAME, filename); // include requested filename
		}
		if (playlistId != null) {
			broadcast.putExtra(extra_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Update the status of loading or expanding a playlist.
	 * 
	 * @param status new playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS_KEY, status);
	}
	
	/**
	 * Broadcast {@link #action_PLAYLIST_SAVED} event.
	 * 
	 * @param filename filename of the saved playlist file
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(action_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(extra_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Saves the status of the service in the preferences.
	 * 
	 * @param key key of the preference item
	 * @param status status to save
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone so a save in progress is not cut off.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
}
