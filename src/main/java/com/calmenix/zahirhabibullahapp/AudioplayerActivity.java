package com.calmenix.zahirhabibullahapp;

/**
 * The audio screen "Audio 5": the screen of {@link Audio153588} with the playlist manager of
 * {@link Audioplayer_1592651774_4b1c63c554} ({@link AudioplayerPlaylistManager}) and its own
 * tracks, title and track-info helpers.
 */
public class AudioplayerActivity extends Audioplayer_1592651774_4b1c63c554 {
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

    @Override
    protected String getPlaylistKey() {
        return "AudioplayerActivity/playlist_6";
    }

    @Override
    protected String getPlaylistFileName() {
        return "AudioplayerActivity_playlist.json";
    }

    @Override
    protected String getCacheFileName() {
        return "AudioplayerActivity_cache.dat";
    }

    @Override
    protected String getAnalyticsLabel() {
        return "AudioplayerActivity";
    }

    @Override
    protected Fetcher.TrackInfoListener createStreamListener(AudioItem audioItem) {
        return new AudioplayerActivity$16(this, audioItem);
    }

    @Override
    protected TrackMetadataListener createTagListener(AudioItem audioItem) {
        return new AudioplayerActivity$17(this, audioItem);
    }

    @Override
    protected Runnable createNoInfoRunnable(AudioItem audioItem) {
        return new AudioplayerActivity$18(this, audioItem);
    }

    @Override
    protected Runnable createErrorRunnable() {
        return new AudioplayerActivity$19(this);
    }
}
