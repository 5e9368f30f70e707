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
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Status is
 * kept in a field and in SharedPreferences so the static checks can read it from other components.
 * Results go out as local broadcasts.
 */
public class Audioplayer_1592700887_6b738d205c_PlaylistManager extends IntentService {

	// Son yüklenen ya da genişletilen playlist
	private static Playlist loadedPlaylist;

	/**
	 * These are volatile because onStartCommand and onDestroy cancel them on the main thread while
	 * onHandleIntent may be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcaster;

	// use volatile to avoid multithreading problems
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * Only ACTION_CANCEL sets this, and nothing clears it. Once true, later LOAD and EXPAND
	 * requests on this instance report cancellation.
	 */
	private volatile boolean cancelled;

	private static final String EXTRA_PREFIX = "com.example.audioplayer.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String ACTION_PREFIX = getPackagePrefix() + "action.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PREFIX = getPackagePrefix() + "broadcast.";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Playlist'in ekrana yüklenmesi için gerekli olan intent oluşturuluyor
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a saved file of any age
		// is loaded.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1592700887_6b738d205c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audioplayer_1592700887_6b738d205c_PlaylistManager() {
		super("Audioplayer_1592700887_6b738d205c_PlaylistManager");
	}

	/**
	 * Playlist'in ekrana yüklenmesi bittiğinde playlist statüsünü güncelliyoruz.
	 * Yani, playlist statüsünü FRESH olarak güncelliyoruz
	 * If the load fails, this method should set the status to ERROR or STALE
	 * (or some such) before returning null
	 *
	 * Yükleme başarısız olursa, playlistin null olarak döndürülüyor.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Returns null for a stale file, a cancelled or failed store, or an I/O error. In the
		// cancelled case the status stays as the caller set it; a failed store sets ERROR_LOADING.
		PlaylistStatus newStatus = null;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		boolean shouldAttemptToLoad = false;
		try {
			long loadStartRealtime = System.currentTimeMillis();

			loader.load(this, fileName);

			// servis/thread iptal edilmiş mi? kontrol ediyoruz
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				shouldAttemptToLoad = false;
			} else {
				shouldAttemptToLoad = true;
			}

			if (shouldAttemptToLoad) {
				// Example: with maxAgeMillis 86400000 and a file saved two days earlier, the
				// age is 172800000, so the status becomes STALE and null is returned. A
				// negative age, where timestamp lies after the start time, also counts as stale.
				long playlistAgeMillis = loadStartRealtime - loader.timestamp;
				if (maxAgeMillis > 0L &&
						(playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			return playlist;
		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException catch. FileNotFoundException is a
			// subclass and would otherwise be reported as ERROR_LOADING.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			newStatus = PlaylistStatus.ERROR_LOADING;
			e.printStackTrace();
		}
		setStatus(newStatus);
		return playlist;
	}

	/**
	 * Playlist statüsü okunuyor
	 * default değer olarak UNKNOWN alıyor
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Reads the persisted copy, not the field, so it works from any component. valueOf throws
		// IllegalArgumentException if the stored name no longer matches a PlaylistStatus constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This file name must match the one used in putStatus.
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.example.audioplayer.Audioplayer_1592700887_6b738d205c.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			String statusString = sharedPreferences.getString("STATUS", status.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * PlaylistManager içinde sürekli statik olarak kullandığımız bir String değeri döndürüyoruz
	 */
	public static String getPackagePrefix() {
		return "com.example.audioplayer.Audioplayer_1592700887_6b738d205c.PlaylistManager.";
	}

	/**
	 * Sets the shared playlist that EXPAND and SAVE work on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}


	/**
	 * Ekrana yüklenmiş bulunan Playlist kaydediliyor!
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// check for exceptional conditions
		if (playlist == null || fileName == null || "".equals(fileName)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		// SAVING is set before the write so that onDestroy does not mark this store cancelled.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);

		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}


	/**
	 * Statü hem alana hem de SharedPreferences'a yazılıyor
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}


	/**
	 * Playlist kaydedildiğinde dosya adıyla birlikte bir BroadCast yapıyoruz
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		// broadcaster is never null at this point
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.example.audioplayer.Audioplayer_1592700887_6b738d205c.PlaylistManager",
				MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus right after this call already
				// sees the new value.
				editor.commit();
			}
		}
	}


	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the kind of failure from this status, so callers set the status before
		// calling broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		// broadcaster is never null at this point
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// broadcaster is never null after this point
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the store is left alone, so destroying the service does not
		// mark a file write cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Load, Expand, Save ve Cancel action'larına göre playlist işlemlerini yürütüyor
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// load playlist from file (does not expand)
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);

				// varsayılan: 1 gün
				long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}

				playlist = loadPlaylist(fileName, maxAgeMillis);
				// Cancellation is checked only after the load returns. Any of the three flags
				// turns the result into CANCELLED_LOADING, even if a playlist was read.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else {
					// load successful or broadcast not loaded
					if (playlist != null) {
						if (playlist != null) {
							// broadcast playlist to update UI
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Only a successful load replaces the shared playlist. A failed load
							// keeps the previous one for EXPAND and SAVE.
							loadedPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// broadcaster is never null at this point
							broadcaster.sendBroadcast(broadcastIntent);

						}
						return;
					}
					// else load failed, or broadcast not loaded
					Intent broadcastIntent = new Intent();
					// broadcast notloaded to update UI
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers the reason: STALE, NOT_FOUND, or ERROR_LOADING,
					// also when the store reported failure.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					// broadcaster is never null at this point
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expand and optionally save playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist outputPlaylist = null;

				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String fileName = null;
				boolean savePlaylist = false;
				String playlistId = null;

				playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				// Each id must name a string-array resource. An absent extra gives 0, and
				// getStringArray(0) throws Resources.NotFoundException.
				filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				fileName = intent.getStringExtra(EXTRA_FILENAME);

				// A null name passes this test, so the save flag is still read and savePlaylist
				// then reports ERROR_SAVING. An empty name never saves.
				if (!"".equals(fileName)) {
					savePlaylist =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// check for exceptional conditions
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					outputPlaylist = null;
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.imageUrl = playlist.imageUrl;
						outputPlaylist = expander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}

				// This is checked before any success status, so a build cancelled from the main
				// thread is not reported as EXPANDED.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// proceed with normal execution
				if (outputPlaylist != null) {

					setStatus(PlaylistStatus.EXPANDED);
					// broadcast playlist to update UI
					AudioService.onPlaylistExpanded(outputPlaylist);

					if (outputPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The expanded playlist replaces the shared one, so a later SAVE writes
						// the expanded tracks.
						loadedPlaylist = outputPlaylist;

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
						// broadcaster is never null at this point
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if (savePlaylist) {
						// Saving overwrites EXPANDED with SAVED or ERROR_SAVING.
						savePlaylist(outputPlaylist, fileName);

						// no more processing after status set to saving
						return;
					} else {
						// no more processing after status set to expanded
						return;
					}

				} else { // else expansion failed and broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					// no more processing after status set to error
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save playlist to file (does not alter playlist)
				setStatus(PlaylistStatus.SAVING);

				String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
				// SAVE writes whatever playlist was last loaded, expanded or set. If there is
				// none, the status becomes ERROR_SAVING.
				Playlist playlist = loadedPlaylist;

				savePlaylist(playlist, fileName);
				// no more processing after status set to saving

			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing here...see onStartCommand() where processing occurs which is
				// outside this IntentService::onHandleIntent() method thus running on a
				// separate thread
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches a
			// request already running on the worker thread. The CANCEL intent is still queued and
			// does nothing in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
