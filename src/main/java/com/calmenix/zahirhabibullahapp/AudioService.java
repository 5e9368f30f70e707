/*
 * Owns one MediaPlayer at a time. play releases the old player, builds a new one with this service
 * as every listener, sets its source and prepares it asynchronously. onPrepared starts the player
 * and begins the once-a-second position broadcasts, and onCompletion asks the playlist for the
 * next index. setState mirrors every state change into the playlist and broadcasts it. A PLAY
 * naming a playlist the service lacks is parked in the pending fields; the static hooks complete
 * it, reaching the instance through running on the main thread.
 */
package com.calmenix.zahirhabibullahapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current playlist with a {@link MediaPlayer}: asset items through their file
 * descriptor, the others from their URL. Screens bind to it and start it with the actions below;
 * it reports through local broadcasts. The playlist managers tell it of the playlists they load
 * and expand through {@link #onPlaylistLoaded} and {@link #onPlaylistExpanded}.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	static final String PREFIX = "com.example.audioplayer.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** How often a playing track reports its position. */
	private static final long POSITION_INTERVAL_MS = 1000;

	/**
	 * Static and bound to the main looper, so the static hooks move from worker threads to the
	 * thread that uses the service's fields.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The running service, for the managers' hooks; null while there is none. */
	private static AudioService running;

	/** The index that {@link #setAutoPlay} and a PLAY without a track index start at. */
	public int startIndex;

	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * Starts as Stopped; only setState changes it.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Only stored and sent out with state broadcasts; START and PLAY keep the old value when the
	 * extra is absent.
	 */
	private int playerType;
	private String nowPlayingText = "";
	/** A PLAY for a playlist that the service does not hold yet: it waits for that playlist. */
	private String pendingPlaylistId;
	/**
	 * The track index from the waiting PLAY, passed to play unchanged when the playlist arrives.
	 */
	private int pendingIndex;
	/**
	 * Sent to ask a manager for the pending playlist; kept so that onPlaylistExpanded can send it
	 * again.
	 */
	private PendingIntent pendingLoadIntent;

	private final Runnable positionUpdate = new Runnable() {
		@Override
		public void run() {
			// The loop stops itself once the state is no longer Playing; setState also removes it
			// for any other state.
			if (state == PlaybackState.Playing) {
				broadcastPosition();
				mainHandler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	/**
	 * A playlist manager has loaded a playlist. A PLAY that waits for it starts now. Called on the
	 * manager's worker thread.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Only a load whose id equals the awaited one is taken; other loads are ignored,
				// and without a running service the load is dropped.
				if ((running != null) && (loaded != null) && loaded.id != null && loaded.id.equals(running.pendingPlaylistId)) {
					// Cleared first, so a second load of the same id does not restart playback.
					running.pendingPlaylistId = null;
					running.setPlaylist(loaded);
					running.play(running.pendingIndex);
				}
			}
		});
	}

	/**
	 * A playlist manager has expanded the given playlist. A PLAY that waits for it asks for the
	 * playlist once more, since the manager can now give it.
	 */
	static void onPlaylistExpanded(final Playlist source) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if ((running != null) && (source != null) && source.id != null
						&& source.id.equals(running.pendingPlaylistId)) {
					// Re-sends the stored PendingIntent; pendingPlaylistId stays set until the
					// load arrives.
					running.requestPlaylist();
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Replaces any earlier instance; onDestroy clears the field only while it still points to
		// this one.
		running = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Removes the position loop, which would otherwise keep this service referenced from the
		// static handler.
		mainHandler.removeCallbacks(positionUpdate);
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as no action.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_START.equals(action)) {
			// START only records the player type; it plays nothing.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		else if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			handlePlay(intent);
		}
		else if (ACTION_PAUSE.equals(action)) {
			pause();
		}
		else if (ACTION_STOP.equals(action)) {
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action)) {
			if ((playlist != null) && (playlist.size() > 0)) {
				// Acts only on a non-empty playlist; play then starts whatever index previous()
				// left current.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		}
		else if (ACTION_NEXT.equals(action)) {
			// When advance returns false, nothing changes and the current track keeps playing.
			if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		// If the process is killed, the service is not recreated just to resume, and playback
		// state is lost.
		return START_NOT_STICKY;
	}

	private void handlePlay(Intent intent) {
		// -1 marks an absent track index.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null) {
			setNowPlayingText(title);
		}
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// For example, with playlist a held and a PLAY for b, b is parked with its index and
		// requested. A PLAY for a, or one with no id, goes on at once.
		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
			// The screen that sent this may be gone: the manager loads the playlist, and
			// onPlaylistLoaded starts it.
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			// May be null; then requestPlaylist does nothing and the PLAY waits until a load of
			// that id reaches onPlaylistLoaded.
			pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			requestPlaylist();
			return;
		}
		if (index == -1) {
			// Without an index, the playlist's current track is used if valid, else startIndex.
			index = ((playlist != null) && playlist.isValidIndex(playlist.getCurrentIndex())) ? playlist.getCurrentIndex() : startIndex;
		}
		// A paused current track resumes from its position instead of being reloaded from the
		// start.
		if ((state == PlaybackState.Paused) && (playlist != null) && playlist.isCurrentIndex(index)) {
			player.start();
			setState(PlaybackState.Playing);
		}
		else {
			play(index);
		}
	}

	private void requestPlaylist() {
		if (pendingLoadIntent == null) {
			return;
		}
		try {
			pendingLoadIntent.send();
		}
		catch (PendingIntent.CanceledException e) {
			// A cancelled PendingIntent ends the wait and reports the playlist as unavailable.
			pendingPlaylistId = null;
			broadcastError(getString(R.string.playlist_not_available));
		}
	}

	/** Starts the item at the index of the current playlist. */
	private void play(int index) {
		// An invalid index, or no playlist, stops playback rather than leave an old track running.
		if ((playlist == null) || !playlist.isValidIndex(index)) {
			stop();
			return;
		}
		// Set before preparing, so getCurrentItem names the new track during Preparing and in
		// onError.
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		// The old player is released before its replacement is made, so only one MediaPlayer
		// exists and the old one's callbacks stop.
		releasePlayer();
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				// For example, folder "music" and url "a.mp3" open the asset music/a.mp3; an empty
				// folder opens a.mp3.
				String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
				AssetFileDescriptor fd = getAssets().openFd(path);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally {
					// Closed right after setDataSource, which has taken what it needs from the
					// descriptor.
					fd.close();
				}
			}
			else {
				player.setDataSource(item.url);
			}
			// A track without a title shows its url.
			setNowPlayingText(TextUtils.isEmpty(item.title) ? item.url : item.title);
			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			// Preparing is broadcast before prepareAsync; its end arrives later through onPrepared
			// or onError.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e) {
			// A missing asset or a bad URL ends in Stopped, with an error broadcast naming the
			// url.
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.unable_to_play_track, item.url));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
		// Removing first avoids two position loops if a callback is still posted.
		mainHandler.removeCallbacks(positionUpdate);
		mainHandler.post(positionUpdate);
	}

	/** At a track's end the playlist's repeat and shuffle modes pick the next one, if any. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_END)) {
			play(playlist.getCurrentIndex());
		}
		else {
			// With nothing next, the player is released and the state becomes Stopped.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AudioItem item = getCurrentItem();
		stop();
		broadcastError(getString(R.string.unable_to_play_track, (item != null) ? item.url : ""));
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// after it.
		return true;
	}

	public void pause() {
		// Only a Playing track pauses; during Preparing the call is ignored.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	public void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	public void seekTo(int position) {
		// Ignored while preparing or stopped; after a seek, onSeekComplete broadcasts the new
		// position.
		if (hasTrack()) {
			player.seekTo(position);
		}
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		broadcastPosition();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a playlist; what it played before stops unless the new one matches it. */
	public void setPlaylist(Playlist playlist) {
		// When the new playlist matches the old one, the track keeps playing across the swap.
		if ((state != PlaybackState.Stopped) && !this.playlist.matches(playlist)) {
			stop();
		}
		// The new object does not get the current state here; setState mirrors it there only at
		// the next change.
		this.playlist = playlist;
	}

	/** When set, the service starts its playlist at {@link #startIndex} if it is not playing. */
	public void setAutoPlay(boolean autoPlay) {
		// Does nothing while preparing, playing or paused, and nothing at all when autoPlay is
		// false.
		if (autoPlay && (state == PlaybackState.Stopped)) {
			play(startIndex);
		}
	}

	public AudioItem getCurrentItem() {
		return (playlist != null) ? playlist.getCurrentItem() : null;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while a track plays from its URL rather than from the app. */
	public boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// DOWNLOAD and LIVE items count, asset items do not, and neither does a paused track.
		return isPlaying() && (item != null) && !item.isAsset();
	}

	/** True when a track is prepared: playing or paused. */
	public boolean hasTrack() {
		// Excludes Preparing, when the MediaPlayer exists but is not yet prepared.
		return (player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused));
	}

	/** The position in the track in milliseconds, -1 when unknown. */
	public int getPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** The length of the track in milliseconds, -1 when unknown. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// Without a playlist the mode is dropped, and getRepeatMode answers OFF.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** The playlist's state follows the service's, so its rows show which track plays. */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		// Any state other than Playing stops the position loop; onPrepared starts it again.
		if (newState != PlaybackState.Playing) {
			mainHandler.removeCallbacks(positionUpdate);
		}
		// The state travels as its enum name, along with the player type from the last START or
		// PLAY.
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private void broadcastPosition() {
		// The position is -1 while no track is prepared.
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
	}

	private void broadcastError(String message) {
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
