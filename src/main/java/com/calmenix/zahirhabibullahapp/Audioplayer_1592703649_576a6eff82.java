/*
 * Adapts Audio153588 to one track set by overriding its hooks. Playlist storage and state checks
 * go to static methods of Audioplayer_1592703649_576a6eff82_PlaylistManager; this screen reads its
 * status through getStatus, and this activity is passed as the context. Track arrays and the title
 * are resource ids. Lookup results come back through helper objects that keep a reference to this
 * activity and write its track-info fields.
 */
package com.calmenix.zahirhabibullahapp;

import android.content.Intent;

/**
 * The audio screen "Audio 26": the screen of {@link Audio153588} with its own playlist
 * manager ({@link Audioplayer_1592703649_576a6eff82_PlaylistManager}), tracks, title and track-info helpers.
 */
public class Audioplayer_1592703649_576a6eff82 extends Audio153588 {

    @Override
    protected Playlist getManagerPlaylist() {
        // Static access means that every instance of this screen sees the playlist last stored
        // with setManagerPlaylist.
        return Audioplayer_1592703649_576a6eff82_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1592703649_576a6eff82_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean isManagerLoadingOrExpanding() {
        return Audioplayer_1592703649_576a6eff82_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    protected boolean isManagerExpanding() {
        return Audioplayer_1592703649_576a6eff82_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isManagerSavingOrExpanding() {
        return Audioplayer_1592703649_576a6eff82_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    protected PlaylistStatus readManagerStatus() {
        // On this screen the status comes from getStatus on the manager, not from a method named
        // readStatus.
        return Audioplayer_1592703649_576a6eff82_PlaylistManager.getStatus(this);
    }

    @Override
    protected Intent createManagerLoadIntent(String filename) {
        return Audioplayer_1592703649_576a6eff82_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1592703649_576a6eff82_PlaylistManager.getActionPrefix();
    }

    @Override
    protected String getManagerExtraPrefix() {
        // A fixed literal is returned here, while the action prefix is asked from the manager.
        return "com.example.player.PlaylistManager.extra.";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1592703649_576a6eff82_PlaylistManager.class;
    }

    @Override
    protected int getTrackFilesArray() {
        return R.array.Audioplayer_1592703649_576a6eff82_track_files;
    }

    @Override
    protected int getTrackTitlesArray() {
        return R.array.Audioplayer_1592703649_576a6eff82_track_titles;
    }

    @Override
    protected int getTrackDescriptionsArray() {
        return R.array.Audioplayer_1592703649_576a6eff82_track_descriptions;
    }

    @Override
    protected int getTrackTypesArray() {
        return R.array.Audioplayer_1592703649_576a6eff82_track_types;
    }

    @Override
    protected int getTitleResId() {
        return R.string.Audioplayer_1592703649_576a6eff82_activity_title;
    }

    @Override
    protected String getPlaylistKey() {
        // "Audioplayer_1592703649_576a6eff82" plus "/playlist" makes a key that differs from the
        // other screens' keys.
        return "Audioplayer_1592703649_576a6eff82/playlist";
    }

    @Override
    protected int[] getTrackInfoHeadings() {
        // The third heading is year, and the tag listener here fills trackInfoYear from the year
        // tag.
        return new int[] {R.string.track_info_artist, R.string.track_info_album, R.string.track_info_year,
                R.string.track_info_location};
    }

    @Override
    protected Fetcher.TrackInfoListener createStreamListener(AudioItem audioItem) {
        // Every request gets a fresh listener bound to this activity and the given item.
        return new Audioplayer_1592703649_576a6eff82_StreamListener(this, audioItem);
    }

    @Override
    protected TrackMetadataListener createTagListener(AudioItem audioItem) {
        return new Audioplayer_1592703649_576a6eff82_TagListener(this, audioItem);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem audioItem) {
        return new Audioplayer_1592703649_576a6eff82_NoInfoRunnable(this, audioItem);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new Audioplayer_1592703649_576a6eff82_ErrorRunnable(this);
    }
}
