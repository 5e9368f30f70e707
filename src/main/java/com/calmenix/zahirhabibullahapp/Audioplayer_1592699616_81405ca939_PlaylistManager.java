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
 * Loads, expands and saves playlists in the background, keeps track of the status of these operations
 * in the shared preferences and broadcasts their results.
 */
public class Audioplayer_1592699616_81405ca939_PlaylistManager extends IntentService {
	
	/**
	 * the suffix that is appended to the package name.
	 */
	private static final String PPREFIX = ".PlaylistManager"; //$NON-NLS-1$
		
	/**
	 * the status of the current playlist operation.
	 */
	private volatile 	PlaylistStatus 					status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set in onCreate. Every broadcast from this class is local to the app process.
	 */
	private 			LocalBroadcastManager 		broadcaster;
	
	/**
	 * the loader.
	 */
	private volatile	Playlist.PlaylistLoader			loader;
	
	/**
	 * the expander.
	 */
	private volatile	Playlist.PlaylistExpander			expander;
	
	/**
	 * indicates whether the operation should be cancelled.
	 */
	private volatile	boolean							cancelled;
	
	/**
	 * the current playlist.
	 */
	private static		Playlist						currentPlaylist = null;
	
	

	// intents
	
	public static final String 	ACTION_LOAD = 
		"com.example.mediaplayer.Audioplayer_1592699616_81405ca939" + PPREFIX + ".action.LOAD"; //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * Extra keys use a different prefix from the action strings, so senders must use these
	 * constants rather than building keys themselves.
	 */
	private static final String	EXTRA_FILENAME = 
		"com.example.mediaplayer" + PPREFIX + ".extra.FILENAME"; //$NON-NLS-1$ //$NON-NLS-2$
	
	private static final String 	EXTRA_MAX_AGE_MILLISECS = 
		"com.example.mediaplayer" + PPREFIX + ".extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$ //$NON-NLS-2$
	
	private static final String	EXTRA_SAVE_AFTER_EXPANDING = 
		"com.example.mediaplayer" + PPREFIX + ".extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$ //$NON-NLS-2$

	private static final String	EXTRA_PLAYLIST_ID = 
		"com.example.mediaplayer" + PPREFIX + ".extra.PLAYLIST_ID"; //$NON-NLS-1$ //$NON-NLS-2$

	public static final String	EXTRA_STATUS = 
		"com.example.mediaplayer" + PPREFIX + ".extra.STATUS"; //$NON-NLS-1$ //$NON-NLS-2$
	
	
	public static final String 	ACTION_EXPAND = 
		"com.example.mediaplayer.Audioplayer_1592699616_81405ca939" + PPREFIX + ".action.EXPAND"; //$NON-NLS-1$ //$NON-NLS-2$
	
	private static final String 	EXTRA_FILES_RES_ID = 
		"com.example.mediaplayer" + PPREFIX + ".extra.FILES_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$
	
	private static final String 	EXTRA_TITLES_RES_ID = 
		"com.example.mediaplayer" + PPREFIX + ".extra.TITLES_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$
	
	private static final String 	EXTRA_DESCRIPTIONS_RES_ID = 
		"com.example.mediaplayer" + PPREFIX + ".extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$
	
	private static final String 	EXTRA_TRACK_TYPES_RES_ID = 
		"com.example.mediaplayer" + PPREFIX + ".extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$ //$NON-NLS-2$
	
	// constants
	
	/**
	 * name of the preference key.
	 */
	private static final String STATUS_KEY = "STATUS"; //$NON-NLS-1$

	
	public static final String 	ACTION_SAVE = 
		"com.example.mediaplayer.Audioplayer_1592699616_81405ca939" + PPREFIX + ".action.SAVE"; //$NON-NLS-1$ //$NON-NLS-2$
	
	public static final String 	ACTION_CANCEL = 
		"com.example.mediaplayer.Audioplayer_1592699616_81405ca939" + PPREFIX + ".action.CANCEL"; //$NON-NLS-1$ //$NON-NLS-2$
	
