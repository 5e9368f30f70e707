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
 * An {@link IntentService} for loading, expanding and saving {@link Playlist}s
 * in the background.
 */
@SuppressWarnings({"WeakerAccess", "unused", "RedundantCast"})
public class Audioplayer_1592705799_6ccb887bbd_PlaylistManager extends IntentService {

	//region INTENT ACTION AND EXTRA CONSTANTS

	private static final String ACTION_PREFIX
			= "com.calmenix.zahirhabibullahapp.Audioplayer_1592705799_6ccb887bbd.PlaylistManager.";

	/** The prefix used on all intent extras. */
	private static final String EXTRA_PREFIX
			= "com.calmenix.zahirhabibullahapp.PlaylistManager.";

	/**
	 * Action to load a playlist. It requires {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action to save a playlist. It requires {@link #EXTRA_FILENAME} to
	 * specify where to save.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/** Action to cancel an ongoing operation. */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Action to expand a playlist. */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/** Extra for :  The filename to load from or optionally to save to. */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/** Extra for : A long, the milliseconds after which a playlist is stale.  */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Extra for : The ID of a string array resource, containing the names
	 * of files to use to populate a {@link Playlist}.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * Extra for : The ID of a string array resource, containing titles
	 * to use to populate a {@link Playlist}.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * Extra for : The ID of a string array resource, containing descriptions
	 * to use to populate a {@link Playlist}.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID
			= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Extra for : The ID of a string array resource, containing track types
	 * to use to populate a {@link Playlist}.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID
			= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra for : A boolean indicating if the playlist should be saved
	 * after it has been expanded.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Extra for broadcasts : The manager's current status, the name of one of the
	 *  {@link PlaylistStatus} enum constants.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Extra for broadcasts : The ID of the playlist concerned.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	//endregion


	/**
	 * The current status of this {@link Audioplayer_1592705799_6ccb887bbd_PlaylistManager}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reference to the currently loaded {@link Playlist}. Other
	 * components can retrieve the currently loaded playlist from this
	 * class with {@link #getCurrentPlaylist()} and can set it with
	 * {@link #setCurrentPlaylist(Playlist)}.
	 */
	private static Playlist currentPlaylist;

	/** The {@link Playlist.PlaylistExpander} currently being used, if applicable. */
	private volatile Playlist.PlaylistExpander expander;

