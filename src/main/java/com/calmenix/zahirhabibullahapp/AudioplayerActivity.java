/*
 * Configures the shared audio screen of Audio153588 for one playlist and one set of tracks. Every
 * hook here either forwards to a static method of AudioplayerPlaylistManager or returns this
 * screen's own resource ids and keys. The base class drives the flow, so the current playlist this
 * screen reads and writes lives behind the manager's static accessors, not in the activity. A
 * track-info request ends in one of four helper objects built here. Each helper holds this
 * activity, and all but the error runnable also hold the AudioItem the request was made for.
 */
package com.calmenix.zahirhabibullahapp;

import android.content.Intent;

/**
 * The audio screen "Audio 5": the screen of {@link Audio153588} with its own playlist
 * manager ({@link AudioplayerPlaylistManager}), tracks, title and track-info helpers.
 */
public class AudioplayerActivity extends Audio153588 {
    /**
     * The getter and the setter below both go through the manager's static accessors, so a
     * playlist set here is the one later read back.
     */
    @Override
    protected Playlist getManagerPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * This activity is passed as the context for the manager's state checks, and the two checks
     * that follow do the same.
     */
    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return AudioplayerPlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return AudioplayerPlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return AudioplayerPlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return AudioplayerPlaylistManager.readStatus(this);
    }

    /**
     * The manager's buildLoadIntent builds the load request for the given playlist file name.
     */
    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return AudioplayerPlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    protected String getManagerPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    /**
     * The extra prefix is a fixed literal, unlike the action prefix above, which is read from the
     * manager. A change to the manager's keys is therefore not picked up here.
     */
    @Override
    protected String getManagerExtraPrefix() {
        return "com.example.playerapp.PlaylistManager.extra.";
    }

    @Override
    protected Class<?> getManagerClass() {
        return AudioplayerPlaylistManager.class;
    }

    /**
     * The four track arrays are resource ids named after this screen, so only this screen's files,
     * titles, descriptions and types are loaded.
     */
    @Override
    protected int getTrackFilesArray() {
        return R.array.AudioplayerActivity_track_files;
    }

    @Override
    protected int getTrackTitlesArray() {
        return R.array.AudioplayerActivity_track_titles;
    }

    @Override
    protected int getTrackDescriptionsArray() {
        return R.array.AudioplayerActivity_track_descriptions;
    }

    @Override
    protected int getTrackTypesArray() {
        return R.array.AudioplayerActivity_track_types;
    }

    @Override
    protected int getTitleResId() {
        return R.string.AudioplayerActivity_activity_title;
    }

    /**
     * Key under which this screen's playlist is kept. Each screen in this package returns a
     * different key.
     */
    @Override
    protected String getPlaylistKey() {
        return "AudioplayerActivity/playlist_6";
    }

    /**
     * Four heading ids in display order: artist, album, year, location. The tag listener fills the
     * artist, album and year fields, and the item's URL goes into the description field.
     */
    @Override
    protected int[] getTrackInfoHeadings() {
        return new int[] {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_year,
                R.string.track_info_location};
    }

    /**
     * Each factory returns a new helper bound to this activity. Three of them also hold the given
     * item, so a late result still refers to the item it was made for.
     */
    @Override
    protected Fetcher.TrackInfoListener createStreamListener(AudioItem audioItem) {
        return new AudioplayerActivity_StreamListener(this, audioItem);
    }

    @Override
    protected TrackMetadataListener createTagListener(AudioItem audioItem) {
        return new AudioplayerActivity_TagListener(this, audioItem);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem audioItem) {
        return new AudioplayerActivity_NoInfoRunnable(this, audioItem);
    }

    /**
     * The error runnable holds no item because its message is the same for every track.
     */
    @Override
    protected Runnable createErrorRunnable() {
        return new AudioplayerActivity_ErrorRunnable(this);
    }
}