	// broadcasts
	public static final String 	BROADCAST_PLAYLIST_LOADED = 
		"com.example.mediaplayer.Audioplayer_1592699616_81405ca939" + PPREFIX + ".broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String 	BROADCAST_PLAYLIST_EXPANDED = 
		"com.example.mediaplayer.Audioplayer_1592699616_81405ca939" + PPREFIX + ".broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String 	BROADCAST_PLAYLIST_SAVED = 
		"com.example.mediaplayer.Audioplayer_1592699616_81405ca939" + PPREFIX + ".broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$ //$NON-NLS-2$
	public static final String	BROADCAST_ERROR = 
		"com.example.mediaplayer.Audioplayer_1592699616_81405ca939" + PPREFIX + ".broadcast.ERROR"; //$NON-NLS-1$ //$NON-NLS-2$
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.example.mediaplayer.Audioplayer_1592699616_81405ca939" + PPREFIX + ".broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$ //$NON-NLS-2$
	
	
	/**
	 * names the worker thread.
	 */
	public Audioplayer_1592699616_81405ca939_PlaylistManager() {
		// This name is given to the worker thread. IntentService handles queued intents one at a
		// time on it, so LOAD, EXPAND and SAVE never run at the same time within one instance.
		super("Audioplayer_1592699616_81405ca939_PlaylistManager"); //$NON-NLS-1$
	}

	
	/**
    * {@inheritDoc}
    */
	@Override
	public void onCreate() {
		super.onCreate();
		// instantiate the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	/**
    * {@inheritDoc}
    */
	@Override
	public void onDestroy() {
		// if the loader is still in a state in which it can be cancelled and it's not saving, cancel it.
		// saving should never be cancelled.
		if (status != PlaylistStatus.SAVING &&
		    loader != null &&
		    (loader.isPending() || loader.isRunning())) {
			// The loader is stopped by setting its state directly. A loader that is saving is left
			// alone, so a save in progress always finishes.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// if the expander is still in a state in which it can be cancelled, cancel it.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}


	/**
	 * Handle intents.  Sequence:<br>
	 * <br>
	 * {@link PlaylistStatus#UNKNOWN}<br> 
	 * -> {@link PlaylistStatus#LOADING}<br> 
	 * -> {@link PlaylistStatus#EXPANDING} <br>
	 * -> {@link PlaylistStatus#EXPANDED}
	 * <br>
	 * <br>
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// Set before any work so that readStatus in other components reports LOADING while
				// the load runs.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// the default maximum age is one day
				final long maxAgePlaylistMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); 
				
				// if there is no filename, end
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// load the playlist
				final Playlist playlist = loadPlaylist(filename, maxAgePlaylistMilliSecs);
					
				// if it was cancelled, set status and broadcast it
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					// Checked before the result, so a cancelled run reports CANCELLED_LOADING even
					// when a playlist came back.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// if it was loaded, broadcast this
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
					
				// if it wasn't loaded, broadcast this
				} else {
					// EXTRA_STATUS carries the status loadPlaylist left behind: STALE, NOT_FOUND
					// or ERROR_LOADING, also when the loader reported failure.
					broadcastPlaylistNotLoaded(filename);
				}
				
				return;
				
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// if there is no playlist to expand, end
				final Playlist currentPlaylist = getCurrentPlaylist();
				// The current playlist is static, so it can come from a load or expand handled by
				// an earlier service instance.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Captured before expanding so that every error broadcast below can name the
				// playlist.
				final String playlistId = currentPlaylist.id;
				
				final int filesResId; 
				final int titlesResId;
				final int descriptionsResId;
				final int trackTypesResId; 
				final String filename;
				final boolean saveAfterExpanding;
				Playlist expandedPlaylist = null;
								
				// Missing extras default to 0, which is never a valid resource id, so
				// getStringArray would throw. Callers must supply all four ids.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);  //$NON-NLS-1$
			
				// if it was cancelled, set status and broadcast it
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				
				// get the resources
				} else if (currentPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expanding so that onStartCommand and
						// onDestroy can cancel it while it runs.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						final String [] files = resources.getStringArray(filesResId); 
						final String [] titles = resources.getStringArray(titlesResId);
						final String [] descriptions = resources.getStringArray(descriptionsResId);
						final String [] trackTypes = resources.getStringArray(trackTypesResId); 
							
						// prepare the expander
						expander.type = currentPlaylist.type;
						expander.source = currentPlaylist.source;
						expander.description = currentPlaylist.description;
						expander.options = currentPlaylist.options;
							
						// try to expand the playlist
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}						
				}
				
				// if it was cancelled, set status and broadcast it
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// if it was expanded, broadcast it, and notify the audio service
				// if it wasn't expanded, broadcast the error.
				if (expandedPlaylist != null) {
					// Set before saving, so a save that follows overwrites it with SAVING, then
					// SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// notify the audio service that the playlist has been expanded.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// broadcast a message that the playlist has been expanded
					broadcastPlaylistExpanded(expandedPlaylist);
					
					// save the playlist
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				
				return;
				
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING plus an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
	
			} else if (ACTION_CANCEL.equals(action)) {
				
				// cancellation is dealt with in onStartCommand
			} 
			
		}
	}
	
	
	/**
	 * handles cancellation immediately, before the intent is queued.
	 * @param intent		see Service#onStartCommand
	 * @param flags		see Service#onStartCommand
	 * @param startId		see Service#onStartCommand
	 * @return			see Service#onStartCommand
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// special case cancellation, to cancel running jobs
			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread before the intent is queued. The field is volatile, so
				// the busy worker thread sees it.
				cancelled = true;
				// stop the loader if it is loading
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// stop the expander if it is expanding
				if (expander != null) {
					expander.cancel();
				}
				// stop the service
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here; onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * load the playlist, unless it is too old.
    * @param filename the local name of the playlist
    * @param maxAgePlaylistMilliSecs maximum age of the playlist; if it is older, it is not loaded. 0 or less disables the check.
    * @return the playlist, or null if it couldn't be loaded
    */
	private Playlist loadPlaylist(final String filename, final long maxAgePlaylistMilliSecs) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before loading, so the time spent reading does not count toward the age.
			final long now = System.currentTimeMillis();
			// read the playlist and its timestamp
			loader.load(this, filename);
				
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
				
			// Example: now = 100,000 and timestamp = 40,000 give an age of 60,000, which loads
			// under the one-day default of 86,400,000. A timestamp in the future gives a
			// negative age, which counts as stale.
			final long playlistAge = now - loader.timestamp;
			
			// if 0 or less, the age is not checked
			// a negative playlist age counts as too old
			if (maxAgePlaylistMilliSecs <= 0 || 
				(playlistAge >= 0 && playlistAge <= maxAgePlaylistMilliSecs)) {
						
				// build a playlist
				playlist = loader.toPlaylist(this);
				// FRESH is set only when a playlist was actually built.
				setStatus(PlaylistStatus.FRESH);
					
				// notify the audio service of the loaded playlist
				AudioService.onPlaylistLoaded(playlist);
					
			// if the playlist exists but is too old, set that status
			} else {
				setStatus(PlaylistStatus.STALE);
			}

			// if the file isn't present, set that status
		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException catch, because FileNotFoundException
			// is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);

			// if any other exception occurs, set that status
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	
	/**
	 * save the playlist.
    * @param bPlaylist		the playlist to save
    * @param filename the local name to save the playlist
    */
	private void savePlaylist(final Playlist bPlaylist, final String filename) {
		
		if (bPlaylist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field, so onDestroy can see it. The SAVING status keeps onDestroy
			// from cancelling it.
			loader = new Playlist.PlaylistLoader(bPlaylist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * create an intent that loads the playlist without checking its age.
	 * @param context the context
	 * @param filename the local name of the playlist
	 * @return the intent
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592699616_81405ca939_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	public static String getPreferencePrefix() {		
		// Ends with a dot. The preferences file name is this prefix with the dot removed.
		return "com.example.mediaplayer.Audioplayer_1592699616_81405ca939" + PPREFIX + "."; //$NON-NLS-1$ //$NON-NLS-2$ 
	}
	
	
	/**
	 * change the status of the manager, to keep track of it.
    * @param new_status the new status
    */
	private void setStatus(final PlaylistStatus new_status) {
		// The volatile field serves this instance; the preference serves other components, which
		// call readStatus.
		status = new_status;	
		
		saveStatus(STATUS_KEY, new_status);
	}
	
	
	/**
	 * read the status from preferences.
	 * @param c the context
	 * @return	the status read, or {@link PlaylistStatus#UNKNOWN} if it couldn't be read.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences preferences = c.getSharedPreferences(getPreferencePrefix().substring(0, getPreferencePrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	
	static boolean isExpanding(final ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	

	static boolean isLoadingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(final ContextWrapper c) {
		final PlaylistStatus status = readStatus(c); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * save the status in the preferences, so it can be read by other components.
	 * @param key the key of the information to save
    * @param status the status to save
    */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(getPreferencePrefix().substring(0, getPreferencePrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored by the time setStatus
				// returns.
				editor.commit();
			}
		}
	}

	
	/**
	 * broadcast that the playlist has been loaded.
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {

		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// set the current playlist
			setCurrentPlaylist(playlist);
			
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	
	/**
	 * broadcast that the playlist has not been loaded.
	 */
	private void broadcastPlaylistNotLoaded(final String filename) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	
	/**
	 * broadcast that an error was encountered.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The status is always included. Filename and playlist id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}			    
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}			    
		broadcaster.sendBroadcast(intent);
	}
	

	/**
	 * broadcast that saving has finished.
	 */
	private void broadcastPlaylistSaved(final String filename) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	
	/**
	 * broadcast that the playlist expansion has finished.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {

		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// set the current playlist
			setCurrentPlaylist(playlist);

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	
	/**
	 * Static, so the playlist outlives each service instance and any caller in the package can
	 * replace it.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
