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
 * An IntentService subclass for loading, expanding, and saving playlists in the background.
 */
public class Audio153588_PlaylistManager extends IntentService
{
	// Actions
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	public static final String ACTION_CANCEL_LOADING = getPackagePrefix() + "action.CANCEL";

	public static final String EXTRA_FILES_RES_ID = "com.example.audioapp.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.example.audioapp.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** The default playlist cache age: 24 hours = 86,400,000 milliseconds */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.example.audioapp.PlaylistManager.extra.STATUS";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// Preferences
	private static final String PREFERENCES_NAME = "com.example.audioapp.Audio153588.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * The most recently loaded or expanded playlist. Initially null.
	 */
	private static Playlist currentPlaylist;
	/** The current loader or saver. Null if none were created since the service last restarted. */
	private volatile Playlist.PlaylistLoader loader;
	/** The current expander. Null if none were created since the service last restarted. */
	private volatile Playlist.PlaylistExpander expander;

	/** The status of the latest playlist operation. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Whether any current operation should be canceled at the next opportunity and prevent future operations. */
	private volatile boolean cancelled;

	/** Broadcast manager for sending events back from playlist operations. */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent to load a playlist.
	 */
	static Intent createLoadIntent
		(
		final Context context,
		final String filename
		)
	{
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio153588_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the saved file at any age, so intents built
		// here never come back STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Reads the current status from persistent memory if available.
	 */
	static PlaylistStatus readStatus
		(
		final ContextWrapper context
		)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The status is kept in preferences as well as in the field, so the static checks below
		// can read it without a running service instance.
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_KEY))
		{
			// The stored string must name a PlaylistStatus constant; valueOf throws
			// IllegalArgumentException otherwise.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the standard package prefix.
	 */
	public static String getPackagePrefix()
	{
		return "com.example.audioapp.Audio153588.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist
		(
		final Playlist playlist
		)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Retrieves the current playlist, or null if there isn't one.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// Constructors

	public Audio153588_PlaylistManager()
	{
		super("Audio153588_PlaylistManager");
	}

	// Attributes

	/**
	 * Determines whether a playlist is currently expanding.
	 */
	static boolean isExpanding
		(
		final ContextWrapper context
		)
	{
		// This reflects the last persisted status, which stays EXPANDING until a later setStatus
		// call replaces it.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether a playlist is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding
		(
		final ContextWrapper context
		)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines whether a playlist is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding
		(
		final ContextWrapper context
		)
	{
		// N.B. Expanding subsumes saving if so requested.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Operations

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Create a broadcast manager for sending broadcasts back to the app.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any loading at the next block, unless saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel any expanding.
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent
		(
		Intent intent
		)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				// Mark the playlist as loading.
				setStatus(PlaylistStatus.LOADING);

				// Pick out and cache the extras.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Make sure we've got everything we need.
				if (filename != null && !"".equals(filename))
				{
					// Load and broadcast for listening apps ...

					// The loaded playlist.
					Playlist playlist = null;

					// Load it.
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Check whether for any reason it can no longer be loaded.
					if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled()) )
					{// Continue loading.

						// Broadcast whether the playlist loaded successfully or not.
						if (playlist != null)
						{
							// Broadcast loaded event if any.
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Cache current list.
								currentPlaylist = playlist;

								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// This is the status loadPlaylist left (STALE, NOT_FOUND or
							// ERROR_LOADING).
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{// Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{// Fail: No filename specified.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}			
			else if(ACTION_EXPAND.equals(action))
			{
				// Mark the list as expanding.
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current (i.e. source) list to use and expand.
				final Playlist source = currentPlaylist;

				if (source != null)
				{
					final String sourceId = source.id;

					// The expanded playlist.
					Playlist playlist = null;

					// Resource ids of the lists to expand with.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// Pick out and cache the extras.
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Expand it.
					if (cancelled)
					{
						// Broadcast that expanding was canceled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Create a new expander.
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							// Each id must name a string array resource; a missing extra gives
							// 0, and getStringArray(0) throws Resources.NotFoundException.
							final String[] filesList = resources.getStringArray(filesResId);
							final String[] titlesList = resources.getStringArray(titlesResId);
							final String[] descriptionsList = resources.getStringArray(descriptionsResId);
							final String[] typesList = resources.getStringArray(trackTypeResId);

							// Copy the source attributes to the expander.
							expander.title = source.title;
							expander.author = source.author;
							expander.description = source.description;
							expander.category = source.category;

							// Expand the new list.
							playlist = expander.expand(filesList, titlesList, descriptionsList, typesList).build();
						}
					}

					// Check whether for any reason it can no longer be expanded.
					if (expander != null && expander.isCancelled())
					{// Canceled!
						// Broadcast failed expanding.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					}
					else
					{// Continuing with result...
						// Check success.
						if (playlist != null)
						{
							// The status becomes EXPANDED before the broadcast, so receivers
							// calling isExpanding already see false.
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlist);

							// Broadcast expanded event if any.
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Cache current list.
								currentPlaylist = playlist;

								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}

							// Saving runs after the expanded broadcast, on the expanded list, and
							// sends its own SAVED or ERROR broadcast.
							if (saveAfterExpanding)
							{// Save it too.
								savePlaylist(playlist, filename);
							}
						}
						else
						{// No playlist. Error expanding.
							// Broadcast failed expanding.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}
					}
				}
				else
				{// No source playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // else if(ACTION_EXPAND.equals(action))
			else if(ACTION_SAVE.equals(action))
			{
				// Mark the list as saving.
				setStatus(PlaylistStatus.SAVING);

				// Whatever list was last loaded or expanded is saved; null ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}			
			else if (ACTION_CANCEL_LOADING.equals(action))
			{
			}
		}
	}

	/**
	 * Stops any expanding or loading at the next opportunity, and stops the service.
	 */
	@Override
	public int onStartCommand
		(
		Intent intent,
		int flags,
		int startId
		)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, while onHandleIntent works through queued
			// intents one at a time on a worker thread, so a cancel must be applied here to reach
			// work already running.
			if (ACTION_CANCEL_LOADING.equals(action))
			{// Cancel everything.
				// The flag is never cleared in this instance, so later expand requests report
				// CANCELLED_EXPANDING and later loads are discarded until the service is created
				// again.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}

		// The cancel intent is still queued for onHandleIntent, which takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist from a local file.
	 * @param milliSecs Maximum age of the saved playlist in milliseconds. A value of 0 or less ignores age.
	 * An older playlist is reported as stale and not returned.
	 */
	private Playlist loadPlaylist
		(
		final String filename,
		final long milliSecs
		)
	{
		Playlist playlist = null;

		// Load it.
		loader = new Playlist.PlaylistLoader();
		try
		{
			// The start time is taken before reading, so the read time is not counted. For
			// example, a timestamp of 1,000 and a start of 3,601,000 give an age of 3,600,000
			// ms (one hour), within the 86,400,000 ms default.
			final long start = System.currentTimeMillis();
			loader.load(this, filename);
			// Pass here when cancelled or failed; a failure sets ERROR_LOADING.
			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.isFailed()) return playlist;

			// Determine its age.
			final long elapsed = start - loader.timestamp;

			// Use it unless a maximum age is given and the age is negative or beyond it.
			if (milliSecs <= 0 || (elapsed >= 0 && elapsed <= milliSecs ))
			{
				// With a positive maximum, a negative age, meaning a timestamp later than the
				// start, counts as stale.
				playlist = loader.toPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			}
			else
			{// Stale.
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException exception)
		{// Doesn't exist locally.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException exception)
		{// Something else went wrong.
			exception.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Writes the playlist into a file.
	 */
	private void savePlaylist
		(
		final Playlist playlist,
		final String filename
		)
	{
		if (playlist != null)
		{
			final String str_filename = (filename != null && !"".equals(filename)) ? filename : null;
			if (str_filename != null)
			{
				// Identify saving in progress.
				setStatus(PlaylistStatus.SAVING);

				// The saver replaces the loader field, so onDestroy and cancel act on this write.
				loader = new Playlist.PlaylistLoader(playlist);
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error path below.
					return;
				}
				catch (IOException exception)
				{
					exception.printStackTrace();
				}
			}
		}

		// This is reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		final String str_playlistId = null;
		broadcastError(filename, str_playlistId);
	}

	/**
	 * Sets the status and persists it so that it is still available later.
	 */
	private void setStatus
		(
		final PlaylistStatus status
		)
	{
		// The field serves broadcasts from this process; the persisted copy serves readStatus.
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved
		(
		final String filename
		)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus
		(
		final String key,
		final PlaylistStatus status
		)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes before returning, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError
		(
		final String filename,
		final String playlistId
		)
	{
		// EXTRA_STATUS is read at send time, so callers must call setStatus first.
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcast);
	}
}
