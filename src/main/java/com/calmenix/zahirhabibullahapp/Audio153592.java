/*
 * Runs one audio-playlist screen. It builds the playlist or has it loaded, binds to the playback
 * service and the cache service, and keeps the control bar, seek bar and track list in step with
 * local broadcasts from those services and from the playlist manager. onStart binds both services
 * and registers four receivers; onStop saves an expandable playlist, cancels the cache pass,
 * unbinds and unregisters them, so receiver callbacks only arrive between those two calls. The
 * playlist field is shared by the list adapter, the service hand-overs and the background
 * CacheSyncTask. It is replaced when the manager reports a load or expansion, or when the bound
 * service already holds a matching playlist. Repeat and shuffle modes live in shared preferences
 * and are read back through getRepeatMode and getShuffleMode, which prefer the saved value over
 * any playlist field.
 */
package com.calmenix.zahirhabibullahapp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calmenix.zahirhabibullahapp.AudioService.PlaybackState;
import com.calmenix.zahirhabibullahapp.Playlist.AdvanceReason;
import com.calmenix.zahirhabibullahapp.Playlist.PlaylistSource;
import com.calmenix.zahirhabibullahapp.Playlist.RepeatMode;
import com.calmenix.zahirhabibullahapp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Listens for clicks on every control-bar button and acts as the adapter's selection and
 * context-menu listener. List rows and buttons therefore all lead into onClick, onTrackSelected,
 * onCreateTrackContextMenu and onContextItemSelected in this class.
 */
