/*
 * Loads, expands and saves playlists on a background worker, one request at a time, and reports
 * each outcome as a local broadcast. LOAD reads a file through Playlist.PlaylistLoader and checks
 * its age; EXPAND rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander and may then save it; SAVE writes the current playlist. The static
 * currentPlaylist is replaced whenever a load or expansion is broadcast, so EXPAND and SAVE act on
 * whatever was last loaded, expanded or set. Each step stores a status in shared preferences,
 * which the static helpers read back.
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

/**
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents in
 * order, while onCreate, onStartCommand and onDestroy run on the main thread.
 */
public class Audioplayer_1592701475_d329078668_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.calmenix.zahirhabibullahapp.Audioplayer_1592701475_d329078668.PlaylistManager.";
	private static final String PREFS_NAME = "com.calmenix.zahirhabibullahapp.Audioplayer_1592701475_d329078668.PlaylistManager";
	private static final String	STATUS_KEY	= "STATUS";

	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	/**
	 * These actions go out through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_STATUS = "com.calmenix.zahirhabibullahapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.calmenix.zahirhabibullahapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.calmenix.zahirhabibullahapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.calmenix.zahirhabibullahapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calmenix.zahirhabibullahapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calmenix.zahirhabibullahapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calmenix.zahirhabibullahapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calmenix.zahirhabibullahapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calmenix.zahirhabibullahapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// one day
	private static final long DEFAULT_MAX_AGE = 86400000L;
	
	/**
	 * The loader and expander are written on the worker thread and read or cancelled from
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL request and not reset within this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives service instances and is shared with other classes through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1592701475_d329078668_PlaylistManager()
	{
		super("Audioplayer_1592701475_d329078668_PlaylistManager");
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * Builds a LOAD request for this service; the zero max age makes loadPlaylist accept the file
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent request = new Intent(ACTION_LOAD, null, context, Audioplayer_1592701475_d329078668_PlaylistManager.class);
		request.putExtra(EXTRA_FILENAME, filename);
		
		// this is a forced load request, so set max age to 0
		request.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return request;
	}
	
	/**
	 * Stores a fresh loader in playlistLoader so a CANCEL can reach it, then returns a playlist
	 * only when the load finished and the file is fresh enough, setting FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled load returns null with status left unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		try
		{
			long now = System.currentTimeMillis();
				
			playlistLoader.load(this, filename);
			
			if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
			{
					
		    	long age = now - playlistLoader.timestamp;
		    	// A max age of zero or less accepts any age. Otherwise the age must lie in
		    	// 0..maxAgeMillis: with the one-day default, a file stamped two hours ago has age
		    	// 7,200,000, which passes, while a timestamp in the future gives a negative age
		    	// and counts as STALE.
		    	if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
		    	{
		    		playlist = playlistLoader.toPlaylist(this);
				    	
			    	setStatus(PlaylistStatus.FRESH);
				    	
			    	// AudioService is told here, before onHandleIntent checks for cancellation and
			    	// before the loaded broadcast swaps currentPlaylist.
			    	AudioService.onPlaylistLoaded(playlist);
		    	}
		    	else
		    	{
		    		setStatus(PlaylistStatus.STALE);
		    	}
			}
			else if (playlistLoader.isFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException fnfe)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, playlistLoader holds the wrapper created by savePlaylist, so it is not
		// marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (null != playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null == intent)
		{
			return;
		}
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
			
			if (null == filename || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// A CANCEL that arrives during the load wins even if a playlist was read, and reports
			// CANCELLED_LOADING instead of a loaded broadcast.
			if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (null != playlist)
			{        	
	        	broadcastPlaylistLoaded(playlist, filename);
			}
			else
			{
				// Sent when nothing was returned; the STATUS extra tells why, for example STALE
				// for an old file or NOT_FOUND for a missing one.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			
			// Read once into a local so a concurrent setCurrentPlaylist cannot change the playlist
			// mid-expansion; without a current playlist there is nothing to expand.
			Playlist localPlaylist = currentPlaylist;
			if (null == localPlaylist)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String playlistId = localPlaylist.id;
	        // Each id must name a string-array resource; the four arrays are passed together to
	        // the expander.
	        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);    
        	// Saving after expansion needs the SAVE_AFTER_EXPANDING extra and a filename other
        	// than the empty string.
        	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if (!cancelled && null != localPlaylist)
			{
				Resources resources = getResources();
				
				if (null != resources)
				{
					// The expander is stored in the field before work starts so a CANCEL can reach
					// it; author, image, description and link are copied from the source playlist.
					playlistExpander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
					
			        final String[] files = resources.getStringArray(filesResId);
			        final String[] titles = resources.getStringArray(titlesResId);
			        final String[] descriptions = resources.getStringArray(descriptionsResId);
			        final String[] trackTypes = resources.getStringArray(trackTypesResId);
				        
			        playlistExpander.author = localPlaylist.author;
			        playlistExpander.imageUrl = localPlaylist.imageUrl;
			        playlistExpander.description = localPlaylist.description;
			        playlistExpander.link = localPlaylist.link;
					playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, localPlaylist.id);
				return;
			}
			
			if (null != playlistExpander && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}	
			
			// After a success the status becomes EXPANDED, and with saveAfterExpanding it then
			// moves on to SAVING and SAVED or ERROR_SAVING, sending a second broadcast.
			if (null != playlist)
			{        	
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService gets the expanded playlist here; currentPlaylist is swapped to
				// the expanded one in the next call.
				AudioService.onPlaylistExpanded(playlist);
				
				broadcastPlaylistExpanded(playlist);
				
	        	if (saveAfterExpanding)
	        	{
	        		savePlaylist(playlist, filename);
	        	}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// SAVE writes whatever currentPlaylist holds now; savePlaylist reports ERROR_SAVING if
			// it is null or the filename is null or empty.
			setStatus(PlaylistStatus.SAVING);
			
			Playlist localPlaylist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			
        	savePlaylist(localPlaylist, filename);
        	
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (null != playlistLoader)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}			
        
        return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Every change is committed to preferences synchronously, so readStatus in any component sees
	 * it as soon as setStatus returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus(STATUS_KEY, status);
	}
	
	/**
	 * currentPlaylist is replaced before the broadcast is sent, so receivers calling
	 * getCurrentPlaylist see the loaded playlist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (null == playlist)
		{
			return;
		}
		
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = playlist;
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (null == expandedPlaylist)
		{
			return;
		}
		
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		currentPlaylist = expandedPlaylist;
		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(broadcast);
	} 
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The STATUS extra is whatever status was set last, so each caller sets the error status
	 * first; filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Reads the stored status through any ContextWrapper, without a service instance; a missing
	 * key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (null != sharedPreferences && sharedPreferences.contains(STATUS_KEY))
    	{
    		status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (null != sharedPreferences)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (null != editor)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader, which replaces the field, and writes it to
	 * filename. Success sets SAVED and sends the saved broadcast; an IOException, a null playlist
	 * or a null or empty filename falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename)
	{
		if (null != playlist && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
        	try 
        	{
        		playlistLoader.save(this, filename);
	        		
				setStatus(PlaylistStatus.SAVED);
					
	        	broadcastPlaylistSaved(filename);
					
				return;
			} 
        	catch (IOException e) 
        	{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
    	return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
}
