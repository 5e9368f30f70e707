/*
 * Binds the shared audio screen of Audio153588 to
 * Audioplayer_1592698186_b8de740442_PlaylistManager and to this screen's own track arrays, title
 * and playlist key. Each manager hook calls a static method of that service, which keeps the
 * current playlist in a static field and its status in shared preferences. Answers therefore come
 * from state shared across the process, not from this activity. The factory methods create the
 * stream, tag, no-info and error helpers bound to this activity.
 */
package com.calmenix.zahirhabibullahapp;

import android.content.Intent;

/**
 * The audio screen "Audio 14": the screen of {@link Audio153588} with its own playlist
 * manager ({@link Audioplayer_1592698186_b8de740442_PlaylistManager}), tracks, title and track-info helpers.
 */
public class Audioplayer_1592698186_b8de740442 extends Audio153588 {

    @Override
    protected Playlist getManagerPlaylist() {
        // This is the manager's static playlist: load and expand broadcasts replace it, and the
        // EXPAND and SAVE jobs read it.
        return Audioplayer_1592698186_b8de740442_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        // Whatever is set here is the playlist the manager's next EXPAND or SAVE job works on,
        // unless a load or expand broadcast replaces it first.
        Audioplayer_1592698186_b8de740442_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        // These checks read the status stored in preferences, so they work whether or not the
        // service is running.
        return Audioplayer_1592698186_b8de740442_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audioplayer_1592698186_b8de740442_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audioplayer_1592698186_b8de740442_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // Gives UNKNOWN until the manager has stored a status.
        return Audioplayer_1592698186_b8de740442_PlaylistManager.readStatus(this);
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        // createLoadIntent sets a max age of 0, so loads started through this hook never report
        // STALE.
        return Audioplayer_1592698186_b8de740442_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getManagerPrefix() {
        // The action prefix is taken from the manager, so action names built with it match the
        // manager's ACTION_* constants.
        return Audioplayer_1592698186_b8de740442_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String getManagerExtraPrefix() {
        // The same string as the private EXTRA_PREFIX of the playlist manager, which has no
        // getter, so the two must be kept equal for extra keys built here to match the manager's
        // EXTRA_* constants.
        return "com.example.audioapp.PlaylistManager.extra.";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1592698186_b8de740442_PlaylistManager.class;
    }

    @Override
    protected int getTrackFilesArray() {
        // This id, and the three that follow, go into the manager's EXPAND intent extras, where
        // each is read with getStringArray.
        return R.array.Audioplayer_1592698186_b8de740442_track_files;
    }

    @Override
    protected int getTrackTitlesArray() {
        return R.array.Audioplayer_1592698186_b8de740442_track_titles;
    }

    @Override
    protected int getTrackDescriptionsArray() {
        return R.array.Audioplayer_1592698186_b8de740442_track_descriptions;
    }

    @Override
    protected int getTrackTypesArray() {
        return R.array.Audioplayer_1592698186_b8de740442_track_types;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1592698186_b8de740442_activity_title;
    }

    @Override
    protected String getPlaylistKey() {
        // A constant string that is distinct from the other screen's key.
        return "Audioplayer_1592698186_b8de740442/playlist_15";
    }

    @Override
    protected Fetcher.TrackInfoListener createStreamListener(AudioItem audioItem) {
        return new Audioplayer_1592698186_b8de740442_StreamListener(this, audioItem);
    }

    @Override
    protected TrackMetadataListener createTagListener(AudioItem audioItem) {
        return new Audioplayer_1592698186_b8de740442_TagListener(this, audioItem);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem audioItem) {
        return new Audioplayer_1592698186_b8de740442_NoInfoRunnable(this, audioItem);
    }

    @Override
    protected Runnable createErrorRunnable() {
        // The error runnable needs only the activity, because it only closes dialog 3 and shows a
        // toast.
        return new Audioplayer_1592698186_b8de740442_ErrorRunnable(this);
    }
}