public class Audio153592 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Set in onCreate, before onStart registers the four receivers through it and onStop
     * unregisters them, so those two methods depend on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Looked up again by refreshPlaybackUi on every call and nulled in onStop. The receivers and
     * progressUpdater therefore check it for null before moving the thumb.
     */
    private SeekBar seekBar;
    private static boolean firstLaunch = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reconciles each playlist row's cache record with the files on disk and, when the playback
     * service is bound, with what is playing now. doInBackground returns true if any record was
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by startCacheSync before execute. The task reads the activity's playlist,
         * cacheService and audioService fields straight from its background thread.
         */
        Audio153592 owner;

        @Override
        protected final Boolean doInBackground(Void... args) {
            Playlist playlist = this.owner.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to reconcile, so the
            // pass returns false and the list is not redrawn.
            if (playlist != null && this.owner.cacheService != null) {
                // Both settings are read once per pass. With the cache disabled, isPresent is
                // false for every row, so flagged records lose their flag and DOWNLOADED records
                // fall back to NONE.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                // There are two branches. With the playback service bound, rows also get PLAYING,
                // STREAMING, PAUSED or STOPPED states; without it, only the file presence is
                // checked.
                if (this.owner.audioService != null) {
                    // The current item is looked up only when both sides hold the same playlist.
                    // Otherwise the empty item stands in, so no row counts as current and no row
                    // gets a live state.
                    boolean isSame = this.owner.playlist.matches(this.owner.audioService.getPlaylist());
                    AudioItem currentItem = isSame ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.owner.playlist.size();
                    // The loop checks isCancelled on every row, because startCacheSync and onStop
                    // cancel an older pass with cancel(true). Without the check, a stale pass
                    // would keep writing records.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(currentItem);
                            // Rows without a cache record skip the file checks, but if such a row
                            // is the current item it still gets its playback status set further
                            // down.
                            if (this.owner.cacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                                // A set flag marks a record whose file was found on an earlier
                                // pass. If the file is now gone, or caching is off, the flag is
                                // cleared. Example: a flagged file deleted by hand gives
                                // setItemFlag(url, false) and changed = true.
                                if (cacheItem.flag) {
                                    boolean isPresent = cacheEnabled && Audio153592.isCacheFilePresent(this.owner, cacheItem.fileName);
                                    if (!isPresent) {
                                        this.owner.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isPresent = cacheEnabled && Audio153592.isCacheFilePresent(this.owner, cacheItem.fileName);
                                    if (isPresent) {
                                        this.owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED record is handed to
                                // enqueueDownload again on every pass. This happens only for items
                                // that can be downloaded and are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.owner.cacheService.enqueueDownload(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSame || !isCurrent)) {
                                    this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is on gets its live state. Example: the service
                            // plays a cached file, which gives PLAYING; playing from the network
                            // gives STREAMING; paused gives PAUSED. When the service is stopped,
                            // nothing is written for that row.
                            if (isSame && isCurrent) {
                                CacheItem.CacheState status;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A service that is neither playing nor paused leaves the
                                    // row's status as it was, and this row does not set changed.
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setItemStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the file side is reconciled. Rows where
                    // nothing changes are skipped with continue, so changed stays false for them.
                    int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (this.owner.cacheService.hasCacheItem(url)) {
                                boolean isPresent;
                                CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                                // A flagged record whose file is still there needs no change; only
                                // a missing file clears the flag.
                                if (cacheItem.flag) {
                                    isPresent = cacheEnabled && Audio153592.isCacheFilePresent(this.owner, cacheItem.fileName);
                                    if (isPresent) {
                                        continue;
                                    }
                                    this.owner.cacheService.setItemFlag(url, false);
                                } else {
                                    // Unflagged records in any state other than DOWNLOADED have
                                    // nothing to confirm and are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    isPresent = cacheEnabled && Audio153592.isCacheFilePresent(this.owner, cacheItem.fileName);
                                    if (isPresent) {
                                        this.owner.cacheService.setItemFlag(url, true);
                                    } else {
                                        this.owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached after clearing a flag, setting a flag or resetting to
                                // NONE, so each of these marks the pass as changed.
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Left empty: a cancelled pass drops its result, and onPostExecute checks isCancelled as
         * well.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only when the pass finished uncancelled and changed something. A null
            // recyclerView or adapter means there is nothing to redraw.
            if (!isCancelled() && changed && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's playlist and goes to the service; "not loaded" starts an expansion; an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // samePlaylist stays true only when the service is bound and holds no playlist or one
            // matching the activity's. Only then is the new playlist handed to the service below.
            boolean samePlaylist = true;
            if ("com.example.audioplayer.Audio153592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Audio153592.this.audioService == null || (Audio153592.this.audioService.getPlaylist() != null && !Audio153592.this.audioService.getPlaylist().matches(Audio153592.this.playlist))) {
                    samePlaylist = false;
                }
                // The modes are read before the swap and written onto the new playlist, so a
                // loaded playlist takes the screen's current repeat and shuffle modes instead of
                // those stored with it.
                RepeatMode repeatMode = Audio153592.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio153592.this.getShuffleMode();
                // Static holder shared with the manager. A null result leaves the screen and
                // service untouched.
                Playlist newPlaylist = Audio153592_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio153592.this.playlist = newPlaylist;
                    Audio153592.this.playlist.repeatMode = repeatMode;
                    Audio153592.this.playlist.shuffleMode = shuffleMode;
                    // attachPlaylistToService can already call setPlaylist and carry the service's
                    // current track over. The samePlaylist block below then hands the same
                    // playlist over again.
                    Audio153592.this.attachPlaylistToService(Audio153592.this.playlist);
                    Audio153592.this.refreshPlaylistAdapter();
                    Audio153592.this.updateShuffleIndicator(Audio153592.this.getShuffleMode());
                    Audio153592.this.updateRepeatIndicator(Audio153592.this.getRepeatMode());
                    // A freshly loaded playlist is written back at once through savePlaylist. The
                    // expanded branch does not do this, because expandPlaylist asked the manager
                    // to save after expanding.
                    Audio153592.this.savePlaylist();
                    if (samePlaylist) {
                        // Every setPlaylist call in this class is followed by zeroing
                        // startIndex. Keep the two together when adding new hand-overs.
                        Audio153592.this.audioService.setPlaylist(Audio153592.this.playlist);
                        Audio153592.this.audioService.startIndex = 0;
                    }
                    // Redraws the controls for the new playlist. If the service is paused on it,
                    // the time text starts blinking again as it would after a Paused broadcast.
                    Audio153592.this.refreshPlaybackUi();
                    if (Audio153592.this.audioService != null && Audio153592.this.isPlayingCurrentPlaylist() && Audio153592.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (Audio153592.this.blinker != null) {
                            Audio153592.this.blinker.start();
                        }
                    }
                }
            } else if ("com.example.audioplayer.Audio153592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh spinner, and a later EXPANDED or ERROR
                // broadcast stops it.
                Audio153592.this.expandPlaylist();
            } else if ("com.example.audioplayer.Audio153592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio153592.this.audioService == null || (Audio153592.this.audioService.getPlaylist() != null && !Audio153592.this.audioService.getPlaylist().matches(Audio153592.this.playlist))) {
                    samePlaylist = false;
                }
                RepeatMode repeatMode = Audio153592.this.getRepeatMode();
                ShuffleMode shuffleMode = Audio153592.this.getShuffleMode();
                Playlist newPlaylist = Audio153592_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio153592.this.playlist = newPlaylist;
                    Audio153592.this.playlist.repeatMode = repeatMode;
                    Audio153592.this.playlist.shuffleMode = shuffleMode;
                    Audio153592.this.attachPlaylistToService(Audio153592.this.playlist);
                    Audio153592.this.refreshPlaylistAdapter();
                    Audio153592.this.updateShuffleIndicator(Audio153592.this.getShuffleMode());
                    Audio153592.this.updateRepeatIndicator(Audio153592.this.getRepeatMode());
                    if (samePlaylist) {
                        Audio153592.this.audioService.setPlaylist(Audio153592.this.playlist);
                        Audio153592.this.audioService.startIndex = 0;
                    }
                }
                // Stops the spinner whether or not a playlist arrived, so a null result does not
                // leave it turning.
                Audio153592.this.stopRefreshAnimation();
            } else if (!"com.example.audioplayer.Audio153592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.audioplayer.Audio153592.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must carry a PlaylistStatus constant name, because valueOf
                // accepts nothing else.
                String strStatus = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // Only an expansion error ends the spinner here; other statuses leave the
                    // screen as it is.
                    switch (PlaylistStatus.valueOf(strStatus)) {
                        case ERROR_EXPANDING:
                            Audio153592.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.audioplayer.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A file came into the cache, left it, or the cache was loaded: the rows' cache records are
     * reconciled again.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // startCacheSync cancels any pass still running, so a burst of cache broadcasts leaves
            // a single pass whose result counts.
            Audio153592.this.startCacheSync();
        }
    }

    /**
     * Every action is ignored unless the service is playing this screen's playlist. Broadcasts
     * about another playlist do not touch this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio153592.this.isPlayingCurrentPlaylist()) {
                if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must name a PlaybackState constant, because valueOf accepts
                    // nothing else.
                    String state = intent.getStringExtra("com.example.audioplayer.extra.STATE");
                    intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(state)) {
                        // Paused shows the play button again and starts blinking the current time.
                        case Paused:
                            Audio153592.this.updatePlayPauseButtons(false);
                            if (Audio153592.this.blinker != null) {
                                Audio153592.this.blinker.start();
                            }
                            break;
                        // Preparing means a new track is loading. The title comes from the
                        // service, the seek bar and time go back to zero, and the pause button is
                        // shown before the audio starts.
                        case Preparing:
                            if (Audio153592.this.audioService != null) {
                                Audio153592.this.setTrackTitle(Audio153592.this.audioService.getNowPlayingText());
                            }
                            Audio153592.this.updatePlayPauseButtons(true);
                            Audio153592.this.stopBlinking();
                            if (Audio153592.this.seekBar != null) {
                                Audio153592.this.seekBar.setProgress(0);
                            }
                            Audio153592.this.setCurrentTimeText("0:00");
                            break;
                        // refreshPlaybackUi sets the seek bar maximum and total time and, while
                        // playing, starts the once-a-second progressUpdater.
                        case Playing:
                            Audio153592.this.refreshPlaybackUi();
                            Audio153592.this.updatePlayPauseButtons(true);
                            Audio153592.this.stopBlinking();
                            break;
                        // onStop nulls seekBar, so it is looked up again before being reset to
                        // zero.
                        case Stopped:
                            if (Audio153592.this.seekBar == null) {
                                Audio153592.this.seekBar = (SeekBar) Audio153592.this.findViewById(R.id.seekbar);
                            }
                            if (Audio153592.this.seekBar != null) {
                                Audio153592.this.seekBar.setProgress(0);
                            }
                            Audio153592.this.setCurrentTimeText("0:00");
                            Audio153592.this.updatePlayPauseButtons(false);
                            Audio153592.this.stopBlinking();
                            // The title is blanked unless it already shows the no_track text.
                            // setTrackTitle keeps statusText in step, which the
                            // NOW_PLAYING_TEXT_CHANGED branch then checks.
                            if (Audio153592.this.statusText != null && !Audio153592.this.statusText.equals(Audio153592.this.getString(R.string.no_track))) {
                                Audio153592.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the list so the row markers follow the service.
                    // recyclerView is set in onCreate and is used here without a null check.
                    RecyclerView.Adapter adapter = Audio153592.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio153592.this.seekBar != null) {
                        // The position extra uses the same units as the seek bar maximum, which
                        // refreshPlaybackUi takes from the service's getDuration.
                        int seekPosition = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
                        Audio153592.this.seekBar.setProgress(seekPosition);
                        Audio153592.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. While the service is stopped and the
                    // title is not no_track, the incoming text is blanked. Example: the Stopped
                    // branch set "", then "Song" arrives while still stopped, and "" is shown
                    // again.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio153592.this.getString(R.string.no_track);
                    } else if (Audio153592.this.audioService != null && Audio153592.this.audioService.getPlaybackState() == PlaybackState.Stopped && Audio153592.this.statusText != null && !Audio153592.this.statusText.equals(Audio153592.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio153592.this.setTrackTitle(nowPlayingText);
                } else if (!"com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action) && "com.example.audioplayer.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio153592.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Swatch colour from onToolbarSwatchReady, used as the music controls background. -1 from that
     * callback leaves it unchanged.
     */
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected. onServiceDisconnected and onStop leave the reference in place;
     * only onDestroy clears it. It can therefore be non-null while the service is not bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Holds the result of bindService for the cache service and goes false again on disconnect or
     * in onStop, which unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The latest cache pass. startCacheSync cancels the previous one before replacing it, and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * The view inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text. It is saved across recreation and put back by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold what dialog 2 shows. They are saved and restored with the instance
     * state, and onPrepareDialog hides any section whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is fetching. It is saved as a parcelable, so a recreated
     * activity knows a request was in progress.
     */
    AudioItem pendingItem;
    /**
     * The fetch in flight for pendingItem. Cancelling dialog 3 and onDestroy cancel it, and the
     * callbacks clear it when they finish.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write made off the UI thread is seen by isNewHtml on the UI thread. It is
     * saved in the instance state under its own key.
     */
    volatile String lastBadHtml;
    /**
     * Decided from the track type and file arrays. When true, the playlist goes through the
     * manager service (load, expand, save); when false, onCreate builds it directly from the
     * resources.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and whenever the refresh action is removed.
     * startRefreshAnimation then only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run once the menu item exists. onCreateOptionsMenu
     * acts on it, and it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu. It is set only for playlists
     * that go through the manager.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open; both of its buttons and its cancel clear it. A restored true
     * value makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionState cacheConnectionState;
    /**
     * -1 in these fields means none: no fallback text, no pending request.
     */
    int fallbackTextResId = -1;
    /**
     * Holds the context-menu group (1, 2 or 3), not the mapped ringtone type, and doubles as the
     * permission request code. -1 means no request is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick repeated mode changes replace the shown text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors overwrites both colours in onCreate and again when a
     * toolbar swatch arrives.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. playTrack binds
     * anew when it is false.
     */
    private boolean audioServiceBound = false;
    /**
     * True from the bindService call until onStop. onStop unbinds on this flag, so a bind still
     * waiting for its connection is released too.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    /**
     * Toggles the current-time view to make a paused position blink; stopBlinking halts it and
     * leaves the view visible.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible;
    /**
     * Created in the constructor, on the main thread, so runnables posted to it from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is used once,
     * by refreshPlaylistAdapter or onServiceConnected, and reset to -1.
     */
    private int autoPlayTrack;

    /**
     * The Handler is built here, so it binds to the looper of the thread constructing the
     * activity.
     */
    public Audio153592() {
        this.handler = new Handler();
        this.blinkVisible = false;
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Each tick flips visibility. blinkVisible starts false, so the first tick hides the time
        // and the second shows it. With no currentTimeView, the flag does not flip.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio153592.this.currentTimeView != null) {
                    if (Audio153592.this.blinkVisible) {
                        Audio153592.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio153592.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio153592.this.blinkVisible = !Audio153592.this.blinkVisible;
                }
            }
        });
    }

    /**
     * Builds the share text for an item inside the listening_to string. Example: title Intro,
     * album Live, artist Band and a URL give "Intro (Live, Band) " followed by the URL.
     */
    private String formatNowPlaying(AudioItem item) {
        String result = "";
        // A null item still yields the listening_to text, with an empty argument.
        if (item == null) {
            return getString(R.string.listening_to, result);
        }
        String title = item.title;
        if (title == null) {
            title = "";
        }
        if (title.length() > 0) {
            boolean showAlbumArtistYear = false;
            String album = item.album;
            String artist = item.artist;
            String releaseYear = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = releaseYear != null && releaseYear.length() > 0;
            // The parenthesised part appears only if at least one of album, artist and year is
            // non-empty. Commas go only between parts that are present.
            if (hasAlbum || hasArtist || hasYear) {
                StringBuilder albumArtistYear = new StringBuilder();
                albumArtistYear.append(title).append(" (");
                if (hasAlbum) {
                    albumArtistYear.append(album);
                    showAlbumArtistYear = true;
                }
                if (hasArtist) {
                    if (showAlbumArtistYear) {
                        albumArtistYear.append(", ");
                    }
                    albumArtistYear.append(artist);
                    showAlbumArtistYear = true;
                }
                if (hasYear) {
                    if (showAlbumArtistYear) {
                        albumArtistYear.append(", ");
                    }
                    albumArtistYear.append(releaseYear);
                }
                albumArtistYear.append(")");
                title = albumArtistYear.toString();
            }
            // The URL is added after a space; the title is non-empty in this branch.
            if (item.hasUrl()) {
                StringBuilder titleUrl = new StringBuilder(title);
                if (title.length() > 0) {
                    titleUrl.append(" ");
                }
                titleUrl.append(item.url);
                title = titleUrl.toString();
            }
            return getString(R.string.listening_to, title);
        } else {
            // With no title, the share text carries only the URL, or an empty argument when there
            // is no URL either.
            if (item.url != null && item.url.length() > 0) {
                result = item.url;
            }
            return getString(R.string.listening_to, result);
        }
    }

    /**
     * Takes the menu group (1, 2 or 3) and maps it to type 1, 2 or 4 only once storage permission
     * is held. The request is stored first so the dialog or permission callbacks can finish or
     * drop it.
     */
    private void setRingtoneChecked(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, a confirm dialog explains the request. OK then asks
            // for the permission with pendingRingtoneType as the request code, which
            // onRequestPermissionsResult switches on.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // Any id other than the two buttons drops the pending request.
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio153592.this.pendingRingtoneType = -1;
                                Audio153592.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio153592.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio153592.this.pendingRingtoneType);
                                return;
                            default:
                                Audio153592.this.pendingRingtoneType = -1;
                                Audio153592.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio153592.this.pendingRingtoneType = -1;
                        Audio153592.this.pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // The group number becomes the request code, so onRequestPermissionsResult maps 1,
                // 2 or 3 to the same types as the switch below.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
                return;
            }
        }
        // Permission is already held, so the item is set at once. Example: group 3 (alarm) becomes
        // setRingtoneFromItem(trackIndex, 4), which matches the alarm_sound case of
        // getRingtoneTypeName.
        switch (ringtoneType) {
            case 1:
                setRingtoneFromItem(trackIndex, 1);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, 2);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, 4);
                break;
            default:
                break;
        }
        // The request is cleared after direct use, so a later onActivityResult with code 50 finds
        // nothing pending.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to load the JSON playlist, passing the maximum age in milliseconds.
     * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.example.audioplayer.Audio153592.PlaylistManager.action.LOAD", null, this, Audio153592_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio153592_playlist.json");
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called from the live fetch's listener Audio153592_StreamListener, so dialog work is posted to handler.
     * trackInfoTask is cleared first: no fetch is in flight any more.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        this.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Closes progress dialog 3 before info dialog 2 is shown, on the UI thread.
                Audio153592.this.removeDialog(3);
                String shoutcast = "";
                // Without stream info, only the item title is shown and the status section stays
                // empty, so onPrepareDialog hides it.
                if (info == null || info == TrackInfo.empty()) {
                    Audio153592.this.trackInfoTitle = item.title;
                } else {
                    String newLineString = System.getProperty("line.separator");
                    // A non-empty stream description goes under the title after a blank line, made
                    // of two line separators.
                    if (info.getDescription().length() > 0) {
                        Audio153592.this.trackInfoTitle = item.title + newLineString + newLineString + info.getDescription();
                    } else {
                        Audio153592.this.trackInfoTitle = item.title;
                    }
                    // Builds the status lines: online or offline, current and unique listeners,
                    // peak listeners, maximum listeners and bitrate, each on its own line.
                    shoutcast = Audio153592.this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLineString + Audio153592.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLineString + Audio153592.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + newLineString + Audio153592.this.getString(R.string.metadata_max_listeners, info.maxListeners) + newLineString + Audio153592.this.getString(R.string.metadata_bitrate, info.bitrate);
                }
                Audio153592.this.trackInfoShoutcast = shoutcast;
                // Artist, album and year are cleared, so values left from an earlier file item do
                // not appear for a stream.
                Audio153592.this.trackInfoArtist = "";
                Audio153592.this.trackInfoAlbum = "";
                Audio153592.this.trackInfoYear = "";
                Audio153592.this.trackInfoDescription = item.description;
                Audio153592.this.trackInfoScrollY = 0;
                Audio153592.this.showingTrackInfo = true;
                // showDialog(2) calls onPrepareDialog, which copies these fields into the dialog's
                // views.
                Audio153592.this.showDialog(2);
                Audio153592.this.isNewHtml(item.url);
            }
        });
    }

    /**
     * The track-info request is over: no fetch is in flight and no item waits for one. Called by
     * the tag callback Audio153592_TagListener and the no-info runnable Audio153592_NoInfoRunnable.
     */
    void refreshTrackInfoState() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /**
     * The track-info fields have been set for a new item: the dialog shows them from the top.
     */
    void refreshTrackInfoFields() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops the track-info dialog of an earlier item, so that showDialog(2) builds it anew.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * SHUFFLE only recolours the button and keeps its current drawable. SEQUENTIAL and any other
     * value reset the drawable and use the plain icon colour.
     */
    private void updateShuffleIndicator(ShuffleMode value) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (value) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then updates the
     * indicator and preferences. A new SHUFFLE reshuffles the activity's playlist.
     */
    private void setShuffleMode(ShuffleMode newMode, String toastMessageText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist otherPlaylist = null;
        if (this.audioService != null) {
            otherPlaylist = this.audioService.getPlaylist();
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = newMode;
            // The service's playlist is shuffled only if its order differs from the freshly
            // shuffled one, so two playlists with the same order are not shuffled twice. With no
            // activity playlist, it is always shuffled.
            if (newMode == ShuffleMode.SHUFFLE && (this.playlist != null ? !otherPlaylist.hasSameOrder(this.playlist) : true)) {
                otherPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        // Saved under PLAYLIST_MODE. getShuffleMode reads this first, so the saved mode wins over
        // any playlist's field from then on.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        // The menu passes null, so no toast appears; the shuffle button passes a message.
        if (toastMessageText != null && toastMessageText.length() > 0) {
            showToast(toastMessageText);
        }
    }

    /**
     * ONE_TRACK has its own drawable, while ALL_TRACKS and OFF share one and differ only in
     * colour: accent for ALL_TRACKS, plain icon colour for OFF.
     */
    private void updateRepeatIndicator(RepeatMode value) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (value) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service gets the mode first, then the activity's playlist, then the indicator, and
     * finally it is saved under REPEAT_MODE for getRepeatMode to read.
     */
    private void setRepeatMode(RepeatMode newMode, String toastMessageText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessageText != null && toastMessageText.length() > 0) {
            showToast(toastMessageText);
        }
    }

    /**
     * The same click listener serves both buttons, so each caller switches on BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Cancelling by back or an outside tap goes to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * statusText mirrors the text on screen, and trackTitleViewNeedsTitle, the Stopped handler and
     * onSaveInstanceState rely on it. The view is looked up lazily because onStop and playTrack
     * null it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist;
     * otherwise play shows. Exactly one of the two is visible whenever both views are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up on first use and kept, so calls made before the controls are inflated
     * do nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Takes the mapped type (1, 2 or 4), not the menu group. Any other value, 3 included, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml. onPrepareDialog uses it to
     * decide whether a live stream's status is fetched or empty info is shown at once.
     */
    private boolean isNewHtml(String html) {
        return !(html == null || html.equals(this.lastBadHtml));
    }

    /**
     * Static, and called from CacheSyncTask's background thread. It is false when the cache
     * service is not bound or the name is null or empty; otherwise the file path comes from the
     * cache service.
     */
    private static boolean isCacheFilePresent(Audio153592 audio, String fileName) {
        return audio.cacheService != null && fileName != null && fileName.length() > 0 && new File(audio.cacheService.getCacheFilePath(fileName)).exists();
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track where possible.
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Each caller has just stored newPlaylist in this.playlist, so the isSameAs test below in
        // effect compares the service's playlist with the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    // If the service holds a playlist that differs from this one, the method
                    // returns before handing anything over, so other playback is left alone.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The current track carries over into the new playlist. If the service's index
                    // no longer points at its playing item, that item is looked up by identity,
                    // then by URL. Example: playing item at 4 in the old list and at 6 in the new
                    // one gives setCurrentIndex(6).
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(playingItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto the playlist, so its rows can show
                // whether that track is playing or paused.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Registers an empty placeholder playlist with this screen's id and current modes as the
     * manager's current playlist. The manager then fills it from the four resource arrays, saves
     * it and broadcasts EXPANDED. The refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.audioplayer.Audio153592.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio153592_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio153592/playlist_5";
        playlistExpander.source = PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        Playlist newPlaylist = playlistExpander.build();
        Audio153592_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio153592_track_files);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio153592_track_titles);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio153592_track_descriptions);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio153592_track_types);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio153592_playlist.json");
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist, then
     * restores the saved scroll. A pending autoPlayTrack is consumed only when a playlist and the
     * service are both present.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio153592));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreListScroll();
        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Starts the requested track only if the service is stopped, or paused on another
                // playlist. Example: paused on this same playlist means no restart, but
                // autoPlayTrack is still reset to -1.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // autoPlayFirst is false unless set elsewhere; in that case this returns before
                // the last line.
                if (!this.autoPlayFirst) {
                    return;
                }
                samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * loadSavedRepeatMode falls back to OFF when nothing is saved, so the playlist and service
     * fallbacks below run only when no preferences object is returned.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode. A saved value, or the SEQUENTIAL default, wins whenever
     * preferences exist.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Opens a preferences file by a fixed name, so every screen opening that name shares the saved
     * repeat and shuffle modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
            return RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return null;
    }

    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * getPreferences is private to this activity class. listIndex comes from saveListState, and 0
     * scrolls to the top when nothing is saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Points the playlist at the index, gives the service this playlist and sends a play intent
     * with TRACK_INDEX. Nothing starts if the adapter gives no item or no service reference
     * exists.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate and is used here without a null check.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped, so the next setTrackTitle looks it up again.
            this.trackTitleView = null;
            // audioService can still be set after onStop unbound it, so a missing binding is
            // restored with the same play intent. onServiceConnected then refreshes the controls.
            if (this.audioServiceBound) {
                refreshPlaybackUi();
            } else {
                // bindRequested is set before binding so onStart does not bind a second time.
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Records the first fully visible row. -1, meaning no row is fully visible, becomes 0. When a
     * playlist exists, it also stores its playback state and current track in the same activity
     * preferences.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisiblePos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when either side is missing or the playlists do not match. Receivers and controls use
     * this to ignore playback of other playlists.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * From API 23, writing system settings needs the user's grant on the settings screen. Older
     * versions grant it with installation, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager counts as telephony being present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device that reports no phone type gets no ringtone menu entry, and setRingtoneFromItem
        // refuses type 1 with a toast.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A read-only mount does not count.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's service reference can come back null, so the code below checks
            // audioService before using it.
            Audio153592.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio153592.this.audioServiceBound = true;
            Audio153592.this.refreshPlaybackUi();
            // A service already paused on this playlist makes the time text blink, as a Paused
            // broadcast would.
            if (Audio153592.this.audioService != null && Audio153592.this.isPlayingCurrentPlaylist() && Audio153592.this.audioService.getPlaybackState() == PlaybackState.Paused) {
                if (Audio153592.this.blinker != null) {
                    Audio153592.this.blinker.start();
                }
            }
            // The two playlists are reconciled. A non-empty matching service playlist replaces the
            // activity's, so both share one object and one current index. An empty or missing one
            // receives the activity's. A different non-empty one leaves both as they are.
            if (Audio153592.this.playlist != null && Audio153592.this.audioService != null) {
                Playlist servicePlaylist = Audio153592.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio153592.this.playlist.matches(servicePlaylist)) {
                        Audio153592.this.playlist = servicePlaylist;
                        Audio153592.this.audioService.startIndex = 0;
                        Audio153592.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio153592.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio153592.this.audioService.setPlaylist(Audio153592.this.playlist);
                    Audio153592.this.audioService.startIndex = 0;
                    Audio153592.this.audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent is played once, now that the service
                // can take it, and the request is cleared.
                if (Audio153592.this.autoPlayTrack >= 0) {
                    Audio153592.this.playTrack(Audio153592.this.autoPlayTrack);
                    Audio153592.this.autoPlayTrack = -1;
                    Audio153592.this.autoPlayFirst = false;
                } else if (Audio153592.this.autoPlayFirst) {
                    Audio153592.this.playTrack(0);
                    Audio153592.this.autoPlayFirst = false;
                }
            }
            // The indicators are refreshed because the mode getters can fall back to the service's
            // modes.
            Audio153592.this.updateShuffleIndicator(Audio153592.this.getShuffleMode());
            Audio153592.this.updateRepeatIndicator(Audio153592.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is reset; the audioService reference stays until onDestroy.
            Audio153592.this.audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // After the bind, the cache service is given its data file names and a reconciliation
            // pass starts, so the rows show what is cached.
            Audio153592.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Audio153592.this.cacheBound = true;
            Audio153592.this.cacheService.setCurrentFile("audio_cache.dat");
            Audio153592.this.cacheService.startMergeAndDelete("Audio153592_cache.dat");
            Audio153592.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Audio153592.this.cacheBound = false;
            // The bind flag is cleared, so the next onStart binds the cache service again.
            Audio153592.this.cacheConnectionState = null;
        }
    };

    /**
     * Redraws the whole control bar from the service. If the service is not playing this playlist,
     * everything goes back to zero and the no_track title. Otherwise the duration, position and
     * title come from the service.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows drop their playing marks. recyclerView is used
                // without a null check.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            String text;
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only while the view is unset or shows no_track, so text
                // already set by a broadcast, such as an error message, stays.
                if (trackTitleViewNeedsTitle()) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                // -1 means the service reports no position, which shows as 0:00 with the thumb at
                // zero.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                int duration = this.audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    // While playing, progressUpdater is posted to run after 1000 ms; it keeps
                    // posting itself each second while playback lasts.
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on each refresh. It seeks only on user drags while this
            // playlist plays, but it updates the time text for any user drag.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && Audio153592.this.audioService != null) {
                        if (Audio153592.this.isPlayingCurrentPlaylist()) {
                            Audio153592.this.audioService.seekTo(progress);
                        }
                        Audio153592.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * True when the title view is not looked up yet, no text is stored, or the stored text is the
     * no_track string.
     */
    private boolean trackTitleViewNeedsTitle() {
        if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
            return true;
        }
        return false;
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to save is put into the
     * manager's static holder before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.audioplayer.Audio153592.PlaylistManager.action.SAVE", null, this, Audio153592_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio153592_playlist.json");
        Audio153592_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Starts a CacheSyncTask pass over the playlist, in place of one still running.
     */
    private void startCacheSync() {
        if (this.cacheTask != null) {
            // cancel(true) may interrupt the old pass. Its loop also stops at the next isCancelled
            // check, and its onPostExecute redraws nothing.
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        this.cacheTask.owner = this;
        this.cacheTask.execute();
    }

    /**
     * Does nothing when currentTimeView is null. Otherwise it stops the timer and makes the time
     * visible, since the blink may have stopped while it was hidden.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and time text once a second. It stops posting itself when the service is
     * not playing, when seekBar is null (after onStop), or when there is no service.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio153592.this.audioService != null) {
                if (Audio153592.this.seekBar != null) {
                    int seekPosition = Audio153592.this.audioService.getPosition();
                    // -1 means no known position, so the text shows 0:00.
                    if (seekPosition != -1) {
                        Audio153592.this.seekBar.setProgress(seekPosition);
                        Audio153592.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Audio153592.this.seekBar.setProgress(seekPosition);
                        Audio153592.this.setCurrentTimeText("0:00");
                    }
                    if (Audio153592.this.audioService.isPlaying()) {
                        Audio153592.this.seekBar.postDelayed(Audio153592.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each entry carries the row position as its item id and the action as its group id, which
     * onContextItemSelected splits apart again. An invalid position adds no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            // The track-info entry (group 6) is offered only for an existing item; otherwise the
            // header falls back to a generic title.
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone, notification, alarm and share appear only when their flag is on; ringtone
            // also needs telephony.
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indices from the adapter are ignored, so nothing plays and no event is logged.
        if (index >= 0) {
            playTrack(index);
            Analytics.trackEvent("Audio", "Play", "Audio153592");
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio153592_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
        // -1 means no swatch was found, so the background keeps its colour. The text colour still
        // goes to applyThemeColors, where -1 selects the theme-derived colours.
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textRgb);
    }

    /**
     * type is already mapped to 1, 2 or 4. Checks run in order: storage, playlist, valid index,
     * not a stream, and telephony for a ringtone. Each failure shows a long toast.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The ringtone service receives the item, the playlist folder and the mapped
                    // type (1, 2 or 4); its result comes back as a RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Empty or null messages are dropped. Reusing one Toast makes a new message replace the one on
     * screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 takes the accent from the inverted primary colour of the toolbar theme; any other value
     * uses the swatch text colour. The icon colour mixes the toolbar primary with the accent.
     * Playback controls and times use the accent; shuffle and repeat start with the icon colour.
     */
    private void applyThemeColors(int swatchTextRgb) {
        if (swatchTextRgb == -1) {
            int accentResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (accentResId != 0) {
                this.accentColor = ThemeUtils.invertColor(ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, accentResId)));
            }
        } else {
            this.accentColor = swatchTextRgb;
        }
        this.iconColor = this.accentColor;
        int iconResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (iconResId != 0) {
            this.iconColor = ThemeUtils.mixColor(ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, iconResId)), this.accentColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio153592_activity_title);
        // The stub is replaced by the controls layout. NO_ID keeps the inflated layout's own ids,
        // so the buttons can be found by id right below. If inflation yields nothing, the stub is
        // hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View musicControls = viewStub.inflate();
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is required from here on; several methods call getAdapter on it without a
        // null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending;
        // Restores the dialog, title and refresh state. A pending info item counts as showing
        // info, which makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // The key must match the one used in onSaveInstanceState, or the value comes back
            // null.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; refreshPlaylistAdapter or onServiceConnected plays
            // and clears any other value.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is still busy from an earlier instance, no new load starts; its broadcast
        // will arrive. A fresh launch still works out expandability, and a running expansion
        // restarts the spinner.
        if (Audio153592_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio153592_track_types, R.array.Audio153592_track_files);
            }
            if (Audio153592_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio153592_track_types, R.array.Audio153592_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 hours. Example: after recreation
                // with the info dialog open, the age passed is 0 instead.
                loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that is not expandable is built here from the four resource arrays
                // with the saved modes, so no manager broadcast is needed.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio153592/playlist_5";
                Playlist.PlaylistExpander withResources = playlistExpander.withResources(this, R.array.Audio153592_track_files, R.array.Audio153592_track_titles, R.array.Audio153592_track_descriptions, R.array.Audio153592_track_types);
                withResources.source = PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                this.playlist = withResources.build();
                refreshPlaylistAdapter();
            }
        }
        // The volume keys control music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stores the rotation at creation time.
            this.lastRotation = display.getRotation();
        }
        // Theme colours come first; onToolbarSwatchReady can replace them later with swatch
        // colours.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean ok = false;
        // The request code is the menu group stored by setRingtoneChecked. Groups 1, 2 and 3 map
        // to types 1, 2 and 4, the same as in that method's switch.
        switch (requestCode) {
            case 1:
                // An empty result array counts as denied, so the ringtone is not set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ok = true;
                }
                if (ok) {
                    setRingtoneFromItem(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ok = true;
                }
                if (ok) {
                    setRingtoneFromItem(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ok = true;
                }
                if (ok) {
                    setRingtoneFromItem(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, granted or not.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettings. Coming back with the grant resumes
        // through setRingtoneChecked, which next checks storage permission; coming back without it
        // drops the request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRingtoneType == -1 || this.pendingTrackIndex == -1)) {
                    setRingtoneChecked(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play gives the service this playlist before sending the play intent, so the index
            // sent refers to this list. With no current index, or no playlist, the intent carries
            // 0 or the playlist's own value.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.trackEvent("Audio", "Play", "Audio153592");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next control the service only while it plays this playlist.
                // Otherwise they move the playlist's own cursor and redraw the list.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
                ShuffleMode shuffle = getShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeat = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example: two taps from
                // OFF give ALL_TRACKS.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position and the group id the action, both set in
        // onCreateTrackContextMenu. Id -1 goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 (track info) is handled in the final else branch; all other groups are
        // dispatched here.
        if (groupId != 6) {
            switch (groupId) {
                case 1:
                    // Groups 1 to 3 are ringtone actions. They are honoured only if their flag is
                    // on. Without the write-settings grant, a confirm dialog asks for it and the
                    // request is kept for onActivityResult.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneChecked(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneChecked(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneChecked(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    // Sharing builds the text with formatNowPlaying, or shows a toast when the
                    // item or playlist is missing.
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        String nowText;
                        AudioItem shareItem;
                        if (this.playlist != null) {
                            shareItem = this.playlist.getItem(position);
                            if (shareItem != null) {
                                nowText = formatNowPlaying(shareItem);
                                // A share text that somehow comes out empty falls back to the
                                // resource string looked up from fallbackTextResId.
                                if (nowText.length() == 0) {
                                    nowText = getString(R.string.listening_to, ResourceUtils.getResourceString(this, this.fallbackTextResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    Intent intent;
                    switch (groupId) {
                        // Group 11 downloads an item and then plays it. storeIntent plays this
                        // position through AudioService and carries the playlist id and manager
                        // prefix. It also carries a PendingIntent that reloads the playlist file.
                        case 11:
                            if (this.playlist != null) {
                                Intent storeIntent;
                                PendingIntent storePendingIntent;
                                AudioItem downloadItem = this.playlist.getItem(position);
                                if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLive()) {
                                    // The two PendingIntents get distinct request codes from
                                    // IdGenerator. Otherwise getService with flags 0 could return
                                    // an existing matching PendingIntent and keep its old extras.
                                    int requestCode = IdGenerator.nextId();
                                    Playlist playlist = this.playlist;
                                    String msg = downloadItem.title;
                                    storeIntent = new Intent("com.example.audioplayer.audio.action.PLAY", null, this, AudioService.class);
                                    storeIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", position);
                                    storeIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        storeIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    storeIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX", Audio153592_PlaylistManager.getKeyPrefix());
                                    if (msg != null && !msg.isEmpty()) {
                                        storeIntent.putExtra("com.example.audioplayer.extra.TITLE", msg);
                                    }
                                    Intent loadIntent = Audio153592_PlaylistManager.createLoadIntent(this, "Audio153592_playlist.json");
                                    storeIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                    storePendingIntent = PendingIntent.getService(this, requestCode, storeIntent, 0);
                                    // A null PendingIntent gives the start-service error toast.
                                    // Otherwise the download goes to the bound cache service, or a
                                    // DOWNLOAD intent starts the cache service with the autoplay
                                    // PendingIntent.
                                    if (storePendingIntent != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(downloadItem.url, false, true, storePendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.example.audiocache.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.example.audiocache.extra.FROM_URI", downloadItem.url);
                                            downloadIntent.putExtra("com.example.audiocache.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.example.audiocache.extra.AUTOPLAY_INTENT", storePendingIntent);
                                            startService(downloadIntent);
                                        }
                                        Analytics.trackEvent("Audio", "Play", "Audio153592");
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }
                            break;
                        // Group 12 queues a download without playing it, through the bound service
                        // or a DOWNLOAD intent with AUTOPLAY set to false. Live or
                        // non-downloadable items are ignored.
                        case 12:
                            if (this.playlist != null) {
                                AudioItem storeItem = this.playlist.getItem(position);
                                if (storeItem != null && storeItem.isDownloadable() && !storeItem.source.isLive()) {
                                    if (this.cacheService != null) {
                                        this.cacheService.enqueueDownload(storeItem.url);
                                        break;
                                    }
                                    intent = new Intent("com.example.audiocache.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.audiocache.extra.FROM_URI", storeItem.url);
                                    intent.putExtra("com.example.audiocache.extra.AUTOPLAY", false);
                                    startService(intent);
                                    break;
                                }
                            }
                            break;
                        // Group 13 cancels a download only when the cache service is bound;
                        // otherwise it does nothing.
                        case 13:
                            if (!(this.playlist == null || this.cacheService == null)) {
                                AudioItem cancelItem = this.playlist.getItem(position);
                                if (cancelItem != null) {
                                    this.cacheService.cancelDownload(cancelItem.url);
                                }
                            }
                            break;
                        // Groups 14 and 15 both just play the row.
                        case 14:
                        case 15:
                            playTrack(position);
                            Analytics.trackEvent("Audio", "Play", "Audio153592");
                            break;
                        // Group 16 pauses only if the row is the current track of the playlist the
                        // service holds, so pausing a row that is not current has no effect.
                        case 16:
                            if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        // Group 18 restarts a track from the beginning. The service seeks to 0
                        // only when the row is current. The cache service's saved progress for the
                        // row's key is reset whenever it is bound, and the list is redrawn after
                        // either change.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean reset = this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                                boolean redraw;
                                if (reset) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.seekTo(0);
                                    if (this.cacheService != null) {
                                        this.cacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                                    }
                                    redraw = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getItemKey(position), 0);
                                    redraw = true;
                                } else {
                                    redraw = false;
                                }
                                if (redraw) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Group 19 deletes the cached file, through the bound service or a DELETE
                        // intent to the cache service.
                        case 19:
                            if (this.playlist != null) {
                                AudioItem delItem = this.playlist.getItem(position);
                                if (delItem != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.deleteCachedFile(delItem.url);
                                        break;
                                    }
                                    intent = new Intent("com.example.audiocache.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.audiocache.extra.FROM_URI", delItem.url);
                                    startService(intent);
                                }
                            }
                            break;
                        default:
                            // Unknown groups go to the superclass.
                            return super.onContextItemSelected(item);
                    }
                    break;
            }
        } else if (this.playlist != null) {
            // Track info stores the item and opens progress dialog 3. Its onPrepareDialog starts
            // the fetch for pendingItem.
            AudioItem infoItem = this.playlist.getItem(position);
            if (infoItem != null) {
                this.pendingItem = infoItem;
                showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // A cancelled task calls nobody back, so any late result is dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        // The service reference is dropped here. onStop only unbinds, and onServiceDisconnected
        // only clears the flag.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent unless a bind is already pending or live. bindRequested
        // prevents a second bind when onStart runs again before onStop.
        if (!this.audioServiceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.example.audioplayer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with the audio service; cacheBound covers a bind in flight.
        if (!this.cacheBound) {
            // bindService returns false when the service cannot be bound. cacheBound then stays
            // false, so the next onStart tries again.
            this.cacheBound = bindService(new Intent(AudioCacheService.START_SERVICE, null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so a start and stop pair registers it once.
        if (this.audioServiceReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.example.audioplayer.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, actionFilter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_DELETED);
            cacheFilter.addAction(AudioCacheService.BROADCAST_LOADED);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.example.audioplayer.Audio153592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.example.audioplayer.Audio153592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.example.audioplayer.Audio153592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.example.audioplayer.Audio153592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.example.audioplayer.Audio153592.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
        }
        // Runs before any connection arrives, so the controls show the no-track state until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding; in
        // that case it saves after expanding anyway.
        if (this.playlistExpandable && !Audio153592_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding depends on bindRequested, not on audioServiceBound, so a bind still waiting
        // for its connection is released too.
        if (this.bindRequested) {
            unbindService(this.audioConnection);
            this.audioServiceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The views are dropped so the next refresh looks them up in the current layout. The
        // spinner is stopped because the menu item can be recreated.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // The pending item is saved only while a fetch is waiting; onCreate then treats info as
        // pending.
        if (this.pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        savedState.putString("LastBad7Html", this.lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the last
        // stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedState.putString("TrackInfoYear", this.trackInfoYear);
        savedState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its text fields and scroll view.
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        Audio153592.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio153592.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog gettingDialog = new ProgressDialog(this);
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so a later showDialog(3) builds a fresh one.
                        if (Audio153592.this.trackInfoTask != null) {
                            Audio153592.this.trackInfoTask.cancel(true);
                            Audio153592.this.trackInfoTask = null;
                            Audio153592.this.pendingItem = null;
                            Audio153592.this.removeDialog(3);
                        }
                    }
                });
                return gettingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String title;
        View headingView;
        View lineView;
        super.onPrepareDialog(id, dialog);
        TextView textView;
        // The dialog framework calls this before every show. For dialog 2 it copies the trackInfo
        // fields into the view, and each of the artist, album, year, status and description
        // sections is hidden when its field is null or empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the text height is
                        // known. It is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio153592.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. A live stream gets a Fetcher on its URL,
            // an asset gets an AssetInfoTask on its file descriptor, and any other item gets a
            // PlaybackInfoTask on its URL.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    boolean isNew = isNewHtml(item.url);
                    if (isNew) {
                        this.pendingItem = item;
                        // Audio153592_StreamListener shows the status and keeps a URL whose status page failed
                        // in lastBadHtml. Cancelling the progress dialog or onDestroy cancel the
                        // task, so late results are dropped.
                        Fetcher.TrackInfoListener streamListener = new Audio153592_StreamListener(this, item);
                        Fetcher fetcher = new Fetcher(streamListener);
                        this.trackInfoTask = fetcher;
                        fetcher.execute(new String[]{item.url});
                        return;
                    }
                    // A stream whose URL equals lastBadHtml, or has a null URL, shows empty info
                    // at once instead of being fetched again.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // Audio153592_TagListener shows the file's tags.
                TrackMetadataListener listener = new Audio153592_TagListener(this, item);
                // Assets are opened relative to the playlist folder when it is non-empty; with no
                // playlist yet, they are opened by their name alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String assetName = item.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        // openFd throws IOException for a missing asset. The catch clears the
                        // request and posts the no-info runnable instead.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        this.handler.post(new Audio153592_NoInfoRunnable(this, item));
                        return;
                    }
                }
                PlaybackInfoTask task = new PlaybackInfoTask(listener);
                this.trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // With nothing pending, the progress dialog is closed again and a toast tells that
            // there is no info, posted so that it happens after the dialog call returns.
            this.handler.post(new Audio153592_ErrorRunnable(this));
        }
    }

    /**
     * Without a menu item, the spinner request is only remembered; onCreateOptionsMenu starts it
     * once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_action_view);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists check the manager on restart. An EXPANDED status expands
        // again, and a SAVED status loads the file with a maximum age of 86400000 ms (24 hours).
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio153592_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are saved on each pause, so restoreListScroll can
        // return to them.
        saveListState();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item stays in the menu only when showShareAction is set, and is then shown as
        // an icon.
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spinner requested before
        // the menu existed starts here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean changed;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // The goto-current-track item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items change the mode only when a playlist exists; otherwise they
                // fall through to the superclass.
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    changed = true;
                    break;
                }
                changed = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    changed = true;
                    break;
                }
                changed = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    changed = true;
                    break;
                }
                changed = false;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items apply the mode but leave changed false, so the superclass
                // still receives the selection.
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                changed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                changed = false;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to it.
                saveListState();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio153592");
                changed = true;
                break;
            case R.id.share:
                Intent intent;
                String shareText = "";
                String trackTitle;
                // Share text prefers the service's title plus the item URL, then the playlist's
                // current item, then the resource fallback from fallbackTextResId.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    // Without a service track, the text is the playlist's current item, and only
                    // if one is selected.
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        shareText = formatNowPlaying(this.playlist.getCurrentItem());
                    }
                } else {
                    trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                }
                // Example: no service track and no current index leave shareText empty, so the
                // fallback resource text is shared instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtils.getResourceString(this, this.fallbackTextResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                changed = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                changed = true;
                break;
            default:
                changed = false;
                break;
        }
        // The superclass sees every item this switch did not mark as changed.
        if (changed || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                // The checked shuffle entry follows getShuffleMode, so it shows the saved mode
                // rather than only the playlist's.
                ShuffleMode shuffle = getShuffleMode();
                MenuItem shuffleMenuItem = subMenu.findItem(shuffle == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeat = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = subMenu.findItem(repeatModeId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the request and asks to open the write-settings screen for the package named in the
     * Uri. The answer comes back in onActivityResult with code 50; declining or cancelling clears
     * the request.
     */
    private void requestWriteSettings(int type, int position) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio153592.this.pendingRingtoneType = -1;
                        Audio153592.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.example.audioplayer"));
                        Audio153592.this.startActivityForResult(permissionIntent, 50);
                        return;
                    default:
                        Audio153592.this.pendingRingtoneType = -1;
                        Audio153592.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio153592.this.pendingRingtoneType = -1;
                Audio153592.this.pendingTrackIndex = -1;
            }
        });
    }
}
