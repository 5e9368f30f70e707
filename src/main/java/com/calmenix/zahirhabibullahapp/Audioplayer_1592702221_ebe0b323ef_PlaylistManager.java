/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts while writing the current status to private SharedPreferences. A load
 * intent reads a file through a Playlist.PlaylistLoader and checks its age. On success the result
 * goes into the static loadedPlaylist, which a later expand intent enlarges from four string-array
 * resources and can then save. A save intent writes loadedPlaylist to a file. Cancel intents are
 * handled on the main thread in onStartCommand, which sets volatile state that the worker checks
 * after each long step, and other components poll progress through the static status queries.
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

public class Audioplayer_1592702221_ebe0b323ef_PlaylistManager extends IntentService {

	/**
	 * PREFIX namespaces the actions and broadcasts, while PREFS_NAME names the preferences file
	 * that holds the single STATUS entry.
	 */
	private static final String PREFIX = "com.calmenix.zahirhabibullahapp.Audioplayer_1592702221_ebe0b323ef.PlaylistManager.";
	private static final String PREFS_NAME = "com.calmenix.zahirhabibullahapp.Audioplayer_1592702221_ebe0b323ef.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Extras use their own prefix, so senders and receivers must use these constants rather than
	 * building the keys from PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.calmenix.zahirhabibullahapp.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * 86,400,000 ms is 24 hours; it applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives a single service instance and is shared with callers through
	 * getLoadedPlaylist and setLoadedPlaylist; expand reads it, and the loaded and expanded
	 * broadcasts replace it.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * The broadcasts for errors and for a failed load copy this value into their extras, so
	 * setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//These fields are volatile as they are accessed from multiple threads
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1592702221_ebe0b323ef_PlaylistManager() {
		super("Audioplayer_1592702221_ebe0b323ef_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper needs this manager; IntentService calls onCreate before it
		// delivers any intent to onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {		
		//Cancel loading if its currently being loaded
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
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {				
			setStatus(PlaylistStatus.LOADING);
			final String playlistPathName = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);		
			
			// A missing or empty file name is reported as ERROR_LOADING; a null name simply leaves
			// out the filename extra.
			if (playlistPathName != null && !"".equals(playlistPathName)) {				
				final Playlist playlist = loadPlaylist(playlistPathName, maxAgeMillisecs);
				
				// Cancellation is checked after the load returns because it arrives from another
				// thread, and it takes precedence over a loaded playlist; AudioService may already
				// have been told of that playlist inside loadPlaylist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistPathName, null);
					
				} else if (playlist != null) { //Playlist was successfully loaded from file
					broadcastPlaylistLoaded(playlistPathName, playlist);
				} else {
					// A null result means stale, not found, or failed, and loadPlaylist has
					// already set the matching status for the broadcast to carry.
					broadcastPlaylistNotLoaded(playlistPathName);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistPathName, null);
			}
		
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);			
			// A local copy keeps one playlist for the whole expansion even if the static field is
			// replaced meanwhile.
			final Playlist loadedPlaylist = Audioplayer_1592702221_ebe0b323ef_PlaylistManager.loadedPlaylist;
			if (loadedPlaylist != null) {
				final String playlistID = loadedPlaylist.id;
				
				// Callers must supply all four array IDs, because the default 0 is handed straight
				// to getStringArray.
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveAfterExpanding = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty name; a missing name still passes this
				// test, but savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(saveAfterExpanding) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	
				
				Playlist expanded = null;
				
				// A cancel that came in before the expansion started ends the intent here, without
				// building anything.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				
				} else if (loadedPlaylist != null) { //Earlier load was successful
					Resources r = getResources();
					if (r != null) {	
						// The expander is stored in the field before expand runs, so
						// onStartCommand or onDestroy can cancel it mid-run; base, folder IDs and
						// sort order are copied from the loaded playlist.
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						String[] files = r.getStringArray(filesResID);
						String[] titles = r.getStringArray(titlesResID);
						String[] descriptions = r.getStringArray(descriptionResID);
						String[] trackTypes = r.getStringArray(trackTypesResID);
						expander.base = loadedPlaylist.base;
						expander.parentFolderId = loadedPlaylist.parentFolderId;
						expander.rootFolderId = loadedPlaylist.rootFolderId;
						expander.sortOrder = loadedPlaylist.sortOrder;
						expanded = expander.expand(
								files,
								titles, 
								descriptions, 									
								trackTypes).build();
					}
				}				
			
