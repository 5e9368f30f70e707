/*
 * Shows a playlist of audio tracks in a list and drives playback through a bound AudioService,
 * while a second bound AudioCacheService tracks downloaded copies. onCreate either builds the
 * playlist straight from string-array resources or asks Audio153563_PlaylistManager to load or
 * expand it; that result comes back as a local broadcast, and PlaylistManagerReceiver then
 * installs it, lines it up with the service's playlist and binds the adapter. onStart binds both
 * services and registers four local receivers, and onStop saves the playlist, unbinds and
 * unregisters them. The player controls are redrawn from service state and its broadcasts, and
 * only while isPlaylistActive is true. Per-track context actions cover track info, setting a
 * system sound (after write-settings and storage permission steps), sharing and cache downloads.
 * CacheTask lines cache-item states up with files and the player off the main thread, and shuffle
 * and repeat modes persist in shared preferences.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

import java.io.File;
import java.io.IOException;

public class Audio153563 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable calls it
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Groups 1 to 3 double as the sound-type codes that requestSetSound takes and as the
     * permission request codes read back in onRequestPermissionsResult, so they must keep those
     * values. Each entry's item id carries the track index.
     */
    private static final int AUDIO_CONTEXT_GROUP_RINGTONE = 1;
    private static final int AUDIO_CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_GROUP_ALARM = 3;
    private static final int AUDIO_CONTEXT_GROUP_SHARE = 4;
    private static final int AUDIO_CONTEXT_GROUP_INFO = 6;

    // Toolbar theme color
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved in
     * instance state, and code compares it with the no_track string before overwriting the title.
     */
    private String statusText;

    // Audio player service
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while null, and unregistered and
     * nulled in onStop, so a second onStart cannot register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and from the cache connection callbacks; it
     * decides whether onStop unbinds the cache service.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before creating a
     * new one, and onStop cancels and drops it.
     */
    private CacheTask cacheTask;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog and filled again in every
     * onPrepareDialog.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the track info text; onSaveInstanceState captures it and onPrepareDialog
     * posts a scroll back to it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; while it is non-null a fetch is in progress, and it is
     * parceled into saved state so onCreate treats track info as pending after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile because it is written by fetch callbacks and read by hasNewHtml; it is saved under
     * the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager; it makes onStop save the playlist
     * and onRestart reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the service and the playlist are ready; onCreate
     * sets it false, and whichever of onServiceConnected or setupPlaylistAdapter runs it clears
     * it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start it later; it is also carried across recreation.
     */
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True between filling track info and the OK or cancel of dialog 2; onPrepareDialog fills the
     * view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. After onServiceConnected or syncServicePlaylist it can be
     * the same object the service plays, so changes to it reach the service directly.
     */
    private Playlist currentPlaylist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionState pendingRequest;

    // Playback Controls
    private SeekBar seekBar;
    /**
     * The control views are looked up lazily and cached; onStop clears trackTitleView and seekBar
     * so they are found again against the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 is passed to ResourceUtils.getResourceString in the share fallbacks.
     */
    int fallbackTextResId = -1;

    // Ringtone permission requests
    private int pendingPermissionType = -1;
    /**
     * -1 in both means no pending request. Type and index survive the write-settings screen and
     * the permission dialog, and are reset after use, refusal or cancel.
     */
    private int pendingPermissionIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Semi-transparent white until applyThemeColors replaces them; play controls take playColor
     * and the mode indicators take accentColor.
     */
    private int playColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind twice while
     * a connection is pending, and it decides whether onStop unbinds; serviceConnected follows the
     * callbacks.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    // Context menu settings
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInActionBar = false;

    /**
     * Phase of the paused-time blink, flipped on every blinker tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that created it; fetch
     * callbacks use it to reach the UI.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once by onServiceConnected or setupPlaylistAdapter.
     */
    private int pendingAutoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes out of the binder's reference, and the null checks that follow
            // allow for it being gone.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceConnected = true;
            refreshPlayerUi();
            // A paused service on our playlist shows the blinking time right away instead of
            // waiting for the next state broadcast.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When the service already plays a matching playlist, the activity adopts the
                    // service's object, so current index and playback state come from the player;
                    // a non-empty playlist that does not match is left untouched and keeps
                    // playing.
                    if (currentPlaylist.matches(playlist)) {
                        currentPlaylist = playlist;
                        // startIndex is reset to 0 whenever the playlist is handed over, and
                        // auto-play follows isCacheSyncEnabled, which is false.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given ours so the play and
                    // skip buttons have something to act on.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                startCacheSync();
                // An explicit track from the intent wins over autoPlayPending; both are cleared so
                // auto-play happens at most once. playTrackAt reads the item from the adapter, so
                // nothing plays if the adapter has not been set yet.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The sync is started only after the file names are set, and CacheTask does nothing
            // while audioCacheService is null, so this is the first sync that can take effect.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete("Audio153563_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // A dropped connection also drops any pending cache request.
            pendingRequest = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time label from the service. It reposts itself after 1000 ms only
     * while the service is playing, so the loop ends by itself once playback pauses or stops; with
     * no seekBar it stops at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has none, so the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };

    // Fixed build flag
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Builds share text as title, then artist, album and year in parentheses, then the URL.
     * Example: title "Song", artist "A", album empty, year "1999", URL "u" gives "Song (A, 1999)
     * u". An item with no title but a URL gives just the URL, and a null item gives an empty
     * title. The result always goes through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String customTitle, title = "";
        if (item != null && (customTitle = item.title) != null && customTitle.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            title = customTitle;
            if (haveArtist || haveAlbum || haveYear) {
                title += " (";
                if (haveArtist) {
                    title += artist;
                    if (haveAlbum) {
                        title += ", " + album;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveAlbum) {
                    title += album;
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveYear) {
                    title += year;
                }
                title += ")";
            }
            // In the titled branch the URL is appended only when hasUrl says so, with a single
            // space as separator.
            if (item.hasUrl()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
            }
        } else if (item != null && (customTitle = item.url) != null && customTitle.length() > 0) {
            title = item.url;
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores type and index before anything else, because the permission result arrives later in
     * onRequestPermissionsResult and reads them from the fields. Without storage permission it
     * shows a rationale dialog or asks directly with soundType as the request code; with
     * permission it sets the sound now.
     */
    private void requestSetSound(int soundType, int index) {
        pendingPermissionType = soundType;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio153563.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
                return;
            }
            // No rationale needed, so the system dialog is requested straight away; the pending
            // fields stay set for the result callback.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }
        // Maps the menu's 1, 2 and 3 to RingtoneManager types; any other value does nothing but
        // still clears the pending request.
        switch (soundType) {
            case 1:
                setAsSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the outcome returns as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. The max age
     * passed is 86400000 ms (one day) in most calls and 0 when onCreate finds track info shown or
     * pending.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.audioapp.Audio153563.PlaylistManager.action.LOAD", null, this,
                Audio153563_PlaylistManager.class);
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio153563_playlist.json");
        intent.putExtra("com.example.audioapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch state on the calling thread, then does all view work in a runnable on
     * mainHandler. The runnable removes progress dialog 3 and fills the fields for dialog 2: with
     * no info only the item title shows; otherwise a description is added after a blank line, for
     * example "Title" and "Desc" give "Title", two line separators, then "Desc". Stream status,
     * listeners, peak, maximum and bitrate go into the status section one per line.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        pendingItem = null;
        mainHandler.post(new Runnable() {
            @Override
            public final void run() {
                String metadata;
                removeDialog(3);
                if (info == null || info == TrackInfo.empty()) {
                    trackInfoTitle = item.title;
                    metadata = "";
                } else {
                    String delim = System.getProperty("line.separator");
                    if (info.getDescription().length() > 0) {
                        trackInfoTitle = item.title + delim + delim + info.getDescription();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // online is treated as a number: any non-zero value picks the online status
                    // string.
                    metadata = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delim;
                    metadata += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim;
                    metadata += getString(R.string.metadata_peak_listeners, info.peakListeners) + delim;
                    metadata += getString(R.string.metadata_max_listeners, info.maxListeners) + delim;
                    metadata += getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoShoutcast = metadata;
                // Artist, album and year are emptied so onPrepareDialog hides their sections
                // instead of showing values from an earlier track.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                // The flag is set before showDialog so onPrepareDialog fills the view rather than
                // skipping it.
                showingTrackInfo = true;
                showDialog(2);
                hasNewHtml(item.url);
            }
        });
    }

    /**
     * Brings the items' cache states in line again (CacheTask), after cancelling a sync that is
     * still running.
     */
    private void startCacheSync() {
        // Called from both service connections and several receivers, so it can run before either
        // service is connected; CacheTask then returns false and nothing is redrawn.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheTask();
        // The task reads the activity's fields from its background thread, so the reference must
        // be set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * The fetch is over: the task and its item are forgotten, so they are neither cancelled nor
     * saved again.
     */
    void clearTrackInfoVariables() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * A newly filled track info dialog opens at its top.
     */
    void zoomTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Shuffle on and off share one icon and differ only in tint: playColor when on, accentColor
     * when off or for any other mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = playColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist (reshuffling it when turned on), to the service's playlist,
     * to the indicator and to the saved preference; the toast appears only when message is
     * non-empty, so the menu items pass null and the button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (currentPlaylist != null ? !servicePlaylist.hasSameOrder(currentPlaylist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new mode straight back
                // from preferences.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted with accentColor, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted with playColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = playColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
                    color = playColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first so playback follows it at once; the playlist field and the
     * preference keep it for later builds and for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener handles OK and Cancel, telling them apart by the button code, while back
     * or a touch outside goes to cancelListener; callers clear the pending permission on both of
     * those.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service is on our
     * playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * the file exists at the path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * True for any non-null location other than the one last recorded as failing, so a failed
     * status page is not fetched again.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to let the app change system settings; OK opens the system screen with request
     * code 50, and onActivityResult checks the grant and then continues with requestSetSound.
     */
    private void requestWriteSettings(int permissionType, int index) {
        pendingPermissionType = permissionType;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.example.audioplayer"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                }
        );
    }

    // Hands the loaded playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist playlist) {
        // When the service already holds a playlist, the new one replaces it only if it matches,
        // and first takes over the service's current track and playback state so playback is not
        // lost; a service with no playlist is simply given the new one.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // Callers have already assigned the new playlist to currentPlaylist, so an
                // identical object needs no index work and goes straight to copying the state.
                if (!servicePlaylist.isSameAs(currentPlaylist)) {
                    // A service playing some other playlist is left alone and nothing is handed
                    // over.
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is used when it still points at the item
                    // the service is playing, for example index 2 holding that item; otherwise the
                    // item is looked up in the new playlist, first as an item and then by URL, and
                    // -1 if not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOf(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's current index
                    // as it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created and reused, so a new message replaces the text of the one already on
     * screen instead of queueing another.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE means take the primary color of the toolbar theme; if that theme attribute does
     * not resolve, playColor keeps its previous value. accentColor starts equal to playColor and
     * becomes the theme's secondary color when the theme resolves. The views found are then
     * tinted: play controls, title and times with playColor, the two mode indicators with
     * accentColor.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == Color.WHITE) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                playColor = themeColor;
            }
        } else {
            playColor = themeColor;
        }
        accentColor = playColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), playColor);
        }

        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(playColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(playColor);
        }
        ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(playColor);
        }
    }

    /**
     * Runs its checks in order, each failure ending in a long toast: external storage mounted, a
     * playlist, a valid index, not a live stream, and for ringtones a phone radio. Then
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSoundFromItem(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item;
                if (currentPlaylist.isValidIndex(index)) {
                    item = currentPlaylist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // checkHasCellularPhone also returns true when no TelephonyManager is
                    // available, so only a device reporting no phone type is refused.
                    if (!checkHasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
                    serviceIntent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    serviceIntent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(serviceIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the track in our playlist, gives that playlist to the service and sends the play
     * action with the track index. The item comes from the adapter, so an unbound adapter or an
     * index it lacks means nothing is sent.
     */
    private void playTrackAt(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Nulling the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // The play intent doubles as the bind intent when not yet connected; refreshPlayerUi
            // then runs from onServiceConnected instead of here.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here and throws IllegalArgumentException
     * for any other.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * statusText is recorded even when the view cannot be found, so it still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Registers a new playlist shell with the manager's static holder, then asks the manager to
     * fill it from the four resource arrays and save it afterwards. The shell carries the current
     * shuffle and repeat modes and the owner class name; the result returns as PLAYLIST_EXPANDED
     * or as an ERROR broadcast with ERROR_EXPANDING, and the spinner shows until then.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.example.audioapp.Audio153563.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio153563_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio153563/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio153563_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistManagerIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio153563_track_files);
        playlistManagerIntent.putExtra("com.example.audioapp.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio153563_track_titles);
        playlistManagerIntent.putExtra("com.example.audioapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio153563_track_descriptions);
        playlistManagerIntent.putExtra("com.example.audioapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio153563_track_types);
        playlistManagerIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio153563_playlist.json");
        playlistManagerIntent.putExtra("com.example.audioapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise rebinds it, then restores the scroll
     * position. Auto-play runs only when the service is stopped, or paused on a different playlist
     * (&& binds before ||), so it never interrupts playback of this playlist; the pending track is
     * consumed even when it does not play.
     */
    private void setupPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio153563));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreScrollPosition();
        if (currentPlaylist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else {
                // Without a pending track or autoPlayPending there is nothing to play, and
                // autoPlayPending stays false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private preferences that hold the scroll position.
     */
    private SharedPreferences getPlaylistPreferences() {
        return getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks are
     * reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlaylistPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; as with repeat mode, an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlaylistPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the saved first row, 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0, plus the
     * playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (currentPlaylist != null) {
                        edit.putString("playerState", currentPlaylist.playbackState.name());
                        edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if the cached reference was cleared, then zeroes it and the time
     * label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when the service is bound and its playlist matches ours; it gates the seek bar,
     * the play/pause state and every AudioServiceReceiver broadcast.
     */
    private boolean isPlaylistActive() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Treats a missing TelephonyManager as having a phone; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean checkHasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, the spinner view is attached at once and the deferred flag
     * cleared; otherwise the flag is set so onCreateOptionsMenu attaches it later.
     */
    private void showRefreshSpinner() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        progressStarted = startWhenReady;
    }

    /**
     * Clears the deferred flag as well, so a later menu creation does not bring the spinner back.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStarted = false;
    }

    /**
     * Looks the seek bar up again on every call. While our playlist is active it enables seeking,
     * sets the maximum to the track duration, shows position and total, starts the progress loop
     * if playing and attaches a seek listener; otherwise it resets all controls, shows no_track,
     * stops the blink and redraws the list.
     */
    void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when none is shown yet or the title
                    // reads no_track, so an error message or cleared title set by a broadcast is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only on our playlist; the label follows
                        // the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager reads the playlist from its static holder, so that is set before the service is
     * started.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.example.audioapp.Audio153563.PlaylistManager.action.SAVE", null, this,
                Audio153563_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.example.audioapp.PlaylistManager.extra.FILENAME", "Audio153563_playlist.json");
        Audio153563_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(playlistManagerIntent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Does nothing until the time view has been found; otherwise it stops the blinker and forces
     * the label visible in case the last tick hid it.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes, such as a row with no position, are ignored.
     */
    @Override
    public final void onTrackSelected(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        Analytics.trackEvent("Audio", "Play", "Audio153563");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && checkHasCellularPhone()) {
                menu.add(AUDIO_CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(AUDIO_CONTEXT_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(AUDIO_CONTEXT_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(AUDIO_CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio153563_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                    requestSetSound(pendingPermissionType, pendingPermissionIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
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
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    Analytics.trackEvent("Audio", "Play", "Audio153563");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case AUDIO_CONTEXT_GROUP_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog for that
                        // dialog reads pendingItem to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case AUDIO_CONTEXT_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // A sound needs write-settings access first and then storage permission inside
                    // requestSetSound; each step resumes the next through its result callback.
                    if (canWriteSettings()) {
                        requestSetSound(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case AUDIO_CONTEXT_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case AUDIO_CONTEXT_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case AUDIO_CONTEXT_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem shareItem = currentPlaylist.getItem(index);
                        if (shareItem != null) {
                            // The text is built for the chosen row rather than the playing track.
                            String text = buildNowPlayingText(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ResourceUtils.getResourceString(this, fallbackTextResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator, so it is
                        // not merged with an earlier one built from an equal intent.
                        int requestCode = IdGenerator.nextId();
                        Playlist playlist = currentPlaylist;
                        String title = audioItem.title;
                        // The play intent carries track index, playlist id, manager prefix and
                        // title, plus a PendingIntent that reloads the playlist file, so playback
                        // can start once the download finishes.
                        Intent playIntent = new Intent("com.example.audioplayer.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio153563_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.example.audioplayer.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio153563_PlaylistManager.createLoadIntent(this,
                                "Audio153563_playlist.json");
                        playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service downloads directly; otherwise the DOWNLOAD
                            // action starts the service with the URL and the auto-play intent as
                            // extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.audiocache.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.audiocache.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.example.audiocache.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.audiocache.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Audio", "Play", "Audio153563");
                            break;
                        }
                        // Reached only when PendingIntent.getService returned null; nothing is
                        // downloaded.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        // Without a bound cache service the DOWNLOAD action is sent with auto-play
                        // off; with one, the URL is queued.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.example.audiocache.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.audiocache.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.example.audiocache.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.enqueueDownload(audioItem.url);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; with none, the selection does nothing.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(index);
                Analytics.trackEvent("Audio", "Play", "Audio153563");
                break;
            case 16:
                // Pause and stop act only when the row is the current track of our playlist in the
                // service, so they never touch another playlist's playback.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restarting the current track seeks to 0 and also zeroes its saved progress; for
                // any other row only the saved progress is zeroed, and that needs the cache
                // service. The list is redrawn only if something changed.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(currentPlaylist.getItemKey(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(currentPlaylist.getItemKey(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        // Without a bound cache service the DELETE action starts it with the URL;
                        // otherwise the file is deleted through the binding.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.example.audiocache.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.audiocache.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio153563_activity_title);
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            controlsViewStub.setInflatedId(View.NO_ID);
            // If the stub inflates nothing, it is hidden.
            if (controlsViewStub.inflate() == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so item changes do not relayout the
        // RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys here must match those written in onSaveInstanceState, including "LastBad7Html"
            // exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was cut off by recreation, so track info counts
            // as pending.
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation, so a recreated activity sees the same extra again.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Starting a load while the manager is already loading or expanding is skipped; the
        // running job's broadcast delivers the playlist instead.
        if (!Audio153563_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio153563_track_types,
                    R.array.Audio153563_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // While track info is on screen or being fetched the load asks for a max age of 0
                // instead of one day.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio153563/playlist_3";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio153563_track_files,
                        R.array.Audio153563_track_titles,
                        R.array.Audio153563_track_descriptions,
                        R.array.Audio153563_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                currentPlaylist = loaded.build();
                setupPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; after recreation they already came
                // from saved state.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio153563_track_types,
                        R.array.Audio153563_track_files);
            }
            if (Audio153563_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Rotation at creation time is recorded in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Color.WHITE takes the toolbar-theme branch of applyThemeColors.
        // onToolbarSwatchReady calls it again with the title color.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }
                ).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                ).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareButton = menu.findItem(R.id.share);
            if (shareButton != null) {
                shareButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareButton.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so restoreScrollPosition in
                // setupPlaylistAdapter returns to it once expansion finishes.
                saveScrollPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", "Audio153563");
                itemHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.share:
                String socialText = "";
                // Prefers the service's now-playing text, falls back to our playlist's current
                // item, and finally to the fallbackTextResId text.
                if (audioService == null || !audioService.hasTrack()) {
                    if (!(currentPlaylist == null || currentPlaylist.getCurrentIndex() == -1)) {
                        // Example: with no service track and our playlist at an item, the text is
                        // that item's buildNowPlayingText.
                        socialText = buildNowPlayingText(currentPlaylist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        socialText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The service's current URL is appended after a space, or stands alone when
                    // there was no usable title.
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (socialText.length() > 0) {
                            socialText = socialText + " ";
                        }
                        socialText = socialText + audioItem.url;
                    }
                }
                if (socialText.length() == 0) {
                    socialText = getString(R.string.listening_to, ResourceUtils.getResourceString(this, fallbackTextResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, socialText);
                startActivity(shareIntent);
                itemHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;
            default:
                break;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the dialog has laid out its text;
                            // scrolling earlier would be clamped to the empty height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. Without an item, the dialog is removed
            // again and a toast tells that there is no info.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live location whose status page failed before gets empty info at once
                    // instead of another fetch.
                    if (hasNewHtml(item.url)) {
                        pendingItem = item;
                        // The listener shows the status, and keeps a location whose status
                        // page failed in lastBadHtml.
                        Fetcher task = new Fetcher(new TrackInfoFetchListener(this, item));
                        metadataTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackMetadataListener listener = new TrackInfoReadyCallback(this, item);
                // Asset tracks are read through a file descriptor from the APK's assets; other
                // tracks are read from their URL by PlaybackInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    metadataTask = task;
                    try {
                        String filename = item.url;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // Example: folder "music" and url "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened the fetch state is cleared and the dialog
                        // still opens through ShowTrackInfoRunnable.
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        mainHandler.post(new ShowTrackInfoRunnable(this, item));
                        return;
                    }
                }
                PlaybackInfoTask task = new PlaybackInfoTask(listener);
                metadataTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // With no pending item, a runnable is posted that reports the info could not be
            // fetched.
            mainHandler.post(new UnableToGetInfoRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem checkedItem = shuffleModeMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatModeMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFromItem(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFromItem(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFromItem(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio153563_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.example.audioplayer.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound alongside; its connection syncs the items' cache states.
        if (!cacheBound) {
            // cacheBound takes bindService's result, so a failed bind is tried again on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.Audio153563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.audioapp.Audio153563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.audioapp.Audio153563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.audioapp.Audio153563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.audioapp.Audio153563.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addAction(AudioCacheService.BROADCAST_LOADED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio153563_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBinding) {
            // The unbind is keyed on serviceBinding rather than serviceConnected, so a bind still
            // pending is also released.
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int statusColor, int titleColor) {
        if (statusColor != Color.WHITE) {
            toolbarColor = statusColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // attachToService is decided before currentPlaylist is replaced, since it compares the
            // service's playlist with the old one: attach when the service exists and has no
            // playlist or a matching one.
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.example.audioapp.Audio153563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio153563_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    // The saved modes are read before the replacement and override whatever modes
                    // the loaded playlist carries.
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    // After a load the playlist is saved straight back through the manager.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                    startCacheSync();
                }
                return;
            }
            if ("com.example.audioapp.Audio153563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist it is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.example.audioapp.Audio153563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio153563_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = currentRepeatMode;
                    currentPlaylist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    setupPlaylistAdapter();
                    updateModeIndicators();
                    if (attachToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    startCacheSync();
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
                return;
            }
            // Of the remaining actions only ERROR reaches the status check; PLAYLIST_SAVED needs
            // no work.
            if (!"com.example.audioapp.Audio153563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.audioapp.Audio153563.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.example.audioapp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect, stopping the spinner.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any download, deletion or load in the cache changes item states, so the whole
            // playlist is synced again.
            startCacheSync();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so they cannot overwrite these
            // controls.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.audioplayer.extra.STATE");
                intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws for null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause, so the user can stop a track that is
                        // still buffering.
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // On stop the title is emptied unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // A paused track shows play and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Row icons depend on playback state, so the whole list is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                return;
            }
            if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
                // An empty text means no track; a text arriving while the service is stopped and a
                // title is set is replaced by an empty title, matching the Stopped handling.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.audioplayer.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Assigned by startCacheSync before execute; the background thread reads the activity's
         * playlist and both services through it.
         */
        Audio153563 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.currentPlaylist;
            boolean playlistItemChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean servicePlayingPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item so no row counts as current.
                    AudioItem current = servicePlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(current);
                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.flag) {
                                    // Example: flag set, caching enabled, file missing, so the
                                    // flag is cleared and the list needs a redraw.
                                    if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        playlistItemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistItemChanged = true;
                                }
                                CacheItem.CacheState itemStatus = cacheItem.state;
                                // With auto-download on, queued items are handed back to the
                                // download queue. Live streams and non-downloadable items are
                                // skipped.
                                if (autoDownload && itemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.enqueueDownload(item.url);
                                    }
                                } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
                                        && (!servicePlayingPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    playlistItemChanged = true;
                                }
                            }
                            // The current item's state is set from the player even when it has no
                            // cache entry yet: STREAMING or PLAYING while playing, PAUSED while
                            // paused, unchanged when stopped.
                            if (servicePlayingPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistItemChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    playlistItemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the flag and file checks run; play states are
                    // left as they are.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.flag) {
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistItemChanged = true;
                            }
                        }
                    }
                }
            }
            return playlistItemChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean playlistChanged) {
            // Redraws only when the sync finished uncancelled, something changed and the list
            // still exists.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
