/*
 * Runs a screen that lists audio tracks defined by resource arrays and drives a bound audio
 * service that plays them, plus a cache service that tracks downloaded files. The playlist either
 * comes straight from the arrays in onCreate or, when the arrays need expanding, from a playlist
 * manager service. That service is sent load, save and expand intents and answers with local
 * broadcasts, which PlaylistManagerReceiver turns into the shared playlist field. onStart binds
 * both services and registers the receivers, and onStop saves the playlist, unbinds and
 * unregisters, so the receivers are live only between the two calls. Playback commands go to the
 * service as startService intents, and its broadcasts update the seek bar, times, title and play
 * or pause button only while the service holds a playlist matching this screen's. Track details
 * are fetched while dialog 3 is prepared and are shown in dialog 2.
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

/**
 * Listens for clicks on the transport and mode buttons itself, and takes row taps and context menu
 * building from PlaylistAdapter through the two adapter listener interfaces.
 */
public class Audio153588 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.PlaylistAdapterListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Resource id passed to ResourceUtils.getResourceString for the share text when neither the
     * service nor the playlist yields a description; this class keeps it at -1.
     */
    int fallbackTextResId = -1;

    private static boolean firstRun = true;

    /**
     * Static, so every instance of the screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Pending sound request: the menu group (1 ringtone, 2 notification, 3 alarm) and the row
     * index, kept across the write-settings screen or the permission prompt; -1 in either means
     * nothing is pending.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The screen's playlist, null until onCreate builds it or the manager delivers one;
     * onServiceConnected may swap it for the service's own instance when the two match, so both
     * then share one cursor and mode.
     */
    private Playlist playlist;

    private int toolbarColor;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start at the same value and are replaced by applyThemeColors; activeColor tints
     * controls and active mode indicators, inactiveColor the shuffle and repeat indicators when
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle, saved across recreation and compared with the no_track
     * string to decide whether a new title may overwrite it.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * serviceBound turns true only when the connection arrives, while bindPending turns true as
     * soon as bindService is called, so onStart does not bind twice while a connection is still on
     * its way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    private boolean shareEnabled = false;
    /**
     * Values written into dialog 2 by onPrepareDialog; all are saved in onSaveInstanceState so a
     * recreated screen can refill the dialog the same way.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private boolean showShareAction = false;

    /**
     * Item whose info is being fetched; a non-null value in the saved state tells onCreate that
     * dialog 3 was open.
     */
    AudioItem trackInfoItem;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private CacheConnectionState pendingRequest;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The running info fetch; dialog 3's cancel listener and onDestroy cancel it, and
     * showTrackInfo and cancelTrackInfoTimers drop it once the fetch is over.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live item's url with this value; when they are equal no fetch starts
     * and dialog 2 opens with empty info. Being volatile, a write from any thread is visible to
     * that check.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable says the track arrays go through the manager instead of being built in
     * place; expandOnRefresh, when true, makes the next playlist refresh or service connection
     * start track 0.
     */
    private boolean playlistExpandable;
    private boolean expandOnRefresh;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is the refresh action while the menu holds it; refreshAnimating records a
     * spinner request made before that item existed; needRefresh keeps the refresh action in the
     * menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefresh;
    private boolean blinkVisible = false;
    /**
     * Created on the main thread, so runnables posted to it, such as showTrackInfo's, run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it is played
     * once and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // toggles the visibility of the current time text on each tick
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so ticks before that
            // lookup change nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag is flipped after it is applied, and it starts false, so the first tick
                // hides the time, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Saved preferences win; the playlist, the service and OFF are used only when
     * getPreferencesStore returns null, because loadSavedRepeatMode otherwise falls back to OFF
     * itself.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else { // default
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference first, then the playlist, the service, and
     * SEQUENTIAL last.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else { // default
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Builds the "listening to" text for sharing. Example: title "Song", no album, artist "Ann",
     * year "1999" gives "Song (Ann, 1999)", then a space and the item's url when it has one. A
     * blank title falls back to the url alone, and a null item to an empty description.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, and the separators depend on which ones are present, so no leading or
                // doubled comma appears.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder fullTitle = new StringBuilder(title);
                    fullTitle.append(" (");
                    if (hasAlbum) {
                        fullTitle.append(album);
                        if (hasArtist) {
                            fullTitle.append(", ").append(artist);
                        }
                        if (hasYear) {
                            fullTitle.append(", ").append(year);
                        }
                    }
                    else {
                        if (hasArtist) {
                            fullTitle.append(artist);
                            if (hasYear) {
                                fullTitle.append(", ").append(year);
                            }
                        }
                        else if (hasYear) {
                            fullTitle.append(year);
                        }
                    }
                    fullTitle.append(")");
                    title = fullTitle.toString();
                }
                if (audioItem.hasUrl()) {
                    trackDescription = (title.length() > 0 ? title + " " : title) + audioItem.url;
                }
                else {
                    trackDescription = title;
                }
            }
            else {
                String location = audioItem.url;
                if (location != null && location.length() > 0) {
                    trackDescription = audioItem.url;
                }
            }
        }
        // Every path, including an empty description, goes through the listening_to format string,
        // so the result is that string with the description filled in.
        trackDescription = getString(R.string.listening_to, trackDescription);
        return trackDescription;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Left empty without calling super, so the base class's handling of this callback does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Rebuilt whenever the menu is invalidated: the share action is either promoted to an
     * always-visible icon or removed, and the refresh action stays only while needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            // The refresh item is captured so startRefreshing can attach the spinner view; a
            // spinner requested before the menu existed, noted in refreshAnimating, is started
            // now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshing();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant finishes the menu with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // This screen never has a current track to jump to, so the item always just shows a
            // toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The scroll position is saved first so the list returns to it when the expanded
            // playlist arrives and refreshPlaylistView restores it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                Analytics.trackEvent("Audio", "Refresh", getAnalyticsLabel());
                break;
            }
            // setShuffleMode is given no message, so no toast appears; handled stays false so
            // super.onOptionsItemSelected also receives the item.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat items change anything only when a playlist exists; without one they go to
            // super untouched.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            }
            // The text prefers the service's now-playing text, skipped when it is the no_track
            // string, plus the current item's url; without a loaded track it uses describeTrack on
            // the playlist's current item, and the fallback resource when both are empty.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackDescription = audioService.getNowPlayingText();
                    if (trackDescription != null
                            && trackDescription.length() > 0
                            && !trackDescription.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackDescription);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText = shareText + audioItem.url;
                    }
                }
                else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceUtils.getResourceString(this, fallbackTextResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // The stop action is sent to the service's own class, so the command is
                    // delivered even when the binding is gone; nothing is sent while no service
                    // has ever connected.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        // An item counts as handled only when a case kept handled true; every other item also goes
        // to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Called each time the menu opens, so the checked radio items always follow the modes
     * getShuffleMode and getRepeatMode report at that moment, including changes made with the
     * indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();

            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(itemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(itemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A vibrantColor of -1 means the swatch gave none, so toolbarColor and the controls'
     * background stay as they were; the primary color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getTitleResId());
    }

    @Override
    protected void setContentView() {
        // The layout holds a ViewStub with id music_controls, a recycler with id recycler and the
        // ad container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    // What differs per screen. A screen built on this one overrides these with its own playlist
    // manager, resources and track-info helpers.

    /** The playlist manager's current playlist, or null. */
    protected Playlist getManagerPlaylist() {
        return Audio153588_PlaylistManager.getCurrentPlaylist();
    }

    /** Hands the playlist manager the playlist to save or expand. */
    protected void setManagerPlaylist(Playlist playlist) {
        Audio153588_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /** Whether the playlist manager is loading or expanding a playlist. */
    protected boolean isManagerLoadingOrExpanding() {
        return Audio153588_PlaylistManager.isLoadingOrExpanding(this);
    }

    /** Whether the playlist manager is expanding a playlist. */
    protected boolean isManagerExpanding() {
        return Audio153588_PlaylistManager.isExpanding(this);
    }

    /** Whether the playlist manager is saving or expanding a playlist. */
    protected boolean isManagerSavingOrExpanding() {
        return Audio153588_PlaylistManager.isSavingOrExpanding(this);
    }

    /** The status of the playlist manager's latest operation. */
    protected PlaylistStatus readManagerStatus() {
        return Audio153588_PlaylistManager.readStatus(this);
    }

    /** The playlist manager's intent that loads the given playlist file. */
    protected Intent createManagerLoadIntent(String filename) {
        return Audio153588_PlaylistManager.createLoadIntent(this, filename);
    }

    /**
     * The playlist manager's prefix of its actions and broadcasts, e.g. prefix + "action.LOAD".
     */
    protected String getManagerPrefix() {
        return Audio153588_PlaylistManager.getPackagePrefix();
    }

    /** The playlist manager's prefix of its extras, e.g. prefix + "FILENAME". */
    protected String getManagerExtraPrefix() {
        return "com.example.audioapp.PlaylistManager.extra.";
    }

    /** The playlist manager's service class. */
    protected Class<?> getManagerClass() {
        return Audio153588_PlaylistManager.class;
    }

    /** The array of the tracks' files: asset names or URLs. */
    protected int getTrackFilesArray() {
        return R.array.Audio153588_track_files;
    }

    /** The array of the tracks' titles. */
    protected int getTrackTitlesArray() {
        return R.array.Audio153588_track_titles;
    }

    /** The array of the tracks' descriptions. */
    protected int getTrackDescriptionsArray() {
        return R.array.Audio153588_track_descriptions;
    }

    /** The array of the tracks' types: asset, download or live. */
    protected int getTrackTypesArray() {
        return R.array.Audio153588_track_types;
    }

    /** The screen's title. */
    protected int getTitleResId() {
        return R.string.Audio153588_activity_title;
    }

    /** The headings of the track info's artist, album, year and description slots. */
    protected int[] getTrackInfoHeadings() {
        return new int[] {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_year,
                R.string.track_info_description};
    }

    /** The key of the screen's playlist; two screens' playlists match when their keys do. */
    protected String getPlaylistKey() {
        return "Audio153588/playlist_4";
    }

    /** The file the playlist manager keeps the playlist in. */
    protected String getPlaylistFileName() {
        // Built from the runtime class, so a screen extending this one gets its own file; for this
        // class the name is "Audio153588_playlist.json".
        return getClass().getSimpleName() + "_playlist.json";
    }

    /** The screen's earlier audio cache file, merged into the shared one. */
    protected String getCacheFileName() {
        return getClass().getSimpleName() + "_cache.dat";
    }

    /** The label of the screen's analytics events. */
    protected String getAnalyticsLabel() {
        return getClass().getSimpleName();
    }

    /** The track-info listener of a live stream's status. */
    protected Fetcher.TrackInfoListener createStreamListener(AudioItem audioItem) {
        return new AudioItemCallback(this, audioItem);
    }

    /** The track-info listener of a file's tags. */
    protected TrackMetadataListener createTagListener(AudioItem audioItem) {
        return new AudioInfoDialogCallback(this, audioItem);
    }

    /** Shows the track info dialog without tags when the file cannot be read. */
    protected Runnable createNoInfoRunnable(AudioItem audioItem) {
        return new AudioInfoDialogRunnable(this, audioItem);
    }

    /** Tells that there is no track to get the info of. */
    protected Runnable createErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
     * exists before any playlist is shown, and saved state is read before deciding how the
     * playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(getTitleResId());

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView its own size does not change with the adapter's contents, so
        // content changes need no new layout pass of the list itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingDialog = false;
        // Keys here must match those written in onSaveInstanceState, including "LastBad7Html" and
        // "GettingTrackInfo"; a saved title is shown at once so the controls are not blank before
        // the service connects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null saved item means dialog 3 was open, which later forces a max age of 0 on
            // the playlist load.
            showingDialog = trackInfoItem != null;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        expandOnRefresh = false;
        // With the manager idle, the arrays decide the path. Expandable arrays are loaded from the
        // saved file through the manager, with a max age of 86400000 ms (24 hours), or 0 while a
        // track-info dialog is being restored. Other arrays are built here and shown at once.
        if (!isManagerLoadingOrExpanding()) {
            playlistExpandable = Playlist.isExpandable(this, getTrackTypesArray(), getTrackFilesArray());
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = showingTrackInfo || showingDialog ? 0L : 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // withResources returns the expander that is configured and built; the key,
                // source, modes and owner class set here are what later matching against the
                // service's playlist relies on.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = getPlaylistKey();
                Playlist.PlaylistExpander expander = builder.withResources(this, getTrackFilesArray(), getTrackTitlesArray(), getTrackDescriptionsArray(), getTrackTypesArray());
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();

                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, a fresh start recomputes both flags from the arrays,
            // whereas a recreated screen keeps the values read from the bundle; a running
            // expansion shows the spinner.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, getTrackTypesArray(), getTrackFilesArray());
            }
            if (isManagerExpanding()) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The display rotation is recorded once at creation.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * With -1 the primary color comes from the toolbar theme attribute; if that attribute resolves
     * to 0, activeColor keeps its previous value. inactiveColor starts equal to activeColor and is
     * replaced by the theme's secondary color when the theme resolves.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeId);
                primaryColor = ThemeUtils.getPrimaryColor(context);
                activeColor = primaryColor;
            }
        }
        else {
            activeColor = primaryColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryColor(context, activeColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The dialog's scroll offset is saved only while dialog 2 is showing and its view exists;
     * otherwise onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Saving here means the list position is stored whenever the screen leaves the foreground, and
     * refreshPlaylistView restores it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists react: an EXPANDED manager status triggers a fresh expansion, a
     * SAVED status reloads the file with a one-day max age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = readManagerStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration-change recreation and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs on every start, so everything undone in onStop is redone here: the two service
     * bindings, the four local receivers and a redraw of the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            // bindPending is set before the call so a second onStart, or playTrackAt, does not
            // bind again while the connection is still on its way.
            bindPending = true;
            Intent startIntent = new Intent("com.example.audioplayer.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.example.audiocache.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheServiceBound takes bindService's return value, so a failed bind leaves it false
            // and onStop does not unbind.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so receivers are never registered twice.
        if (audioServiceReceiver == null) {
            // This receiver listens for state change, position change, etc. broadcasts
            IntentFilter filter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.audioplayer.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            // This receiver listens for broadcasts from AudioCacheService
            IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_STATUS_CHANGE);
            filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
            filter.addAction(AudioCacheService.BROADCAST_DELETED);
            filter.addAction(AudioCacheService.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            // This receiver listens for completion broadcasts from SetRingtoneService
            IntentFilter filter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Actions are built from the manager prefix so they match those in the manager's
        // broadcasts, for example prefix + "broadcast.PLAYLIST_LOADED".
        if (playlistManagerReceiver == null) {
            // This receiver listens for completion broadcasts from PlaylistManager
            IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getManagerPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // audioService is cleared only in onDestroy, so after a restart this draws from the
        // previous instance until the new connection arrives; on a first start it shows the idle
        // state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it came through the manager and the manager is not
        // already saving or expanding.
        if (playlistExpandable && !isManagerSavingOrExpanding()) {
            savePlaylist();
        }
        // The sync task reads this activity's fields in the background, so it is cancelled before
        // the services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindPending is cleared with serviceBound so the next onStart binds again. A bind whose
        // connection has not arrived yet is undone too.
        if (bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Receivers are unregistered so no broadcast reaches a stopped screen.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next refresh looks them up again; a null seekBar also
        // stops progressUpdater from rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    public void onDestroy() {
        // A fetch still running at destruction is cancelled so its callback does not reach this
        // instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Uses the managed dialog API, so each dialog is created once per id and onPrepareDialog runs
     * every time it is shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: { // track info
                LayoutInflater inflater = LayoutInflater.from(this);

                // Headings are filled in the order of getTrackInfoHeadings: index 0 artist, 1
                // album, 2 year, 3 description, matching headingIds.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                int[] headingIds = {R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.description_heading};
                for (int i = 0; i < headingIds.length; i++) {
                    ((TextView) trackInfoView.findViewById(headingIds[i])).setText(getTrackInfoHeadings()[i]);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   // Both OK and cancel clear showingTrackInfo, so a later
                                   // recreation does not reopen the dialog.
                                   showingTrackInfo = false;
                               }
                           }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           });
                dialog = builder.create();
                break;
            }
            // Indeterminate progress dialog shown while the info is fetched; the fetch itself
            // starts in onPrepareDialog.
            case 3: { // getting track info
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and item and removes the dialog, so the next
                        // showDialog(3) creates a fresh one and starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // track info
                // Fills dialog 2 from the trackInfo fields only while showingTrackInfo is true. An
                // empty title shows the track_has_no_title string, and each of the five sections,
                // heading, divider and text, is hidden when its value is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    // artist
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    // album
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    // year
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    // shoutcast
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    // description
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; it runs only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case 3: { // getting track info
                // Every showDialog(3) starts a fetch here. Live items use Fetcher on the url,
                // assets an AssetInfoTask on an opened descriptor, and other items a
                // PlaybackInfoTask on the url. Each result reaches the listener built by the
                // matching create method.
                AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A live url equal to lastBadHtml fetches nothing and goes straight to
                        // dialog 2 with TrackInfo.empty().
                        boolean newHtml = isNewHtml(audioItem.url);
                        if (newHtml) {
                            trackInfoItem = audioItem;
                            Fetcher.TrackInfoListener callback = createStreamListener(audioItem);
                            Fetcher task = new Fetcher(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.url });
                        }
                        else {
                            // if not new HTML, show track info
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    }
                    else {
                        trackInfoItem = audioItem;
                        TrackMetadataListener callback = createTagListener(audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = audioItem.url;
                                // Asset paths are relative to the playlist's folder when it has
                                // one; folder "music" and url "a.mp3" open "music/a.mp3".
                                String folderPath = playlist != null ? playlist.folder : null;
                                if (folderPath != null && !"".equals(folderPath)) {
                                    fileName = folderPath + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                AssetFileDescriptor[] fds = new AssetFileDescriptor[] { fd };
                                task.execute(fds);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                handler.post(createNoInfoRunnable(audioItem));
                            }
                        }
                        else {
                            PlaybackInfoTask task = new PlaybackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[] { audioItem.url });
                        }
                    }
                }
                else {
                    // With no item there is nothing to fetch, so the error runnable is posted
                    // instead.
                    handler.post(createErrorRunnable());
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The fetch is over: the task and its item are dropped, so the cancel listener of dialog 3
     * finds nothing to cancel. Called by the helpers before they fill the fields of dialog 2.
     */
    void cancelTrackInfoTimers() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Called by the helpers once the fields of dialog 2 hold the new item's values. The dialog
     * shows no art, so what is left to do is what showTrackInfo does here: each new result opens
     * at the top.
     */
    void fetchArt() {
        trackInfoScrollY = 0;
    }

    /**
     * Called by the helpers as dialog 2 is about to open. No menu item depends on the track info
     * dialog, so the options menu stays as it is, as it does in showTrackInfo.
     */
    void setMenuVisibility() {
    }

    /**
     * Ends a fetch and opens dialog 2. State is cleared at once and the UI work is posted to the
     * handler, so it runs on the main thread after the current message even when called from a
     * task callback.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dialog 3 is removed, not just dismissed, so a later info request creates it
                // anew.
                removeDialog(3);
                boolean showMetadata = false;
                // This is an identity comparison: only the exact TrackInfo.empty() instance
                // counts as having no metadata.
                if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                    showMetadata = true;
                }
                // With metadata the title becomes the item's title, two line separators and the
                // stream's description, for example "Live", blank line, "Jazz". The stream block
                // lists status, listeners, peak, maximum and bitrate, one per line.
                if (showMetadata) {
                    String lineSeparator = System.getProperty("line.separator");
                    // description
                    String description = trackInfo.getDescription();
                    boolean showDescription = false;
                    if (description.length() > 0) {
                        showDescription = true;
                    }
                    if (showDescription) {
                        trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + description;
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                    }
                    // status
                    String status = getString(trackInfo.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                    String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                    String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                    String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                    String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    StringBuilder shoutcastText = new StringBuilder();
                    shoutcastText
                            .append(status).append(lineSeparator)
                            .append(currentListeners).append(lineSeparator)
                            .append(peakListeners).append(lineSeparator)
                            .append(maxListeners).append(lineSeparator)
                            .append(bitrate);
                    trackInfoShoutcast = shoutcastText.toString();
                    // Artist, album and year are set empty so onPrepareDialog hides those
                    // sections; only the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                }
                else {
                    trackInfoTitle = audioItem.title;
                    trackInfoShoutcast = "";
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                }
                // Each new result opens at the top of the dialog's scroll view.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);

                isNewHtml(audioItem.url);
            }
        });
    }

    /**
     * Every command needs a connected service; play hands the service this playlist first, so the
     * index sent always refers to it.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track sent is the playlist's current index, or 0 without a playlist.
                    int trackIndex = playlist != null
                            ? playlist.getCurrentIndex()
                            : 0;
                    playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    Analytics.trackEvent("Audio", "Play", getAnalyticsLabel());
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn, and without a
                // playlist a toast is shown.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text survives into saved state
     * and into later checks against no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Redraws the position once a second while the service reports playing; it stops rescheduling
     * when playback stops or seekBar is nulled in onStop, and a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Redraws the controls from the service. The seek bar is enabled only while the service holds
     * a playlist matching this one, and otherwise the whole control area is reset to the idle
     * no_track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when the view has not been looked
                    // up yet or the current title is missing or no_track, so an error message set
                    // by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it still plays this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTrackTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of the two buttons: pause only when playing and the service holds this
     * playlist, play in every other case.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPlay = true;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPlay = false;
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.GONE);
            }
            else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onTrackSelected(int playlistIndex) {
        // A negative index from the adapter is ignored.
        if (playlistIndex < 0) {
            return;
        }
        playTrackAt(playlistIndex);
        Analytics.trackEvent("Audio", "Play", getAnalyticsLabel());
    }

    /**
     * The row index travels as each item's id and the action as its group id, and
     * onContextItemSelected decodes both; an invalid index leaves the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int playlistIndex) {
        if (playlist == null || !playlist.isValidIndex(playlistIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(playlistIndex);
        if (audioItem != null) {
            String title = audioItem.title;
            menu.setHeaderTitle(title);
            // track info
            menu.add(6, playlistIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires telephony, as setSystemSound refuses ringtones without
        // it.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, playlistIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, playlistIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index; -1 means the item did not come from a track row and goes
        // to the base class.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Sound groups 1 to 3 go through setSoundWithPermission directly when system settings
            // are writable, otherwise the user is first asked to allow it.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, playlistIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, playlistIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, playlistIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }
                break;
            // Download then play: a play intent for this row, carrying the playlist id, the
            // manager prefix, the title and a pending reload of the playlist file, is wrapped in a
            // PendingIntent that the cache service fires when the download ends.
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // downloads started for different rows do not share or replace each
                            // other's pending intents.
                            int onCompleteId = IdGenerator.nextId();
                            PendingIntent onCompleteAction = null;
                            Playlist currentPlaylist = playlist;
                            String newTitle = audioItem.title;
                            Intent mediaIntent = new Intent("com.example.audioplayer.audio.action.PLAY", null, this, AudioService.class);
                            mediaIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", playlistIndex);
                            mediaIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                mediaIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            mediaIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX", getManagerPrefix());
                            if (newTitle != null && !newTitle.isEmpty()) {
                                mediaIntent.putExtra("com.example.audioplayer.extra.TITLE", newTitle);
                            }
                            Intent loadPlaylistIntent = createManagerLoadIntent(getPlaylistFileName());
                            PendingIntent loadPlaylistAction = PendingIntent.getService(this,
                                    IdGenerator.nextId(),
                                    loadPlaylistIntent,
                                    0);
                            mediaIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT", loadPlaylistAction);
                            onCompleteAction = PendingIntent.getService(this,
                                    onCompleteId,
                                    mediaIntent,
                                    0 // flags
                            );
                            if (onCompleteAction != null) {
                                // With the cache service bound the download is asked for directly,
                                // otherwise it is started through a DOWNLOAD intent with AUTOPLAY
                                // true.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url, false, true, onCompleteAction);
                                }
                                else {
                                    intent = new Intent("com.example.audiocache.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.audiocache.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.example.audiocache.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.audiocache.extra.AUTOPLAY_INTENT", onCompleteAction);
                                    startService(intent);
                                }
                                Analytics.trackEvent("Audio", "Play", getAnalyticsLabel());
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Plain download: the same two routes, with AUTOPLAY false on the intent route; live
            // and non-downloadable items are skipped.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.example.audiocache.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.audiocache.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.example.audiocache.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.enqueueDownload(audioItem.url);
                            }
                        }
                    }
                }
                break;
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Delete goes to the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.example.audiocache.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.audiocache.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;
            case 14:
            case 15: // play
                playTrackAt(playlistIndex);
                Analytics.trackEvent("Audio", "Play", getAnalyticsLabel());
                break;
            // Pause and stop act only when the row is the current track of a playlist the service
            // also holds; other rows are ignored.
            case 16: // pause
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent broadcastIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(broadcastIntent);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent broadcastIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(broadcastIntent);
                }
                break;
            // Reset progress: for the current track the service seeks to 0 and the cache progress
            // is zeroed; for another row only the cache progress is zeroed, which needs the cache
            // service. playing then means something changed, and only then is the list redrawn.
            case 18: // reset progress
                if (audioService != null && playlist != null) {
                    boolean playing = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                    if (playing) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String fileName = playlist.getItemKey(playlistIndex);
                            audioCacheService.setItemProgress(fileName, 0);
                        }
                    }
                    else if (audioCacheService != null) {
                        String fileName = playlist.getItemKey(playlistIndex);
                        audioCacheService.setItemProgress(fileName, 0);
                        playing = true;
                    }
                    if (playing) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // The item is stored before showDialog(3), because onPrepareDialog reads trackInfoItem
            // to start the fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Sharing a row uses describeTrack on that item; a missing item or playlist shows an
            // error toast and nothing is sent.
            case 4: // share
                if (shareEnabled) {
                    intent = null;
                    String shareText = "";
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            shareText = describeTrack(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ResourceUtils.getResourceString(this, fallbackTextResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
     * now allowed the saved request continues, otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the menu group used in setSoundWithPermission, so 1 and 2 keep their
     * value while group 3, the alarm, becomes sound type 4. The pending request is cleared
     * whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The playlist is handed to the manager before the SAVE intent starts it, so the manager has
     * it when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent(getManagerPrefix() + "action.SAVE", null, this, getManagerClass());
        intent.putExtra(getManagerExtraPrefix() + "FILENAME", getPlaylistFileName());
        setManagerPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the max age is in
     * milliseconds.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent(getManagerPrefix() + "action.LOAD", null, this, getManagerClass());
        intent.putExtra(getManagerExtraPrefix() + "FILENAME", getPlaylistFileName());
        intent.putExtra(getManagerExtraPrefix() + "MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences savedPrefs = getPreferencesStore();
        Playlist.RepeatMode repeatMode = savedPrefs != null
                ? Playlist.RepeatMode.valueOf(savedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences savedPrefs = getPreferencesStore();
        Playlist.ShuffleMode shuffleMode = savedPrefs != null
                ? Playlist.ShuffleMode.valueOf(savedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        return shuffleMode;
    }

    /**
     * One private preferences file holds both REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.example.musicapp.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode is applied to the service, the playlist and the indicator, then stored with commit,
     * which writes synchronously; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPrefs = getPreferencesStore();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the local playlist every time, even when it was already
     * shuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist gets the same mode so the change applies to what is playing, not
        // just to the list shown.
        Playlist audioPlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only when audioPlaylist.hasSameOrder(playlist) is
                // false. With no local playlist it is always shuffled.
                boolean matching = playlist != null ? audioPlaylist.hasSameOrder(playlist) : false;
                if (!matching) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPrefs = getPreferencesStore();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and OFF share the repeat icon and differ only in active versus inactive tint;
     * ONE_TRACK uses the repeat-one icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolors and keeps the current drawable, while SEQUENTIAL also resets the
     * drawable to the shuffle icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * The request is stored before the dialog appears; OK opens the system write-settings screen
     * for the package with request code 50, and both Cancel and dismissing the dialog drop the
     * request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int playlistIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = playlistIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.example.musicapp"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Needs external storage write permission before the sound can be set. A missing grant leads
     * to a rationale dialog or a direct request, with the menu group as request code, and the
     * pending fields stay set for onRequestPermissionsResult. With the grant present the sound is
     * set at once and the request is cleared.
     */
    private void setSoundWithPermission(int ringtoneType, int playlistIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = playlistIndex;

        boolean hasWrite = true;
        boolean showWriteRationale = false;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            hasWrite = false;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showWriteRationale = true;
            }
        }

        if (!hasWrite) {
            if (showWriteRationale) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio153588.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(Audio153588.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Menu groups map to the sound types used by setSystemSound: 1 stays 1, 2 stays 2, 3
            // becomes 4.
            switch (ringtoneType) {
                case 1: {
                    setSystemSound(playlistIndex, 1);
                    break;
                }
                case 2: {
                    setSystemSound(playlistIndex, 2);
                    break;
                }
                case 3: {
                    setSystemSound(playlistIndex, 4);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones, telephony; each failure shows its own toast. Only then is SetRingtoneService
     * started with the item, the playlist folder and the sound type.
     */
    private void setSystemSound(int playlistIndex, int ringtoneType) {
        String message;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(playlistIndex)
                        ? playlist.getItem(playlistIndex)
                        : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4, the values setSystemSound receives; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeId;
        switch (ringtoneType) {
            case 4:
                typeId = R.string.alarm_sound;
                break;
            case 2:
                typeId = R.string.notification_sound;
                break;
            case 1:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeId);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        boolean telephony = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return telephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Null is never new, and neither is a value equal to lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Sets the local cursor first, then reads the item through the adapter, which shows this same
     * playlist. Nothing is sent when the item or the service is missing.
     */
    private void playTrackAt(int playlistIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(playlistIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent broadcastIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                broadcastIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", playlistIndex);
                startService(broadcastIntent);

                // The cached title view is dropped so refreshPlaybackUi replaces the title with
                // the service's text.
                trackTitleView = null;
                // Without a binding, a new bind is started and the connection callback redraws;
                // otherwise the controls are redrawn now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(broadcastIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * If the refresh item is not in the menu yet, the request is remembered in refreshAnimating,
     * and onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_action_view);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    /**
     * The manager receives a playlist with only the key, modes and owner set, plus the resource
     * ids of the four arrays, and saves the result after expanding; the answer comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getManagerClass());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = getPlaylistKey();
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist playlist = expander.build();
        setManagerPlaylist(playlist);
        intent.putExtra(getManagerExtraPrefix() + "FILES_RES_ID", getTrackFilesArray());
        intent.putExtra(getManagerExtraPrefix() + "TITLES_RES_ID", getTrackTitlesArray());
        intent.putExtra(getManagerExtraPrefix() + "DESCRIPTIONS_RES_ID", getTrackDescriptionsArray());
        intent.putExtra(getManagerExtraPrefix() + "TRACK_TYPES_RES_ID", getTrackTypesArray());
        intent.putExtra(getManagerExtraPrefix() + "FILENAME", getPlaylistFileName());
        intent.putExtra(getManagerExtraPrefix() + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences, not the shared mode store, with 0 when nothing was
        // saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int firstVisibleTrackIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleTrackIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleTrackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // A list with no completely visible row stores 0.
            if (firstVisibleTrackIndex == RecyclerView.NO_POSITION) {
                firstVisibleTrackIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleTrackIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so the list keeps
     * its adapter across reloads.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio153588);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // autoPlayTrack takes priority over expandOnRefresh; both paths play only when the
            // service is stopped or paused on another playlist.
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean matching = playlist.matches(audioPlaylist);
                // && binds tighter than ||, so autoplay runs when the service is stopped, or when
                // it is paused on a different playlist. For example, if the service is paused on
                // this same playlist, nothing plays, but autoPlayTrack is still reset to -1 below.
                if (audioService.isStopped()
                        || audioService.isPaused() && !matching) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (expandOnRefresh) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean matching = playlist.matches(audioPlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !matching) {
                    playTrackAt(0);
                }
            }
            else {
                // Returning here skips the reset of expandOnRefresh, which is already false on
                // this path.
                return;
            }
            expandOnRefresh = false;
        }
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both receivers assign the playlist field before calling, so the isSameAs test compares the
        // service's playlist with newPlaylist itself. If the service holds a different object that
        // does not match newPlaylist, the method returns and leaves the service alone.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.reset();
                if (!audioPlaylist.isSameAs(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // If the service's cursor does not point at the item it is playing, the item
                    // is searched in newPlaylist, first as an item and then by url; a service
                    // playing the url found at index 5 in newPlaylist moves newPlaylist's cursor
                    // to 5.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so row states stay correct once the
                // service takes newPlaylist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast object is reused, so quick mode changes replace the text instead of queuing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Only compares playlists: it is true while the service holds a matching playlist, even when
     * paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            boolean matching = playlist.matches(audioPlaylist);
            return matching;
        }
        return false;
    }

    private void showConfirmDialog(String message,
                           DialogInterface.OnClickListener okButtonCallback,
                           DialogInterface.OnCancelListener cancelButtonCallback) {

        // The same listener serves OK and Cancel, so callers switch on which to tell them apart;
        // dismissing the dialog goes to the cancel listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okButtonCallback)
                .setNegativeButton(android.R.string.cancel, okButtonCallback)
                .setOnCancelListener(cancelButtonCallback);
        Dialog alert = builder.create();
        alert.show();
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the same container once the delayed ad load fires.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * The view is made visible after stopping because the timer may stop during a hidden phase.
     */
    private void stopTrackTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection to AudioService: the service comes from the binder's reference, the controls are
     * redrawn, and a service paused on this playlist starts the blinking time.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A matching non-empty service playlist replaces the local one and the adapter, so
                // both sides share one object; an empty service playlist receives ours. A
                // non-empty service playlist that does not match stays as it is.
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Pending autoplay and expand-triggered playback are handled here when the
                // connection arrives after the playlist; both flags are cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandOnRefresh = false;
                }
                else if (expandOnRefresh) {
                    playTrackAt(0);
                    expandOnRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the service reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheServiceBound = true;

            // The cache service is pointed at the shared cache file and merges this screen's older
            // file into it before the sync task reads cache entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.startMergeAndDelete(getCacheFileName());
            // The playlist's cache states are brought in line with the cache; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio153588.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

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
     * Turns the manager's broadcasts into playlist updates. A loaded or expanded playlist replaces
     * the field, takes the saved modes, is synced into the service and shown; a failed load falls
     * back to expanding from the arrays; ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // shouldSync is computed before the field is replaced, so it compares the
                // service's playlist with the old one.
                boolean shouldSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved modes override whatever the loaded file carried, so the
                    // preferences stay authoritative.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded playlist is saved back at once through the manager.
                    savePlaylist();

                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ((getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                boolean shouldSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshing();
            }
            else if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                expandPlaylist();
            }
            else if ((getManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
            }
            else if ((getManagerPrefix() + "broadcast.ERROR").equals(action)) {
                String extra = intent.getStringExtra(getManagerExtraPrefix() + "STATUS");
                if (extra != null) {
                    // The status string must name a PlaylistStatus constant, otherwise valueOf
                    // throws IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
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
        }

    }

    /**
     * Every broadcast is ignored unless the service holds a playlist matching this screen's, so
     * another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.example.audioplayer.extra.STATE");
                intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws on null or
                // unknown text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTrackTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets position and buttons and clears the title, except when it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTrackTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new track's text and the pause button before playback
                    // starts, so the button does not flicker back to play.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTrackTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Rows show playback state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
                // Empty text means no track; while the service is stopped any other text becomes
                // an empty title unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.example.audioplayer.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk
     * and with what the service plays. It returns whether any entry changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio153588 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, playing is false, so the block that
                    // sets PLAYING, STREAMING or PAUSED is skipped for every item.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // for each item
                    for (int i = 0; i < itemCount; ++i) {
                        // Checked on every item so onStop's cancel ends the loop quickly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fileName = audioItem.url;
                        boolean matches = audioItem.matches(currentItem);
                        // if matching item is flagged as cached but has no file, remove flag
                        // if matching item status is downloaded, set flag
                        // if item status is queued, then download it
                        // if status is playing or streaming but not current song, set state to stopped
                        if (activity.audioCacheService.hasCacheItem(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            // A flagged entry whose file is gone, or any flagged entry while
                            // caching is disabled, loses its flag. A DOWNLOADED entry gains the
                            // flag when its file exists and is reset to NONE otherwise.
                            if (cacheItem.flag) {
                                boolean localFile = enabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                if (!localFile) {
                                    activity.audioCacheService.setItemFlag(fileName, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean localFile = enabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                if (localFile) {
                                    activity.audioCacheService.setItemFlag(fileName, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, queued downloadable non-live items are
                            // enqueued again; a PLAYING or STREAMING entry that is not the
                            // service's current item becomes STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.url);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playing || !matches) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;

                                }

                            }
                        }
                        // The current item's entry follows the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (playing && matches) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState cacheState = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus(fileName, cacheState);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                                activity.audioCacheService.setItemStatus(fileName, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the flag and downloaded-file checks run; no playing
                    // state changes.
                    int itemCount = activity.playlist.size();
                    // for each item
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String fileName = audioItem.url;
                        // if matching item is flagged as cached but has no file, remove flag
                        // if matching item status is downloaded, set flag
                        if (activity.audioCacheService.hasCacheItem(fileName)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);
                            if (cacheItem.flag) {
                                boolean localFile = enabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                // A flagged entry whose file exists needs no change and moves to
                                // the next item.
                                if (localFile) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fileName, false);
                                changed = true;
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean localFile = enabled
                                            && activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (localFile) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }

                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task, such as one stopped by onStop, does not redraw; otherwise the list
            // is redrawn only if an entry changed.
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

}