				// A cancelled expander wins even if expand returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
				
				} else if (expanded != null) { //Expanding was successful				
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist.
					// broadcastPlaylistExpanded then replaces the static field with the expanded
					// one.
					AudioService.onPlaylistExpanded(expanded);
					broadcastPlaylistExpanded(expanded);
					// The save runs after the broadcast, which has already made the expanded
					// playlist the static one.
					if (save) {
						savePlaylist(expanded, saveAfterExpanding);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}		
			} else {
				// There was no earlier successful load, so the error carries neither a name nor an
				// ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String playlistPathName = intent.getStringExtra(EXTRA_FILENAME);
			// Saves the static playlist; if it is null, savePlaylist reports ERROR_SAVING.
			savePlaylist(loadedPlaylist, playlistPathName);

		} else if (ACTION_CANCEL.equals(action)) {
			//Cancelling is handled in onStartCommand
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker is busy. The flag is never reset, so later load or expand intents handled by this
    	// instance report cancellation.
    	if (intent != null) {
    		final String action = intent.getAction();
    		
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true; //The IntentService thread might not see this immediately, hence def of volatile. That doesn't matter here
    			
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) { 
    				expander.cancel();
    			}
    			//Service will be destroyed once the remaining code returns and IntentService finishes processing acts
    			stopSelf();
    		}
    	}
        return super.onStartCommand(intent, flags, startId);
    }  

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any file that reads successfully
	 * is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String playlistPathName) {	
		final Intent intent = new Intent(ACTION_LOAD, 
				null, context, Audioplayer_1592702221_ebe0b323ef_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistPathName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Age is the current time minus loader.timestamp. With a max of 86,400,000 and a timestamp two
	 * hours old, the age is 7,200,000, so the playlist is FRESH; a timestamp in the future gives a
	 * negative age and STALE. A cancelled load sets no status here, leaving LOADING until
	 * onHandleIntent sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistPathName, final long maxAgeMillisecs) {	
		Playlist result = null;
		loader = new Playlist.PlaylistLoader(); //Must store reference to loader as field in order to support cancelling the load
		try {
			// The time is taken before loading, so the duration of the load is not added to the
			// age.
			final long currentTime = System.currentTimeMillis();
			loader.load(this, playlistPathName);
			if (!loader.isCancelled() && !loader.isFailed()) {
				final long ageMillisecs = currentTime - loader.timestamp;
				if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
						
					result = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before the loaded broadcast stores it in the
					// static field.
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
	 * Returns UNKNOWN when no status has been stored; the stored string must be an enum name,
	 * which saveStatus ensures by writing name().
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;		
		final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Lets other components replace the playlist that later expand and save intents use.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Replacing loader makes this save loader the target of any cancel. Invalid input and
	 * IOException both end in ERROR_SAVING with an error broadcast; success returns early after
	 * the saved broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistPathName) {
		if (playlist != null && playlistPathName != null && !"".equals(playlistPathName)) {
			setStatus(PlaylistStatus.SAVING);
			//Create a new loader in order to save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, playlistPathName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistPathName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistPathName, null);
	}
	
	/**
	 * The field feeds this instance's broadcasts, and the preference copy feeds the static queries
	 * used by other components.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String savedFileName) {
		Intent playlistSavedBroadcastIntent = new Intent();
		playlistSavedBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, savedFileName);
		broadcastManager.sendBroadcast(playlistSavedBroadcastIntent);
	}
	
	private void saveStatus(final String keyField, final PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(keyField, status.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				ed.commit();
			}
		}
	}
	
	/**
	 * These helpers read only the stored status, so they need no service instance and show the
	 * last value written.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Name and ID are added only when non-null, so receivers must check whether each extra is
	 * present.
	 */
	private void broadcastError(final String playlistPathName, final String playlistID) {		
		//Broadcasts the current error status
		Intent cancelledExpandingErrorBroadcastIntent = new Intent();
		cancelledExpandingErrorBroadcastIntent.setAction(BROADCAST_ERROR);
		cancelledExpandingErrorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		cancelledExpandingErrorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistPathName != null) {
			cancelledExpandingErrorBroadcastIntent.putExtra(EXTRA_FILENAME, playlistPathName);
		}
		if (playlistID != null) {
			cancelledExpandingErrorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}				
		broadcastManager.sendBroadcast(cancelledExpandingErrorBroadcastIntent);		
	}

	private void broadcastPlaylistLoaded(final String playlistPathName, final Playlist playlist) {	
		if (playlist != null) {
			Intent playlistLoadedBroadcastIntent = new Intent();
			playlistLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getLoadedPlaylist see the new playlist.
			Audioplayer_1592702221_ebe0b323ef_PlaylistManager.loadedPlaylist = playlist;
			playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, playlistPathName);
			playlistLoadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(playlistLoadedBroadcastIntent);
		}
	}	

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent playlistExpandedBroadcastIntent = new Intent();
			playlistExpandedBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Same ordering as for a load: the expanded playlist becomes the static one before
			// receivers are told.
			Audioplayer_1592702221_ebe0b323ef_PlaylistManager.loadedPlaylist = playlist;
			//Put playlistID in the broadcast
			playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(playlistExpandedBroadcastIntent);
		}
	}	
	
	/**
	 * The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private void broadcastPlaylistNotLoaded(final String playlistPathName) {	
		//Notifies that the playlist was not loaded, with the current status
		Intent playlistNotLoadedBroadcastIntent = new Intent();
		playlistNotLoadedBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistNotLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		playlistNotLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, playlistPathName);
		broadcastManager.sendBroadcast(playlistNotLoadedBroadcastIntent);
	}

	/**
	 * Null until a load succeeds or setLoadedPlaylist is called.
	 */
	static Playlist getLoadedPlaylist() {
		return Audioplayer_1592702221_ebe0b323ef_PlaylistManager.loadedPlaylist;
	}
}
