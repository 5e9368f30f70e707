/*
 * Supplies the per-screen hooks that the shared Audio153588 screen calls. Playlist access, status
 * queries and load intents go to static methods of
 * Audioplayer_1592698467_ed882e64d8_PlaylistManager. Track lists and the title come from this
 * screen's own resource ids. The playlist getter and setter take no instance argument, so the
 * playlist they hold is not tied to one instance of this screen. No track-info headings or
 * listener factories are overridden, so those come from Audio153588.
 */
package com.calmenix.zahirhabibullahapp;

import android.content.Intent;

/**
 * The audio screen "Audio 15": the screen of {@link Audio153588} with its own playlist
 * manager ({@link Audioplayer_1592698467_ed882e64d8_PlaylistManager}), tracks, title and the track-info helpers of Audio153588.
 */
public class Audioplayer_1592698467_ed882e64d8 extends Audio153588 {

    @Override
    protected Playlist getManagerPlaylist() {
        return Audioplayer_1592698467_ed882e64d8_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1592698467_ed882e64d8_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        // The state queries pass this activity, so the manager answers for this screen's context
        // rather than from static data alone.
        return Audioplayer_1592698467_ed882e64d8_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audioplayer_1592698467_ed882e64d8_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audioplayer_1592698467_ed882e64d8_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        return Audioplayer_1592698467_ed882e64d8_PlaylistManager.readStatus(this);
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audioplayer_1592698467_ed882e64d8_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1592698467_ed882e64d8_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String getManagerExtraPrefix() {
        // Fixed literal, not read from the manager class the way getManagerPrefix is; it must be
        // changed here if the manager's extras change.
        return "com.example.audioplayerapp.PlaylistManager.extra.";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1592698467_ed882e64d8_PlaylistManager.class;
    }

    @Override
    protected int getTrackFilesArray() {
        // The four track arrays are separate resources; keep their entries in the same order, so
        // that one index names one track in each.
        return R.array.Audioplayer_1592698467_ed882e64d8_track_files;
    }

    @Override
    protected int getTrackTitlesArray() {
        return R.array.Audioplayer_1592698467_ed882e64d8_track_titles;
    }

    @Override
    protected int getTrackDescriptionsArray() {
        return R.array.Audioplayer_1592698467_ed882e64d8_track_descriptions;
    }

    @Override
    protected int getTrackTypesArray() {
        return R.array.Audioplayer_1592698467_ed882e64d8_track_types;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1592698467_ed882e64d8_activity_title;
    }

    @Override
    protected String getPlaylistKey() {
        // The key contains the class name, which keeps it apart from the other audio screens,
        // whose keys carry their own class names.
        return "Audioplayer_1592698467_ed882e64d8/playlist_1";
    }

}
