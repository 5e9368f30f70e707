package com.calmenix.zahirhabibullahapp;

import android.content.Intent;

/**
 * The audio screen "Audio 30": the screen of {@link Audio153588} with the playlist
 * manager whose strings name it ({@link AudioplayerPlaylistManager}), its own tracks and title;
 * it has no track-info helpers of its own and keeps those of {@link Audio153588}.
 */
public class Audioplayer_1592651774_4b1c63c554 extends Audio153588 {
    @Override
    protected Playlist getManagerPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
    }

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

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return AudioplayerPlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    protected String getManagerPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    @Override
    protected String getManagerExtraPrefix() {
        return "com.example.playerapp.PlaylistManager.extra.";
    }

    @Override
    protected Class<?> getManagerClass() {
        return AudioplayerPlaylistManager.class;
    }

    @Override
    protected int getTrackFilesArray() {
        return R.array.Audioplayer_1592651774_4b1c63c554_track_files;
    }

    @Override
    protected int getTrackTitlesArray() {
        return R.array.Audioplayer_1592651774_4b1c63c554_track_titles;
    }

    @Override
    protected int getTrackDescriptionsArray() {
        return R.array.Audioplayer_1592651774_4b1c63c554_track_descriptions;
    }

    @Override
    protected int getTrackTypesArray() {
        return R.array.Audioplayer_1592651774_4b1c63c554_track_types;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1592651774_4b1c63c554_activity_title;
    }

    @Override
    protected String getPlaylistKey() {
        return "Audioplayer_1592651774_4b1c63c554/playlist_31";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audioplayer_1592651774_4b1c63c554_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "Audioplayer_1592651774_4b1c63c554_cache.dat";
    }

    @Override
    protected String getAnalyticsLabel() {
        return "Audioplayer_1592651774_4b1c63c554";
    }
}
