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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Each step's status is mirrored into shared preferences so the static readers can query it
 * without an instance. CANCEL is acted on in onStartCommand rather than in the queue.
 */
public class Audioplayer_1592705546_24724edc61_PlaylistManager extends IntentService {

	// Intent action constants
	private static final String ACTION_PREFIX = "com.example.audioapp.Audioplayer_1592705546_24724edc61.PlaylistManager."; //$NON-NLS-1$
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

	// Broadcast action constants
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$	
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$	
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$	
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$	
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$	

	// Intent extra constants
	private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager."; //$NON-NLS-1$

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	
	private static final String PREFS_NAME = "com.example.audioapp.Audioplayer_1592705546_24724edc61.PlaylistManager"; //$NON-NLS-1$
	private static final String PREFS_STATUS = "STATUS"; //$NON-NLS-1$
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. The long literals keep the product in long arithmetic.
	 */
	private static final long ONE_DAY_MILLISECS = 24L * 60L * 60L * 1000L;
	
	/**
	 * Static, so it outlives one service instance and is read by the next intent (EXPAND and SAVE
	 * use it).
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistIo;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;

	private volatile boolean cancelled;
	
	/**
	 * Returns an Intent for loading a playlist
	 * @param context the context
	 * @param filename the filename of the playlist to load
	 * @return the Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1592705546_24724edc61_PlaylistManager.class);
		intent.putExtra(
				EXTRA_FILENAME,
				filename);
		// Zero disables the staleness check. The one-day default in onHandleIntent applies only
		// when this extra is absent.
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Load a playlist from a file
	 * @param filename the filename
	 * @param maxAgeMilliSecs maximum age before the playlist is treated as stale, or zero to ignore the age
	 * @return the loaded and populated Playlist iff the data loaded successfully or null otherwise
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		
		// Read the playlist from file
		
		playlistIo = new Playlist.PlaylistLoader();
	
		// FileNotFoundException must stay ahead of IOException; as its subclass, it would be
		// an unreachable catch after it.
		try {
			// Taken before the read, so the age counts from when loading began.
			long now = System.currentTimeMillis();
			// If the read is cancelled, status is left as the caller set it (LOADING); if it
			// failed, status becomes ERROR_LOADING.
			playlistIo.load(this, filename);
	
			// Handle the loaded data
	
			if (playlistIo.isCancelled() || playlistIo.isFailed()) {
				// Loading was cancelled or stopped - do nothing
				result = null;
				if (playlistIo.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// Check if stale data
				long age = now - playlistIo.timestamp;
				// Example with max 86,400,000: a timestamp 25 hours old gives age 90,000,000,
				// which is stale. A timestamp in the future gives a negative age, which is
				// also stale.
				if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
					// Playlist is stale 
					result = null;
					setStatus(PlaylistStatus.STALE);
				} else {
					// Playlist is fresh 
					result = playlistIo.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
						
					// Pass the playlist to the service
					AudioService.onPlaylistLoaded(result);
				}
			}
	
		} catch (FileNotFoundException e) {
			// Playlist not found
			result = null;
			setStatus(PlaylistStatus.NOT_FOUND);
	
		} catch (IOException e) {
			result = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	
		
	    return result;
	}
	
	/**
	 * Returns the status of the playlist most recently processed
	 * @param contextWrapper the ContextWrapper used to access the shared preferences
	 * @return the status
	 */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	// valueOf throws for a stored name that no longer matches a constant, so renaming a
    	// PlaylistStatus constant breaks values already saved.
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
        	String status = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
        	result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