	/** The {@link Playlist.PlaylistLoader} currently being used, if applicable. */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Flag to indicate if a cancel action has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * Create a new {@link Audioplayer_1592705799_6ccb887bbd_PlaylistManager}.
	 */
	public Audioplayer_1592705799_6ccb887bbd_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1592705799_6ccb887bbd_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this, and onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when this {@link IntentService} is destroyed by the system.
	 *
	 * <p>Unless we are saving, a running loader is marked as cancelled.
	 * A running expander is cancelled as well.</p>
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader unless we are in the middle of saving.
		if (status != PlaylistStatus.SAVING) {
			// The loader also performs saves (see savePlaylist), so it is left untouched while the
			// status is SAVING.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Stop any currently running expander.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	//region STATUS METHODS

	/**
	 * Write the status to our SharedPreferences so that other client
	 * can read it.
	 * @param key The key in the shared preferences.
	 * @param status The {@link PlaylistStatus} to write.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		// This file name must match PREFS_NAME and the one in readStatus, or other components
		// would read a different file.
		SharedPreferences prefs = getSharedPreferences(
				"com.calmenix.zahirhabibullahapp.Audioplayer_1592705799_6ccb887bbd.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously on the worker thread, so the stored status is
				// current before any broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * Read the {@link PlaylistStatus} from our saved SharedPreferences
	 * so that other client components can read the most recent status.
	 * @param context The context to use to get our preferences.
	 * @return The current status read from the preferences, or UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Stays UNKNOWN until a status has been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.calmenix.zahirhabibullahapp.Audioplayer_1592705799_6ccb887bbd.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored text is not a PlaylistStatus constant name. Here
				// only writeStatus stores it, always through name().
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Return the intent action prefix for this class, for subscribing to receivers.
	 * @return The string prefix used on all intent actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Return whether the playlist manager is currently expanding.
	 * @param context The context to use to get the manager's status.
	 * @return True if the playlist manager is expanding currently.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return whether the playlist manager is loading or expanding.
	 * @param context The context to use to get the manager's status.
	 * @return True if the playlist manager is loading or expanding currently.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Return whether the playlist manager is saving or expanding.
	 * @param context The context to use to get the manager's status.
	 * @return True if the playlist manager is saving or expanding currently.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	//endregion


	//region CURRENT PLAYLIST METHODS

	/**
	 * Return the {@link Playlist} , if it has been previously loaded.
	 * @return The previously loaded {@link Playlist} - may be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the {@link Playlist} to use next.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1592705799_6ccb887bbd_PlaylistManager.currentPlaylist = playlist;
	}

	//endregion


	//region INTENT LOGIC METHODS

	/**
	 * Return an Intent to load an existing playlist.
	 *
	 * <p>The maximum age is set to 0, so the loaded playlist is never
	 * treated as stale.</p>
	 *
	 * @param context A Context.
	 * @param filename A path to the file that contains the playlist.
	 * @return An Intent to load a playlist from file.
	 */
	static Intent createLoadIntent(
			Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null,
				context,
				Audioplayer_1592705799_6ccb887bbd_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Without this extra, onHandleIntent would fall back to the 24-hour default. With 0, any
		// saved playlist is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	//endregion


	/**
	 * A receiver prefix for broadcasts from this {@link Audioplayer_1592705799_6ccb887bbd_PlaylistManager}.
	 */
	final static String BROADCAST_PREFIX
			= "com.calmenix.zahirhabibullahapp.Audioplayer_1592705799_6ccb887bbd.PlaylistManager.broadcast.";

	/**
	 * The intent action used by any broadcast when a playlist error
	 * occurs (see {@link PlaylistStatus} error types, plus the
	 * cancelled statuses).
	 *
	 * <p>The broadcast carries the current status in {@link #EXTRA_STATUS},
	 * and, where known, the filename in {@link #EXTRA_FILENAME} and the
	 * playlist ID in {@link #EXTRA_PLAYLIST_ID}.</p>
	 */
	final static String ACTION_BROADCAST_ERROR
			= BROADCAST_PREFIX + "ERROR";

	/**
	 * The intent action used by any broadcast when a playlist is
	 * loaded.
	 *
	 * <p>The broadcast carries the filename in {@link #EXTRA_FILENAME}
	 * and the playlist ID in {@link #EXTRA_PLAYLIST_ID}. The loaded
	 * playlist becomes the {@link #currentPlaylist}.</p>
	 */
	final static String ACTION_BROADCAST_PLAYLIST_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 * The intent action used by any broadcast when a playlist has
	 * been expanded.
	 *
	 * <p>The broadcast carries the playlist ID in {@link #EXTRA_PLAYLIST_ID}.
	 * The expanded playlist becomes the {@link #currentPlaylist}.</p>
	 */
	final static String ACTION_BROADCAST_PLAYLIST_EXPANDED
			= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 * The intent action used by any broadcast when saving a playlist
	 * has succeeded.
	 *
	 * <p>The broadcast carries the filename in {@link #EXTRA_FILENAME}.</p>
	 */
	final static String ACTION_BROADCAST_PLAYLIST_SAVED
			= BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * The intent action used by any broadcast when an attempt to
	 * load an existing playlist results in a null playlist.
	 *
	 * <p>The broadcast carries the current status in {@link #EXTRA_STATUS}
	 * and the filename in {@link #EXTRA_FILENAME}.</p>
	 */
	final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED
			= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * The name of the app's SharedPreferences that we use to store our
	 * current status.
	 */
	private final static String PREFS_NAME
			= "com.calmenix.zahirhabibullahapp.Audioplayer_1592705799_6ccb887bbd.PlaylistManager";

	/**
	 * The key we use in our SharedPreferences to store our current status.
	 */
	private final static String PREFS_STATUS_KEY = "STATUS";

	/**
	 * The Android V4 support package local broadcast manager, which we
	 * initialize when we are created.
	 */
	private LocalBroadcastManager broadcastManager;

	//region ON HANDLE INTENT

	/**
	 * Handle an intent to perform a load, expand or save action.
	 *
	 * @param intent An {@link Intent}. If the action
	 *   matches {@link #ACTION_LOAD} then attempts to load the
	 *   specified playlist. If the action matches {@link #ACTION_EXPAND}
	 *   then attempts to expand the current playlist from string array
	 *   resources. If the action matches {@link #ACTION_SAVE} then attempts
	 *   to save the current playlist to the specified file.
	 *   {@link #ACTION_CANCEL} is handled in
	 *   {@link #onStartCommand(Intent, int, int)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Update our status to LOADING and then attempt to
				// load the file.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra gives DEFAULT_MAX_AGE_MILLISECS, which is 24 hours or 86,400,000
				// ms.
				long maxAgeMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name fails at once, with no loader created.
				if (filename == null || "".equals(filename)) {
					// No sensible filename provided.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The loadPlaylist method sets the current status.
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// If loading was cancelled since then just return.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if ((loader != null)
						&& loader.isCancelled()) {
					// The loader was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else if ((expander != null) && expander.isCancelled()) {
					// The expander was cancelled.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null result means stale, not found, unreadable or interrupted. The not-loaded
				// broadcast carries the status that loadPlaylist left.
				if (playlist != null) {
					// Playlist was loaded. Broadcast the fact and the
					// loaded playlist.
					if (playlist != null) {
						broadcastLoadedPlaylist(playlist, filename);
					}
				}
				else {
					// We could not load the playlist. Broadcast the fact.
					broadcastNotLoadedMessage(filename);
					return;
				}
			} // end of action_load
			else if (ACTION_EXPAND.equals(action)) {
				// Update our status to EXPANDING and then attempt to
				// expand the currently loaded playlist if any.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = getCurrentPlaylist();
				boolean save = false;
				Playlist expanded = null;
				// Captured before expansion so that error broadcasts carry the original ID. It is
				// null when there is no current playlist.
				String playerID = ((current != null) ? current.id : null);
				// All four resource IDs must be supplied. 0 is only the fallback for an absent
				// extra.
				int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only an empty filename disables saving here. With a null one the flag is still
				// read, and savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				// A cancel received before expansion starts is reported without building anything.
				if (current != null && cancelled) {
					// cancelled, so tidy up we shouldn't be expanding
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else if (current != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel it
						// from another thread. The metadata is copied so the expanded playlist
						// keeps the artist, genre, album and artwork.
						expander = new Playlist.PlaylistExpander(
								current.id, current.title);
						String[] images = res.getStringArray(filesID);
						String[] titles = res.getStringArray(titlesID);
						String[] descriptions = res.getStringArray(descriptionsID);
						String[] types = res.getStringArray(typesID);
						expander.artist = current.artist;
						expander.genre = current.genre;
						expander.album = current.album;
						expander.imageUrl = current.imageUrl;
						expanded = expander.expand(images, titles, descriptions, types).build();
					}
				}
				else {
					// No current playlist, so stop now.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playerID);
					return;
				}
				// Checked after expand returns, so a cancel during expansion discards any playlist
				// already built.
				if ((expander != null) && expander.isCancelled()) {
					// The expander was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playerID);
					return;
				}
				// EXPANDED is set before AudioService is told and before broadcastExpandedPlaylist
				// makes the expanded playlist current.
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Let the audio service know the playlist was expanded.
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						broadcastExpandedPlaylist(expanded);
					}
					// If the expanded playlist was requested to be saved
					// then save it now.
					if (save) {
						// Moves the status from EXPANDED to SAVING, then to SAVED or ERROR_SAVING,
						// using the same filename extra.
						savePlaylist(expanded, filename);
					}
				}
				else {
					// Expansion failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playerID);
				}
			} // end of action_expand
			else if (ACTION_SAVE.equals(action)) {
				// Update our status to SAVING and then attempt to
				// save the current playlist.
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current. A null playlist or a missing filename ends in
				// ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} // end of action_save
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			} // end of action_cancel
		} // end of if intent is not null
	}

	/**
	 * Called when our service starts.
	 *
	 * <p>This override handles an {@link #ACTION_CANCEL} by cancelling the
	 * loader and expander and stopping the service. All intents are then
	 * passed on to the superclass.</p>
	 *
	 * @param intent An {@link Intent} specifying the action when starting
	 *               the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent runs requests one
			// at a time on a worker thread. A cancel waiting in that queue would only be seen
			// after the running load or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				// Volatile, so the worker thread sees it when it checks after loading or before
				// expanding.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Ends the service, which leads to onDestroy cancelling the loader and expander
				// again.
				stopSelf();
			}
		}
		// The cancel intent is still passed on, so it is also queued and reaches onHandleIntent,
		// which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	//endregion


	//region PLAYLIST SAVE AND LOAD

	/** A milliseconds interval representing one hour in milliseconds. */
	private static final long HOUR_IN_MILLISECS = 3600000;

	/** A milliseconds interval representing one day in milliseconds. */
	private static final long DAY_IN_MILLISECS = 24 * HOUR_IN_MILLISECS;

	/** Default maximum playlist age is 24 hours. */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DAY_IN_MILLISECS;

	/**
	 * Save the specified playlist to file.
	 *
	 * <p>A method to do the actual work of saving a playlist.
	 * This is called when processing {@link #ACTION_SAVE}, or
	 * after expanding if requested.</p>
	 *
	 * @param playlist A {@link Playlist}.
	 * @param filename A path to the required file.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if (playlist != null
				&& (filename != null)
				&& !"".equals(filename)) {
			// Update our status to SAVING
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, which onDestroy leaves alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			// Attempt to save the playlist
			try {
				loader.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver calling readStatus sees it.
				setStatus(PlaylistStatus.SAVED);
				// Saved playlist, so broadcast the fact and get out
				broadcastSaveSuccess(filename);
				return;
			}
			catch (IOException e) {
				// fall through to the error handling below
				e.printStackTrace();
			}
		}
		// If we get here we could not save the playlist, so
		// broadcast an error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Reached for invalid input and for an IOException. A null filename is left out of the
		// extras.
		broadcastError(filename, null);
	}

	/**
	 * Load and return the specified playlist from file.
	 *
	 * <p>This is called to do the actual work of loading a playlist from file
	 * when processing {@link #ACTION_LOAD}.</p>
	 *
	 * @param filename A filename used to open a playlist file.
	 * @param maxAgeMillis The maximum required age of the playlist in
	 *   milliseconds, or 0 or less for no limit.
	 * @return A {@link Playlist} object. May be null if the playlist could
	 *   not be loaded or is stale.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {
		// Replaces any earlier loader and is kept in the field so onStartCommand and onDestroy can
		// cancel it.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		// FileNotFoundException is a subclass of IOException and must be caught first, so a
		// missing file gets NOT_FOUND rather than ERROR_LOADING.
		try {
			// Holds the start time here and becomes the playlist's age after loading: start
			// time minus the file's timestamp. For example, a start of 1,000,000 ms and a
			// timestamp of 400,000 ms give an age of 600,000 ms, which is fresh under the
			// 86,400,000 ms default.
			long age = System.currentTimeMillis();
			loader.load(this, filename);
			// if the loader was cancelled or interrupted,
			// we return a null playlist; a failed load sets ERROR_LOADING
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// We successfully read the playlist - check its age
			age = age - loader.timestamp;
			// A max age of zero or less turns the check off. Otherwise the age must lie
			// between 0 and the limit, so a timestamp later than the start time also counts as
			// stale.
			boolean fresh = ((maxAgeMillis <= 0)
					|| ((age >= 0)
					&& (age <= maxAgeMillis)));
			if (fresh) {
				// The playlist is built only when fresh. AudioService is told before
				// onHandleIntent broadcasts it.
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} else {
				// Playlist file is stale, so return null, updating
				// the status.
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e) {
			// fall through - we always send null & update status
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			// fall through - we always send null & update status
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	//endregion PLAYLIST SAVE AND LOAD


	//region BROADCAST METHODS

	/**
	 * Broadcast a local broadcast when the playlist manager fails.
	 *
	 * <p>This broadcast includes the status and the playlist ID and
	 *   filename, where provided.</p>
	 *
	 * @param filename (OPTIONAL) The filename to broadcast.
	 * @param playlistID (OPTIONAL) The playlist ID to broadcast.
	 */
	private void broadcastError(String filename,
									   String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before this call, so receivers learn the specific error or
		// cancel state.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast the loaded playlist, making it the current playlist.
	 *
	 * @param playlist A {@link Playlist}.
	 * @param filename The filename the playlist was loaded from.
	 */
	private void broadcastLoadedPlaylist(
			Playlist playlist,
			final String filename
	) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast, so receivers calling getCurrentPlaylist get the new playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast the expanded playlist, making it the current playlist.
	 *
	 * @param playlist A {@link Playlist}.
	 */
	private void broadcastExpandedPlaylist(
			Playlist playlist
	) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the broadcast, so receivers calling getCurrentPlaylist get the expanded
		// playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast a local message if the playlist requested could
	 * not be loaded.
	 *
	 * @param filename The filename of the playlist requested.
	 */
	private void broadcastNotLoadedMessage(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast a local message that the playlist was saved.
	 * @param filename The filename of the saved playlist.
	 */
	private void broadcastSaveSuccess(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	//endregion


	/** Helper state handler which updates the status as it changes. */
	private void setStatus(PlaylistStatus status) {
		// The field serves this service's broadcasts and onDestroy. The preference copy serves
		// other components through readStatus.
		this.status = status;
		writeStatus(PREFS_STATUS_KEY, status);
	}

}
