package com.google.android.youtube.player;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Pattern;

/**
 * Stand-in for the YouTube player API's YouTubePlayerFragment (not the real library). The real
 * player runs in the YouTube app, which is not here: initialize hands out a player while that app
 * is installed, and the player shows the id it plays on the fragment's screen instead of a video.
 * A video id must be 11 letters, digits, '-' or '_', or the player reports NOT_PLAYABLE.
 */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    private TextView mScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mScreen = new TextView(getActivity());
        mScreen.setBackgroundColor(Color.BLACK);
        mScreen.setTextColor(Color.WHITE);
        mScreen.setGravity(Gravity.CENTER);
        return mScreen;
    }

    @Override
    public void initialize(String key, YouTubePlayer.OnInitializedListener listener) {
        if (YouTubeIntents.isYouTubeInstalled(getActivity())) {
            listener.onInitializationSuccess(this, new Player(), false);
        } else {
            listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
        }
    }

    private class Player implements YouTubePlayer {
        private PlaybackEventListener mPlaybackListener;
        private PlayerStateChangeListener mStateListener;
        private boolean mPlaying;

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            mPlaybackListener = listener;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            mStateListener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            mStateListener.onLoading();
            if (VIDEO_ID.matcher(videoId).matches()) {
                play(videoId);
            } else {
                mStateListener.onError(ErrorReason.NOT_PLAYABLE);
            }
        }

        @Override
        public void loadPlaylist(String playlistId) {
            mStateListener.onLoading();
            play(playlistId);
        }

        @Override
        public void pause() {
            if (mPlaying) {
                mPlaying = false;
                mPlaybackListener.onPaused();
            }
        }

        private void play(String id) {
            mStateListener.onLoaded(id);
            mScreen.setText(id);
            mPlaying = true;
            mStateListener.onVideoStarted();
            mPlaybackListener.onPlaying();
        }
    }
}
