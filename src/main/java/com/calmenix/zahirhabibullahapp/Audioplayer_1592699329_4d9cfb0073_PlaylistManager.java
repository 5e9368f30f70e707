/*
 * Loads, expands and saves a playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intent actions. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so other components can poll it through the static getStatus
 * helpers; results and failures go out as local broadcasts. The most recently loaded or expanded
 * playlist sits in a static field, and EXPAND and SAVE work on that field, so a LOAD or
 * setLoadedPlaylist must come first. CANCEL is caught in onStartCommand on the main thread, which
 * flags the current loader and expander while the worker may still be using them.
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

public class Audioplayer_1592699329_4d9cfb0073_PlaylistManager extends IntentService
{

	/**
	 * Replaced on every load and save, and written from onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Created only by EXPAND; checked after expanding to tell a cancelled run from a failed one.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL request and not cleared anywhere in this class.
	 */
	private volatile boolean cancelled;

	/**
	 * Broadcasts read this in-memory copy for their STATUS extra; setStatus keeps it in step with
	 * the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Playlist most recently loaded or expanded.
	private static Playlist loadedPlaylist;

	/**
	 * Obtained in onCreate, so every broadcast stays inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1592699329_4d9cfb0073_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audioplayer_1592699329_4d9cfb0073_PlaylistManager");
	}

	/**
	 * Max age 0 disables the age check, so a saved playlist of any age loads, unlike the one-day
	 * default onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context themeApplicationContext, String filename)
	{
		Intent intent = new Intent("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager.action.LOAD", null, themeApplicationContext, 
		   Audioplayer_1592699329_4d9cfb0073_PlaylistManager.class);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the playlist saved under the given filename. A playlist saved more than maxMillis 
	 * milliseconds before now is treated as stale and not returned. A value for maxMillis of 
	 * 0 or less disables the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxMillis)
	{
		Playlist playlist = null;
		// A new loader per call lets onStartCommand and onDestroy mark this particular load
		// cancelled.
		this.loader = new Playlist.PlaylistLoader();
		try
		{
			// Taken before loading, so the time spent reading the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
		
			this.loader.load(this, filename);
			if (!this.loader.isCancelled() && !this.loader.isFailed())
			{
				// Determine whether the saved playlist has aged beyond the allowed time.
				long age = now - this.loader.timestamp;
				// With maxMillis 86400000 and a playlist saved 90000000 ms ago, age exceeds the
				// limit, so status becomes STALE and null returns without converting; a negative
				// age, meaning a timestamp after now, is treated as stale too.
				if (maxMillis > 0L && (age < 0L || age > maxMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = this.loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService hears of the playlist before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			}
			else if (this.loader.isFailed())
			{
				// When the loader was cancelled neither branch runs, status stays LOADING and null
				// returns; onHandleIntent then reports the cancellation.
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught ahead of IOException because it is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the value setStatus persisted; UNKNOWN if none was ever written, and valueOf
		// throws IllegalArgumentException if the stored string names no constant.
		SharedPreferences appPrefs = context.getSharedPreferences("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager", Context.MODE_PRIVATE);
		if (appPrefs != null)
		{
			if (appPrefs.contains("STATUS"))
			{
				String strStatus = appPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(strStatus);
			}
		}
		return status;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the prefix shared by this service's action and broadcast names.
	 */
	public static String getActionPrefix()
	{
		// Actions and broadcasts start with this prefix; extras use a different one without the
		// class part.
		return "com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager.";
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is left alone so an in-progress save is not marked cancelled;
		// the expander is cancelled whatever the status.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning()))
			{
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if ("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager.action.LOAD".equals(action))
			{
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is absent.
				long maxMillis = intent.getLongExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxMillis);
					// Cancellation is checked before the result, so a cancelled run is reported as
					// such even if a playlist came back.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
						(this.expander != null && this.expander.isCancelled()))
					{	
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent response = new Intent();
								response.setAction("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager.broadcast.PLAYLIST_LOADED");
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before broadcasting so receivers calling
								// getLoadedPlaylist see the new playlist.
								Audioplayer_1592699329_4d9cfb0073_PlaylistManager.loadedPlaylist = playlist;
								response.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
								response.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(response);
							}
						}
						else
						{
							Intent response = new Intent();
							response.setAction("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							response.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", status.name());
							response.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(response);
						}
					}
				}
				else
				{
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;

				// EXPAND only extends a playlist already held statically; it reads no file itself.
				Playlist playlist = Audioplayer_1592699329_4d9cfb0073_PlaylistManager.loadedPlaylist;
				if (playlist != null) 
				{
					String playlistId = playlist.id;
					// All four resource ids must be supplied: the default 0 is not a valid id, and
					// getStringArray would throw Resources.NotFoundException.
					int fileNamesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a non-empty filename; a null filename still
					// passes here and savePlaylist then reports ERROR_SAVING.
					boolean save = ("".equals(filename)) ? false : 
						intent.getBooleanExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (this.cancelled)
					{	
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);	
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Metadata is copied from the loaded playlist, while the tracks come
							// from the four parallel resource arrays.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							String[] filenames = resources.getStringArray(fileNamesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							this.expander.author = playlist.author;
							this.expander.imageUrl = playlist.imageUrl;
							this.expander.description = playlist.description;
							this.expander.link = playlist.link;
							expandedPlaylist = this.expander.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);	
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified, then the static field takes the expanded
						// playlist so a later SAVE writes that version.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							Intent response = new Intent();
							response.setAction("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1592699329_4d9cfb0073_PlaylistManager.loadedPlaylist = expandedPlaylist;
							response.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(response);
						}

						if (save) 
						{
							// Runs on the same worker thread after the broadcast, moving status
							// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);	
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
				}
			}
			else if ("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				this.savePlaylist(Audioplayer_1592699329_4d9cfb0073_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is busy; the queued CANCEL later reaches onHandleIntent,
			// which ignores it, and stopSelf leads to onDestroy repeating the cancellation.
			if ("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);	
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Assigned to the field so onDestroy can see it, while the SAVING status keeps
			// onDestroy from cancelling it.
			this.loader = new Playlist.PlaylistLoader(playlist);
			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);	
			}				
		}
	}

	/**
	 * Updates the field and the preferences together; every status change in this class goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		this.saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent response = new Intent();
		response.setAction("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager.broadcast.PLAYLIST_SAVED");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(response);
	}
	
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences appPrefs = this.getSharedPreferences("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager", Context.MODE_PRIVATE);
		if (appPrefs != null)
		{
			SharedPreferences.Editor editor = appPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call from another component right
				// after sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.example.audioapp.Audioplayer_1592699329_4d9cfb0073.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the current status, so callers set the error status before calling this.
		errorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.STATUS", this.status.name());
		// Filename and playlist id are added only when non-null, so receivers must check whether
		// each extra is present.
		if (filename != null)
		{
			errorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra("com.example.audioapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