	public Audioplayer_1592705546_24724edc61_PlaylistManager() {
		// Name of the worker thread.
		super("Audioplayer_1592705546_24724edc61_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1592705546_24724edc61_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Save a playlist to file
	 * @param playlist the playlist to save
	 * @param filename the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		// Store the playlist to file
		if ((playlist != null) && (filename != null) && !"".equals(filename)) { //$NON-NLS-1$
	
			// Set before the write so isSavingOrExpanding reports it and onDestroy does not flag
			// the loader as cancelled.
			setStatus(PlaylistStatus.SAVING);
			
			playlistIo = new Playlist.PlaylistLoader(playlist);
			try {
				playlistIo.save(this, filename);
				success = true;
	
			} catch (IOException e) {
				success = false;
				e.printStackTrace();
			}
		} else {
			success = false;
		}
		
		if (success) {
			// Notify that the playlist has been saved
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			// Status is set first because broadcastError sends the current status.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field and the preference are kept in step. commit() writes synchronously, so
		// readStatus sees the new value as soon as this returns.
		this.status = status;
		saveStatus(PREFS_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Write the status to the shared preferences
	 * @param key the shared preferences key
	 * @param value the value
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
            	editor.putString(key, value.name());
            	editor.commit();
            }
        }
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status before calling, since it is read here.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A write in progress is never flagged cancelled; only a load or an expand is.
		if ((status != PlaylistStatus.SAVING)
			&& (playlistIo != null)
			&& (playlistIo.isPending() || playlistIo.isRunning())) {
			// Cancel the load operation
			playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// Cancel the expand operation
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			final String filename;
			final long maxAgeMilliSecs;
			Playlist playlist = null;
			
			if (ACTION_LOAD.equals(action)) {
				// Set before reading so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				// Get the load parameters
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						ONE_DAY_MILLISECS);
				
				// Load the playlist and check whether it is stale.
				// Note: the loadPlaylist method sets the status accordingly.

				if ((filename != null) && !"".equals(filename)) { //$NON-NLS-1$
					playlist = loadPlaylist(
							filename,
							maxAgeMilliSecs);
				} else {
					// Null or empty filename: no read is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Check if intent was cancelled while the playlist was loading
				
				if (cancelled 
					|| ((playlistIo != null) && playlistIo.isCancelled())
					|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
					// Intent was cancelled - do nothing
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Covers CANCEL arriving before or during the load, and a cancelled expander
					// left from an earlier intent.
					broadcastError(filename, null);
					return;
				}
					
				// Broadcast the loaded playlist
				
				if (playlist != null) {
					// Playlist has been loaded - broadcast a message to suggest this 
					// fact to interested parties.

					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers that call getCurrentPlaylist get
						// this playlist.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Failed to load playlist - broadcast a notification
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries why it failed: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get the playlist to be expanded
				
				Playlist source = getCurrentPlaylist();
				// Expanding needs a playlist already loaded or set.
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = source.id;
	
				// Get the expand parameters
				
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0);
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
	
				// A null filename passes the empty-string test; savePlaylist then rejects it and
				// reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) //$NON-NLS-1$
						&& intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING,
								false));
				
				// Check if the intent was cancelled
				
				if (cancelled) {
					// Intent was cancelled - do nothing
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					playlist = null;
					return;
				} else {
					
					// Expand the playlist
					
					Resources resources = getResources();
					
					if (resources != null) {
						
						// Replaces any earlier expander, so CANCEL and onDestroy act on this one.
						playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
						// Each id must name a string array resource; the default 0 makes
						// getStringArray throw Resources.NotFoundException.
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
	
						// Metadata is carried from the source; only the tracks come from the
						// resource arrays.
						playlistExpander.category = source.category;
						playlistExpander.description = source.description;
						playlistExpander.storageLocation = source.storageLocation;
						playlistExpander.version = source.version;
							
						playlist = playlistExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
							
					} else {
						playlist = null;
					}
				} 
				
				// Check if intent was cancelled while the playlist was expanding

				if ((playlistExpander != null)
						&& playlistExpander.isCancelled()) {
					// Intent was cancelled - do nothing
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						// After the optional save below, status ends as SAVED or ERROR_SAVING
						// instead.
						setStatus(PlaylistStatus.EXPANDED);
	
						// Pass the expanded playlist to the service
						AudioService.onPlaylistExpanded(playlist);
	
						if (playlist != null) {
							// Playlist has been expanded - broadcast a message to suggest this 
							// fact to interested parties.
	
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(
									playlist,
									filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);						
						broadcastError(null, playlistId);
					}
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and ends with SAVED or ERROR_SAVING; a null
				// current playlist gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand - do nothing
			}
			
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches work already
		// running. The flag is never cleared in this class.
		if ((intent != null)
			&& ACTION_CANCEL.equals(intent.getAction())) {
			// Flag the intent as cancelled
			cancelled = true;
			if (playlistIo != null) {
				// Cancel the load operation
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				// Cancel the expand operation
				playlistExpander.cancel();
			}
			// Stop the service
			stopSelf();
		}
		// CANCEL is queued as well; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
