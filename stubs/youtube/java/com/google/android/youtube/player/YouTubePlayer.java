/*
 * Only part of the real YouTubePlayer: the real interface has more calls, such as play, and
 * ErrorReason has more values than NOT_PLAYABLE.
 */
package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube player API's YouTubePlayer (not the real library): the listeners and
 * calls EmbeddedVideoActivity uses. YouTubePlayerFragment hands out the implementation.
 */
public interface YouTubePlayer {

    interface Provider {
        void initialize(String key, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);
        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {
        void onPlaying();
        void onPaused();
        void onStopped();
        void onBuffering(boolean isBuffering);
        void onSeekTo(int positionMillis);
    }

    interface PlayerStateChangeListener {
        void onLoading();
        void onLoaded(String videoId);
        void onAdStarted();
        void onVideoStarted();
        void onVideoEnded();
        void onError(ErrorReason reason);
    }

    enum ErrorReason {
        NOT_PLAYABLE
    }

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void loadVideo(String videoId);

    void loadPlaylist(String playlistId);

    void pause();
}
